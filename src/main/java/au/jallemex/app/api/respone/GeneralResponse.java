/*
 * Gson model of a minimal reply: a message type and its text.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import com.google.gson.annotations.SerializedName;

public class GeneralResponse {

    /**
     * Read from the JSON key status, not from type as in the other replies.
     */
    @SerializedName("status")
    private Utils.MessageType status;

    @SerializedName("msg")
    private String msg;

    public Utils.MessageType getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
