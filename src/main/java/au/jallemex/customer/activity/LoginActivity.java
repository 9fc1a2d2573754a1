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
 * logged-in customer's token and id for the customer screens.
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
     * Stores the logged-in customer's token and id in the "CUSTOMER_SETTING" preferences, where
     * the customer screens read them ("customer_id" with getInt).
     */
    public static void setPreferenceData(Context context, CustomerLoginResponse response) {
        SharedPreferences.Editor editor = context.getSharedPreferences("CUSTOMER_SETTING", 0).edit();
        editor.putString("access_code", response.getAccess_token());
        editor.putInt("customer_id", response.getCustomer_id());
        editor.apply();
    }
}
