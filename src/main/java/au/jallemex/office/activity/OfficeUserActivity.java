/*
 * Runs the office user's web app inside a WebView and turns some of its links into native actions:
 * map screens, dialer and SMS intents, image downloads, external map links and Twilio voice calls.
 * onCreate finds the views and picks the first page. loadWebViewWithCustomLink starts each load
 * and reinstalls the client whose callbacks save the last URL, handle logout and intercept links.
 * The two inject flags are shared state: they are set before a web-service page loads,
 * onPageFinished reads them to send that page's HTML to processHTML, and processHTML clears them
 * before opening the map or call screen. uploadMessage carries a file-input request from
 * onShowFileChooser to onActivityResult.
 */
package au.jallemex.office.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.officeuserdialogs.OfficeUserAddBottomSheet;
import au.jallemex.app.dialog.officeuserdialogs.OfficeUserNotificationsBottomSheet;
import au.jallemex.app.interfaces.OfficeUserCallback;
import au.jallemex.app.view.WebViewSuite;
import au.jallemex.customer.activity.LoginActivity;
import au.zenin.app.R;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

public class OfficeUserActivity extends BaseActivity {
    /**
     * Request code for the WebView file chooser; onActivityResult matches it to hand the picked
     * URIs back through uploadMessage.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for both OfficeMapActivity launches; when a result intent comes back,
     * onActivityResult loads its "link" extra.
     */
    public static final int REQUEST_ACTION_FROM_FIELDWORKER_PROFILE = 102;
    /**
     * Base for the Twilio access-token page, read from the system property "jallemex.admin.url"
     * and falling back to the default when the property is unset.
     */
    static String ADMIN_PATH = System.getProperty("jallemex.admin.url", "https://admin.example/");
    WebViewSuite wvOfficeUser;
    Toolbar myToolbar;
    ViewGroup ll_notification, ll_progress, ll_progress_twilio, ll_nav, ll_sync, ll_search;
    FloatingSearchView floatingSearchView;
    AHBottomNavigation bottomNavigation;
    /**
     * Pending callback from a page's file input, held between onShowFileChooser and
     * onActivityResult; each callback is answered once and then set to null.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * True while the next finished page is the map-info web service; onPageFinished then sends the
     * inner HTML of the element 'web-service-response' to processHTML. handleAdminMapLink sets it
     * and processHTML clears it.
     */
    boolean runJavaScriptInjectCode = false;
    /**
     * The intercepted open_mobile_map link; processHTML parses type, item_id, lat and lon from it
     * again once the web-service page has loaded.
     */
    String openMapInAppURL;
    /**
     * runJavaScriptInjectCodeTwilio marks that the next finished page is the token page, whose
     * whole html element goes to processHTML; registerForIncomingCalls picks the branch there:
     * true registers for call invites, false places the outgoing call stored in makeCallInAppURL.
     */
    boolean runJavaScriptInjectCodeTwilio = false, registerForIncomingCalls = false;
    /**
     * Read once in onCreate; onCreateOptionsMenu uses it to show or hide the switch-account item.
     */
    boolean is_switch_account;
    /**
     * Target page from the launch "url" extra or from a notification intent in onResume;
     * processHTML reloads it after call registration finishes.
     */
    String url;
    /**
     * The make_call link held until the access token arrives; processHTML parses its query for the
     * number, roles, ids and callee details.
     */
    String makeCallInAppURL;
    ProgressBar pb_refresh;
    TextView taRefresh;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_user);
        wvOfficeUser = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        ll_notification = findViewById(R.id.ll_notification);
        ll_search = findViewById(R.id.ll_search);
        ll_progress = findViewById(R.id.ll_progress);
        ll_progress_twilio = findViewById(R.id.ll_progress_twilio);
        ll_nav = findViewById(R.id.ll_nav);
        ll_sync = findViewById(R.id.ll_sync);
        pb_refresh = findViewById(R.id.pb_refresh);
        taRefresh = findViewById(R.id.ta_refresh);
        floatingSearchView = findViewById(R.id.floating_search_view);
        floatingSearchView.setVisibility(View.GONE);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        // Both set-up calls use floatingSearchView and bottomNavigation, so they must run after
        // the findViewById lookups above.
        setUpSearch();
        setUpBottomNavigation();
        try {
            setSupportActionBar(myToolbar);
            CheckAndRequestPermission.shouldShowRequestNotificationPermission(OfficeUserActivity.this);
            if (getIntent() != null) {
                // May be null when the activity starts without the extra; the check below treats
                // null and the empty string the same way.
                url = getIntent().getStringExtra("url");
            }
            // This preference file also stores last_url_visited, which onPageStarted writes and
            // the sync button reads.
            preferences = getSharedPreferences("office_user_preference", MODE_PRIVATE);
            is_switch_account = preferences.getBoolean("is_switch_account", false);
            // Must run before the first load so JavaScript, DOM storage and the HTMLOUT bridge are
            // in place when that page runs.
            prepareWebView();
            if (url != null && !url.equalsIgnoreCase("")) {
                // A login-as-this-user link loads at once and its extra is removed so later reads
                // of the intent no longer see it. Any other link goes through
                // registerForReceivingCalls, which loads url itself, either directly or after the
                // token round trip.
                if (url.contains("settings/user/login_as_this_user")) {
                    loadWebViewWithCustomLink(url);
                    getIntent().removeExtra("url");
                } else {
                    registerForReceivingCalls();
                }
            } else {
                // With no url extra the calendar page is the start page.
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking?category=calendar");
            }

            ll_notification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OfficeUserNotificationsBottomSheet.getInstanceOFOfficeUserNotifications(new OfficeUserCallback() {
                        @Override
                        public void itemClicked(int position, String key, String value) {
                            // Positions 1 to 3 choose a notifications page; any other position
                            // does nothing.
                            switch (position) {
                                case 1:
                                    loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "notifications");
                                    break;
                                case 2:
                                    loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "sms/notifications");
                                    break;
                                case 3:
                                    loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "notifications?notification_type=discussion");
                                    break;
                            }
                        }
                    }).show(getSupportFragmentManager(), "office_notification_dialog");
                }
            });
            ll_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        floatingSearchView.setVisibility(View.VISIBLE);
                        floatingSearchView.clearSuggestions();
                        // The search listener is reinstalled each time the bar opens, and the old
                        // text and query are cleared so a previous search does not show.
                        search();
                        floatingSearchView.setSearchText("");
                        floatingSearchView.clearQuery();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            ll_nav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Calls a function that the loaded page has to define; the catch only
                        // covers failures of the call on the Java side.
                        wvOfficeUser.getWebView().evaluateJavascript("toggleNavBar();", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            ll_sync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The refresh label is swapped for a spinner, and onPageStarted swaps them
                    // back. If no URL has been stored, nothing loads and the spinner stays until
                    // some later page starts.
                    taRefresh.setVisibility(View.GONE);
                    pb_refresh.setVisibility(View.VISIBLE);
                    SharedPreferences localPreferences = getSharedPreferences("office_user_preference", MODE_PRIVATE);
                    String last_url_visited = localPreferences.getString("last_url_visited", "");
                    if (last_url_visited != null && !last_url_visited.trim().equalsIgnoreCase("")) {
                        loadWebViewWithCustomLink(last_url_visited);
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Registers for incoming calls only once per stored flag. When the preference says the device
     * is not registered, both Twilio flags are set and the token page is loaded, so onPageFinished
     * sends its HTML to processHTML, which registers and then loads url. When it is already
     * registered, url loads straight away.
     */
    private void registerForReceivingCalls() {
        boolean registered = SharedPreferenceConstant.getRegisteredReceivingIncomingCall(OfficeUserActivity.this);
        Log.i("sssssssssssss", "DEBUG: registerForReceivingCalls: " + registered);
        if (!registered) {
            runJavaScriptInjectCodeTwilio = true;
            registerForIncomingCalls = true;
            ll_progress_twilio.setVisibility(View.VISIBLE);
            // The mobile info id is appended to the query without encoding.
            String officeUserMobileInfoID = SharedPreferenceConstant.getMobileId(this);
            loadWebViewWithCustomLink(ADMIN_PATH + "webservice/twilio-access-token?office_user=1&os=android&app_name=" + Utils.getAppName() + "&receive_calls=1&from_register_incoming_calls=1&office_user_mobile_info_id=" + officeUserMobileInfoID);
        } else {
            loadWebViewWithCustomLink(url);
        }
    }

    /**
     * Empty queries show a toast and load nothing. Other queries are passed through Uri.encode so
     * spaces and ampersands stay inside the keywords value; for example "a b&c" becomes
     * "a%20b%26c".
     */
    private void search() {
        floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
            }

            @Override
            public void onSearchAction(String query) {
                try {
                    Log.i("OfficeUserActivity", "Query = " + query);
                    if (!query.equalsIgnoreCase("")) {
                        ll_progress.setVisibility(View.VISIBLE);
                        loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "search?keywords=" + Uri.encode(query));
                    } else {
                        Toast.makeText(OfficeUserActivity.this, "Please type a word first", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

    }

    /**
     * Runs inside WebViewSuite's setup hook. JavaScript, DOM storage, the database, geolocation
     * and file access are turned on, while file URLs are not allowed to read other files or other
     * origins. Compatibility mixed-content mode lets an HTTPS page load some HTTP subresources.
     */
    private void prepareWebView() {
        wvOfficeUser.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView view) {
                WebSettings settings = view.getSettings();
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                settings.setAllowContentAccess(true);
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setGeolocationEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
                view.setWebChromeClient(new MyWebChromeClient());
                // The name "HTMLOUT" must match the scripts in onPageFinished, which call
                // window.HTMLOUT.processHTML.
                wvOfficeUser.getWebView().addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
            }
        });
    }

    /**
     * The single path for opening a page. A link containing "switchAccount" is never loaded and
     * only opens the confirm dialog; any other link starts loading. Each call installs a new
     * client through customizeClient, so its callbacks capture this call's finalSwitchAccount and
     * replace the client set by the previous call.
     */
    public void loadWebViewWithCustomLink(String link) {
        // remembered by the client below so a logout after switching account opens the login with the switch flag
        boolean finalSwitchAccount;
        // This is a substring match, so "switchAccount" anywhere in the link, including the query,
        // sends it to the dialog.
        if (link.contains("switchAccount")) {
            switchAccountDialog();
            finalSwitchAccount = true;
        } else {
            wvOfficeUser.startLoading(link);
            Log.i("ssssssssssssssssss", "DEBUG: OfficeUserActivity link  " + link);
            finalSwitchAccount = false;
        }
        wvOfficeUser.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("ssssssssssssssssss", "DEBUG: onPageStarted : " + url);
                // The token page is only wanted while a Twilio fetch is pending. If it starts
                // while the flag is false, the view steps back in history, or loads the calendar
                // when there is no history.
                if (url.contains("webservice/twilio-access-token")) {
                    if (!runJavaScriptInjectCodeTwilio) {
                        if (wvOfficeUser.getWebView().canGoBack()) {
                            wvOfficeUser.getWebView().goBack();
                        } else {
                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking?category=calendar");
                        }
                    }
                }
                // Logout URLs are not saved, so the sync button never reloads a logout page.
                if (!url.contains("logout")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("last_url_visited", url);
                    editor.apply();
                }
                // Every spinner is hidden as soon as a page starts, and the refresh label returns.
                ll_progress.setVisibility(View.GONE);
                taRefresh.setVisibility(View.VISIBLE);
                pb_refresh.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("ssssssssssssssssss", "DEBUG: onPageFinished : " + url);
                // Only one script runs per finished page, and the map flag is checked first. A
                // javascript: URL runs the script in the current page, and that script calls the
                // HTMLOUT bridge.
                if (runJavaScriptInjectCode) {
                    wvOfficeUser.getWebView().loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementById('web-service-response').innerHTML);");
                } else if (runJavaScriptInjectCodeTwilio) {
                    wvOfficeUser.getWebView().loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);");
                }
                // Any finished URL containing "logout" clears the stored office data and opens the
                // entry screen. The package name decides which screen that is, and finish()
                // removes this activity from the back stack.
                if (url.contains("logout")) {
                    SharedPreferenceConstant.clearOfficeData(OfficeUserActivity.this);
                    Intent intent;
                    if (getPackageName().trim().equals("au.example.app")) {
                        intent = new Intent(OfficeUserActivity.this, MainActivityNew.class);
                    } else {
                        intent = new Intent(OfficeUserActivity.this, LoginActivity.class);
                    }
                    // finalSwitchAccount is true only in a client installed by a switchAccount
                    // call, which is why the dialog's logout uses startLoading and keeps that
                    // client.
                    if (finalSwitchAccount) {
                        intent.putExtra("switchAccount", true);
                    }
                    startActivity(intent);
                    finish();
                }
                // The Twilio spinner stays visible until a page other than the token page
                // finishes.
                if (!url.contains("webservice/twilio-access-token")) {
                    ll_progress_twilio.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ll_progress.setVisibility(View.VISIBLE);
                Log.i("OfficeUserActivity", "DEBUG: shouldOverrideUrlLoading url = " + url);
                if (url.contains("open_mobile_map")) {
                    handleAdminMapLink(url);
                    return true;
                } else if (url.contains("keyword=make_call")) {
                    handleMakeCallAction(url);
                    return true;
                } else if (url.startsWith("sms:")) {
                    handleSMSLink(url);
                    return true;
                } else if (url.contains(".png") || url.contains(".jpg")) {
                    downloadImage(url);
                    ll_progress.setVisibility(View.GONE);
                    return true;
                } else if (url.contains("google.com") || url.contains("maps.app.goo.gl")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        ll_progress.setVisibility(View.GONE);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Queues the image with the system DownloadManager, over Wi-Fi or mobile data, into the public
     * Downloads folder. The file name is the current epoch millis plus ".png" if the link contains
     * ".png", otherwise ".jpg"; for example 1700000000000.jpg. Failures are only printed.
     */
    private void downloadImage(String link) {
        try {
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setDescription(getString(R.string.file_downloading)); // Message that should appear in the download manager
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, System.currentTimeMillis() + (link.contains(".png") ? ".png" : ".jpg"));
            dm.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // A request still pending is answered with null first, so the earlier file input
            // finishes before the new callback is held.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = filePathCallback;
            // The intent from the page's parameters is widened to any openable type. Returning
            // true means the answer will come later through onActivityResult; when no chooser
            // exists, the callback is dropped and false is returned.
            Intent intent = fileChooserParams.createIntent();
            try {
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                uploadMessage = null;
                Toast.makeText(OfficeUserActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        /**
         * Both overrides only call the superclass and add no behaviour.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            try {
                Log.i("OfficeUserActivity", " response page received");
                if (runJavaScriptInjectCode) {
                    runJavaScriptInjectCode = false;
                    Uri uri = Uri.parse(openMapInAppURL);
                    String type = uri.getQueryParameter("type");
                    String item_id = uri.getQueryParameter("item_id");
                    String lat = uri.getQueryParameter("lat");
                    String lon = uri.getQueryParameter("lon");
                    // Leaves the web-service page by going back to the page that held the map
                    // link, or loads the contractor info page for item_id when there is no
                    // history.
                    wvOfficeUser.getWebView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (wvOfficeUser.getWebView().canGoBack()) {
                                ll_progress.setVisibility(View.VISIBLE);
                                wvOfficeUser.getWebView().goBack();
                            } else {
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "settings/contractor-info/" +item_id);
                            }
                        }
                    });
                    Intent intent = new Intent(OfficeUserActivity.this, OfficeMapActivity.class);
                    intent.putExtra("type", type);
                    intent.putExtra("item_id", item_id);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lon", lon);
                    // The raw HTML of the web-service response is handed to the map screen
                    // together with the link's parameters.
                    intent.putExtra("response", html);
                    startActivityForResult(intent, REQUEST_ACTION_FROM_FIELDWORKER_PROFILE);
                } else if (runJavaScriptInjectCodeTwilio) {
                    // A non-greedy regex strips every tag and keeps the text in between; for
                    // example "<pre>abc</pre>" becomes "abc". Whitespace around the token is kept.
                    String capabilityToken = html.replaceAll("\\<.*?>", "");
                    Log.i("OfficeUserActivity", "capabilityToken in admin received");
                    if (registerForIncomingCalls) {
                        // After registering with the token, both flags are cleared and the token
                        // is stored so unregisterDeviceFromReceivingCalls can use it later.
                        MainApplication.registerForCallInvites(capabilityToken, OfficeUserActivity.this);
                        runJavaScriptInjectCodeTwilio = false;
                        registerForIncomingCalls = false;
                        SharedPreferenceConstant.setTwilioAccessToken(OfficeUserActivity.this, capabilityToken);
                        wvOfficeUser.post(new Runnable() {
                            @Override
                            public void run() {
                                // Goes back to the page that was requested. A login-as-this-user
                                // link has already loaded in onCreate, so the calendar loads
                                // instead.
                                if (url.contains("settings/user/login_as_this_user")) {
                                    loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking?category=calendar");
                                } else {
                                    loadWebViewWithCustomLink(url);
                                }
                            }
                        });
                    } else {
                        runJavaScriptInjectCodeTwilio = false;
                        registerForIncomingCalls = false;
                        // Outgoing-call branch. The stored make_call link is parsed, and
                        // getParameterByName returns "" for any parameter that is missing.
                        URL myURL = new URL(makeCallInAppURL);
                        String[][] myParams = Utils.getParameters(myURL.getQuery());
                        String phoneNumber = getParameterByName(myParams, "mobile_number");
                        String companyID = getParameterByName(myParams, "company_id");
                        String callerUserRole = getParameterByName(myParams, "caller_user_role");
                        String calleeUserRole = getParameterByName(myParams, "callee_user_role");
                        String callerID = getParameterByName(myParams, "caller_id");
                        String calleeID = getParameterByName(myParams, "callee_id");
                        String calleeName = getParameterByName(myParams, "callee_name");
                        String calleeAvatar = getParameterByName(myParams, "callee_avatar");
                        String item_id = getParameterByName(myParams, "item_id");
                        String item_type = getParameterByName(myParams, "item_type");
                        String calleeIdentity = getParameterByName(myParams, "callee_identity");
                        // Leaves the token page before the call screen opens, or loads the
                        // calendar when there is no history.
                        wvOfficeUser.getWebView().post(new Runnable() {
                            @Override
                            public void run() {
                                if (wvOfficeUser.getWebView().canGoBack()) {
                                    ll_progress.setVisibility(View.VISIBLE);
                                    wvOfficeUser.getWebView().goBack();
                                } else {
                                    loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking?category=calendar");
                                }
                            }
                        });
                        Intent intent = new Intent(OfficeUserActivity.this, TwilioCallsFromAdminActivity.class);
                        intent.putExtra("phoneNumber", phoneNumber);
                        intent.putExtra("companyID", companyID);
                        intent.putExtra("capabilityToken", capabilityToken);
                        intent.putExtra("callerUserRole", callerUserRole);
                        intent.putExtra("calleeUserRole", calleeUserRole);
                        intent.putExtra("callerID", callerID);
                        intent.putExtra("calleeID", calleeID);
                        intent.putExtra("callee_name", calleeName);
                        intent.putExtra("callee_avatar", calleeAvatar);
                        intent.putExtra("item_id", item_id);
                        intent.putExtra("item_type", item_type);
                        intent.putExtra("calleeIdentity", calleeIdentity);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog is built on MainApplication.sLastActivity. Confirming unregisters from call
     * invites, then loads logout through startLoading rather than loadWebViewWithCustomLink, so
     * the client from the switchAccount call, whose finalSwitchAccount is true, handles the logout
     * and passes the switch flag on.
     */
    private void switchAccountDialog() {
        try {
            AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(getString(R.string.please_confirm))
                    .setMessage(getString(R.string.switch_account_fieldwoker))
                    .setPositiveButton(getString(R.string.switch_account), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unregisterDeviceFromReceivingCalls();
                            wvOfficeUser.startLoading(RequestWrapper.FILE_PATH + "logout");
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            // getButton returns the dialog's buttons only once it is shown, so the colours are set
            // in the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog1) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back in the WebView's history when it can; with no history the activity finishes.
        if (!wvOfficeUser.goBackIfPossible()) {
            finish();
        }
    }

    /**
     * Only logs the given string.
     */
    public void updateUI(String string) {
        Log.i("sssss", "updateUI: " + string);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.office_user_menu, menu);
        // The switch-account item shows only when the is_switch_account preference was true at
        // creation.
        menu.findItem(R.id.menu_switch_account).setVisible(is_switch_account);
        return true;
    }

    /**
     * Page items go through loadWebViewWithCustomLink: logout is completed by the onPageFinished
     * logout check, and switchAccount opens the confirm dialog instead of loading.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_logout:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "logout");
                return true;
            case R.id.menu_my_messages:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "internalMessages");
                return true;
            case R.id.menu_my_account:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "myAccount");
                return true;
            case R.id.menu_switch_account:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "switchAccount");
                return true;
            case R.id.menu_change_my_email:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "change/email");
                return true;
            case R.id.menu_change_my_password:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "change/password");
                return true;
            case R.id.menu_switch_company:
                try {
                    // Calls a function that the loaded page has to define.
                    wvOfficeUser.getWebView().evaluateJavascript("showCompanyList();", null);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            case R.id.menu_add:
                OfficeUserAddBottomSheet.getInstanceOFOfficeUserAddBottomSheet(new OfficeUserCallback() {
                    @Override
                    public void itemClicked(int position, String key, String value) {
                        // The keys map the same way as the bottom bar's add tab; an unknown key
                        // does nothing.
                        switch (key) {
                            case "new_customer":
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "customer/add?web_view=1");
                                break;
                            case "new_booking":
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking/add");
                                break;
                            case "new_inquiry":
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "inquiry/add");
                                break;
                            case "new_estimate":
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking/add?toEstimate=1");
                                break;
                            case "new_invoice":
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking/add?toInvoice=1");
                                break;
                            case "new_gift":
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking/add?gift_card=1");
                                break;
                            case "new_message":
                                wvOfficeUser.getWebView().evaluateJavascript("openSendInternalMessagePopup();", null);
                                break;
                        }
                    }
                }).show(getSupportFragmentManager(), "office_add_dialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static and keyed on MainApplication.sLastActivity. It only acts when a Twilio token is
     * stored: it fetches the FCM token asynchronously, then asks Voice to unregister that pair.
     * Success, failure and a failed token fetch are only logged, and the stored token is left in
     * place.
     */
    public static void unregisterDeviceFromReceivingCalls() {
        try {
            final String accessToken = SharedPreferenceConstant.getTwilioAccessToken(MainApplication.sLastActivity);
            if (accessToken != null && !accessToken.equalsIgnoreCase("")) {
                Log.i("OfficeUserActivity", "unregisterDeviceFromReceivingCalls: For admin");
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w("OfficeUserActivity", "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                final String fcmToken = task.getResult();
                                Voice.unregister(accessToken, Voice.RegistrationChannel.FCM, fcmToken, new UnregistrationListener() {
                                    @Override
                                    public void onUnregistered(String accessToken, String fcmToken) {
                                        Log.d("OfficeUserActivity", "Successfully unRegistering FCM " + fcmToken);
                                    }

                                    @Override
                                    public void onError(RegistrationException error, String accessToken, String fcmToken) {
                                        final String message = String.format(Locale.US,
                                                "unRegistering Error: %d, %s",
                                                error.getErrorCode(),
                                                error.getMessage());
                                        Log.e("OfficeUserActivity", message);
                                    }
                                });
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the application context for colours. The home action restores the toolbar and hides the
     * search bar, and losing focus hides the keyboard.
     */
    public void setUpSearch() {
        try {
            floatingSearchView.setViewTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
            floatingSearchView.setHintTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_ccc));
            floatingSearchView.setDividerColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));
            floatingSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
                @Override
                public void onHomeClicked() {
                    try {
                        myToolbar.setVisibility(View.VISIBLE);
                        floatingSearchView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
                @Override
                public void onFocusCleared() {
                    Utils.hideMyKeyboard(floatingSearchView);
                }

                @Override
                public void onFocus() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent() != null) {
            // Only intents flagged "fromNotification" are handled, and the flag is removed so a
            // later resume does not reload the same link.
            if (getIntent().getBooleanExtra("fromNotification", false)) {
                getIntent().removeExtra("fromNotification");
                String link = getIntent().getStringExtra("url");
                // While call registration is pending the link is not loaded, so the token page is
                // not replaced; with the flag already removed, this link is not tried again.
                if (link != null && !registerForIncomingCalls) {
                    url = link;
                    loadWebViewWithCustomLink(url);
                }
            }
        }
    }

    /**
     * Items are added in order, so the indices in onTabSelected mean 0 back, 1 forward, 2 add, 3
     * calendar and 4 notifications. Titles are always hidden and items are tinted with one grey.
     */
    private void setUpBottomNavigation() {
        AHBottomNavigationItem item1 = new AHBottomNavigationItem("", R.drawable.ic_keyboard_arrow_left_black_24dp);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem("", R.drawable.ic_keyboard_arrow_right_white_24dp);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem("", R.drawable.ic_add_gray_24dp);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem("", au.jallemex.app.R.drawable.fa_calendar);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem("", au.jallemex.app.R.drawable.fa_bell);
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);
        bottomNavigation.addItem(item5);
        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.color_gray_f9_transparent, getTheme()));
        bottomNavigation.setAccentColor(getResources().getColor(R.color.color_gray_606060));
        bottomNavigation.setInactiveColor(getResources().getColor(R.color.color_gray_606060));
        bottomNavigation.setForceTint(true);
        bottomNavigation.setTranslucentNavigationEnabled(false);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_HIDE);
        bottomNavigation.setNotificationBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int i, boolean b) {
                switch (i) {
                    case 0:
                        try {
                            if (wvOfficeUser.getWebView().canGoBack()) {
                                ll_progress.setVisibility(View.VISIBLE);
                                wvOfficeUser.getWebView().goBack();
                            } else {
                                // With no back history the back item is dimmed instead of
                                // navigating.
                                bottomNavigation.getItem(0).setColor(getResources().getColor(R.color.color_gray_333_transparent_30));
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            if (wvOfficeUser.getWebView().canGoForward()) {
                                ll_progress.setVisibility(View.VISIBLE);
                                wvOfficeUser.getWebView().goForward();
                            } else {
                                // With no forward history the forward item is dimmed instead of
                                // navigating.
                                bottomNavigation.getItem(1).setColor(getResources().getColor(R.color.color_gray_333_transparent_30));
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            OfficeUserAddBottomSheet.getInstanceOFOfficeUserAddBottomSheet(new OfficeUserCallback() {
                                @Override
                                public void itemClicked(int position, String key, String value) {
                                    switch (key) {
                                        case "new_customer":
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "customer/add?web_view=1");
                                            break;
                                        case "new_booking":
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking/add");
                                            break;
                                        case "new_inquiry":
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "inquiry/add");
                                            break;
                                        case "new_estimate":
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking/add?toEstimate=1");
                                            break;
                                        case "new_invoice":
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking/add?toInvoice=1");
                                            break;
                                        case "new_gift":
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking/add?gift_card=1");
                                            break;
                                        case "new_message":
                                            wvOfficeUser.getWebView().evaluateJavascript("openSendInternalMessagePopup();", null);
                                            break;
                                    }
                                }
                            }).show(getSupportFragmentManager(), "office_add_dialog");
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking?category=calendar");
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            OfficeUserNotificationsBottomSheet.getInstanceOFOfficeUserNotifications(new OfficeUserCallback() {
                                @Override
                                public void itemClicked(int position, String key, String value) {
                                    switch (position) {
                                        case 1:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "notifications");
                                            break;
                                        case 2:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "sms/notifications");
                                            break;
                                        case 3:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "notifications?notification_type=discussion");
                                            break;
                                    }
                                }
                            }).show(getSupportFragmentManager(), "office_notification_dialog");
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;
                }
                // Returns true for every index, so the tapped tab is always accepted as selected.
                return true;
            }
        });
    }

    public void setSelectedItem() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The map screen can return a link to open. The two request codes are checked separately,
        // and failures while loading are caught and printed.
        if (requestCode == REQUEST_ACTION_FROM_FIELDWORKER_PROFILE && intent != null) {
            try {
                String link = intent.getStringExtra("link");
                loadWebViewWithCustomLink(link);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestCode == REQUEST_SELECT_FILE) {
            // With no pending file-input callback there is nothing to answer.
            if (uploadMessage == null)
                return;
            // Stays null when the pick was cancelled or returned nothing, and null tells the page
            // that no file was chosen.
            Uri[] results = null;
            // several picked files arrive as clip data, a single one as data
            if (resultCode == RESULT_OK && intent != null && intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                // The array is sized from the clip data; for example three picked files give an
                // array of length 3, filled by index.
                results = new Uri[clipData.getItemCount()];
                for (int count = 0; count < clipData.getItemCount(); count++) {
                    ClipData.Item item = clipData.getItemAt(count);
                    Uri uri = item.getUri();
                    results[count] = uri;
                }
            } else if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                results = new Uri[]{intent.getData()};
            }
            // The page gets exactly one answer, and clearing the field lets the next file input
            // start fresh.
            uploadMessage.onReceiveValue(results);
            uploadMessage = null;
        }
    }

    /**
     * Splits on ':' or '?'; for example "sms:0400?body=Hi%20there" gives
     * ["sms","0400","body=Hi%20there"], so the number is "0400". Everything after "body=" is
     * URL-decoded, giving "Hi there", and is sent as sms_body. With no number the intent opens a
     * blank "smsto:".
     */
    protected void handleSMSLink(String link) {
        try {
            final Intent sendIntentiPhone = new Intent(Intent.ACTION_SENDTO);
            String phoneNumber = "";
            String[] split = link.split("[:?]");
            if (split.length > 1) {
                phoneNumber = split[1];
            }
            if (!TextUtils.isEmpty(phoneNumber)) {
                sendIntentiPhone.setData(Uri.parse("smsto:" + phoneNumber));
            } else {
                sendIntentiPhone.setData(Uri.parse("smsto:"));
            }
            if (link.contains("body=")) {
                String[] split1 = link.split("body=");
                if (split1.length > 1) {
                    String message = split1[1];
                    try {
                        message = URLDecoder.decode(message, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(message)) {
                        sendIntentiPhone.putExtra("sms_body", message);
                    }
                }
            }
            ll_progress.setVisibility(View.GONE);
            // Checking resolveActivity first avoids starting an intent that no installed app
            // handles.
            if (sendIntentiPhone.resolveActivity(getPackageManager()) != null) {
                startActivity(sendIntentiPhone);
            } else {
                Toast.makeText(this, "No SMS app found.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fieldworker link does not open the map straight away: it sets the map flag and loads the
     * map-info web service, and processHTML continues from there. Any other type, including a
     * missing one, opens OfficeMapActivity at once with the link's parameters.
     */
    private void handleAdminMapLink(String url) {
        Uri capturedUri = Uri.parse(url);
        String type = capturedUri.getQueryParameter("type");
        String item_id = capturedUri.getQueryParameter("item_id");
        String lat = capturedUri.getQueryParameter("lat");
        String lon = capturedUri.getQueryParameter("lon");
        ll_progress.setVisibility(View.GONE);
        if (type != null && type.equalsIgnoreCase("fieldworker")) {
            runJavaScriptInjectCode = true;
            openMapInAppURL = url;
            // item_id is appended without encoding, and a missing value becomes the text "null"
            // through string concatenation.
            loadWebViewWithCustomLink(RequestWrapper.FULL_PATH + "office-user/get-map-info?type=fieldworker&item_id=" + item_id + "&os=android");
        } else {
            Intent intent = new Intent(this, OfficeMapActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("item_id", item_id);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            startActivityForResult(intent, REQUEST_ACTION_FROM_FIELDWORKER_PROFILE);
        }
    }

    /**
     * use_twilio equal to "1" offers a choice between a Twilio call and a regular call; any other
     * value, or a link that cannot be parsed, goes straight to the dialer. When parsing fails,
     * both values stay empty.
     */
    private void handleMakeCallAction(String url) {
        String mobileNumber = "", use_twilio = "";
        URL myURL = null;
        try {
            myURL = new URL(url);
            String[][] myParams = Utils.getParameters(myURL.getQuery());
            mobileNumber = getParameterByName(myParams, "mobile_number");
            use_twilio = getParameterByName(myParams, "use_twilio");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ll_progress.setVisibility(View.GONE);
        if (use_twilio != null && use_twilio.equalsIgnoreCase("1")) {
            try {
                String finalMobileNumber = mobileNumber;
                new AlertDialog.Builder(MainApplication.sLastActivity).setMessage(OfficeUserActivity.this.getString(R.string.how_to_call)).setPositiveButton(OfficeUserActivity.this.getString(R.string.twilio_call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Without the call and microphone permissions this only requests them;
                            // onRequestPermissionsResult does not resume the call, so the user has
                            // to tap again.
                            if (!CheckAndRequestPermission.hasCallAndMicPermission(OfficeUserActivity.this)) {
                                CheckAndRequestPermission.requestCallAndMicPermission(OfficeUserActivity.this);
                            } else {
                                ll_progress_twilio.setVisibility(View.VISIBLE);
                                runJavaScriptInjectCodeTwilio = true;
                                makeCallInAppURL = url;
                                // The link is stored in makeCallInAppURL before the token page
                                // loads, because processHTML reads it from there once the token
                                // has arrived.
                                loadWebViewWithCustomLink(ADMIN_PATH + "webservice/twilio-access-token?office_user=1&os=android&app_name=" + Utils.getAppName() + "&receive_calls=1&from_make_call=1");
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }).setNegativeButton(OfficeUserActivity.this.getString(R.string.regular_call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            makeReqularCall(finalMobileNumber);
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }).create().show();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            makeReqularCall(mobileNumber);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. Devices
     * without telephony get a message instead, and a null manager does nothing.
     */
    private void makeReqularCall(String mobileNumber) {
        TelephonyManager telephonyManager = (TelephonyManager) MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                MsgWrapper.MsgDeviceNotSupportCall();
            } else {
                Log.i("OfficeUserActivity", "parse number is " + Uri.parse("tel:" + mobileNumber).toString());
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobileNumber)));
            }
        }
    }

    /**
     * A case-insensitive linear search over name/value rows in which the first match wins; for
     * example the rows [["mobile_number","0400"]] with the name "MOBILE_NUMBER" return "0400". A
     * null array or no match returns "". Each row needs at least two entries.
     */
    private String getParameterByName(String[][] myParams, String name) {
        if (myParams != null) {
            int length = myParams.length;
            int i = 0;
            while (i < length) {
                String[] element = myParams[i];
                if (element[0].equalsIgnoreCase(name)) {
                    return element[1];
                }
                i++;
            }
        }
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For both request codes, the code only acts when the user chose never to be asked again,
        // and then shows a dialog that points to the app settings. Other request codes are
        // ignored.
        if (requestCode == CheckAndRequestPermission.MY_PERMISSIONS_REQUEST_CALL_AND_MIC) {
            if (CheckAndRequestPermission.isNeverAskSelected(permissions, OfficeUserActivity.this)) {
                CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(OfficeUserActivity.this,
                        MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_microphone_only_access_click_on_setting));
            }
            return;
        } else if (requestCode == CheckAndRequestPermission.MY_PERMISSIONS_REQUEST_NOTIFICATION) {
            if (CheckAndRequestPermission.isNeverAskSelected(permissions, OfficeUserActivity.this)) {
                CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(OfficeUserActivity.this,
                        getString(R.string.msgWrapper_grant_notifcations_only_access_click_on_setting));
            }
            return;
        }
    }
}
