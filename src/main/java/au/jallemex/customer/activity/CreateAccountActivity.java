/*
 * Runs the customer sign-up screen. It fills a form from intent extras, validates it and posts it
 * to the sign-up endpoint, or it takes the name and email from a Google ID credential or a
 * Facebook Graph query and posts those instead. Click handlers and social callbacks first set the
 * shared fields email, firstName, lastName, country_code and customerSignUpMethod, and
 * getCustomerSignUp reads them on a background thread. An email sign-up that succeeds opens
 * LoginActivity. A social one calls loginCustomer, which logs in by the social id, stores the
 * reply through LoginActivity.setPreferenceData and opens MenuItemsActivity.
 */
package au.jallemex.customer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.api.respone.customer.CustomerSignUpResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;
import au.jallemex.office.activity.OfficeUserActivity;
import au.zenin.app.R;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hbb20.CountryCodePicker;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker threads update views through runOnUiThread, called either on this activity or on
 * MainApplication.sLastActivity.
 */
public class CreateAccountActivity extends CustomerBaseActivity {

    private final String TAG = CreateAccountActivity.class.getSimpleName();
    private final int RC_SIGN_IN = 100;

    /**
     * Codes for how the account is being created. customerSignUpMethod starts at email and changes
     * only in the Google or Facebook success path. getCustomerSignUp and loginCustomer both switch
     * on it to decide whether to add google_uid or facebook_uid.
     */
    private final int SIGN_UP_VIA_EMAIL = 1;
    private final int SIGN_UP_VIA_GOOGLE = 2;
    private final int SIGN_UP_VIA_FACEBOOK = 3;
    private int customerSignUpMethod = SIGN_UP_VIA_EMAIL;

    Toolbar toolbar;
    ImageView ivBack;
    TextView tvHi;
    TextView tvTopNote;
    EditText etFirstName;
    EditText etLastName;
    TextInputEditText etMobile;
    EditText etEmail;
    EditText etPassword;
    TextInputLayout tilFirstName;
    TextInputLayout tilLastName;
    TextInputLayout tilMobile;
    TextInputLayout tilEmail;
    TextInputLayout tilPassword;
    TextView btnSignUp;
    LoginButton btnSignUpWithFB;
    SignInButton btnSignUpWithGoogle;
    TextView tvSignUpWithFB;
    RelativeLayout rlSignUpViaFacebook;
    ProgressBar pb_SignUp;
    /**
     * Values read from the launching intent. Before each sign-up request, email, firstName and
     * lastName are overwritten by the typed form or by the social profile.
     */
    String email;
    String mobile;
    String firstName;
    String lastName;
    String id;
    String SignUpLocation;
    CountryCodePicker ccp_number;
    ViewGroup ll_country_code;
    TextView tv_add_country_code_mobile1;

    CallbackManager callbackManager;
    /**
     * facebookID and googleID are set only by their sign-in callbacks. country_code holds the
     * dialling code as digits, or an empty string while the picker row is hidden. It stays null
     * until the picker listener, the prefilled number or hideOrShowCountryCode sets it.
     */
    private String facebookID, googleID, country_code;

    //Google
    private CredentialManager credentialManager;
    /**
     * Credential Manager delivers Google results on this single worker thread, so
     * handleSignInResult and the Google onError run off the main thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * true from showProgress until dismissProgress. While it is set, back navigation shows a wait
     * message instead of finishing the screen.
     */
    boolean isSaving = false;
    /**
     * Sent with every sign-up request. It is 0 until the user picks the create-customer button in
     * the same-email dialog, and it then stays 1 for later requests from this screen.
     */
    int confirm_create_customer = 0;
    /**
     * Read from the intent with a default of 0. Any non-zero value adds customer_id to the sign-up
     * form.
     */
    int customerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_create_account);
        toolbar = findViewById(R.id.customer_activity_create_account_toolbar);
        ivBack = findViewById(R.id.customer_activity_create_account_tvBack);
        tvHi = findViewById(R.id.customer_activity_create_account_tvHi);
        tvTopNote = findViewById(R.id.customer_activity_create_account_tvTopNote);
        etFirstName = findViewById(R.id.customer_activity_create_account_etFirstName);
        etLastName = findViewById(R.id.customer_activity_create_account_etLastName);
        etMobile = findViewById(R.id.customer_activity_create_account_etMobile);
        etEmail = findViewById(R.id.customer_activity_create_account_etEmail);
        etPassword = findViewById(R.id.customer_activity_create_account_etPassword);
        tilFirstName = findViewById(R.id.customer_activity_create_account_tilFirstName);
        tilLastName = findViewById(R.id.customer_activity_create_account_tilLastName);
        tilMobile = findViewById(R.id.customer_activity_create_account_tilMobile);
        tilEmail = findViewById(R.id.customer_activity_create_account_tilEmail);
        tilPassword = findViewById(R.id.customer_activity_create_account_tilPassword);
        btnSignUp = findViewById(R.id.customer_activity_create_account_btnSignUp);
        btnSignUpWithFB = findViewById(R.id.customer_activity_create_account_btnSignUpWithFacebook);
        btnSignUpWithGoogle = findViewById(R.id.customer_activity_create_account_btnSignUpWithGoogle);
        tvSignUpWithFB = findViewById(R.id.customer_activity_create_account_tvSignUpWithFacebook);
        rlSignUpViaFacebook = findViewById(R.id.rl_sign_up_via_facebook);
        ccp_number = findViewById(R.id.ccp_number);
        pb_SignUp = findViewById(R.id.pb_SignUp);
        ll_country_code = findViewById(R.id.ll_country_code);
        tv_add_country_code_mobile1 = findViewById(R.id.tv_add_country_code_mobile1);

        setSupportActionBar(toolbar);

        // Every extra is optional. A missing string key gives null, which the checks below skip,
        // and a missing customerID gives 0.
        if (getIntent() != null) {
            try {
                email = getIntent().getStringExtra("email");
                mobile = getIntent().getStringExtra("mobile");
                firstName = getIntent().getStringExtra("firstName");
                lastName = getIntent().getStringExtra("lastName");
                id = getIntent().getStringExtra("id");
                SignUpLocation = getIntent().getStringExtra("SignUpLocation");
                customerID = getIntent().getIntExtra("customerID",0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //for facebook
        callbackManager = CallbackManager.Factory.create();
        // Created once per activity and reused by each signInWithGoogle call.
        credentialManager = CredentialManager.create(this);

        ccp_number.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Stores the picked code without a plus sign. For example, a country with dialling
                // code 61 gives the string "61".
                country_code = "" + ccp_number.getSelectedCountryCodeAsInt();
            }
        });

        //set data
        if (firstName != null && !firstName.isEmpty()) {
            etFirstName.setText(firstName);
            // The greeting string is read through MainApplication.sLastActivity rather than this
            // activity. It is built only for a non-empty first name.
            String greeting = MainApplication.sLastActivity.getString(R.string.create_account_hi) + ' ' + firstName + ",";
            tvHi.setText(greeting);
        }
        if (lastName != null) {
            etLastName.setText(lastName);
        }
        if (mobile != null) {
            // A result with two or more parts is read as code then local number, and the picker
            // row is shown. A single part is taken as the whole number, with the row hidden and an
            // empty country_code.
            String[] mobileStr = CustomerUtils.fixViewMobilePhoneNumber(mobile);

            if (mobileStr.length > 1) {
                etMobile.setText(mobileStr[1]);
                // country_code is read back from the picker rather than from mobileStr[0], so it
                // holds what the picker accepted.
                ccp_number.setCountryForPhoneCode(CustomerUtils.trimPlus(mobileStr[0]));
                country_code = "" + ccp_number.getSelectedCountryCodeAsInt();

                ll_country_code.setVisibility(View.VISIBLE);
                // The label text matters here, because hideOrShowCountryCode decides which way to
                // flip by comparing it with hide_country_code.
                tv_add_country_code_mobile1.setText(getText(R.string.hide_country_code));
            } else {
                etMobile.setText(mobileStr[0]);
                country_code = "";

                ll_country_code.setVisibility(View.GONE);
                tv_add_country_code_mobile1.setText(getText(R.string.add_country_code));
            }
        }
        if (email != null) {
            etEmail.setText(email);
        }

        // Arriving from a booking locks the email field when an email was passed, and disables the
        // Google button, the Facebook button and the Facebook row.
        if (SignUpLocation != null && !SignUpLocation.isEmpty() && SignUpLocation.equals("Booking")) {
            if (email != null && !email.equalsIgnoreCase("")) {
                etEmail.setEnabled(false);
            }

            btnSignUpWithGoogle.setEnabled(false);
            btnSignUpWithFB.setEnabled(false);
            rlSignUpViaFacebook.setEnabled(false);
        }

        //for google
        setGooglePlusButtonText(btnSignUpWithGoogle, getString(R.string.sign_up_with_google));

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Copies the typed names and email into the shared fields. Sign-up starts only when
        // validateForm passes and MainApplication.isConnected is true. After that, the button is
        // passed to CustomerUtils.enableClick whatever the outcome.
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is turned off before validation, so repeat taps in this handler do
                // nothing.
                btnSignUp.setEnabled(false);

                // These copies are what getCustomerSignUp sends. The mobile and password are read
                // from their fields again inside the request thread.
                email = etEmail.getText().toString();
                firstName = etFirstName.getText().toString();
                lastName = etLastName.getText().toString();

                if (validateForm()) {
                    // The keyboard is hidden only for a form that passed, so the field errors stay
                    // visible next to the keyboard.
                    CustomerUtils.hideMyKeyboard(view);
                    if (MainApplication.isConnected) {
                        getCustomerSignUp();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
                CustomerUtils.enableClick(btnSignUp);
            }
        });

        btnSignUpWithGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google sign-in starts only with a connection. The Credential Manager result
                // arrives later on executor, so the enableClick call below runs before the user
                // has picked an account.
                if (MainApplication.isConnected) {
                    btnSignUpWithGoogle.setEnabled(false);
                    signInWithGoogle();
                    CustomerUtils.enableClick(btnSignUpWithGoogle);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // Asks for email and public_profile, which the Graph request below needs for its email and
        // name fields.
        btnSignUpWithFB.setPermissions(Arrays.asList("email", "public_profile"));

        // Callback registration
        btnSignUpWithFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // A missing id throws JSONException and jumps to the outer
                                    // catch. So the method switches to Facebook, and sign-up runs,
                                    // only after an id is present.
                                    facebookID = object.getString("id");
                                    customerSignUpMethod = SIGN_UP_VIA_FACEBOOK;

                                    try {
                                        // email is optional in the Graph reply. Without it, the
                                        // email held earlier (from the intent or the form) is
                                        // sent.
                                        if (object.has("email")) {
                                            email = object.getString("email");
                                        }
                                    } catch (Exception ignore_error) {
                                        ignore_error.printStackTrace();

                                        // This recovery runs only if reading the email throws. It
                                        // enables the Facebook row and creates a tracker whose
                                        // callback logs out of Facebook when the current token
                                        // becomes null.
                                        rlSignUpViaFacebook.setEnabled(true);
                                        new AccessTokenTracker() {
                                            @Override
                                            protected void onCurrentAccessTokenChanged(
                                                    AccessToken oldAccessToken,
                                                    AccessToken currentAccessToken) {

                                                if (currentAccessToken == null) {
                                                    LoginManager.getInstance().logOut();
                                                }
                                            }
                                        };
                                    }

                                    // getString throws if first_name or last_name is absent, which
                                    // sends control to the outer catch. An empty value keeps the
                                    // name already held.
                                    if (!object.getString("first_name").isEmpty()) {
                                        firstName = object.getString("first_name");
                                    }
                                    if (!object.getString("last_name").isEmpty()) {
                                        lastName = object.getString("last_name");
                                    }

                                    // The Graph reply carries no mobile number or password, so the
                                    // request uses whatever is in those form fields without
                                    // running validateForm.
                                    if (MainApplication.isConnected) {
                                        getCustomerSignUp();
                                    } else {
                                        MsgWrapper.MsgNoInternetConnection();
                                    }
                                } catch (JSONException e) {
                                    // When the profile cannot be read, the Facebook row is enabled
                                    // again and a logout-on-null-token tracker is created, the
                                    // same recovery as in the email catch above.
                                    rlSignUpViaFacebook.setEnabled(true);
                                    new AccessTokenTracker() {
                                        @Override
                                        protected void onCurrentAccessTokenChanged(
                                                AccessToken oldAccessToken,
                                                AccessToken currentAccessToken) {

                                            if (currentAccessToken == null) {
                                                LoginManager.getInstance().logOut();
                                            }
                                        }
                                    };

                                    e.printStackTrace();
                                }
                            }
                        });
                // Limits the reply to the four fields read above. executeAsync delivers
                // onCompleted later, so onSuccess returns before any sign-up starts.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // A cancelled Facebook login does nothing, leaving the form as it was.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Log.i(TAG, "FacebookError" + error);
                // Hands the row back to CustomerUtils.enableClick and creates the same
                // logout-on-null-token tracker as the profile error paths.
                CustomerUtils.enableClick(rlSignUpViaFacebook);
                new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(
                            AccessToken oldAccessToken,
                            AccessToken currentAccessToken) {

                        if (currentAccessToken == null) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                };
            }
        });

        // The custom Facebook row forwards its tap to btnSignUpWithFB through performClick, so the
        // callback registered above handles the outcome.
        rlSignUpViaFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlSignUpViaFacebook.setEnabled(false);
                btnSignUpWithFB.performClick();
                CustomerUtils.enableClick(rlSignUpViaFacebook);
            }
        });

        tv_add_country_code_mobile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOrShowCountryCode();
            }
        });
    }

    /**
     * Flips the country-code row based on the toggle label, compared without case. If it reads
     * hide_country_code, the row is hidden and country_code set to an empty string. Otherwise the
     * row is shown, linked to etMobile and reset to Constants.COUNTRY_CODE, and country_code is
     * read from the picker.
     */
    private void hideOrShowCountryCode() {
        if (tv_add_country_code_mobile1.getText().toString().equalsIgnoreCase(getString(R.string.hide_country_code))) {
            ll_country_code.setVisibility(View.GONE);
            tv_add_country_code_mobile1.setText(getText(R.string.add_country_code));

            country_code = "";
        } else {
            ll_country_code.setVisibility(View.VISIBLE);
            tv_add_country_code_mobile1.setText(getText(R.string.hide_country_code));

            // Runs on each show. Any country chosen earlier is replaced by the default one set
            // next.
            ccp_number.registerCarrierNumberEditText(etMobile);
            ccp_number.setCountryForPhoneCode(CustomerUtils.trimPlus(Constants.COUNTRY_CODE));

            country_code = "" + ccp_number.getSelectedCountryCodeAsInt();
        }
    }

    /**
     * Asks Credential Manager for a Google ID token issued for the backend's OAuth client id.
     * setFilterByAuthorizedAccounts(false) offers every Google account on the device, not only
     * ones that signed in to this app before.
     */
    private void signInWithGoogle() {
        String serverClientId = getString(R.string.backend_server_oauth_client_id);

        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(serverClientId)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        CancellationSignal cancellationSignal = new CancellationSignal();
        credentialManager.getCredentialAsync(
                this,
                request,
                cancellationSignal,
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleSignInResult(result);
                    }

                    // Runs on executor. A user cancel ends quietly, while any other failure shows
                    // the Google login error dialog through MsgWrapper.
                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        Log.e("SignIn", "Google sign-in failed", e);
                        CustomerUtils.enableClick(btnSignUpWithGoogle);

                        if (!(e instanceof GetCredentialCancellationException)) {
                            MsgWrapper.MsgshowErrorDialog(
                                    getResources().getString(R.string.login_error),
                                    getString(R.string.login_via_google_error_body)
                            );
                        }

                    }
                }
        );
    }

    /**
     * Passes every activity result to the Facebook callback manager, which is how the LoginButton
     * callback's onSuccess, onCancel and onError get called. Google results come through the
     * Credential Manager callback, not through here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // on below line we are passing the result of our sign in intent to our callback manager.
        if (callbackManager != null) {
            //Facebook Sign In Intent
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on the executor thread. For a Google ID token credential it records the id, reads the
     * email from the token and the names from the credential, then starts sign-up. Any other
     * credential type is only logged, and exceptions are sent to Crashlytics.
     */
    private void handleSignInResult(GetCredentialResponse result) {
        try {
            Credential credential = result.getCredential();
            if (credential instanceof GoogleIdTokenCredential) {
                GoogleIdTokenCredential googleIdTokenCredential = (GoogleIdTokenCredential) credential;
                customerSignUpMethod = SIGN_UP_VIA_GOOGLE;
                googleID = googleIdTokenCredential.getId();
                // May be null if the token payload has no email claim. getCustomerSignUp then
                // sends an empty email.
                email = extractEmailFromIdToken(googleIdTokenCredential.getIdToken());
                firstName = googleIdTokenCredential.getGivenName();
                lastName = googleIdTokenCredential.getFamilyName();
                if (MainApplication.isConnected) {
                    getCustomerSignUp();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            } else {
                Log.e("SignIn", "Unexpected credential type received");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the email claim of a JWT. A token such as "aaa.bbb.ccc" splits into three parts, and
     * part 1, "bbb", is decoded as URL-safe Base64 into UTF-8 JSON. Fewer than two parts, bad
     * Base64, bad JSON or a missing email key all give null.
     */
    private String extractEmailFromIdToken(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            if (parts.length < 2) return null;

            byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
            String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);

            JSONObject payload = new JSONObject(decodedString);
            return payload.optString("email", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the text of the first direct child that is a TextView, then stops. If no child is a
     * TextView, the label stays as it was.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Find the TextView that is inside of the SignInButton and set its text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }
    }

    /**
     * Checks every field rather than stopping at the first failure, so all errors appear together.
     * Names, mobile and email must be non-empty, and the email must pass
     * CustomerUtils.isValidEmail. A passing field has its error display turned off.
     */
    private boolean validateForm() {
        boolean valid = true;

        if (etFirstName.getText().length() <= 0) {
            valid = false;
            tilFirstName.setError(getString(R.string.required));
        } else {
            tilFirstName.setErrorEnabled(false);
        }

        if (etLastName.getText().length() <= 0) {
            valid = false;
            tilLastName.setError(getString(R.string.required));
        } else {
            tilLastName.setErrorEnabled(false);
        }

        if (etMobile.getText().length() == 0) {
            valid = false;
            tilMobile.setError(getString(R.string.required));
        } else {
            tilMobile.setErrorEnabled(false);
        }

        if (etEmail.getText().length() == 0) {
            valid = false;
            tilEmail.setError(getString(R.string.required));
        } else {
            if (CustomerUtils.isValidEmail(etEmail.getText().toString())) {
                tilEmail.setErrorEnabled(false);
            } else {
                valid = false;
                tilEmail.setError(getString(R.string.customerContactFragment_email_valid_error));
            }
        }

        if (etPassword.getText().length() == 0) {
            valid = false;
            tilPassword.setError(getString(R.string.required));
        } else {
            // The password must have at least 5 characters. For example, "abcd" gets the
            // at_least_5_characters error, while "abcde" passes.
            if (etPassword.getText().length() < 5) {
                valid = false;
                tilPassword.setError(getString(R.string.at_least_5_characters));
            } else {
                tilPassword.setErrorEnabled(false);
            }
        }
        return valid;
    }

    /**
     * Each call starts a new thread that builds the form and posts it, keeping the network call
     * off the UI thread. The button is disabled and the spinner shown first. Both are restored at
     * the end, except after a social success, which returns early into loginCustomer.
     */
    public void getCustomerSignUp() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(false);
                    showProgress();

                    FormBody.Builder builder = new FormBody.Builder();

                    // customer_id is sent only for a non-zero value from the intent.
                    if (customerID != 0){
                        builder.add("customer_id", "" + customerID);
                    }

                    builder.add("first_name", (firstName != null ? firstName : ""));
                    builder.add("last_name", (lastName != null ? lastName : ""));
                    // The password is not validated in the Google and Facebook paths, so it may be
                    // empty there.
                    builder.add("password", etPassword.getText().toString()); //can be empty
                    builder.add("email", (email != null ? email : ""));
                    // Combines country_code with the typed number. country_code is empty while the
                    // picker row is hidden, and null if nothing has set it yet.
                    builder.add("mobile1", CustomerUtils.saveMobileNumber(country_code, etMobile.getText().toString()));
                    builder.add("confirm_create_customer", "" + confirm_create_customer);

                    //For Social sign up
                    switch (customerSignUpMethod) {
                        case SIGN_UP_VIA_EMAIL:
                            break;
                        case SIGN_UP_VIA_GOOGLE:
                            builder.add("google_uid", googleID);
                            break;
                        case SIGN_UP_VIA_FACEBOOK:
                            builder.add("facebook_uid", facebookID);
                            break;
                    }

                    // Runs synchronously on this thread. A null response skips straight to the
                    // end, where the spinner and button are restored.
                    CustomerSignUpResponse response = RequestWrapper.signUpCustomer(builder);
                    if (response != null) {
                        // The same-email flag is checked before the response type. Its dialog can
                        // call this method again with confirm_create_customer set to 1.
                        if (response.isThere_is_contractor_with_same_email()){
                            showYouHaveFieldworkerAccountWithSameEmail(response.getThere_is_contractor_with_same_email_msg(), response.getWorkers_name_singular());
                        } else if (response.getType() != null) {
                            switch (response.getType()) {
                                // Field errors in contact_numbers are shown on the mobile field,
                                // using the server text for mobile1 or invalid_number as fallback.
                                // Otherwise the mobile error is cleared and the message shown in a
                                // dialog. Because "" + msg is used, a null message appears as the
                                // text "null".
                                case error:
                                    dismissProgress();
                                    if (response.getContact_numbers() != null) {
                                        // This branch posts through MainApplication.sLastActivity
                                        // and skips the update when that is null. The else branch
                                        // posts to this activity.
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tilMobile.setErrorEnabled(true);
                                                    if (response.getContact_numbers() != null && response.getContact_numbers().getMobile1() != null) {
                                                        tilMobile.setError(response.getContact_numbers().getMobile1());
                                                    } else {
                                                        tilMobile.setError(getString(R.string.invalid_number));
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tilMobile.setErrorEnabled(false);
                                                tilMobile.setError(" ");
                                            }
                                        });
                                        String msg = "" + response.getMsg();
                                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), msg);
                                    }
                                    break;
                                // An email sign-up goes to LoginActivity. A social sign-up logs in
                                // at once, and returning here skips the final dismissProgress, so
                                // the spinner stays until loginCustomer finishes.
                                case success:
                                    if (customerSignUpMethod == SIGN_UP_VIA_EMAIL)
                                    {
                                        CreateAccountActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    dismissProgress();

                                                    Intent intent = new Intent(CreateAccountActivity.this, LoginActivity.class);
                                                    // CLEAR_TASK together with NEW_TASK removes this
                                                    // screen and the rest of the back stack. The login
                                                    // screen gets the server message and the typed
                                                    // email.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra("isLoggingUsingCreateAccount", true);
                                                    intent.putExtra("createAccountMsg", response.getMsg());
                                                    intent.putExtra("createdEmail", etEmail.getText().toString());
                                                    startActivity(intent);
                                                } catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } else {
                                        loginCustomer();
                                        return;
                                    }
                                    break;
                            }
                        }
                    }
                    // Reached after every outcome except a social success, including while the
                    // same-email dialog is still on screen.
                    dismissProgress();
                    changeSubmitButtonState(true);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    dismissProgress();
                }
            }
        });
        thread.start();
    }

    /**
     * Shows a confirm dialog on MainApplication.sLastActivity, or nothing when that is null. The
     * positive button, labelled from login_as and the worker name, only closes the dialog. The
     * negative button repeats sign-up with confirm_create_customer set.
     */
    private void showYouHaveFieldworkerAccountWithSameEmail(String msg, String workers_name_singular) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String buttonMsg = getString(R.string.login_as) + " " + workers_name_singular;

                        new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getString(R.string.confirm))
                                .setMessage(msg)
                                .setPositiveButton(buttonMsg.toUpperCase(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getString(R.string.create_a_customer_account).toUpperCase(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The flag stays set, so every later request from this
                                        // screen also sends 1.
                                        confirm_create_customer = 1;
                                        getCustomerSignUp();
                                    }
                                })
                                .create()
                                .show();
                    }catch (Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Logs in by social id on a new thread. It clears the booking state, shows the spinner, posts
     * company_id plus google_uid or facebook_uid, and passes the raw reply to
     * loginCustomerProcess. Without a connection it restores the UI and shows the no-connection
     * message.
     */
    public void loginCustomer() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CustomerUtils.resetBooking();

                changeSubmitButtonState(false);
                showProgress();
                if (MainApplication.isConnected) {
                    try {

                        FormBody.Builder builder = new FormBody.Builder();
                        builder.add("company_id", "" + Constants.COMPANY_ID);

                        //For Social sign up
                        switch (customerSignUpMethod) {
                            case SIGN_UP_VIA_EMAIL:
                                break;
                            case SIGN_UP_VIA_GOOGLE:
                                builder.add("google_uid", googleID);
                                break;
                            case SIGN_UP_VIA_FACEBOOK:
                                builder.add("facebook_uid", facebookID);
                                break;
                        }

                        // Returns the raw reply string. Parsing and error handling happen in
                        // loginCustomerProcess, still on this worker thread.
                        String response = RequestWrapper.loginCustomer(builder);
                        loginCustomerProcess(response);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        dismissProgress();
                        changeSubmitButtonState(true);
                    }
                } else {
                    dismissProgress();
                    changeSubmitButtonState(true);
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        thread.start();
    }

    /**
     * Clears the customer and office sessions and device call registration before parsing, so they
     * are reset whatever the reply turns out to be.
     */
    private void loginCustomerProcess(String response) {
        try {
            // Logout current user first.
            CustomerUtils.resetBooking();
            Utils.logOutUserWithoutRestart();
            CustomerUtils.customerLogoutWithoutRestart();
            OfficeUserActivity.unregisterDeviceFromReceivingCalls();

            CustomerLoginResponse customerLoginResponse = MainApplication.gson.fromJson(response, CustomerLoginResponse.class);
            if (customerLoginResponse != null) {
                // An authorised reply is saved through LoginActivity.setPreferenceData, and
                // MenuItemsActivity opens as a new task. The spinner is not dismissed on this
                // path, because the task is replaced.
                if (customerLoginResponse.getAuthrezed()) {

                    LoginActivity.setPreferenceData(CreateAccountActivity.this, customerLoginResponse);

                    Intent i = new Intent(CreateAccountActivity.this, MenuItemsActivity.class);
                    i.putExtra("isLoggingUsingCreateAccount", true);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                } else {
                    if (customerLoginResponse.getMsg() != null) {
                        // Shows the server's reason, if there is one, in a Snackbar anchored to
                        // ivBack.
                        Snackbar.make(ivBack, customerLoginResponse.getMsg(), Snackbar.LENGTH_LONG).show();
                    }
                    dismissProgress();
                    changeSubmitButtonState(true);
                }
            } else {
                // Gson returns null for an empty reply, which lands here and puts try_again_later
                // on the password field.
                setServerError();
                dismissProgress();
                changeSubmitButtonState(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
            changeSubmitButtonState(true);
        }
    }

    /**
     * Sets isSaving at once on the calling thread, then swaps the sign-up button for the spinner
     * on the UI thread of MainApplication.sLastActivity. When that is null, only the flag changes.
     */
    private void showProgress() {
        isSaving = true;

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_SignUp.setVisibility(View.VISIBLE);
                        btnSignUp.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Clears isSaving and puts the sign-up button back in place of the spinner, posted the same
     * way as showProgress.
     */
    private void dismissProgress() {
        isSaving = false;

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_SignUp.setVisibility(View.GONE);
                        btnSignUp.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Callable from the worker threads. The enabled state is posted to this activity's UI thread,
     * and any failure to post goes to Crashlytics.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSignUp.setEnabled(isEnable);
                }
            });
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * While a request is running, back only shows please_wait. Otherwise it resets
     * AllServicesActivity.isShownReturningOrNewCustomerDialog to false and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (isSaving) {
            Snackbar.make(ivBack, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            AllServicesActivity.isShownReturningOrNewCustomerDialog = false;
            finish();
        }
    }

    /**
     * Turns on error display for email and password and puts try_again_later on the password
     * field. loginCustomerProcess calls it when the login reply parses to null.
     */
    public void setServerError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tilEmail.setErrorEnabled(true);
                    tilPassword.setErrorEnabled(true);
                    tilPassword.setError(getString(R.string.try_again_later));
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows msg in a long Snackbar anchored to tilPassword. It is posted to this activity's UI
     * thread, so it can be called from any thread.
     */
    public void setError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Snackbar.make(tilPassword, msg, Snackbar.LENGTH_LONG).show();
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }
}
