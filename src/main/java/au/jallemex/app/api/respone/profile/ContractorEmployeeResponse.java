package au.jallemex.app.api.respone.profile;

import com.google.gson.annotations.SerializedName;

/**
 * A sub-worker of the contractor (MsgTypeResponse "subworkers"); no member is read yet.
 */
public class ContractorEmployeeResponse {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

}
