/*
 * Shows one of two contractor web pages in a WebViewSuite and closes when a page reports success
 * or failure. The "url" extra acts as a mode switch and is not the address: the value
 * "contractor-service-field-values" builds the service field values page for the "service_id"
 * extra, and any other value builds the map areas page. Both addresses are put together from
 * RequestWrapper's site and the login user's id and access token. Back walks the web history
 * before it closes the screen.
 */
package au.jallemex.app.activity.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.WebViewSuite;

public class ServiceAreaActivity extends BaseActivity {
    WebViewSuite wvSignUp;
    Toolbar myToolbar;
    ViewGroup ll_progress;
    ImageView iv_close;
    String url;
    /**
     * Read from the "service_id" extra; it defaults to 0 when the extra is missing and is used
     * only on the field values page.
     */
    int service_id;
    TextView txtTitle;
    private String TAG = "ServiceAreaActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_area);
        wvSignUp = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        ll_progress = findViewById(R.id.ll_progress);
        iv_close = findViewById(R.id.iv_close);
        txtTitle = findViewById(R.id.txtTitle);
        setSupportActionBar(myToolbar);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When there is no intent, url stays null, so the map areas address is built.
        if (getIntent() != null) {
            url = getIntent().getStringExtra("url");
            service_id = getIntent().getIntExtra("service_id", 0);
        }

        // Example: with service_id 12 the address becomes the site followed by
        // "/contractor-service-field-values?service_id=12&access_token=...&contractor_id=...&user_role=contractor&os=android",
        // and the title is hidden.
        if (url != null && url.equalsIgnoreCase("contractor-service-field-values")){
            txtTitle.setVisibility(View.GONE);
            url = RequestWrapper.PROTOCOL_PATH+RequestWrapper.SITE+"/contractor-service-field-values?service_id=" + service_id + "&access_token=" + MainApplication.getLoginUser().getAccess_token() + "&contractor_id=" + MainApplication.getLoginUser().getUser_id() + "&user_role=contractor&os=android";
        }else {
            // Map areas page: the user id is in the path, and the token and role are in the query.
            url = RequestWrapper.PROTOCOL_PATH+RequestWrapper.SITE+"/settings/user-info/map-areas/" + MainApplication.getLoginUser().getUser_id() + "?access_token=" + MainApplication.getLoginUser().getAccess_token() + "&user_role=contractor";
        }

        loadWebViewWithCustomLink(url);

    }

    public void loadWebViewWithCustomLink(String link) {
        wvSignUp.startLoading(link);
        wvSignUp.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loaded URLs carry the access token, so they are not logged
                Log.i("ssssss", "onPageStarted");
                // A substring test on the whole address: any address containing "success" or
                // "failed" closes the screen, wherever the word appears.
                if (url.contains("success") || url.contains("failed"))
                    finish();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps navigation inside this WebView.
                return false;
            }
        });
        wvSignUp.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                webSettings.setAllowContentAccess(true);
                webSettings.setJavaScriptEnabled(true);
                // The pages get JavaScript pop-ups, DOM storage, databases and geolocation, while
                // every kind of file access is turned off.
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setGeolocationEnabled(true);
                webSettings.setAllowFileAccess(false);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }
        });
    }
    /**
     * Both progress helpers post through runOnUiThread, so they can be called from any thread.
     */
    private void showProgress() {
        runOnUiThread(() -> ll_progress.setVisibility(View.VISIBLE));
    }

    private void dismissProgress() {
        runOnUiThread(() -> ll_progress.setVisibility(View.GONE));
    }

    @Override
    public void onBackPressed() {
        // Closes the screen only when the web history has no earlier page.
        boolean canGoBack = wvSignUp.goBackIfPossible();
        if(!canGoBack){
            finish();
        }
    }
}
