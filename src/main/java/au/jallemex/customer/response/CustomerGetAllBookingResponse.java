/*
 * Gson model of a bookings reply: the Booking list sits under result inside an outer result, so
 * callers read getResult().getResult(); a missing level reads as null.
 */
package au.jallemex.customer.response;

import au.jallemex.app.db.table.Booking;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

public class CustomerGetAllBookingResponse {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("result")
        private ArrayList<Booking> result;

        public ArrayList<Booking> getResult() {
            return result;
        }
    }
}
