/*
 * Maps one calendar entry of the booking_dashboard table through ORMLite, linking a booking and
 * one of its visits with start and end dates and a visit status. Queries pick rows whose span
 * overlaps a day or month by comparing start_date with the period's end and end_date with its
 * start. getBookingDashboardByDate then filters by status, while getDaysOfBookingsInMonth expands
 * each overlapping row into the midnight dates it covers, clamped to the month, through
 * addDaysInMonth.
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
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * A calendar row: one visit of a booking with its dates.
 */
@DatabaseTable(tableName = "booking_dashboard")
public class BookingDashboard implements Serializable, BookingUnavailable {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Both foreign links auto-refresh, so loading a row also loads its booking and visit with
     * extra queries.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "booking_id")
    private Booking booking;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "visit_row_id")
    private BookingMultipleDays bookingMultipleDays;

    /**
     * Mirrors the visit's id: setBookingMultipleDays keeps it in step but setVisit_id changes it
     * alone, and getBookingDashboardByBookingIdAndVisitId matches this column, not visit_row_id.
     */
    @DatabaseField
    private int visit_id;

    @DatabaseField
    private int contractor_id;

    @DatabaseField
    private int subworker_id;

    @DatabaseField
    private int countVisit;

    @DatabaseField
    private Date start_date;

    @DatabaseField
    private Date end_date;

    @DatabaseField
    private String visit_status;

    public BookingDashboard() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public BookingMultipleDays getBookingMultipleDays() {
        return bookingMultipleDays;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    public int getSubworker_id() {
        return subworker_id;
    }

    public void setSubworker_id(int subworker_id) {
        this.subworker_id = subworker_id;
    }

    public int getCountVisit() {
        return countVisit;
    }

    public void setCountVisit(int countVisit) {
        this.countVisit = countVisit;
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

    public String getVisit_status() {
        return visit_status;
    }

    public void setVisit_status(String visit_status) {
        this.visit_status = visit_status;
    }

    public void setBookingMultipleDays(BookingMultipleDays bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
        // Clearing the visit sets the mirrored id to 0.
        this.visit_id = bookingMultipleDays != null ? bookingMultipleDays.getId() : 0;
    }

    /**
     * Rows on the day that holds the given date (start before its end, end after its start),
     * ordered by start.
     */
    private static List<BookingDashboard> onDay(Date day) {
        try {
            Date[] bounds = BookingMultipleDays.dayBounds(day);
            // Overlap test: a row from Monday 22:00 to Tuesday 02:00 meets both days. A row with a
            // null start or end date fails the SQL comparison and is never returned.
            return MainApplication.bookingDashboardDao.queryBuilder().orderBy("start_date", true).where()
                    .le("start_date", bounds[1]).and().ge("end_date", bounds[0]).query();
        } catch (SQLException e) {
            Log.e("BookingDashboard", "onDay", e);
            // A query error is logged and gives an empty list, the same as a day without rows.
            return new ArrayList<>();
        }
    }

    private static List<BookingDashboard> all() {
        try {
            return MainApplication.bookingDashboardDao.queryBuilder().orderBy("start_date", true).query();
        } catch (SQLException e) {
            Log.e("BookingDashboard", "all", e);
            return new ArrayList<>();
        }
    }

    /**
     * The calendar orders bookings, estimates and unavailable times by this.
     */
    public Date getStartDateBU() {
        return start_date;
    }

    public static BookingDashboard getBookingDashboardByBookingIdAndVisitId(int bookingId, int visitId) {
        try {
            // The query has no ordering, so if several rows share a booking and visit, which one
            // comes first is not fixed here.
            return MainApplication.bookingDashboardDao.queryBuilder().where().eq("booking_id", bookingId).and()
                    .eq("visit_id", visitId).queryForFirst();
        } catch (SQLException e) {
            Log.e("BookingDashboard", "getBookingDashboardByBookingIdAndVisitId", e);
            return null;
        }
    }

    /**
     * The dashboard rows on the given day. With all set every row is returned; otherwise only
     * rows whose visit status is pending, accepted or declined as the matching flag asks.
     * Nobody logged in gives none.
     */
    public static List<BookingDashboard> getBookingDashboardByDate(User user, Date day, boolean pending, boolean accepted,
                                                                   boolean declined, boolean all) {
        List<BookingDashboard> rows = new ArrayList<>();
        // The user is only checked for null and does not filter the rows.
        if (user == null) {
            return rows;
        }
        for (BookingDashboard row : onDay(day)) {
            String status = row.getVisit_status();
            // Status is compared ignoring case, and a null status passes only with all; with only
            // pending set, "PENDING" is kept and "accepted" dropped. Rows keep the start order
            // from onDay.
            if (all || (pending && "pending".equalsIgnoreCase(status)) || (accepted && "accepted".equalsIgnoreCase(status))
                    || (declined && "declined".equalsIgnoreCase(status))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The days of the given month on which a row lies (from its start to its end day), each at
     * midnight, in order and without repeats.
     */
    public static List<Date> getDaysOfBookingsInMonth(User user, DateTime month) {
        // A TreeSet sorts the dates and merges equal ones, so several rows on one day add that
        // midnight once.
        Set<Date> days = new TreeSet<>();
        if (user == null) {
            return new ArrayList<>(days);
        }
        try {
            // Month bounds are converted in the default time zone, the same zone the Calendar in
            // addDaysInMonth uses, so both agree on where midnight falls.
            Date monthStart = new Date(month.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
            Date monthEnd = new Date(month.getEndOfMonth().getMilliseconds(TimeZone.getDefault()));
            for (BookingDashboard row : MainApplication.bookingDashboardDao.queryBuilder().where()
                    .le("start_date", monthEnd).and().ge("end_date", monthStart).query()) {
                addDaysInMonth(days, row.start_date, row.end_date, monthStart, monthEnd);
            }
        } catch (SQLException e) {
            Log.e("BookingDashboard", "getDaysOfBookingsInMonth", e);
        }
        return new ArrayList<>(days);
    }

    /**
     * Adds to days each day of [from, to] that lies within [monthStart, monthEnd], at midnight.
     */
    static void addDaysInMonth(Set<Date> days, Date from, Date to, Date monthStart, Date monthEnd) {
        if (from == null) {
            return;
        }
        Calendar day = Calendar.getInstance();
        // Starting at the later of from and monthStart and cutting to midnight counts a partly
        // covered first day: a start on the 5th at 15:00 yields the 5th at 00:00.
        day.setTime(from.before(monthStart) ? monthStart : from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // A null end treats the row as a single day, and if that day starts before the month
        // nothing is added; otherwise the end is clamped to monthEnd. A row from the 30th of the
        // previous month at 15:00 to the 2nd at 10:00 gives the 1st and the 2nd.
        Date last = to == null ? from : (to.after(monthEnd) ? monthEnd : to);
        while (!day.getTime().after(last)) {
            days.add(day.getTime());
            // Adding Calendar.DATE moves one calendar day and keeps the time of day, so each step
            // stays at local midnight across a daylight-saving change.
            day.add(Calendar.DATE, 1);
        }
    }
}
