package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class CustomerLoginResponse {

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;

    @SerializedName("msg")
    private String msg;

    @SerializedName("access_token")
    private String access_token;

    @SerializedName("customer_id")
    private int customer_id;

    public boolean getAuthrezed() {
        return authrezed;
    }

    public String getMsg() {
        return msg;
    }

    public String getAccess_token() {
        return access_token;
    }

    public int getCustomer_id() {
        return customer_id;
    }
}
