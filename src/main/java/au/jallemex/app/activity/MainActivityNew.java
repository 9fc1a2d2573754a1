/*
 * Runs the login screen. It prefills remembered credentials, skips ahead when a user is already
 * signed in, and sends the typed username, password and device id through one of several server
 * login calls on worker threads. doLogin first tries a locally stored user, then either asks which
 * companies the account belongs to or logs in against the configured company id; the response
 * leads to a company or role picker, to OfficeUserActivity for office users, or to loginProcess
 * for field users. loginProcess builds the User and may offer to adopt the device time zone, and
 * contin saves it and opens HelloActivity, restarting the app when the zone changed. The fields
 * is_office_user, isSuccess and isNeverAskMeChecked carry state between these steps, UI changes
 * from worker threads go through runOnUiThread, and a layout listener moves the form out of the
 * keyboard's way.
 */
package au.jallemex.app.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.User;
import au.jallemex.app.dialog.DialogSelectCompany;
import au.jallemex.app.dialog.MultipleRolesInSameCompanyDialog;
import au.jallemex.app.dialog.ResetPasswordByVerificationDialog;
import au.jallemex.app.interfaces.OnSelectAccount;
import au.jallemex.app.interfaces.OnSelectedCompany;
import au.jallemex.customer.utils.CustomerUtils;
import au.jallemex.office.activity.OfficeUserActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Implements OnSelectAccount and OnSelectedCompany, whose selectAccount and onSelectedCompany
 * methods perform the login once an account type or a company has been chosen; onCreate also calls
 * selectAccount itself when an account switch was requested.
 */
public class MainActivityNew extends BaseActivity implements OnSelectAccount, OnSelectedCompany {
    EditText edUsername, edPassword;
    AppCompatCheckBox cbRememberMe;
    /**
     * tvErrorLoginMsg is the inline error line: both text watchers hide it as soon as the user
     * types, and validationPassword, viewLoginErrorUerOrPassword and NoInternetConnection show it.
     */
    private TextView tvForgetPassword, btnLogin, tvErrorLoginMsg;
    ProgressBar pb_login;
    /**
     * Holds the remembered credentials under "contractor_name" and "contractor_password";
     * saveUserInPreference writes or wipes them.
     */
    private SharedPreferences preferences;
    /**
     * Device ANDROID_ID, read in onCreate and sent with the credentials by doLogin's server paths
     * and by onSelectedCompany.
     */
    String udId;
    /**
     * True when the account holds any role other than "Fieldworker", as judged from the company
     * list or account types the server returns; loginProcess copies it onto the User, and each
     * login button tap resets it to false.
     */
    boolean is_office_user = false;

    private TextView tvLanguage;
    String[] lang;

    /**
     * Outcome of the time zone dialog in loginProcess; contin schedules an app restart only when
     * it is true.
     */
    private boolean isSuccess = false;

    private ConstraintLayout rootLayout;
    private ImageView logoImage;
    private TextView welcomeTitle, welcomeSubtitle;
    private TextInputLayout tinUsername, tinPassword;
    private View rlRememberMe, llLoginBtn;
    /**
     * Last keyboard state seen by setupKeyboardListener, so the animations run once per show or
     * hide rather than on every layout pass.
     */
    private boolean isKeyboardVisible = false;

    /**
     * Mirrors the time zone dialog's checkbox; when true, either dialog button stores the
     * never-ask-again flag before carrying on.
     */
    private boolean isNeverAskMeChecked = false;

    /**
     * Booking id from the launching intent, 0 when absent; a nonzero value sends a locally known
     * user straight to that booking in doLogin.
     */
    int bookingID;


    /**
     * The three switch flags come from intent extras and choose the automatic login at the end of
     * onCreate; only the first true one is acted on, checked in the order switchAccount,
     * switchToOffice, switchFromCustomerToContractor.
     */
    private boolean switchAccount = false;
    private boolean switchToOffice = false;
    private boolean switchFromCustomerToContractor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        makeStatusBarTransparent();

        rootLayout = findViewById(R.id.rootLayout);
        logoImage = findViewById(R.id.logoImage);
        welcomeTitle = findViewById(R.id.welcomeTitle);
        welcomeSubtitle = findViewById(R.id.welcomeSubtitle);

        tinUsername = findViewById(R.id.tin_username);
        tinPassword = findViewById(R.id.tin_password);
        rlRememberMe = findViewById(R.id.rl_remember_me);
        llLoginBtn = findViewById(R.id.ll_login_btn_with_progress);

        edUsername = findViewById(R.id.ed_username);
        edPassword = findViewById(R.id.ed_password);
        pb_login = findViewById(R.id.pb_login);
        cbRememberMe = findViewById(R.id.remember_me);
        tvForgetPassword = findViewById(R.id.tv_forget_password);
        btnLogin = findViewById(R.id.btn_login);
        tvErrorLoginMsg = findViewById(R.id.txtErrorLoginMsg);
        tvLanguage = findViewById(R.id.tv_language);
        TextView tvSignupCompany = findViewById(R.id.tv_signup_company);
        // Registered only after rootLayout and the form views are looked up, since the listener
        // measures rootLayout and the animations move those views.
        setupKeyboardListener();

        if (getIntent() != null) {
            try {
                // getIntExtra and getBooleanExtra return their defaults when a key is absent, so a
                // plain launch gives bookingID 0 and all three switch flags false.
                bookingID = getIntent().getIntExtra("bookingID", 0);
                switchAccount = getIntent().getBooleanExtra("switchAccount", false);
                /*
                 * For switch to office user
                 * */
                switchToOffice = getIntent().getBooleanExtra("switchToOffice", false);
                /*
                 * To switch from customer to contractor
                 * */
                switchFromCustomerToContractor = getIntent().getBooleanExtra("switchFromCustomerToContractor", false);
            } catch (Exception e) {
                // A failure while reading extras is only printed, and every value keeps its
                // default.
                e.printStackTrace();
            }
        }

        /*
            If a user is already logged in, go straight to the dashboard
         */
        try {
            // A stored login user whose id is not -1 goes straight to the dashboard; finish() only
            // marks this activity to close, so the setup below still runs for it.
            if (MainApplication.getLoginUser() != null
                    && MainApplication.getLoginUser().getUser_id() != -1) {
                Intent intent = new Intent(MainActivityNew.this, ContractorDashBoardNew.class);
                intent.putExtra("notFirstVisit", false);

                startActivity(intent);
                finish();
            }
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Both values default to "", so nothing is prefilled on a first launch or after remember
        // me was unticked.
        preferences = getSharedPreferences("contractor_userAccount_preference", MODE_PRIVATE);
        String userName =  preferences.getString("contractor_name", "");
        String password = preferences.getString("contractor_password", "");

        udId = android.provider.Settings.Secure
                .getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // When coming from the customer side, the email and password carried in the intent replace
        // the remembered credentials, and the automatic login below uses them.
        if (switchFromCustomerToContractor) {
            userName = getIntent().getStringExtra("email");
            password = getIntent().getStringExtra("password");
        }
        // Prefilled only when both values are non-blank after trimming; the checkbox is ticked so
        // that a successful login saves them again instead of clearing the file.
        if (!userName.trim().equalsIgnoreCase("") && !password.trim().equalsIgnoreCase("")) {
            edUsername.setText(userName);
            edPassword.setText(password);
            cbRememberMe.setChecked(true);
            btnLogin.setEnabled(true);
        }

        setupLanguagePopup();
        setSignupCompany(tvSignupCompany);
        // Login button on click
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts as a field user; the flag is raised again only if the server
                // reports a role other than "Fieldworker".
                is_office_user = false;
                // When this check returns true, login is deferred: onRequestPermissionsResult
                // calls doLogin once the notification request comes back with no denial.
                if (!CheckAndRequestPermission.shouldShowRequestNotificationPermission(MainActivityNew.this)) {
                    doLogin();
                }
            }
        });

        // Forget password textview on click
        tvForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs the global connectivity flag; the reset dialog is seeded with whatever is
                // typed in the username field, and its result message appears as a snackbar
                // anchored on the link.
                if (MainApplication.isConnected) {
                    try {
                        ResetPasswordByVerificationDialog.getInstance(edUsername.getText().toString(),
                                false, MainActivityNew.this, new ResetPasswordByVerificationDialog.ChangePasswordCallback() {
                                    @Override
                                    public void onChange(String msg) {
                                        MsgWrapper.showSnackBar(tvForgetPassword, msg);
                                    }
                                })
                                .show(getSupportFragmentManager(),
                                        "ResetPasswordByVerificationDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // onTextChanged always enables the button, then afterTextChanged, which runs after it,
        // disables it again when the trimmed text is empty; typing only spaces therefore leaves it
        // disabled. Only this field is looked at, so an empty password is caught later, in
        // doLogin.
        edUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No action needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnLogin.setEnabled(true);
                tvErrorLoginMsg.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = s.toString().trim();
                if (email.isEmpty() ) {
                    btnLogin.setEnabled(false); // Disable the button if email is empty
                } else {
                    btnLogin.setEnabled(true); // Enable the button if email is not empty
                }
            }
        });

        // Same enable-then-recheck pattern as the username watcher; in addition the password
        // toggle icon is tinted password_white while the field holds non-blank text and
        // password_color when it is blank.
        edPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnLogin.setEnabled(true);
                tinPassword.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                tinPassword.setEndIconTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivityNew.this, R.color.password_white))); // لون الأيقونة عند الكتابة
                tvErrorLoginMsg.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().trim().isEmpty()) {
                    tinPassword.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                    tinPassword.setEndIconTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivityNew.this, R.color.password_white))); // لون الأيقونة عند الكتابة
                  btnLogin.setEnabled(true);
                } else {
                    tinPassword.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                    tinPassword.setEndIconTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivityNew.this, R.color.password_color)));
                    btnLogin.setEnabled(false);
                }
            }
        });

        // An account switch logs in with the prefilled credentials without a tap: for one specific
        // package name through the multi-company check on a worker thread, for any other by
        // requesting the "Fieldworker" account type.
        if (switchAccount) {
            // Marked as an office user before any response arrives; loginWithCheckCompany may set
            // it again, and loginProcess copies the value onto the User.
            is_office_user = true;
            if(getPackageName().trim().equals("au.octopuspro.app")){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loginWithCheckCompany(edUsername.getText().toString().trim(),
                                edPassword.getText().toString(),
                                udId);
                    }
                }).start();
            }else {
                selectAccount("Fieldworker");

            }
        } else if (switchToOffice) {
            if(getPackageName().trim().equals("au.octopuspro.app")){
                // Forces the global connectivity flag to true so loginWithCheckCompany passes its
                // isConnected check instead of showing the no-connection line.
                MainApplication.isConnected = true;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loginWithCheckCompany(edUsername.getText().toString().trim(),
                                edPassword.getText().toString(),
                                udId);
                    }
                }).start();
            }else {
                // selectAccount maps every account type other than "Fieldworker" and "Subworker"
                // to the "Office_user" role, so this requests an office login.
                selectAccount("Office_user");

            }

        }else if (switchFromCustomerToContractor){
            if (!getPackageName().trim().equals("au.octopuspro.app")){
                // Goes through the same path as a tap, including the notification permission
                // check, with the email and password taken from the intent above.
                btnLogin.performClick();
            }
        }
    }

    /**
     * The work runs on a new thread because the local database lookup and the server calls block;
     * anything shown afterwards goes through runOnUiThread. The username is trimmed but the
     * password is sent as typed, while the empty test trims it, so a password of only spaces is
     * rejected here.
     */
    public void doLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userName = edUsername.getText().toString().trim();
                String passwordStr = edPassword.getText().toString();
                if (edPassword.getText().toString().trim().isEmpty()) {
                    validationPassword();
                } else {
                    // A user stored locally can log in without contacting the server
                    if (User.isUserPresent(userName, passwordStr)) {
                        // The stored user becomes the login user, and the company name and call
                        // registration are refreshed, all without a server round trip.
                        MainApplication.setLoginUser(User.getByUsernameAndPassword(userName, passwordStr));
                        Constants.setCompanyName();
                        MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();
                        // With a booking id from the launching intent the user lands on that
                        // booking and this screen finishes; otherwise the dashboard opens with
                        // FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above an existing
                        // dashboard in the task.
                        if (bookingID != 0) {
                            Intent intent = new Intent(MainActivityNew.this, BookingDetailesActivityNew.class);
                            intent.putExtra("bookingID", bookingID);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(MainActivityNew.this, ContractorDashBoardNew.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("notFirstVisit", false);
                            intent.putExtra("bookingID", bookingID);

                            startActivity(intent);
                        }


                    } else {

                        // the method loginWithCheckCompany() check when is User existed in more than one company
                        if (getPackageName().trim().equals("au.octopuspro.app")) {
                            // For that one package name the server is asked which companies the
                            // account belongs to; every other build logs in against the single
                            // company id in Constants.COMPANY_ID.
                            loginWithCheckCompany(userName,
                                    passwordStr,
                                    udId);
                        } else {
                            loginDirectWithCompanyId(userName, passwordStr, udId);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Called from worker threads in this class, so it blocks on the network and posts its UI
     * updates. It hides the inline error, stops with the no-connection line when offline, and
     * otherwise sends the credentials to the multi-company check. The ring progress is dismissed
     * after the try block, so it ends both after a handled response and after an exception.
     */
    private void loginWithCheckCompany(String userNameStr, String passwordStr, String udId) {


        // Hides the error on the UI thread of whichever activity MainApplication.sLastActivity
        // holds.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    tvErrorLoginMsg.setVisibility(View.GONE);
                }
            });
        }

        if (MainApplication.isConnected) {

            MsgWrapper.showRingProgress(pb_login, btnLogin, this);
            LoginResponse loginResponse;
            try {

                // The device's push registration is removed before the new login is requested.
                RequestWrapper.unRegistrationGcm();
                if (userNameStr != null && !userNameStr.equalsIgnoreCase("")
                        && passwordStr != null && !passwordStr.equalsIgnoreCase("")) {

                    // Sent only when both strings are non-null and non-empty; otherwise a snackbar
                    // asks for both.
                    loginResponse = RequestWrapper.getCheckUserInMultiCompanies(userNameStr, passwordStr, udId);

                    // The response is acted on only while the last activity is still a
                    // MainActivityNew; if the user has moved on, it is dropped and only the
                    // progress is dismissed.
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof MainActivityNew) {

                        // Any signed-in customer session is ended before the contractor login
                        // continues.
                        CustomerUtils.customerLogoutWithoutRestart();

                        // A null response produces no message on this path; only the progress
                        // indicator is dismissed.
                        if (loginResponse != null) {
                            if (loginResponse.getAuthrezed()) {
                                // A company list means the account belongs to several companies:
                                // the user picks one in DialogSelectCompany, and onSelectedCompany
                                // carries out the login.
                                if (loginResponse.getCompanyResults() != null) {
                                    final ArrayList<LoginResponse.CompanyResult> companies = loginResponse.getCompanyResults();

                                    // The first company whose role is not "Fieldworker"
                                    // (case-insensitive) marks the user as an office user; e.g.
                                    // roles "Fieldworker" then "Office_user" give true at the
                                    // second entry, and a list of only "Fieldworker" leaves the
                                    // flag unchanged.
                                    for (LoginResponse.CompanyResult company : companies) {
                                        if (!company.getRole_name().equalsIgnoreCase("Fieldworker")) {
                                            is_office_user = true;
                                            break;
                                        }
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                DialogFragment dialogFragment = DialogSelectCompany.getInstance(companies);
                                                // Nothing is shown while the activity is finishing,
                                                // or when a fragment tagged "DialogSelectCompany" is
                                                // already present, so repeated responses do not
                                                // stack dialogs.
                                                if (!isFinishing()) {
                                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                                    Fragment fragment = fragmentManager.findFragmentByTag("DialogSelectCompany");
                                                    if (fragment != null && fragment.isAdded()) {
                                                        return;
                                                    }
                                                    if (fragment == null && !dialogFragment.isAdded() && !dialogFragment.isVisible()) {
                                                        fragmentManager.executePendingTransactions();
                                                        dialogFragment.show(fragmentManager, "DialogSelectCompany");
                                                    }
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                } else {
                                    // Without a company list, a result object means a field user,
                                    // and loginProcess builds and saves the User.
                                    if (loginResponse.getResultObject() != null) {
                                        loginProcess(loginResponse, userNameStr, passwordStr);
                                        // loginProcess copies the current flag onto the User
                                        // before it returns, so this reset only affects later
                                        // logins.
                                        is_office_user = false;
                                    } else if (loginResponse.getUser_role() != null
                                            &&
                                            loginResponse.getUser_role().equalsIgnoreCase("office_user")) {
                                        // An "office_user" role without a result object opens the
                                        // office web screen, recorded as not coming from an
                                        // account switch.
                                        loginOfficeUser(loginResponse, false);
                                    } else {
                                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                                    }
                                }
                            } else if (!loginResponse.getAuthrezed()) {
                                // A refused login with a verification link shows the not-verified
                                // dialog with that link and its text; one with only a message
                                // shows that message; with no message the inline
                                // username-or-password error appears.
                                if (loginResponse.getMsg() != null) {

                                    if (loginResponse.getLink_for_verification() != null
                                            && !loginResponse.getLink_for_verification().equalsIgnoreCase("")) {
                                        MsgWrapper.showNotVerifiedUserDialog(MainApplication.sLastActivity,
                                                getResources().getString(R.string.access_denied_msg_title),
                                                loginResponse.getMsg2(),
                                                loginResponse.getLink_for_verification(),
                                                loginResponse.getLink_text());
                                    } else {
                                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), loginResponse.getMsg());

                                    }
                                } else {
                                    viewLoginErrorUerOrPassword();
                                }
                            }
                        }
                    }
                } else {

                    MsgWrapper.showSnackBar(edPassword, getString(R.string.user_name_and_password_required));
                }
            } catch (Exception e) {
                // Any exception from the request calls or from handling the response ends in the
                // generic server error message and is reported to Crashlytics.
                MsgWrapper.MsgWrongFromServer();
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            MsgWrapper.dismissRingProgress(pb_login, btnLogin, this);

        } else {
            // Offline, only the inline no-connection line is shown and no request is sent.
            NoInternetConnection();
        }
    }

    /**
     * Handles a response that carries no company list, for loginDirectWithCompanyId and
     * selectAccount. Field users go to loginProcess and office users to loginOfficeUser, which
     * stores switchAccount as the is_switch_account preference. Unlike loginWithCheckCompany, a
     * null response here shows the unexpected-error dialog. As there, nothing happens unless the
     * last activity is still a MainActivityNew.
     */
    private void loginBrandAppWithUserRole
            (LoginResponse loginResponse, String userNameStr, String passwordStr, boolean switchAccount) {
        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof MainActivityNew) {

            CustomerUtils.customerLogoutWithoutRestart();
            if (loginResponse != null) {
                if (loginResponse.getAuthrezed()) {
                    if (loginResponse.getResultObject() != null) {
                        loginProcess(loginResponse, userNameStr, passwordStr);

                    } else if (loginResponse.getUser_role() != null
                            &&
                            loginResponse.getUser_role().equalsIgnoreCase("office_user")) {
                        loginOfficeUser(loginResponse, switchAccount);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                    }
                } else if (!loginResponse.getAuthrezed()) {
                    if (loginResponse.getMsg() != null) {

                        if (loginResponse.getLink_for_verification() != null
                                && !loginResponse.getLink_for_verification().equalsIgnoreCase("")) {
                            MsgWrapper.showNotVerifiedUserDialog(MainActivityNew.this,
                                    getResources().getString(R.string.access_denied_msg_title),
                                    loginResponse.getMsg2(),
                                    loginResponse.getLink_for_verification(),
                                    loginResponse.getLink_text());
                        } else {
                            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), loginResponse.getMsg());
                        }
                    } else {
                        viewLoginErrorUerOrPassword();
                    }
                }
            } else {

                MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
            }
        }
    }

    /**
     * Logs in against the single company id in Constants.COMPANY_ID. The credentials are checked
     * before connectivity, so blank input gets the snackbar even offline. Integer.parseInt throws
     * on a non-numeric id, and that exception, like a failed request, lands in the catch below,
     * which dismisses the progress and shows the server error.
     */
    private void loginDirectWithCompanyId(String userNameStr, String passwordStr, String udId) {


        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvErrorLoginMsg.setVisibility(View.GONE);
                    }
                });
            }
            if (userNameStr != null && !userNameStr.equalsIgnoreCase("")
                    && passwordStr != null && !passwordStr.equalsIgnoreCase("")) {
                if (MainApplication.isConnected) {

                    MsgWrapper.showRingProgress(pb_login, btnLogin);
                    LoginResponse loginResponse = null;

                    // The server may report that the account holds several roles in this company,
                    // in which case getAccount_types lists them.
                    loginResponse = RequestWrapper.multipleRolesInSameCompany(userNameStr, passwordStr, udId,
                            Integer.parseInt(Constants.COMPANY_ID));
                    if (loginResponse != null) {
                        if (loginResponse.getAuthrezed()) {
                            // MultipleRolesInSameCompanyDialog for multiple roles in same company
                            if (loginResponse.getAccount_types() != null && !loginResponse.getAccount_types().isEmpty()) {
                                // A non-empty list of account types opens
                                // MultipleRolesInSameCompanyDialog on the UI thread, and the login
                                // waits for a type to be chosen there.
                                final LoginResponse finalLoginResponse = loginResponse;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MultipleRolesInSameCompanyDialog.newInstance(finalLoginResponse.getAccount_types(),
                                                finalLoginResponse.getWorkers_name_singular(), false, null)
                                                .show(MainApplication.sLastActivity.getSupportFragmentManager(), "MultipleRolesInSameCompanyDialog");
                                        // Each "Fieldworker" entry sets false, and the first other
                                        // entry sets true and stops the loop; e.g. ["Fieldworker",
                                        // "Subworker"] ends true, while ["Fieldworker"] ends
                                        // false.
                                        for (String accountName : finalLoginResponse.getAccount_types()) {
                                            if (!accountName.equalsIgnoreCase("Fieldworker")) {
                                                is_office_user = true;
                                                break;
                                            } else {
                                                is_office_user = false;
                                            }
                                        }
                                    }
                                });

                            } else {
                                // With a single role the response is handled at once; loginProcess
                                // copies is_office_user onto the User before this reset runs.
                                loginBrandAppWithUserRole(loginResponse, userNameStr, passwordStr, false);
                                is_office_user = false;
                            }
                        } else if (!loginResponse.getAuthrezed()) {
                            // Refusals are handled as in loginWithCheckCompany: the
                            // verification-link dialog, the server's message, or the inline
                            // username-or-password error.
                            if (loginResponse.getMsg() != null) {

                                if (loginResponse.getLink_for_verification() != null
                                        && !loginResponse.getLink_for_verification().equalsIgnoreCase("")) {
                                    MsgWrapper.showNotVerifiedUserDialog(MainApplication.sLastActivity,
                                            getResources().getString(R.string.access_denied_msg_title),
                                            loginResponse.getMsg2(),
                                            loginResponse.getLink_for_verification(),
                                            loginResponse.getLink_text());
                                } else {
                                    MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), loginResponse.getMsg());

                                }
                            } else {
                                viewLoginErrorUerOrPassword();
                            }
                        }
                        MsgWrapper.dismissRingProgress(pb_login, btnLogin);
                    }
                    MsgWrapper.dismissRingProgress(pb_login, btnLogin);

                } else {
                    NoInternetConnection();
                }
            } else {
                MsgWrapper.showSnackBar(edPassword, getString(R.string.user_name_and_password_required));
            }
        } catch (Exception e) {
            MsgWrapper.dismissRingProgress(pb_login, btnLogin);
            MsgWrapper.MsgWrongFromServer();

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // Remember me checkbox keep the user name and password
    // in a sharepreference to prevent the user have to enter the information
    // upon their next return to the app
    private void saveUserInPreference() {

        // Ticked, it stores the trimmed username and the password exactly as typed. Runs before
        // leaving for either the field or the office screen, so the choice applies to the next
        // launch.
        if (cbRememberMe.isChecked()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("contractor_name", edUsername.getText().toString().trim());
            editor.putString("contractor_password", edPassword.getText().toString());
            editor.apply();
        } else {
            // If the user does not check the rememberMe option
            // editor.clear().
            SharedPreferences.Editor editor = preferences.edit();
            // clear() removes every entry in this preferences file, not only the two credential
            // keys.
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Stores in "office_user_preference" whether this office login came from an account switch:
     * true from selectAccount and onSelectedCompany, false from loginWithCheckCompany and
     * loginDirectWithCompanyId.
     */
    private void saveSwitchAccountPreferences(boolean switchAccount) {
        SharedPreferences.Editor editorOffice = getSharedPreferences("office_user_preference", MODE_PRIVATE).edit();
        editorOffice.putBoolean("is_switch_account", switchAccount);
        editorOffice.apply();
    }

    /**
     * Takes the mobile_id query parameter from the office URL and stores it through
     * SharedPreferenceConstant. A malformed URL is only printed, and nothing is stored.
     */
    private void saveMobileId(String urlWebView) {
        try {
            URL url = new URL(urlWebView);
            // getQuery returns the part after '?', e.g. "mobile_id=7&x=1" for
            // ".../page?mobile_id=7&x=1"; the Utils helpers are then asked for "mobile_id" within
            // it.
            String query = url.getQuery();
            String mobileId = Utils.getParameterByName(Utils.getParameters(query), "mobile_id");

            SharedPreferenceConstant.setMobileId(this, mobileId);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the office web screen for an office user. Stored office data is cleared first, then
     * the switch flag, remembered credentials and mobile id are written, and the device is
     * registered for call invites with the token from the response. OfficeUserActivity then starts
     * with the server URL and this screen finishes, so back does not return here.
     */
    private void loginOfficeUser(final LoginResponse loginResponse, final boolean switchAccount) {

        SharedPreferenceConstant.clearOfficeData(this);
        saveSwitchAccountPreferences(switchAccount);
        saveUserInPreference();
        saveMobileId(RequestWrapper.FILE_PATH + loginResponse.getUrl());
        MainApplication.registerForCallInvites(loginResponse.getTwilio_token(),
                this);
        Intent intent = new Intent(MainActivityNew.this,
                OfficeUserActivity.class);
        // "&hide=1" is joined with '&', so it extends a query the returned URL already carries;
        // e.g. "dash?id=3" becomes FILE_PATH + "dash?id=3&hide=1".
        intent.putExtra("url",
                RequestWrapper.FILE_PATH + loginResponse.getUrl()
                        + "&hide=1");
        startActivity(intent);
        finish();
    }

    /**
     * Turns a successful field-user response into the stored User; an account whose getBlocked()
     * is not 0 only gets the blocked dialog. Otherwise the credentials are saved, office call
     * registration and the stored user are removed, and a new User is filled from the response.
     * The time zone check and the hand-off to contin are posted to the main looper because they
     * build a dialog, while most callers here run on worker threads.
     */
    private void loginProcess(final LoginResponse loginResponse,
                              final String userNameStr, final String passwordStr) {
        if (loginResponse.getResultObject().getBlocked() == 0) {
            saveUserInPreference();
            OfficeUserActivity.unregisterDeviceFromReceivingCalls();
            // The old stored user goes before the new one is built; contin saves the replacement,
            // which doLogin's local check can find on later logins.
            User.deleteUserFromDataBase();
            final User user = new User();
            user.setEmail(userNameStr);
            user.setPassword(passwordStr);
            user.setAccess_token(loginResponse.getResultObject()
                    .getAccess_token());
            user.setUser_id(loginResponse.getResultObject().getUser_id());
            user.setActive_status(loginResponse.getResultObject()
                    .getActive_status());
            user.setAvatar(loginResponse.getResultObject().getAvatar());
            user.setUsername(loginResponse.getResultObject()
                    .getDisplay_name());

            user.setLat(loginResponse.getResultObject().getLat());
            user.setLon(loginResponse.getResultObject().getLon());
            user.setSend_fieldworker_location_every(loginResponse.getResultObject().getSend_fieldworker_location_every());
            user.setSend_fieldworker_location_time_unit(loginResponse.getResultObject().getSend_fieldworker_location_time_unit());
            user.setContractorRate(loginResponse.getResultObject()
                    .getContractor_rate());
            // Status takes the "online" string in the language of MainApplication.sLastActivity's
            // resources.
            user.setStatus(MainApplication.sLastActivity.getResources()
                    .getString(R.string.online));
            user.setCompany_id(loginResponse.getResultObject().getCompany()
                    .getCompany_id());
            user.setCompany_name(loginResponse.getResultObject().getCompany()
                    .getCompany_name());
            user.setCompany_mobile1(loginResponse.getResultObject()
                    .getCompany().getCompany_mobile1());
            user.setCompany_mobile2(loginResponse.getResultObject()
                    .getCompany().getCompany_mobile2());
            user.setCompany_mobile3(loginResponse.getResultObject()
                    .getCompany().getCompany_mobile3());
            user.setCompany_phone1(loginResponse.getResultObject().getCompany()
                    .getCompany_phone1());
            user.setCompany_logo(loginResponse.getResultObject().getCompany()
                    .getCompany_logo());
            user.setCallOutFee(loginResponse.getResultObject().getCompany()
                    .getCall_out_fee());
            user.setCompany_trading_name(loginResponse.getResultObject()
                    .getCompany().getCompany_trading_name());
            user.setIs_use_twilio_account(loginResponse.getResultObject().getCompany().is_use_twilio_account());
            user.setShow_property_type(loginResponse.getResultObject().getCompany().isShow_property_type());
            user.setEnable_second_address(loginResponse.getResultObject().getCompany().isEnable_second_address());
            user.setEnable_third_address(loginResponse.getResultObject().getCompany().isEnable_third_address());
            user.setSecond_address_label(loginResponse.getResultObject().getCompany().getSecond_address_label());
            user.setThird_address_label(loginResponse.getResultObject().getCompany().getThird_address_label());
            user.setCurrency_id(loginResponse.getResultObject().getCurrency()
                    .getCurrency_id());

            String currencyAcronym = loginResponse.getResultObject().getCurrency()
                    .getCurrency_acronym();
            String currencySymbol = loginResponse.getResultObject().getCurrency()
                    .getCurrency_symbol();

            // A null or blank symbol falls back to the acronym; e.g. symbol "" with acronym "EUR"
            // stores "EUR" as the symbol.
            if (currencySymbol != null && !currencySymbol.trim().equalsIgnoreCase("")) {
                user.setCurrency_symbol(currencySymbol);
            } else {
                user.setCurrency_symbol(currencyAcronym);

            }
            // The acronym is set only when non-blank, so a blank one leaves the User's default
            // value in place.
            if (currencyAcronym != null && !currencyAcronym.trim().equalsIgnoreCase("")) {
                user.setCurrency_acronym(currencyAcronym);

            }
            user.setCurrency_name(loginResponse.getResultObject()
                    .getCurrency().getCurrency_name());
            user.setCurrency_fontAwsome(loginResponse.getResultObject().getCurrency()
                    .getCurrency_fontAwsome());
            user.setTime_format(loginResponse.getResultObject().getDateTime_format().getTime_format());
            user.setDate_format(loginResponse.getResultObject().getDateTime_format().getDate_format());
            // Wraps the code from the response as an HTML hexadecimal character reference; e.g.
            // "24" becomes "&#x24;".
            user.setCurrency_unicode("&#x"
                    + loginResponse.getResultObject().getCurrency()
                    .getCurrency_unicode() + ";");

            user.setCountryId(loginResponse.getResultObject().getCompany().getCountryId());
            user.setPublicAPIKey(loginResponse.getResultObject().getPublicAPIKey());
            user.setApiLoginId(loginResponse.getResultObject().getApiLoginId());
            user.setPayment_gateway(loginResponse.getResultObject()
                    .getCompany().getPayment_gateway());
            user.setGateway_payment_id(loginResponse.getResultObject()
                    .getCompany().getGateway_payment_id());
            user.setVatName(loginResponse.getResultObject().getVatName());
            user.setVatValue(loginResponse.getResultObject().getVatValue());
            user.setAcn_abbreviation(loginResponse.getResultObject().getAcn_abbreviation());
            user.setAbn_abbreviation(loginResponse.getResultObject().getAbn_abbreviation());
            user.setCountry_code(loginResponse.getResultObject().getCountry_code());
            user.setCountry_key(loginResponse.getResultObject().getCountry_key());
            user.setCountry_name(loginResponse.getResultObject().getCompany().getCountry_name());
            user.setUser_time_zone(loginResponse.getResultObject().getTimezone());
            user.setAssignment_method_message(loginResponse.getResultObject().getAssignment_method_message());
            user.setDistance_unit(loginResponse.getResultObject().getDistance_unit());
            user.setWorkingType(loginResponse.getResultObject().getWork_type());
            user.setActivate_leave_now_alarm(loginResponse.getResultObject().getCompany().isActivate_leave_now_alarm());
            user.setEnable_previous_day_alarm(loginResponse.getResultObject().getCompany().isEnable_previous_day_alarm());
            user.setActivate_auto_checkin_checkout(loginResponse.getResultObject().getCompany().isActivate_auto_checkin_checkout());
            user.setActivate_accept_reject_alarm(loginResponse.getResultObject().getCompany().isActivate_accept_reject_alarm());
            user.setShow_customer_number(loginResponse.getResultObject().getCompany().getShow_customer_number_in_app());
            user.setInclude_tax(loginResponse.getResultObject().getCompany().isInclude_tax());
            user.setHide_full_address_in_app(loginResponse.getResultObject().getCompany().getHide_full_address_in_app());
            user.setRequest_access_in_app(loginResponse.getResultObject().getCompany().getRequest_access_in_app());
            user.setBusiness_type(loginResponse.getResultObject().getCompany().getBusiness_type());
            user.setShow_fieldworker_share(loginResponse.getResultObject().isShow_fieldworker_share());
            user.setShow_billing_info_for_fieldworker(loginResponse.getResultObject().isShow_billing_info_for_fieldworker());
            user.setIs_universal_user(loginResponse.getResultObject().isUniversal_login());
            user.setHas_another_user_role(loginResponse.has_another_user_role());

            user.setNew_user(loginResponse.getResultObject().isStep_indicator());
            user.setContractor_step(loginResponse.getResultObject().getContractor_step());
            user.setShow_free_parking(loginResponse.getResultObject().isShow_free_parking());

            user.setActivate_today_process(loginResponse.getResultObject().getCompany().isActivate_today_process());
            user.setService_always_accepted(loginResponse.getResultObject().getCompany().isService_always_accepted());

            // The role comes from the top level of the response, not from the result object.
            user.setUser_role(loginResponse.getUser_role());

            // Takes the value computed before loginProcess was called; later resets by the callers
            // do not reach this User.
            user.setIs_office_user(is_office_user);

            // Business addresses are saved only when the list is non-null and non-empty, so an
            // empty reply leaves any stored ones untouched.
            if (loginResponse.getResultObject().getBusinessAddresses() != null
                    && !loginResponse.getResultObject().getBusinessAddresses().isEmpty()) {
                BusinessAddress.saveBusinessAddress(loginResponse.getResultObject().getBusinessAddresses());
            }

            // The new access token is stored alongside the FCM registration id already held in
            // preferences.
            SharedPreferenceConstant.setSharedPreferenceRegistrationIDAndAcessToken(loginResponse.getResultObject()
                    .getAccess_token(), SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID());
            // The User carries the language last chosen through setupLanguagePopup.
            String lang = LocaleManager.getLanguagePref(this);
            user.setLanguage(lang);
            Handler mainHandler = new Handler(MainApplication.getContext().getMainLooper());
            mainHandler.post(new Runnable() {
                /*
                 * Reads the device time zone by clearing the default for a moment,
                 * and asks whether to use it when it differs from the user's time zone.
                 */

                @Override
                public void run() {
                    // TimeZone.setDefault(null) makes the next getDefault read the device zone
                    // again, and the saved default is then put back, since the app's default may
                    // hold the user's zone instead. E.g. with the default set to "Europe/Paris" on
                    // a device in "Australia/Sydney", deviceTimeZone becomes Sydney and the
                    // default stays Paris.
                    TimeZone d = TimeZone.getDefault();
                    TimeZone.setDefault(null);
                    MainApplication.deviceTimeZone = TimeZone.getDefault();
                    TimeZone.setDefault(d);
                    // The dialog appears only when the user has a zone, the device zone has an id,
                    // and the two ids differ ignoring case; otherwise login continues at once with
                    // isSuccess false.
                    if (user.getUser_time_zone() != null
                            && MainApplication.deviceTimeZone != null
                            && MainApplication.deviceTimeZone.getID() != null &&
                            !MainApplication.deviceTimeZone.getID().equalsIgnoreCase(user.getUser_time_zone())
                    ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                        View dialogView = View.inflate(MainApplication.sLastActivity, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);

                        TextView tvTitle = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                        TextView tvMsg = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                        TextView tvYes = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                        TextView tvNo = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                        TextView tvHint = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
                        CheckBox checkBox = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
                        ProgressBar pbLoading = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);

                        AlertDialog dialog = builder.create();
                        dialog.setView(dialogView);
                        // Not cancelable, so the dialog closes only through its buttons, and each
                        // path from them ends in contin.
                        dialog.setCancelable(false);

                        tvTitle.setText(R.string.diff_time_zone_title);
                        tvMsg.setText(R.string.diff_time_zone_msg);
                        tvYes.setText(getString(R.string.diff_time_zone_yes));
                        tvNo.setText(getString(R.string.diff_time_zone_no));
                        tvYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both buttons are disabled and the yes button replaced by a
                                // spinner, so the change request is sent only once.
                                tvYes.setEnabled(false);
                                tvYes.setVisibility(View.GONE);
                                pbLoading.setVisibility(View.VISIBLE);
                                tvNo.setEnabled(false);
                                if (isNeverAskMeChecked) {
                                    SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again",
                                            true, MainApplication.sLastActivity);
                                }
                                // Offline, the change is skipped with the no-connection message
                                // and login continues with isSuccess false.
                                if (MainApplication.isConnected) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sends the device zone id with the access token from this
                                        // login response on a new thread; the result is handled on
                                        // the UI thread of MainApplication.sLastActivity.
                                        MsgTypeResponse response = RequestWrapper.changeUserTimeZone
                                                (MainApplication.deviceTimeZone.getID(), loginResponse.getResultObject().getAccess_token());
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (response != null && response.isAuthrezed()) {
                                                        // On success the User, the app's default zone and
                                                        // the date format take the device zone, and
                                                        // isSuccess true makes contin restart the app; on
                                                        // error the message shows and no restart follows.
                                                        // Any other type leaves isSuccess as it was.
                                                        switch (response.getType()) {
                                                            case success:
                                                                user.setUser_time_zone(MainApplication.deviceTimeZone.getID());
                                                                MsgWrapper.showSnackBar(rootView, response.getMsg());
                                                                MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
                                                                MainApplication.setDateFormat();
                                                                Toast.makeText(MainApplication.sLastActivity,
                                                                        R.string.diff_time_zone_restart_msg,
                                                                        Toast.LENGTH_LONG).show();
                                                                dialog.dismiss();
                                                                isSuccess = true;
                                                                break;
                                                            case error:
                                                                isSuccess = false;
                                                                MsgWrapper.showSnackBar(rootView, response.getMsg());
                                                                dialog.dismiss();
                                                                break;
                                                        }
                                                    } else {
                                                        isSuccess = false;
                                                        // A null or unauthorised reply keeps the user's zone
                                                        // and shows the unexpected-error dialog.
                                                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                                                    }
                                                    MsgWrapper.dismissRingProgress(pb_login, btnLogin);
                                                } catch (Exception e) {
                                                    isSuccess = false;

                                                    e.printStackTrace();
                                                    MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                                                }
                                                // Whatever the result, the dialog closes and login
                                                // continues with the User as now updated.
                                                dialog.cancel();
                                                contin(user, userNameStr, passwordStr);
                                            }
                                        });
                                    }
                                }).start();
                                } else {
                                    isSuccess = false;
                                    MsgWrapper.MsgNoInternetConnection();
                                    contin(user, userNameStr, passwordStr);
                                    dialog.dismiss();
                                }
                            }
                        });
                        // Declining keeps the user's zone, stores never-ask-again when ticked, and
                        // continues without a restart.
                        tvNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isNeverAskMeChecked) {
                                    SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again",
                                            true, MainApplication.sLastActivity);
                                }
                                isSuccess = false;
                                dialog.dismiss();
                                contin(user, userNameStr, passwordStr);
                            }
                        });

                        // The hint stays visible only while never-ask-again is unticked.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                isNeverAskMeChecked = isChecked;
                                if (isChecked) {
                                    tvHint.setVisibility(View.GONE);
                                } else {
                                    tvHint.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        checkBox.setText(getString(R.string.diff_time_zone_never_ask_again));
                        dialog.show();
                    } else {
                        isSuccess = false;
                        contin(user, userNameStr, passwordStr);
                    }
                }
            });


        } else {
            // For a blocked account nothing is saved and the user stays on this screen.
            MsgWrapper.MsgshowBlockedDialog(getResources().getString(R.string.blocked_user_msg_title),
                    getResources().getString(R.string.blocked_user_msg_subtitle));
        }
    }

    /**
     * Completes a field-user login on the main thread. The User is saved with createOrUpdate and
     * read back by username and password, so the login user is the stored row; on SQLException the
     * unsaved object is used. After the login user and date format are set, HelloActivity opens
     * and this screen finishes, and when isSuccess is true a restart is scheduled as well.
     */
    private void contin(User user, String userNameStr, String passwordStr) {
        try {
            MainApplication.userDao.createOrUpdate(user);
            user = User.getByUsernameAndPassword(userNameStr, passwordStr);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        MainApplication.setLoginUser(user);
        // As after a restart: the user's zone and formats, and the server's times read in that zone.
        MainApplication.setDateFormat();
        // The delayed restart runs after HelloActivity has already started; the 3500 ms delay
        // leaves the restart toast on screen before the process ends.
        if (isSuccess) {
            // Restart the app so the new time zone takes effect
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Launcher intent for this app, carrying the isLogin extra into the relaunched
                    // app; the null check covers a package with no launcher activity.
                    Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.putExtra("isLogin", true);
                    }
                    // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent so this one
                    // carries the current extras; Android 12 and later require a mutability flag,
                    // here FLAG_MUTABLE.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(MainActivityNew.this, 0,
                            mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                    AlarmManager mgr = (AlarmManager) MainActivityNew.this.getSystemService(ALARM_SERVICE);
                    if (mgr != null) {
                        // The alarm fires one second later in wall-clock time, relaunching the app
                        // after the process below has ended.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                    }
                    // Ends the process with status 2, so the relaunched app sets everything up
                    // again in the new time zone.
                    System.exit(2);
                }
            }, 3500);

        }


        // As in doLogin's local path, the company name and call registration are refreshed for the
        // new login user.
        Constants.setCompanyName();
        MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();
        Intent intent = new Intent(MainActivityNew.this,
                HelloActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The label shows the display name of the saved language. A picked item is matched by its
     * display name against four fixed names and passed to setNewLocale as "en", "fr", "da" or
     * "ar"; any other name only changes the label.
     */
    private void setupLanguagePopup() {
        lang = LocaleManager.LocaleDefDisplay.SUPPORTED_Display_LOCALES;
        String savedLang = LocaleManager.getLanguagePref(this);
        String currentLang = LocaleManager.getDisplayLanguage(savedLang);
        tvLanguage.setText("🌐 " + currentLang);

        tvLanguage.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivityNew.this);
            alertDialog.setTitle(getString(R.string.change_language));
            alertDialog.setItems(lang, (dialog, which) -> {
                tvLanguage.setText("🌐 " + lang[which]);
                if (lang[which].equalsIgnoreCase("English")) {
                    setNewLocale(MainActivityNew.this, "en");
                } else if (lang[which].equalsIgnoreCase("Français")) {
                    setNewLocale(MainActivityNew.this, "fr");
                } else if (lang[which].equalsIgnoreCase("Dansk")) {
                    setNewLocale(MainActivityNew.this, "da");
                } else if (lang[which].equalsIgnoreCase("العربية")) {
                    setNewLocale(MainActivityNew.this, "ar");
                }
            });
            AlertDialog dialog = alertDialog.create();
            dialog.show();

            // Remove divider line
            ListView listView = dialog.getListView();
            // Removes the dividers between the language items; getListView can return null, hence
            // the check.
            if (listView != null) {
                listView.setDivider(null);
                listView.setDividerHeight(0);
            }
        });
    }

    /**
     * Stores the new locale, then starts this activity again from its own launching intent with
     * NEW_TASK and CLEAR_TASK, which clears the task so screens are rebuilt in the chosen
     * language. That intent keeps its original extras, so the switch flags and bookingID take
     * effect again on relaunch.
     */
    private void setNewLocale(AppCompatActivity mContext, String language) {
        LocaleManager.setNewLocale(this, language);
        Intent intent = mContext.getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * This helper and the two below post to the UI thread because the login code that calls them
     * runs on worker threads.
     */
    public void validationPassword() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvErrorLoginMsg.setVisibility(View.VISIBLE);
                tvErrorLoginMsg.setText(getResources().getString(R.string.password_required));
            }
        });
    }

    public void viewLoginErrorUerOrPassword() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvErrorLoginMsg.setText(getResources().getString(R.string.username_password_error));
                tvErrorLoginMsg.setVisibility(View.VISIBLE);
            }
        });
    }

    public void NoInternetConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvErrorLoginMsg.setText(getResources().getString(R.string.No_Internet_Connection));
                tvErrorLoginMsg.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Logs in with a chosen account type against Constants.COMPANY_ID on a new thread. Type names
     * map to roles ignoring case: "Fieldworker" stays "Fieldworker", "Subworker" becomes
     * "Subworker", and anything else, e.g. "office_user", becomes "Office_user". The response goes
     * to loginBrandAppWithUserRole with switchAccount true.
     */
    @Override
    public void selectAccount(final String account_type) {
        String usernameStr = edUsername.getText().toString().trim();
        String passwordStr = edPassword.getText().toString();
        String udId = android.provider.Settings.Secure
                .getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The password is not trimmed for this check, so one of only spaces is still sent.
        if (!usernameStr.equalsIgnoreCase("") && !passwordStr.equalsIgnoreCase("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MsgWrapper.showRingProgress(pb_login, btnLogin, MainActivityNew.this);
                    String role_name = "Fieldworker";
                    if (!account_type.equalsIgnoreCase("Fieldworker")) {
                        role_name = "Subworker";
                        if (!account_type.equalsIgnoreCase("Subworker")) {
                            role_name = "Office_user";
                        }

                    }
                    LoginResponse loginResponse = RequestWrapper.getLogin(usernameStr, passwordStr, udId,
                            Integer.parseInt(Constants.COMPANY_ID), role_name);

                    // The progress is dismissed only after the response has been handled,
                    // including any switch to another screen.
                    loginBrandAppWithUserRole(loginResponse, usernameStr, passwordStr, true);
                    MsgWrapper.dismissRingProgress(pb_login, btnLogin, MainActivityNew.this);
                }
            }).start();
        } else {
            MsgWrapper.showSnackBar(edUsername, getString(R.string.user_name_and_password_required));
        }
    }

    @Override
    public void selectAccountForResetPassword(String email_username, String password) {

    }

    /**
     * Logs in to the chosen company with the given role, using the credentials still in the form.
     * Unlike the other paths it runs the request on the calling thread and checks that
     * getAuthrezed is non-null before unboxing it. Office users are recorded as switched accounts,
     * and a refusal with no message shows the unexpected-error dialog instead of the inline error.
     */
    @Override
    public void onSelectedCompany(int accountID, String role) {
        String usernameStr = edUsername.getText().toString().trim();
        String passwordStr = edPassword.getText().toString();
        if (!usernameStr.equalsIgnoreCase("") && !passwordStr.equalsIgnoreCase("")) {
            MsgWrapper.showRingProgress(pb_login, btnLogin);
            LoginResponse loginResponse = null;

            loginResponse = RequestWrapper.getLogin(usernameStr, passwordStr, udId, accountID, role);
            if (loginResponse != null && loginResponse.getAuthrezed() != null) {
                if (loginResponse.getAuthrezed()) {
                    if (loginResponse.getResultObject() != null) {
                        loginProcess(loginResponse, usernameStr, passwordStr);

                    } else if (loginResponse.getUser_role() != null
                            &&
                            loginResponse.getUser_role().equalsIgnoreCase("office_user")) {
                        loginOfficeUser(loginResponse, true);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                    }
                } else if (!loginResponse.getAuthrezed()) {
                    if (loginResponse.getMsg() != null) {

                        if (loginResponse.getLink_for_verification() != null
                                && !loginResponse.getLink_for_verification().equalsIgnoreCase("")) {
                            MsgWrapper.showNotVerifiedUserDialog(MainActivityNew.this,
                                    getResources().getString(R.string.access_denied_msg_title),
                                    loginResponse.getMsg2(),
                                    loginResponse.getLink_for_verification(),
                                    loginResponse.getLink_text());
                        } else {
                            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), loginResponse.getMsg());

                        }
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                    }
                }
            } else {
                // A null response, or one without an authorisation flag, ends in the
                // unexpected-error dialog.
                MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));

            }
            MsgWrapper.dismissRingProgress(pb_login, btnLogin);

        } else {
            MsgWrapper.showSnackBar(edUsername, getString(R.string.user_name_and_password_required));

        }
    }

    /**
     * Builds the sign-up line: the join_now string is inserted into the message format and then
     * coloured black and bolded where it occurs. If it is not found, indexOf gives -1 and the text
     * stays plain; e.g. a join_now of length 8 found at index 10 gives spans from 10 to 18.
     */
    private void setSignupCompany(final TextView tvSignupCompany) {
        try {
            String joinNow = getString(R.string.join_now);
            String msg = String.format(getString(R.string.join_now_to_register_your_new_company), joinNow);
            SpannableString spannableString = new SpannableString(msg);
            int startIndex = msg.indexOf(joinNow);
            int endIndex = startIndex + joinNow.length();
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            if (startIndex >= 0 && endIndex <= msg.length()) {
                spannableString.setSpan(
                        foregroundColorSpan,
                        startIndex,
                        endIndex,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                );
                spannableString.setSpan(
                        boldSpan,
                        startIndex,
                        endIndex,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                );
            }
            tvSignupCompany.setText(spannableString);
            // Tapping asks for confirmation; confirming opens SignUpActivity on the server's
            // signup page with from_app=1 and the company sign-up action.
            tvSignupCompany.setOnClickListener(v -> {

                try {
                    new AlertDialog.Builder(MainApplication.sLastActivity)
                            .setTitle(getString(R.string.register_a_new_company))
                            .setMessage(getString(R.string.register_a_new_company_msg))
                            .setPositiveButton(getString(R.string.confirm).toUpperCase(), (dialog, which) -> {
                                dialog.dismiss();
                                Intent intent = new Intent(MainApplication.sLastActivity, SignUpActivity.class);
                                intent.putExtra("url", RequestWrapper.FILE_PATH + "signup?from_app=1");
                                intent.putExtra("action", SignUpActivity.SIGNUP_COMPANY);
                                startActivity(intent);
                            })
                            .setNegativeButton(getString(R.string.cancel).toUpperCase(), (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On each layout pass the keyboard height is estimated as the root view's height minus the
     * bottom of the visible frame, and more than 15% of that height counts as shown. E.g. height
     * 2000 and visible bottom 1200 give 800 > 300, shown; a bottom of 1900 gives 100, hidden,
     * which leaves room for system bars.
     */
    private void setupKeyboardListener() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootLayout.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;

            boolean isKeyboardNowVisible = keypadHeight > screenHeight * 0.15;

            // Only a change of state triggers the animations: logo lifted, welcome texts faded and
            // form raised, or all of it reversed.
            if (isKeyboardNowVisible && !isKeyboardVisible) {
                isKeyboardVisible = true;
                animateLogoUp();
                hideWelcomeTexts();
                shiftFormUp();
            } else if (!isKeyboardNowVisible && isKeyboardVisible) {
                isKeyboardVisible = false;
                animateLogoDown();
                showWelcomeTexts();
                shiftFormDown();
            }
        });
    }

    /**
     * Shrinks the logo to 80% and lifts it 150 pixels over 300 ms; animateLogoDown restores scale
     * 1 and offset 0.
     */
    private void animateLogoUp() {
        logoImage.animate()
                .scaleX(0.8f).scaleY(0.8f)
                .translationY(-150f)
                .setDuration(300)
                .start();
    }

    private void animateLogoDown() {
        logoImage.animate()
                .scaleX(1f).scaleY(1f)
                .translationY(0f)
                .setDuration(300)
                .start();
    }

    /**
     * Raises the fields, welcome texts, error line, remember-me row and login button by the same
     * 250 pixels so their spacing is kept; shiftFormDown returns each to offset 0.
     */
    private void shiftFormUp() {
        animateViewY(tinUsername, -250f);
        animateViewY(tinPassword, -250f);
        animateViewY(welcomeTitle, -250);
        animateViewY(welcomeSubtitle, -250);
        animateViewY(tvErrorLoginMsg, -250);
        animateViewY(rlRememberMe, -250f);
        animateViewY(llLoginBtn, -250f);
    }

    private void shiftFormDown() {
        animateViewY(tinUsername, 0f);
        animateViewY(tinPassword, 0f);
        animateViewY(welcomeTitle, 0);
        animateViewY(welcomeSubtitle, 0);
        animateViewY(tvErrorLoginMsg, 0);
        animateViewY(rlRememberMe, 0f);
        animateViewY(llLoginBtn, 0f);
    }

    /**
     * Translation is relative to the view's laid-out position, so 0 always returns a view to where
     * the layout placed it.
     */
    private void animateViewY(View view, float translationY) {
        view.animate()
                .translationY(translationY)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(300)
                .start();
    }

    /**
     * The welcome texts fade over 200 ms while shiftFormUp is still moving them.
     */
    private void hideWelcomeTexts() {
        welcomeTitle.animate().alpha(0f).setDuration(200).start();
        welcomeSubtitle.animate().alpha(0f).setDuration(200).start();
    }

    private void showWelcomeTexts() {
        welcomeTitle.animate().alpha(1f).setDuration(200).start();
        welcomeSubtitle.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Handles only the notification request made before login. With no denial, login starts; with
     * a denial where never-ask was selected, a dialog points the user to the settings; any other
     * denial does nothing, and the user can tap login again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CheckAndRequestPermission.MY_PERMISSIONS_REQUEST_NOTIFICATION) {
            if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                doLogin();
            } else {
                if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                            getString(R.string.msgWrapper_grant_notifcations_only_access_click_on_setting));
                }
            }
        }
    }
}
