/*
 * Maps a reply carrying an authrezed flag, a message type and text, and a result object. The
 * result object reuses GetAllBookingResponse's nested type, so it parses the same way that reply's
 * result does.
 */
package au.jallemex.app.api.respone.bookingDetails;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class DeclineVisitResponse {

    /**
     * Read through NumberToBooleanAdapter into a primitive, so a reply without the key leaves it
     * false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    /**
     * Null when the reply has no "result" key.
     */
    @SerializedName("result")
    private GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public GetAllBookingResponse.ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }
}
