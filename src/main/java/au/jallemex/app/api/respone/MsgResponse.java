/*
 * Holds a server reply of three strings: a message, an sms text and a formatted mobile number.
 * Each is null when its key is absent.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class MsgResponse {

    @SerializedName("msg")
    private String msg;

    @SerializedName("sms")
    private String sms;

    @SerializedName("mobile1_formatted")
    private String mobile1_formatted;

    public String getMsg() {
        return msg;
    }

    public String getSms() {
        return sms;
    }

    public String getMobile1_formatted() {
        return mobile1_formatted;
    }
}
