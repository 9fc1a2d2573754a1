package au.jallemex.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;

/**
 * The log-in the contractor screens open for this brand (notification, deep link, web sign-up,
 * office log-out). Only that part is here: it hands over to the contractor log-in, MainActivityNew,
 * with the extras it was given (e.g. "switchAccount", "bookingID"). setPreferenceData stores a
 * logged-in customer's settings for the customer screens.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivityNew.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    /**
     * Writes the "CUSTOMER_SETTING" preferences the customer screens read, with the types they
     * read them with.
     */
    public static void setPreferenceData(Context context, CustomerLoginResponse response) {
        SharedPreferences.Editor editor = context.getSharedPreferences("CUSTOMER_SETTING", 0).edit();
        editor.putString("access_code", response.getAccess_token());
        editor.putInt("customer_id", response.getCustomer_id());
        editor.putString("time_zone", response.getTime_zone());
        editor.putString("currency_symbol", response.getCurrency_symbol());
        editor.putString("vat_name", response.getVat_name());
        editor.putFloat("vat_value", response.getVat_value());
        editor.putBoolean("show_property_type", response.isShow_property_type());
        editor.putBoolean("isEnable_second_address", response.isEnable_second_address());
        editor.putBoolean("isEnable_third_address", response.isEnable_third_address());
        editor.putString("second_address_label", response.getSecond_address_label());
        editor.putString("third_address_label", response.getThird_address_label());
        editor.putString("google_maps_api_key_for_mobile", response.getGoogle_maps_api_key_for_mobile());
        editor.apply();
    }
}
