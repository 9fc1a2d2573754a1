/*
 * Maps a table that links a booking to one offered visit, each row having a generated local key,
 * the booking's id in booking_id and the visit's number in multiple_day_id.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A visit offered to the fieldworker in a job request.
 */
@DatabaseTable(tableName = "booking_job_request_multiple_days")
public class BookingJobRequestMultipleDays implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Only the booking's id is stored in booking_id, and without foreignAutoRefresh a row read
     * back carries a Booking with just that id filled in.
     */
    @DatabaseField(foreign = true, columnName = "booking_id")
    private Booking booking;

    @DatabaseField
    private int multiple_day_id;

    public BookingJobRequestMultipleDays() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public int getMultiple_day_id() {
        return multiple_day_id;
    }

    public void setMultiple_day_id(int multiple_day_id) {
        this.multiple_day_id = multiple_day_id;
    }
}
