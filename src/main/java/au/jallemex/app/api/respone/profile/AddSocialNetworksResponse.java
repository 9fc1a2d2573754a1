/*
 * Holds the outcome type and message of the call plus the SocialNetwork object the reply carries
 * under "social_network". That object is null when the key is absent.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.Utils.Utils;
import com.google.gson.annotations.SerializedName;

public class AddSocialNetworksResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    @SerializedName("social_network")
    private SocialNetwork socialNetwork;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public SocialNetwork getSocialNetwork() {
        return socialNetwork;
    }
}
