/*
 * Gson model whose only content is the ComplaintType list under result, returned unchanged by its
 * getter.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.ComplaintType;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-complaint-types: the company's complaint types.
 */
public class ComplaintTypesResponse {

    /**
     * Null, not an empty list, when result is absent.
     */
    @SerializedName("result")
    private ArrayList<ComplaintType> result;

    public ArrayList<ComplaintType> getResult() {
        return result;
    }
}
