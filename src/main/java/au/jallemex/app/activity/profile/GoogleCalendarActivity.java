/*
 * Opens the web page whose address arrives in the "url" intent extra inside a WebViewSuite with
 * JavaScript on. The screen closes by itself once a page whose address contains "Sync_successful"
 * starts loading, and it also closes from the close icon. Back steps through the web history and
 * closes the screen only when there is no earlier page.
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

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.view.WebViewSuite;

public class GoogleCalendarActivity extends BaseActivity {

    WebViewSuite webViewSuite;
    Toolbar myToolbar;
    ViewGroup ll_progress;
    ImageView iv_close;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_google_calendar);
        webViewSuite = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        ll_progress = findViewById(R.id.ll_progress);
        iv_close = findViewById(R.id.iv_close);
        setSupportActionBar(myToolbar);

        // The address is used exactly as passed in, with no check or default.
        url = getIntent().getStringExtra("url");

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadWebViewWithCustomLink(url);
    }

    /**
     * Starts loading the link, then sets the page callbacks and the WebView settings on the suite.
     */
    private void loadWebViewWithCustomLink(String link){
        webViewSuite.startLoading(link);
        webViewSuite.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("ssssssssssssssssss", "onPageStarted");
                // Plain substring test on the whole address, so the marker can appear in the path
                // or in the query.
                if(url.contains("Sync_successful")){
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow each link itself instead of handing it
                // to another app.
                return false;
            }
        });
        webViewSuite.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                webSettings.setAllowContentAccess(true);
                webSettings.setJavaScriptEnabled(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // goBackIfPossible reports whether there was an earlier page to go back to; false means
        // the history is empty, so the activity closes.
        boolean canGoBack = webViewSuite.goBackIfPossible();
        if(!canGoBack){
            finish();
        }
    }
}
