package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.Unavailable;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-unavailable: the times the logged-in fieldworker is unavailable.
 */
public class UnavailableResponse {

    @SerializedName("result")
    private ArrayList<Unavailable> result;

    public ArrayList<Unavailable> getResult() {
        return result;
    }
}
