/*
 * Queues visit job status changes in a local ORMLite table.
 * saveBookingTodayScheduledVisitJobStatus builds a row from its arguments and inserts it. Each
 * call adds a new row under a generated id, so several changes for the same visit are all kept
 * rather than overwritten. A row carries the status code, visit and booking ids, time,
 * coordinates, answers text, estimated time and a flag. This class only writes rows and has no
 * query of its own.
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
 * A visit job status change waiting to be sent to the server.
 */
@DatabaseTable(tableName = "booking_today_scheduled_visit_job_status")
public class BookingTodayScheduledVisitJobStatus implements Serializable {

    /**
     * Generated on insert, so the id identifies one queued change, not a visit.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int job_status;

    @DatabaseField
    private boolean is_base;

    /**
     * A plain int, not a foreign field, so the database does not tie it to any visit row.
     */
    @DatabaseField
    private int visit_id;

    /**
     * Also a plain int with no foreign link, saved exactly as the caller passes it.
     */
    @DatabaseField
    private int booking_id;

    @DatabaseField
    private Date date;

    @DatabaseField
    private double lat;

    @DatabaseField
    private double lon;

    /**
     * Held as text. The save method turns whatever object it gets into a string before storing it.
     */
    @DatabaseField
    private String answers;

    @DatabaseField
    private String estimated_time;

    @DatabaseField
    private int flag;

    public BookingTodayScheduledVisitJobStatus() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getJob_status() {
        return job_status;
    }

    public void setJob_status(int job_status) {
        this.job_status = job_status;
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

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public String getEstimated_time() {
        return estimated_time;
    }

    public void setEstimated_time(String estimated_time) {
        this.estimated_time = estimated_time;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Keeps a visit's job status change (leave now 2, arrived 3, finished 5, running late 6) made
     * offline, to be sent later. answers is the JSON text of the answers given, or null.
     */
    public static void saveBookingTodayScheduledVisitJobStatus(int jobStatus, boolean isBase, int visitId, int bookingId, Date date,
                                                               double lat, double lon, Object answers, String estimatedTime, int flag) {
        try {
            BookingTodayScheduledVisitJobStatus status = new BookingTodayScheduledVisitJobStatus();
            status.setJob_status(jobStatus);
            status.setIs_base(isBase);
            status.setVisit_id(visitId);
            status.setBooking_id(bookingId);
            status.setDate(date);
            status.setLat(lat);
            status.setLon(lon);
            // toString lets any object be stored as its text form, such as a JSON object or array.
            // A null stays null instead of causing a NullPointerException.
            status.setAnswers(answers != null ? answers.toString() : null);
            status.setEstimated_time(estimatedTime);
            status.setFlag(flag);
            // Each call inserts a new row, and the database fills in the id. Calling twice with
            // the same arguments gives two rows.
            MainApplication.bookingTodayScheduledVisitJobStatusDao.create(status);
        } catch (SQLException e) {
            // Failures are only logged. The change is not stored and the caller is not told.
            Log.e("BookingTodayScheduledVisitJobStatus", "save", e);
        }
    }
}
