/*
 * Gson maps one social network entry of the profile. The numeric social_id has only a getter,
 * while the name and link have setters, so an existing entry can be edited in place.
 */
package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

public class SocialNetwork {

    @SerializedName("social_id")
    private int social_id;

    @SerializedName("social_name")
    private String social_name;

    @SerializedName("social_link")
    private String social_link;

    public int getSocial_id() {
        return social_id;
    }

    public String getSocial_name() {
        return social_name;
    }

    public void setSocial_name(String social_name) {
        this.social_name = social_name;
    }

    public String getSocial_link() {
        return social_link;
    }

    public void setSocial_link(String social_link) {
        this.social_link = social_link;
    }
}
