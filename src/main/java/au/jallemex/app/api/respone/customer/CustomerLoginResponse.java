/*
 * Carries a customer login reply: the authrezed flag and message, the access token and customer
 * id, and company settings. The settings cover time zone, currency, VAT, and which extra address
 * fields are enabled, with their labels. No key is required by Gson, so missing numbers read 0,
 * missing flags false and missing strings null.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class CustomerLoginResponse {

    /**
     * Read through NumberToBooleanAdapter into a primitive, so an absent key reads as false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;

    @SerializedName("msg")
    private String msg;

    /**
     * access_token is null and customer_id is 0 whenever their keys are absent.
     */
    @SerializedName("access_token")
    private String access_token;

    @SerializedName("customer_id")
    private int customer_id;

    @SerializedName("time_zone")
    private String time_zone;

    @SerializedName("currency_symbol")
    private String currency_symbol;

    @SerializedName("vat_name")
    private String vat_name;

    /**
     * Reads 0.0 when absent, which a caller cannot tell apart from a real zero rate.
     */
    @SerializedName("vat_value")
    private double vat_value;

    /**
     * This flag and the two address flags below each go through NumberToBooleanAdapter and stay
     * false when their keys are absent.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("show_property_type")
    private boolean show_property_type;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("enable_second_address")
    private boolean enable_second_address;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("enable_third_address")
    private boolean enable_third_address;

    /**
     * Labels for the second and third address. They are null when absent, even if the matching
     * enable flag is true.
     */
    @SerializedName("second_address_label")
    private String second_address_label;

    @SerializedName("third_address_label")
    private String third_address_label;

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

    public String getTime_zone() {
        return time_zone;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public String getVat_name() {
        return vat_name;
    }

    public double getVat_value() {
        return vat_value;
    }

    public boolean isShow_property_type() {
        return show_property_type;
    }

    public boolean isEnable_second_address() {
        return enable_second_address;
    }

    public boolean isEnable_third_address() {
        return enable_third_address;
    }

    public String getSecond_address_label() {
        return second_address_label;
    }

    public String getThird_address_label() {
        return third_address_label;
    }
}
