package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.BookingUnavailable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import au.jallemex.app.hirondelle.date4j.DateTime;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * An estimate shown in the calendar.
 */
@DatabaseTable(tableName = "estimate")
public class Estimate implements Serializable, BookingUnavailable {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private Date start_date;

    @DatabaseField
    private Date end_date;

    public Estimate() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    /**
     * Rows on the day that holds the given date (start before its end, end after its start),
     * ordered by start.
     */
    private static List<Estimate> onDay(Date day) {
        try {
            Date[] bounds = BookingMultipleDays.dayBounds(day);
            return MainApplication.estimateDao.queryBuilder().orderBy("start_date", true).where()
                    .le("start_date", bounds[1]).and().ge("end_date", bounds[0]).query();
        } catch (SQLException e) {
            Log.e("Estimate", "onDay", e);
            return new ArrayList<>();
        }
    }

    private static List<Estimate> all() {
        try {
            return MainApplication.estimateDao.queryBuilder().orderBy("start_date", true).query();
        } catch (SQLException e) {
            Log.e("Estimate", "all", e);
            return new ArrayList<>();
        }
    }

    /**
     * The calendar orders bookings, estimates and unavailable times by this.
     */
    public Date getStartDateBU() {
        return start_date;
    }

    /**
     * All stored estimates, by start; none when nobody is logged in.
     */
    public static List<Estimate> getAllEstimates(User user) {
        return user == null ? new ArrayList<>() : all();
    }

    public static List<Estimate> getEstimatesByDay(User user, Date day) {
        return user == null ? new ArrayList<>() : onDay(day);
    }

    /**
     * The days of the given month on which a row lies (from its start to its end day), each at
     * midnight, in order and without repeats.
     */
    public static List<Date> getAllEstimatesByMonth(User user, DateTime month) {
        Set<Date> days = new TreeSet<>();
        if (user == null) {
            return new ArrayList<>(days);
        }
        try {
            Date monthStart = new Date(month.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
            Date monthEnd = new Date(month.getEndOfMonth().getMilliseconds(TimeZone.getDefault()));
            for (Estimate row : MainApplication.estimateDao.queryBuilder().where()
                    .le("start_date", monthEnd).and().ge("end_date", monthStart).query()) {
                BookingDashboard.addDaysInMonth(days, row.start_date, row.end_date, monthStart, monthEnd);
            }
        } catch (SQLException e) {
            Log.e("Estimate", "getAllEstimatesByMonth", e);
        }
        return new ArrayList<>(days);
    }
}
