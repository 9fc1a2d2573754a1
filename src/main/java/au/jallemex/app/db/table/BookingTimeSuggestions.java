/*
 * Stores the start and end times a customer suggested for a booking, one row each, linked by
 * booking_id. It also turns a collection of those rows into TimeInterval objects.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import au.jallemex.app.models.TimeInterval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A time the customer suggested for a booking.
 */
@DatabaseTable(tableName = "booking_time_suggestions")
public class BookingTimeSuggestions implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Stored as the Booking's id in booking_id. The class has only a setter, so it writes the link
     * but never reads it back.
     */
    @DatabaseField(foreign = true, columnName = "booking_id")
    private Booking booking;

    @DatabaseField
    private Date start_time;

    @DatabaseField
    private Date end_time;

    public BookingTimeSuggestions() {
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
     * Builds one TimeInterval per row, in the collection's iteration order. Start and end dates
     * are passed as stored, nulls included. A null collection gives an empty list rather than
     * null, so callers can loop over the result without a check.
     */
    public static ArrayList<TimeInterval> getBookingTimeSuggestions(Collection<BookingTimeSuggestions> suggestions) {
        ArrayList<TimeInterval> intervals = new ArrayList<>();
        if (suggestions != null) {
            for (BookingTimeSuggestions suggestion : suggestions) {
                intervals.add(new TimeInterval(suggestion.getStart_time(), suggestion.getEnd_time()));
            }
        }
        return intervals;
    }
}
