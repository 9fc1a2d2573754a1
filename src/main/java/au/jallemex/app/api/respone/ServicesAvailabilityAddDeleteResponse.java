/*
 * Carries the outcome type and message of the call together with a profile_completeness value.
 * That value reads 0 when the key is absent, because the field is a primitive int.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import com.google.gson.annotations.SerializedName;

public class ServicesAvailabilityAddDeleteResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    @SerializedName("profile_completeness")
    private int profile_completeness;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public int getProfile_completeness() {
        return profile_completeness;
    }
}
