package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A booking status known to the company.
 */
@DatabaseTable(tableName = "booking_status")
public class BookingStatus implements Serializable {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String bookingStatus;

    @DatabaseField
    private String type;

    @DatabaseField
    private boolean can_have_invoice;

    @DatabaseField
    private boolean today_process;

    public BookingStatus() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    /** The status name: what a list of statuses (an ArrayAdapter) shows. */
    @Override
    public String toString() {
        return bookingStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCan_have_invoice() {
        return can_have_invoice;
    }

    public void setCan_have_invoice(boolean can_have_invoice) {
        this.can_have_invoice = can_have_invoice;
    }

    public boolean isToday_process() {
        return today_process;
    }

    public void setToday_process(boolean today_process) {
        this.today_process = today_process;
    }

    public static BookingStatus getBookingStatusByName(String name) {
        try {
            return MainApplication.bookingStatusDao.queryBuilder().where().like("bookingStatus", new SelectArg(name)).queryForFirst();
        } catch (SQLException e) {
            Log.e("BookingStatus", "getBookingStatusByName", e);
            return null;
        }
    }

    /**
     * The id of the status with this name, or null.
     */
    public static String getStatusID(String name) {
        BookingStatus bookingStatus = getBookingStatusByName(name);
        return bookingStatus != null ? bookingStatus.getId() : null;
    }

    /**
     * The statuses a booking of this kind (booking, estimate, invoice) can be given: those stored
     * with that type, or with no type.
     */
    public static List<BookingStatus> getBookingStatusByName(Booking.ConvertStatus convertStatus, String status, int bookingId) {
        try {
            if (convertStatus == null) {
                return MainApplication.bookingStatusDao.queryForAll();
            }
            com.j256.ormlite.stmt.Where<BookingStatus, String> where = MainApplication.bookingStatusDao.queryBuilder().where();
            where.or(where.isNull("type"), where.eq("type", new SelectArg(convertStatus.name())));
            return where.query();
        } catch (SQLException e) {
            Log.e("BookingStatus", "getBookingStatusByName", e);
            return new ArrayList<>();
        }
    }

    /**
     * True when the booking's status allows the today process (leave now, arrive, finish), or the
     * visit itself asks for the fieldworker's location (needVisitLocation 1).
     */
    public static boolean canRunTodayProcess(String status, int needVisitLocation) {
        BookingStatus bookingStatus = getBookingStatusByName(status);
        return (bookingStatus != null && bookingStatus.isToday_process()) || needVisitLocation == 1;
    }
}
