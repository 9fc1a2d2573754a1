/*
 * Gson reads the reply's "result" array into result, and the getter returns it unchanged. It is
 * null when the key is absent.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.PaymentType;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-payment-type: the company's payment types.
 */
public class PaymentTypesResponse {

    @SerializedName("result")
    private ArrayList<PaymentType> result;

    public ArrayList<PaymentType> getResult() {
        return result;
    }
}
