/*
 * Gson model whose AllPropertyType list is read from the top-level key all_property_types rather
 * than from result.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.AllPropertyType;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

public class GetAllPropertyTypeResponse {

    /**
     * Null when the key is absent.
     */
    @SerializedName("all_property_types")
    private ArrayList<AllPropertyType> allPropertyTypes;

    public ArrayList<AllPropertyType> getAllPropertyTypes() {
        return allPropertyTypes;
    }
}
