/*
 * Shows a web sign-up or Stripe-connect flow in a WebViewSuite, with the start URL and mode read
 * from the "url" and "action" intent extras. The action, matched case-insensitively against
 * SIGNUP_COMPANY or CONNECT_STRIPE, sets the toolbar title and decides how page starts are
 * handled: a success dialog, closing the screen, or logging out and opening LoginActivity. For
 * company sign-up, terms and privacy links open outside the app. Back steps through web history
 * before closing, and the arrows show only when there is history.
 */
package au.jallemex.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.WebViewSuite;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SignUpActivity extends BaseActivity {
    WebViewSuite wvSignUp;

    Toolbar myToolbar;
    ProgressBar pb_load;
    ImageView iv_close, iv_back, iv_next;
    TextView txtTitle;
    /**
     * Both stay null when the extras are absent; a null action sets no title and takes only the
     * logout branch in onPageStarted.
     */
    String url, action;
    final String TAG = "SignUpActivity";
    /**
     * Callers pass these as the "action" extra; they are compared with equalsIgnoreCase, so
     * "SIGNUP_COMPANY" also matches.
     */
    public static String SIGNUP_COMPANY = "signup_company";
    public static String CONNECT_STRIPE = "connect_stripe";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        wvSignUp = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        pb_load = findViewById(R.id.pb_load);
        iv_close = findViewById(R.id.iv_close);
        iv_back = findViewById(R.id.iv_back);
        iv_next = findViewById(R.id.iv_next);
        txtTitle = findViewById(R.id.txtTitle);

        try {
            setSupportActionBar(myToolbar);

            if (getIntent() != null) {
                url = getIntent().getStringExtra("url");
                action = getIntent().getStringExtra("action");
            }
            if (action != null && action.equalsIgnoreCase(SIGNUP_COMPANY)) {
                txtTitle.setText(getString(R.string.register_a_new_company)); //"Register a new company"
            } else if (action != null && action.equalsIgnoreCase(CONNECT_STRIPE)) {
                txtTitle.setText(getString(R.string.connect_to_stripe));
            }

// Add X Button on  Top

            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            if (iv_back != null) {
                PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                iv_back.setColorFilter(filter);

                filter = new PorterDuffColorFilter(Color.parseColor("#e0e0e0"), PorterDuff.Mode.SRC_ATOP);
                iv_next.setColorFilter(filter);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        wvSignUp.startLoading(url);
        wvSignUp.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "onPageStarted: " + url);
                // Branches are checked in order and only the first match runs. For signup_company,
                // a URL containing "success" opens the dialog. For connect_stripe, reaching
                // "settings/contractor-info" just closes the screen. For connect_stripe or a null
                // action, any URL containing "myAccount" or "login" logs out. A signup_company
                // flow never takes that last branch.
                if (action != null && action.equalsIgnoreCase(SIGNUP_COMPANY) && url.contains("success")) {
                    successDialog();
                } else if (action != null && action.equalsIgnoreCase(CONNECT_STRIPE)
                        && url.contains("settings/contractor-info")) {
                    finish();
                } else if ((url.contains("myAccount") || url.contains("login"))
                        && (action == null || !action.equalsIgnoreCase(SIGNUP_COMPANY))) {
                    // The logout helper runs before LoginActivity starts with isFromSignUp set;
                    // finishAffinity then closes this activity and the ones below it in the same
                    // task.
                    CustomerUtils.checkLogout(false);
                    Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
                    intent.putExtra("isFromSignUp", true);
                    startActivity(intent);
                    finishAffinity();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE rather than GONE keeps the toolbar layout from shifting when the
                // arrows come and go.
                if (!view.canGoBack()) {
                    iv_back.setVisibility(View.INVISIBLE);
                    iv_next.setVisibility(View.INVISIBLE);
                } else {
                    iv_back.setVisibility(View.VISIBLE);
                    iv_next.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only in company sign-up are terms and privacy links sent to an external viewer.
                // true is returned even when no app can handle the link, so the WebView does not
                // load it either. If building the Intent throws, control falls through to false
                // and the link loads in place.
                if (action != null && action.equalsIgnoreCase(SIGNUP_COMPANY)) {
                    if (url.contains("terms") || url.contains("privacy-policy")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });

        // Turns on JavaScript, pop-up windows, DOM storage, databases and geolocation for the web
        // flow, while pages loaded from file URLs may not read other files or other origins.
        wvSignUp.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setDatabaseEnabled(true);
                webView.getSettings().setGeolocationEnabled(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
        });
    }

    /**
     * Not cancelable, so only OK closes it; OK dismisses the dialog and finishes this activity. It
     * is built on MainApplication.sLastActivity, and any failure to build or show it is only
     * logged to Crashlytics.
     */
    private void successDialog() {
        try {
            AlertDialog.Builder updateDBDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
            updateDBDialog.setCancelable(false);
            updateDBDialog.setTitle(getString(R.string.registration_completed_successfully));
            updateDBDialog.setMessage(getString(R.string.registration_completed_successfully_msg));
            updateDBDialog.setPositiveButton(getString(R.string.ok_).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            updateDBDialog.create().show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same history-first Back behaviour as the toolbar back arrow, which calls this method.
     */
    @Override
    public void onBackPressed() {
        if (!wvSignUp.goBackIfPossible()) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
