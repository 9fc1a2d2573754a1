/*
 * Two adapter-read flags sit at top level, and the bookings sit inside a nested result object.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Booking;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-bookings-by-count, also the booking list shape other replies reuse.
 */
public class GetAllBookingResponse {

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;

    /**
     * Primitive flag: a missing key reads as false, just as an explicit 0 would, so the two cannot
     * be told apart.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_last_request")
    private boolean is_last_request;

    @SerializedName("result")
    private ResultAllBookingObject resultAllBookingObject;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public boolean getIs_last_request() {
        return is_last_request;
    }

    public ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }

    /**
     * Public and static so other replies, such as EditInvoiceNumResposne, can use it as their
     * result type; bookings is null when absent.
     */
    public static class ResultAllBookingObject {

        @SerializedName("bookings")
        private ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }
    }
}
