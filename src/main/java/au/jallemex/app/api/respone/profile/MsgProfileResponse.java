/*
 * Carries an authrezed flag, a message type and text, a profile_completeness number and the
 * contact numbers. One reply therefore reports the outcome and also returns both of those values.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.ContactNumbersResponse;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class MsgProfileResponse {

    /**
     * NumberToBooleanAdapter reads it into a primitive, so it is false when the key is absent.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    /**
     * Primitive int, so an absent key reads 0 rather than null.
     */
    @SerializedName("profile_completeness")
    private int profile_completeness;

    @SerializedName("contact_numbers")
    private ContactNumbersResponse contact_numbers;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public int getProfile_completeness() {
        return profile_completeness;
    }

    public ContactNumbersResponse getContact_numbers() {
        return contact_numbers;
    }
}
