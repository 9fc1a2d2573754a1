/*
 * Stores the breaks taken during visits. save writes a break, reusing the local id of any stored
 * break with the same break_id so the row is updated in place. getAllBreaks reads a visit's breaks
 * back by the booking and visit ids that setBookingMultipleDays copies from the visit. Both catch
 * and log SQLException: save then does nothing, and getAllBreaks returns an empty list.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A break taken during a visit.
 */
@DatabaseTable(tableName = "booking_multiple_days_breaks")
public class BookingMultipleDaysBreaks implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The key save matches on. The local id is generated and is only carried over through save.
     */
    @DatabaseField
    private int break_id;

    @DatabaseField
    private int booking_id;

    /**
     * Holds the visit's id, not its row_id. setBookingMultipleDays fills it and getAllBreaks
     * filters on it.
     */
    @DatabaseField
    private int visit_id;

    @DatabaseField
    private Date start_time;

    @DatabaseField
    private Date end_time;

    /**
     * Holds the visit's row_id, because an ORMLite foreign field stores the referenced object's id
     * field and row_id is that field.
     */
    @DatabaseField(foreign = true, columnName = "visit_row_id")
    private BookingMultipleDays bookingMultipleDays;

    public BookingMultipleDaysBreaks() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBreak_id() {
        return break_id;
    }

    public void setBreak_id(int break_id) {
        this.break_id = break_id;
    }

    public Date getStart_time() {
        return start_time;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Date end_time) {
        this.end_time = end_time;
    }

    /**
     * The visit the break belongs to; its booking and visit ids are kept for getAllBreaks.
     */
    public void setBookingMultipleDays(BookingMultipleDays bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
        // A null visit clears the link but leaves visit_id and booking_id as they were. A visit
        // without a booking leaves booking_id unchanged.
        if (bookingMultipleDays != null) {
            this.visit_id = bookingMultipleDays.getId();
            if (bookingMultipleDays.getBooking() != null) {
                this.booking_id = bookingMultipleDays.getBooking().getId();
            }
        }
    }

    /**
     * Stores the break, replacing the stored one with the same break id.
     */
    public static void save(BookingMultipleDaysBreaks bookingMultipleDaysBreaks) {
        if (bookingMultipleDaysBreaks == null) {
            return;
        }
        try {
            // The lookup by break_id comes first so that createOrUpdate updates that row. A break
            // not yet stored keeps id 0 and is inserted.
            BookingMultipleDaysBreaks stored = MainApplication.bookingMultipleDaysBreaks.queryBuilder().where()
                    .eq("break_id", bookingMultipleDaysBreaks.getBreak_id()).queryForFirst();
            if (stored != null) {
                bookingMultipleDaysBreaks.setId(stored.getId());
            }
            MainApplication.bookingMultipleDaysBreaks.createOrUpdate(bookingMultipleDaysBreaks);
        } catch (SQLException e) {
            Log.e("BookingMultipleDaysBreaks", "save", e);
        }
    }

    /**
     * The visit's breaks, oldest first.
     */
    public static List<BookingMultipleDaysBreaks> getAllBreaks(int bookingId, int visitId) {
        try {
            return MainApplication.bookingMultipleDaysBreaks.queryBuilder().orderBy("start_time", true).where()
                    .eq("booking_id", bookingId).and().eq("visit_id", visitId).query();
        } catch (SQLException e) {
            Log.e("BookingMultipleDaysBreaks", "getAllBreaks", e);
            return new ArrayList<>();
        }
    }
}
