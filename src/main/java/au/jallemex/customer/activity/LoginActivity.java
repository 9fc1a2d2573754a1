/*
 * Shows the customer log-in form, unless the opening belongs to the contractor side or a customer
 * token is already stored; in those cases it forwards and finishes without setting a layout. The
 * form checks its fields on the UI thread and sends the request on a background thread. It handles
 * the parsed answer back on the UI thread. A successful log-in is written to the
 * "CUSTOMER_SETTING" preferences by setPreferenceData, and openMenu then replaces the whole task
 * with the customer menu. The same "access_code" key is what later openings read to skip the form.
 */
package au.jallemex.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;
import okhttp3.FormBody;

/**
 * The customer's log-in with e-mail and password; a logged-in customer goes straight to the
 * customer menu. Openings that belong to the contractor side (extras "switchAccount",
 * "bookingID", "isFromSignUp", or a contractor already logged in) are handed over to the
 * contractor log-in, MainActivityNew, with the extras they carry. After e-mail sign-up,
 * CreateAccountActivity opens this screen with "isLoggingUsingCreateAccount",
 * "createAccountMsg" and "createdEmail".
 */
public class LoginActivity extends CustomerBaseActivity {
    /**
     * These views are looked up only when the form is shown, so they stay null whenever onCreate
     * forwards or opens the menu early.
     */
    private EditText etEmail, etPassword;
    private TextInputLayout tilEmail, tilPassword;
    private View btnLogin;
    private ProgressBar pbLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // && binds tighter than ||, so a logged-in contractor forwards even with no extras, and
        // the contractor checks run before the customer token check below.
        if (extras != null && (extras.containsKey("switchAccount") || extras.containsKey("bookingID") || extras.containsKey("isFromSignUp"))
                || MainApplication.getLoginUser() != null) {
            Intent intent = new Intent(this, MainActivityNew.class);
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
            finish();
            return;
        }
        // Mode 0 is MODE_PRIVATE; a missing token reads as "", so only a stored, non-empty token
        // skips the form.
        if (!getSharedPreferences("CUSTOMER_SETTING", 0).getString("access_code", "").isEmpty()) {
            openMenu();
            return;
        }
        setContentView(R.layout.customer_activity_login);
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        tilEmail = findViewById(R.id.til_email);
        tilPassword = findViewById(R.id.til_password);
        btnLogin = findViewById(R.id.btn_login);
        pbLogin = findViewById(R.id.pb_login);
        // After e-mail sign-up the new address is prefilled and the sign-up message is shown,
        // leaving only the password to type.
        if (getIntent().getBooleanExtra("isLoggingUsingCreateAccount", false)) {
            etEmail.setText(getIntent().getStringExtra("createdEmail"));
            ((TextView) findViewById(R.id.tv_msg)).setText(getIntent().getStringExtra("createAccountMsg"));
        }
        btnLogin.setOnClickListener(v -> login());
        findViewById(R.id.tv_create_account).setOnClickListener(v ->
                startActivity(new Intent(this, CreateAccountActivity.class)));
        findViewById(R.id.tv_login_as_worker).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivityNew.class));
            finish();
        });
    }

    private void login() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Old errors are cleared first, so only the error of the check that fails now stays
        // visible.
        tilEmail.setError(null);
        tilPassword.setError(null);
        // Checks run in order and stop at the first failure: empty e-mail, bad e-mail, empty
        // password, then no connection; the e-mail is trimmed but the password is sent exactly as
        // typed.
        if (email.isEmpty()) {
            tilEmail.setError(getString(R.string.required));
            return;
        }
        if (!CustomerUtils.isValidEmail(email)) {
            tilEmail.setError(getString(R.string.customerContactFragment_email_valid_error));
            return;
        }
        if (password.isEmpty()) {
            tilPassword.setError(getString(R.string.required));
            return;
        }
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        CustomerUtils.hideMyKeyboard(etPassword);
        // Shows the progress ring in place of the button until one of the dismiss calls below, so
        // a second tap can't start a second request.
        MsgWrapper.showRingProgress(pbLogin, btnLogin);
        FormBody.Builder builder = new FormBody.Builder().add("company_id", Constants.COMPANY_ID)
                .add("email", email).add("password", password);
        // The request runs off the UI thread; views are touched only inside runOnUiThread.
        new Thread(() -> {
            try {
                String response = RequestWrapper.loginCustomer(builder);
                // A null or empty body is treated as no answer rather than handed to Gson.
                CustomerLoginResponse loginResponse = response == null || response.isEmpty() ? null
                        : MainApplication.gson.fromJson(response, CustomerLoginResponse.class);
                runOnUiThread(() -> {
                    MsgWrapper.dismissRingProgress(pbLogin, btnLogin);
                    if (loginResponse == null) {
                        tilPassword.setError(getString(R.string.try_again_later));
                    } else if (loginResponse.getAuthrezed()) {
                        setPreferenceData(this, loginResponse);
                        openMenu();
                    } else {
                        tilPassword.setError(loginResponse.getMsg());
                    }
                });
            } catch (Exception e) {
                // A failed request or parse only dismisses the ring; no error text is set, so the
                // form looks as before the tap.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                runOnUiThread(() -> MsgWrapper.dismissRingProgress(pbLogin, btnLogin));
            }
        }).start();
    }

    private void openMenu() {
        Intent intent = new Intent(this, MenuItemsActivity.class);
        // CLEAR_TASK with NEW_TASK leaves the menu as the only screen in a new task, so Back can't
        // return to this form.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Stores the logged-in customer's session and the company settings in the "CUSTOMER_SETTING"
     * preferences, under the names and in the types the customer screens read them.
     */
    public static void setPreferenceData(Context context, CustomerLoginResponse response) {
        SharedPreferences.Editor editor = context.getSharedPreferences("CUSTOMER_SETTING", 0).edit();
        // The token goes under "access_code", the key onCreate and the customer screens test to
        // decide whether a customer is logged in.
        editor.putString("access_code", response.getAccess_token());
        editor.putInt("customer_id", response.getCustomer_id());
        // Null texts are stored as "", so readers that default to "" see the same value whether
        // the server sent null or nothing.
        editor.putString("time_zone", response.getTime_zone() != null ? response.getTime_zone() : "");
        editor.putString("currency_symbol", response.getCurrency_symbol() != null ? response.getCurrency_symbol() : "");
        editor.putString("vat_name", response.getVat_name() != null ? response.getVat_name() : "");
        // SharedPreferences has no double type, so the VAT value is narrowed to a float.
        editor.putFloat("vat_value", (float) response.getVat_value());
        editor.putBoolean("show_property_type", response.isShow_property_type());
        editor.putBoolean("isEnable_second_address", response.isEnable_second_address());
        editor.putBoolean("isEnable_third_address", response.isEnable_third_address());
        // The address labels are stored as returned; SharedPreferences treats a null value in
        // putString as removing the key.
        editor.putString("second_address_label", response.getSecond_address_label());
        editor.putString("third_address_label", response.getThird_address_label());
        // apply updates the in-memory preferences at once and writes the file later, so the menu
        // opened right after already reads the new token.
        editor.apply();
    }
}
