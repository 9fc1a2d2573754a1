/*
 * Fetches contract HTML from the server on a worker thread and shows it in a WebViewSuite that has
 * JavaScript enabled. When a page whose URL contains "myAccount" starts loading, the contract
 * counts as signed: the agreement-changed preference is cleared, the user's new-user flag is
 * updated and the dashboard opens in a fresh task. Three panels (content container, loading
 * spinner, error or no-data) are switched only through runOnUiThread helpers, so the worker thread
 * can call them directly. onCreate configures the web view and its client before it starts the
 * fetch.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.R;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.view.WebViewSuite;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;

public class SignNewContractActivity extends BaseActivity {

    WebViewSuite wv_term_and_conditions;
    /**
     * Exactly one panel group is meant to be visible at a time; showProgress, dismissProgress,
     * showErrorView and the empty-response branch each hide and show these.
     */
    LinearLayout ll_no_data_help, ll_container_help, ll_pb_loading_help, ll_error;
    ImageView img_error_icon;
    TextView tv_error_msg, tv_error_description;
    Button btn_try_again;
    Toolbar myToolbar;
    ImageView iv_close, iv_back, iv_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_new_contract);
        wv_term_and_conditions = findViewById(R.id.wv_term_and_conditions);
        ll_no_data_help = findViewById(R.id.ll_no_data_help);
        ll_container_help = findViewById(R.id.ll_container_help);
        ll_pb_loading_help = findViewById(R.id.ll_pb_loading_help);
        ll_error = findViewById(R.id.ll_error);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);


        myToolbar = findViewById(R.id.my_toolbar);
        iv_close = findViewById(R.id.iv_close);
        iv_back = findViewById(R.id.iv_back);
        iv_next = findViewById(R.id.iv_next);

        // Toolbar and button setup is wrapped so that a failure here is reported to Crashlytics
        // while onCreate still goes on to configure the web view and start the fetch.
        try {
            setSupportActionBar(myToolbar);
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

            // Tints the back arrow white and the forward arrow light grey; iv_next is tinted only
            // inside this branch, when iv_back is non-null.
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

        // Mixed-content compatibility mode lets an HTTPS page load some HTTP subresources, and
        // JavaScript is needed by the contract page's signing controls.
        wv_term_and_conditions.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setJavaScriptEnabled(true);

            }
        });

        // onPageStarted is the only hook that acts; shouldOverrideUrlLoading returns false, so
        // every link, including the one to the account page, loads inside this WebView, where the
        // URL check can see it.
        wv_term_and_conditions.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("SignNewContractActivity", "url = " + url);
                if (url.contains("myAccount")) {
                    completeSign();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // Runs last so the settings and client above are already in place when the HTML arrives.
        updateContractorSignature();
    }


    /**
     * The toast, preference reset, dashboard launch, user flag update and finish all run on the
     * thread that delivered onPageStarted.
     */
    private void completeSign() {
        Toast.makeText(SignNewContractActivity.this, R.string.updated_agreement, Toast.LENGTH_LONG).show();
        //clear contractor agreement change flag
        SharedPreferences sharedPreferencesContractAgreementChange = getSharedPreferences("contractor_agreement_change", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesContractAgreementChange.edit();
        editor.putBoolean("is_contractor_agreement_changed", false);
        editor.apply();
        // Uses MainApplication.sLastActivity as the Intent context; NEW_TASK with CLEAR_TASK
        // empties the back stack, so Back from the dashboard cannot return to this contract
        // screen.
        Intent i = new Intent(MainApplication.sLastActivity, ContractorDashBoardNew.class);
        i.putExtra("notFirstVisit", false);
        i.putExtra("isFromLogin", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        //update user table for status that user already came so that he won't see new contract signing again and again.
        User.updateIsNewUserFlag(MainApplication.getLoginUser().getId());
        finish();
    }


    /**
     * Offline, it shows the no-connection error at once on the calling thread and starts no
     * thread. Online, a worker thread has three outcomes: non-blank response loads as HTML, blank
     * response shows the no-data panel, and a null response or any exception shows the server
     * error panel.
     */
    private void updateContractorSignature() {
        if (MainApplication.isConnected) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Posted to the UI thread, so the spinner appears while the blocking
                        // request below runs on this worker.
                        showProgress();
                        final String updateContractorSignatureResponse = RequestWrapper.updateContractorSignature();

                        if (updateContractorSignatureResponse != null) {
                            // A response of only whitespace, such as "  \n", counts as no data;
                            // that branch skips dismissProgress because its own runnable hides
                            // both the spinner and the container.
                            if (!updateContractorSignatureResponse.trim().equalsIgnoreCase("")) {
                                dismissProgress();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Wraps the returned fragment in a body with a white
                                        // background and grey text so it matches the screen.
                                        String htmlString = "<body style=\"background-color:#ffffff; color: #696d6e;\">" +
                                                updateContractorSignatureResponse +
                                                "</body>";
                                        try {
                                            // Encoding to Base64 and passing "base64" as the
                                            // encoding means characters such as the '#' in the
                                            // inline colours need no percent-escaping; UTF-8 is
                                            // always supported, so the catch is only there for the
                                            // checked exception.
                                            String base64 = Base64.encodeToString(htmlString.getBytes("UTF-8"), Base64.DEFAULT);
                                            wv_term_and_conditions.startLoadData(base64, "text/html; charset=utf-8", "base64");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            } else {
                                // No-data path: container and spinner are hidden and the help
                                // message is shown instead.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ll_container_help.setVisibility(View.GONE);
                                            ll_pb_loading_help.setVisibility(View.GONE);
                                            ll_no_data_help.setVisibility(View.VISIBLE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A null response is treated as a server-side failure rather than as
                            // empty content.
                            dismissProgress();
                            //Calling server error view, as error has occurred in server end
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext()
                                            .getResources(), R.drawable.ic_server_error_gray_64dp,
                                    null), getString(R.string.Server_error), getString(R.string.try_again_later));
                        }
                    } catch (Exception e) {
                        // Any exception from the request or parsing ends in the same server error
                        // view; showErrorView posts to the UI thread, so calling it from the
                        // worker is fine.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        dismissProgress();
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext()
                                        .getResources(), R.drawable.ic_server_error_gray_64dp,
                                null), getString(R.string.Server_error), getString(R.string.try_again_later));
                    }

                }
            });
            t.start();
        } else { // No connection error view
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext()
                            .getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                    getString(R.string.No_Connection),
                    getString(R.string.check_internet_connection_and_click_try_again));
        }
    }


    /**
     * Hides the content container and shows the spinner; callable from any thread because the work
     * is posted with runOnUiThread.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_container_help.setVisibility(View.GONE);
                    ll_pb_loading_help.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * The reverse of showProgress: shows the container again and hides the spinner.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_container_help.setVisibility(View.VISIBLE);
                    ll_pb_loading_help.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Hides the container and fills the error panel with the given icon and texts. Each call sets
     * a new retry listener, replacing the previous one. Retry only acts while
     * MainApplication.isConnected is true; when offline, the tap does nothing and the error stays.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_container_help.setVisibility(View.GONE);
                    //Error view show
                    ll_error.setVisibility(View.VISIBLE);
                    img_error_icon.setImageDrawable(icon);
                    tv_error_msg.setText(error_title);
                    tv_error_description.setText(error_description);
                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MainApplication.isConnected) {//Check internet connection
                                ll_error.setVisibility(View.GONE);
                                ll_container_help.setVisibility(View.VISIBLE);
                                // Starting over calls showProgress again, which hides the
                                // container made visible just above.
                                updateContractorSignature();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Back, from the system or from iv_back, first steps back through the WebView history and
     * closes the screen only when there is no page to go back to.
     */
    @Override
    public void onBackPressed() {
        if (!wv_term_and_conditions.goBackIfPossible()) {
            finish();
        }
    }
}
