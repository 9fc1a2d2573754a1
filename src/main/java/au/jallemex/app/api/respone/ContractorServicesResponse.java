package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.ContractorServices;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-contractor-services: the services the logged-in contractor offers.
 */
public class ContractorServicesResponse {

    @SerializedName("result")
    private ArrayList<ContractorServices> result;

    public ArrayList<ContractorServices> getResult() {
        return result;
    }
}
