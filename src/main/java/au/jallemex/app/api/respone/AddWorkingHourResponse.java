/*
 * Gson model of a reply that reports authorisation, a message type and text, a profile
 * completeness count and a list of WorkingHoursResult entries.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

public class AddWorkingHourResponse {

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;

    @SerializedName("type")
    private Utils.MessageType type;

    /**
     * Filled from the JSON key msg, so the Java name differs from the wire name.
     */
    @SerializedName("msg")
    private String message;

    /**
     * Plain int with no adapter; a missing key reads as 0.
     */
    @SerializedName("profile_completeness")
    private int profile_completeness;

    /**
     * Here result is a list rather than an object holding a list; null when the key is absent.
     */
    @SerializedName("result")
    private ArrayList<WorkingHoursResult> workingHoureResult;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getProfile_completeness() {
        return profile_completeness;
    }

    public ArrayList<WorkingHoursResult> getWorkingHoureResult() {
        return workingHoureResult;
    }
}
