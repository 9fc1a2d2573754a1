package au.jallemex.app.api.respone.newbooking;

import au.jallemex.app.db.table.ContractorAttribute;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-service-attributes: the questions (attributes) a service is priced and booked by.
 */
public class ServiceAttributesResponse {

    @SerializedName("result")
    private ArrayList<ContractorAttribute> result;

    public ArrayList<ContractorAttribute> getResult() {
        return result;
    }
}
