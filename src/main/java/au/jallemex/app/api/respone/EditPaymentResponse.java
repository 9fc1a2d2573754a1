/*
 * Gson model of a reply carrying only a message type and its text.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import com.google.gson.annotations.SerializedName;

public class EditPaymentResponse {

    /**
     * Null when the type string matches no MessageType constant.
     */
    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }
}
