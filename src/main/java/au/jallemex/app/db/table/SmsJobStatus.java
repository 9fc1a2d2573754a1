/*
 * Records each time a visit status was sent for a booking, with its date, title, base flag and
 * visit id. Rows are built and inserted only through saveSmsJobStatus, and the class offers
 * getters but no setters to change them afterwards.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

/** A note that the customer was told of a visit's progress ("on the way", "arrived", ...). */
@DatabaseTable(tableName = "SmsJobStatus")
public class SmsJobStatus {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int booking_id;

    @DatabaseField
    private int visit_id;

    @DatabaseField
    private boolean is_base;

    @DatabaseField
    private Date date;

    @DatabaseField
    private String title;

    public SmsJobStatus() {
    }

    public int getId() {
        return id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public boolean isIs_base() {
        return is_base;
    }

    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each call creates a new row with a generated id, so sending the same status twice stores two
     * rows. An insert failure is printed and not passed to the caller.
     */
    public static void saveSmsJobStatus(int bookingId, Date date, String title, boolean isBase, int visitId) {
        SmsJobStatus smsJobStatus = new SmsJobStatus();
        smsJobStatus.booking_id = bookingId;
        smsJobStatus.date = date;
        smsJobStatus.title = title;
        smsJobStatus.is_base = isBase;
        smsJobStatus.visit_id = visitId;
        try {
            MainApplication.smsJobStatusDao.create(smsJobStatus);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
