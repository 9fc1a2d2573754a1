/*
 * Stores unavailable periods as start and end dates under an id the caller assigns. The class
 * implements BookingUnavailable so the calendar can sort these periods with bookings through
 * getStartDateBU. Reads come in three shapes: all rows by start, the rows overlapping one day by
 * start, and the distinct days of a month that any row covers. Day bounds come from
 * BookingMultipleDays.dayBounds, and the month's days are filled in by
 * BookingDashboard.addDaysInMonth. Failures are logged under "Unavailable" and give empty results.
 */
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
 * A time the fieldworker is unavailable. unavailableEventId is set for one that comes from an outside calendar.
 */
@DatabaseTable(tableName = "unavailable")
public class Unavailable implements Serializable, BookingUnavailable {

    /**
     * The id is taken as given, not generated.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * This is a boxed Integer, so the column can hold null, unlike the primitive id.
     */
    @DatabaseField
    private Integer unavailable_event_id;

    @DatabaseField
    private String unavailableEventId;

    @DatabaseField
    private Date startDate;

    @DatabaseField
    private Date endDate;

    public Unavailable() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getUnavailable_event_id() {
        return unavailable_event_id;
    }

    public void setUnavailable_event_id(Integer unavailable_event_id) {
        this.unavailable_event_id = unavailable_event_id;
    }

    public String getUnavailableEventId() {
        return unavailableEventId;
    }

    public void setUnavailableEventId(String unavailableEventId) {
        this.unavailableEventId = unavailableEventId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Rows on the day that holds the given date (start before its end, end after its start),
     * ordered by start.
     */
    private static List<Unavailable> onDay(Date day) {
        try {
            // bounds[0] is used as the day's start and bounds[1] as its end.
            Date[] bounds = BookingMultipleDays.dayBounds(day);
            // This is an overlap test: the row starts no later than the day ends and ends no
            // earlier than the day starts. A period from 22:00 the evening before to 01:00 is
            // therefore included, and so is one that only touches a boundary.
            return MainApplication.unavailableDao.queryBuilder().orderBy("startDate", true).where()
                    .le("startDate", bounds[1]).and().ge("endDate", bounds[0]).query();
        } catch (SQLException e) {
            Log.e("Unavailable", "onDay", e);
            return new ArrayList<>();
        }
    }

    private static List<Unavailable> all() {
        try {
            return MainApplication.unavailableDao.queryBuilder().orderBy("startDate", true).query();
        } catch (SQLException e) {
            Log.e("Unavailable", "all", e);
            return new ArrayList<>();
        }
    }

    /**
     * The calendar orders bookings, estimates and unavailable times by this.
     */
    public Date getStartDateBU() {
        return startDate;
    }

    /**
     * A public name over all(), kept separate from the query.
     */
    public static List<Unavailable> getUnavailablesOrderByTime() {
        return all();
    }

    public static List<Unavailable> getUnavailablesOrderByDay(Date day) {
        return onDay(day);
    }

    /**
     * The days of the given month on which a row lies (from its start to its end day), each at
     * midnight, in order and without repeats.
     */
    public static List<Date> getUnavailablesOrderByMonth(DateTime month) {
        // TreeSet sorts Dates ascending and drops equal ones, which gives the ordered, unrepeated
        // list.
        Set<Date> days = new TreeSet<>();
        try {
            // The month bounds are computed in the device's default time zone, so the same month
            // covers different instants on devices set to different zones.
            Date monthStart = new Date(month.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
            Date monthEnd = new Date(month.getEndOfMonth().getMilliseconds(TimeZone.getDefault()));
            // Uses the same overlap test as onDay at month scale, so a period running from late in
            // the previous month into this one is included.
            for (Unavailable row : MainApplication.unavailableDao.queryBuilder().where()
                    .le("startDate", monthEnd).and().ge("endDate", monthStart).query()) {
                BookingDashboard.addDaysInMonth(days, row.startDate, row.endDate, monthStart, monthEnd);
            }
        } catch (SQLException e) {
            // After a failure, the days gathered so far are still returned.
            Log.e("Unavailable", "getUnavailablesOrderByMonth", e);
        }
        return new ArrayList<>(days);
    }
}
