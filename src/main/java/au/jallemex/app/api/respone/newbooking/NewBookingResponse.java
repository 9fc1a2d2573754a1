/*
 * Reports the outcome type and message of the call together with a booking id. booking_id reads 0
 * when its key is absent, because it is a primitive int.
 */
package au.jallemex.app.api.respone.newbooking;

import au.jallemex.app.Utils.Utils;
import com.google.gson.annotations.SerializedName;

public class NewBookingResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    @SerializedName("booking_id")
    private int booking_id;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public int getBooking_id() {
        return booking_id;
    }
}
