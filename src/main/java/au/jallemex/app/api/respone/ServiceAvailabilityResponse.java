package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.ServiceAvailabilityItem;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-service-availability-data: the company's services, each marked with whether the contractor offers it.
 */
public class ServiceAvailabilityResponse {

    @SerializedName("result")
    private ArrayList<ServiceAvailabilityItem> result;

    public ArrayList<ServiceAvailabilityItem> getResult() {
        return result;
    }
}
