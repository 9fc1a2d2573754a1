package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of get-flags. The flag is null when the reply does not carry it (an error reply).
 */
public class FlagsResponse {

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_contractor_agreement_changed")
    private Boolean is_contractor_agreement_changed;

    public Boolean getIs_contractor_agreement_changed() {
        return is_contractor_agreement_changed;
    }
}
