/*
 * Gson model of a reply with a message type and text whose result reuses the nested booking-list
 * shape of GetAllBookingResponse.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import com.google.gson.annotations.SerializedName;

public class EditInvoiceNumResposne {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String message;

    /**
     * Because the nested class is shared, any change to it also changes how this reply parses.
     */
    @SerializedName("result")
    private GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public GetAllBookingResponse.ResultAllBookingObject getResultAllBookingObject() {
        return resultAllBookingObject;
    }
}
