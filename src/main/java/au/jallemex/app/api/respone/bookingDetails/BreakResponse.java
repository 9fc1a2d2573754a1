/*
 * Holds a status, a message and one BookingMultipleDaysBreaks row read from the JSON key "break".
 * The field is named breaks because break is a Java keyword, and the row is null when the reply
 * omits it.
 */
package au.jallemex.app.api.respone.bookingDetails;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.BookingMultipleDaysBreaks;
import com.google.gson.annotations.SerializedName;

public class BreakResponse {

    @SerializedName("status")
    private Utils.MessageType status;

    @SerializedName("message")
    private String message;

    @SerializedName("break")
    private BookingMultipleDaysBreaks breaks;

    public Utils.MessageType getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public BookingMultipleDaysBreaks getBreaks() {
        return breaks;
    }
}
