/*
 * Maps one check-in or check-out record of the booking_attendancee table through ORMLite, keyed by
 * an id the database generates. Records are written with save and read back by two lookups, each
 * returning a single match: one by visit, base flag and booking ordered by id, the other by
 * booking, user and calendar day of the check-in time ordered by that time. getDistance is a
 * standalone helper measuring metres between two coordinates.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

/**
 * A check-in or check-out of the logged-in user at a visit, sent to the server when online (is_synced 1).
 */
@DatabaseTable(tableName = "booking_attendancee")
public class BookingAttendancee implements Serializable {

    /**
     * Generated by the database: a new record keeps 0 until save inserts it and ORMLite writes the
     * assigned value back, after which save on the same object updates that row instead of adding
     * another.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Booking and user are plain ids, not foreign objects, and the lookup queries match them
     * directly.
     */
    @DatabaseField
    private int booking;

    @DatabaseField
    private int user;

    @DatabaseField
    private String checkCase;

    /**
     * Only check_in_time takes part in the day lookup; a record whose check-in time is null never
     * falls in its range.
     */
    @DatabaseField
    private Date check_in_time;

    @DatabaseField
    private double check_in_lat;

    @DatabaseField
    private double check_in_lon;

    @DatabaseField
    private double check_in_distance;

    @DatabaseField
    private Date check_out_time;

    @DatabaseField
    private double check_out_lat;

    @DatabaseField
    private double check_out_lon;

    @DatabaseField
    private double check_out_distance;

    @DatabaseField
    private String notes;

    @DatabaseField
    private int is_auto_checkin_checkout;

    @DatabaseField
    private int is_auto_checkin_without_confirmation;

    @DatabaseField
    private boolean is_base;

    @DatabaseField
    private int visit_id;

    @DatabaseField
    private int is_synced;

    @DatabaseField
    private boolean local_auto_checked_out;

    @DatabaseField
    private boolean local_auto_checked_in_without_confirmations;

    public BookingAttendancee() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBooking() {
        return booking;
    }

    public void setBooking(int booking) {
        this.booking = booking;
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public String getCheckCase() {
        return checkCase;
    }

    public void setCheckCase(String checkCase) {
        this.checkCase = checkCase;
    }

    public Date getCheck_in_time() {
        return check_in_time;
    }

    public void setCheck_in_time(Date check_in_time) {
        this.check_in_time = check_in_time;
    }

    public double getCheck_in_lat() {
        return check_in_lat;
    }

    public void setCheck_in_lat(double check_in_lat) {
        this.check_in_lat = check_in_lat;
    }

    public double getCheck_in_lon() {
        return check_in_lon;
    }

    public void setCheck_in_lon(double check_in_lon) {
        this.check_in_lon = check_in_lon;
    }

    public double getCheck_in_distance() {
        return check_in_distance;
    }

    public void setCheck_in_distance(double check_in_distance) {
        this.check_in_distance = check_in_distance;
    }

    public Date getCheck_out_time() {
        return check_out_time;
    }

    public void setCheck_out_time(Date check_out_time) {
        this.check_out_time = check_out_time;
    }

    public double getCheck_out_lat() {
        return check_out_lat;
    }

    public void setCheck_out_lat(double check_out_lat) {
        this.check_out_lat = check_out_lat;
    }

    public double getCheck_out_lon() {
        return check_out_lon;
    }

    public void setCheck_out_lon(double check_out_lon) {
        this.check_out_lon = check_out_lon;
    }

    public double getCheck_out_distance() {
        return check_out_distance;
    }

    public void setCheck_out_distance(double check_out_distance) {
        this.check_out_distance = check_out_distance;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getIs_auto_checkin_checkout() {
        return is_auto_checkin_checkout;
    }

    public void setIs_auto_checkin_checkout(int is_auto_checkin_checkout) {
        this.is_auto_checkin_checkout = is_auto_checkin_checkout;
    }

    public int getIs_auto_checkin_without_confirmation() {
        return is_auto_checkin_without_confirmation;
    }

    public void setIs_auto_checkin_without_confirmation(int is_auto_checkin_without_confirmation) {
        this.is_auto_checkin_without_confirmation = is_auto_checkin_without_confirmation;
    }

    public boolean isIs_base() {
        return is_base;
    }

    public void setIs_base(boolean is_base) {
        this.is_base = is_base;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public int getIs_synced() {
        return is_synced;
    }

    public void setIs_synced(int is_synced) {
        this.is_synced = is_synced;
    }

    public boolean isLocal_auto_checked_out() {
        return local_auto_checked_out;
    }

    public void setLocal_auto_checked_out(boolean local_auto_checked_out) {
        this.local_auto_checked_out = local_auto_checked_out;
    }

    public boolean isLocal_auto_checked_in_without_confirmations() {
        return local_auto_checked_in_without_confirmations;
    }

    public void setLocal_auto_checked_in_without_confirmations(boolean local_auto_checked_in_without_confirmations) {
        this.local_auto_checked_in_without_confirmations = local_auto_checked_in_without_confirmations;
    }

    /**
     * Values named for checkCase; they are plain strings, so a stored checkCase matches them by
     * content with equals, not by reference.
     */
    public static final String CHECK_IN = "check_in";
    public static final String CHECK_OUT = "check_out";

    /**
     * Inserts or updates by id; a database failure is logged and swallowed, so the caller cannot
     * tell whether the record was written.
     */
    public void save() {
        try {
            MainApplication.bookingAttendanceeDao.createOrUpdate(this);
        } catch (SQLException e) {
            Log.e("BookingAttendancee", "save", e);
        }
    }

    /**
     * The latest check record of the visit, or null.
     */
    public static BookingAttendancee getByVisitID(int visitId, boolean isBase, int bookingId) {
        try {
            // Sorting by id descending and taking the first row gives the matching record with the
            // highest id; all three conditions must hold.
            return MainApplication.bookingAttendanceeDao.queryBuilder().orderBy("id", false).where()
                    .eq("visit_id", visitId).and().eq("is_base", isBase).and().eq("booking", bookingId).queryForFirst();
        } catch (SQLException e) {
            // A query error also gives null, so callers cannot tell it apart from having no
            // record.
            Log.e("BookingAttendancee", "getByVisitID", e);
            return null;
        }
    }

    /**
     * The user's latest check-in record for the booking on the day that holds the given date, or
     * null.
     */
    public static BookingAttendancee getBookingAttendanceBybookingID(User user, int bookingId, Date day) {
        // A missing user or day returns null before the database is queried.
        if (user == null || day == null) {
            return null;
        }
        try {
            // bounds[0] and bounds[1] are used as the start and end of that day; between includes
            // both ends, so a check-in exactly at either bound counts.
            Date[] bounds = BookingMultipleDays.dayBounds(day);
            // Descending check_in_time makes the first row the latest check-in of the day; the
            // user column is matched against user.getUser_id().
            return MainApplication.bookingAttendanceeDao.queryBuilder().orderBy("check_in_time", false).where()
                    .eq("booking", bookingId).and().eq("user", user.getUser_id())
                    .and().between("check_in_time", bounds[0], bounds[1]).queryForFirst();
        } catch (SQLException e) {
            Log.e("BookingAttendancee", "getBookingAttendanceBybookingID", e);
            return null;
        }
    }

    /**
     * Distance in metres between two points given in degrees.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        // distanceBetween writes the distance into results[0]; a longer array would also receive
        // bearings, which are not needed here. The float is widened to double, e.g. points 0.001
        // degrees of latitude apart give roughly 111 metres.
        float[] results = new float[1];
        android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }
}
