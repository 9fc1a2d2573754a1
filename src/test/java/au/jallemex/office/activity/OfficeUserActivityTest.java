package au.jallemex.office.activity;

import static au.jallemex.app.TestLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class OfficeUserActivityTest extends AppTestCase {
    private static final String OFFICE = "office@jallemex.test";

    /** Logs the seeded office user in on the log-in screen; returns the screen that follows. */
    private static OfficeUserActivity logIn() {
        MainApplication.isConnected = true;
        Activity login = TestLogin.launch();
        TestLogin.typeLogin(login, OFFICE, "office123");
        return (OfficeUserActivity) TestLogin.afterLogIn(login);
    }

    private static WebView web(OfficeUserActivity office) {
        return office.wvOfficeUser.getWebView();
    }

    /** Plays the WebView's part for the page it was last sent to: fetches it from the stand-in and reports it loaded. */
    private static String load(OfficeUserActivity office) throws IOException {
        WebView web = web(office);
        String url = shadowOf(web).getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return html;
    }

    /** The office screen once its Twilio token page has been read and the admin page asked for. */
    private static OfficeUserActivity openedAdmin(OfficeUserActivity office) throws IOException {
        String html = load(office);
        assertTrue(shadowOf(web(office)).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        ((OfficeUserActivity.MyJavaScriptInterface) shadowOf(web(office)).getJavascriptInterface("HTMLOUT")).processHTML(html);
        waitFor(() -> shadowOf(web(office)).getLastLoadedUrl().startsWith(RequestWrapper.FILE_PATH + "office?"));
        return office;
    }

    @Test
    public void officeUserLogsInAndAdminPageLoads() throws IOException {
        OfficeUserActivity office = logIn();
        assertTrue(shadowOf(web(office)).getLastLoadedUrl().startsWith(TestBackend.start().baseUrl()
                + "webservice/twilio-access-token?office_user=1&os=android"));

        openedAdmin(office);
        Uri admin = Uri.parse(shadowOf(web(office)).getLastLoadedUrl());
        assertEquals("1", admin.getQueryParameter("hide"));
        assertEquals(OFFICE, TestBackend.start().store().userByToken(admin.getQueryParameter("access_token"))
                .get("username").getAsString());
        assertTrue(load(office).contains("Page /office"));
        assertEquals(admin.toString(), office.getSharedPreferences("office_user_preference", 0)
                .getString("last_url_visited", null));
    }

    private static View sheetRow(OfficeUserActivity office, String tag, String key) {
        waitFor(() -> office.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment sheet = office.getSupportFragmentManager().findFragmentByTag(tag);
        return sheet.requireView().findViewWithTag(key);
    }

    @Test
    public void addAndNotificationsSheetsActOnPage() throws IOException {
        OfficeUserActivity office = openedAdmin(logIn());
        ViewGroup tabs = (ViewGroup) office.bottomNavigation.getChildAt(0);

        tabs.getChildAt(2).performClick();
        sheetRow(office, "office_add_dialog", "new_estimate").performClick();
        assertEquals(RequestWrapper.FILE_PATH + "booking/add?toEstimate=1", shadowOf(web(office)).getLastLoadedUrl());
        assertTrue(load(office).contains("Page /booking/add"));
        waitFor(() -> office.getSupportFragmentManager().findFragmentByTag("office_add_dialog") == null);

        shadowOf(office).clickMenuItem(R.id.menu_add);
        sheetRow(office, "office_add_dialog", "new_message").performClick();
        assertEquals("openSendInternalMessagePopup();", shadowOf(web(office)).getLastEvaluatedJavascript());

        office.ll_notification.performClick();
        sheetRow(office, "office_notification_dialog", "sms_notifications").performClick();
        assertEquals(RequestWrapper.FILE_PATH + "sms/notifications", shadowOf(web(office)).getLastLoadedUrl());
    }

    @Test
    public void searchSendsTheWholeQuery() throws IOException {
        OfficeUserActivity office = openedAdmin(logIn());
        office.ll_search.performClick();
        // the search bar: its first row holds the back button, then the query
        EditText query = (EditText) ((ViewGroup) ((ViewGroup) office.floatingSearchView.getChildAt(0)).getChildAt(0)).getChildAt(1);
        query.setText("tiles & grout #2");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Uri search = Uri.parse(shadowOf(web(office)).getLastLoadedUrl());
        assertEquals("/search", search.getPath());
        assertEquals("tiles & grout #2", search.getQueryParameter("keywords"));
    }

    @Test
    public void switchToContractorClearsOfficeSessionAndOpensLogIn() throws IOException {
        RuntimeEnvironment.getApplication().getSharedPreferences("contractor_userAccount_preference", 0).edit()
                .putString("contractor_name", OFFICE).putString("contractor_password", "office123").commit();
        MainApplication.isConnected = true;
        Activity login = Robolectric.buildActivity(MainActivityNew.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivityNew.class).putExtra("switchToOffice", true)).setup().get();
        OfficeUserActivity office = openedAdmin((OfficeUserActivity) TestLogin.afterLogIn(login));
        assertTrue(office.getSharedPreferences("office_user_preference", 0).getBoolean("is_switch_account", false));

        shadowOf(office).clickMenuItem(R.id.menu_switch_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> (RequestWrapper.FILE_PATH + "logout").equals(shadowOf(web(office)).getLastLoadedUrl()));
        load(office);

        assertTrue(office.getSharedPreferences("office_user_preference", 0).getAll().isEmpty());
        assertTrue(office.isFinishing());
        Activity next = TestLogin.next(office);
        assertTrue(next instanceof LoginActivity);
        assertTrue(TestLogin.next(next) instanceof MainActivityNew);
        // the log-in screen tries the remembered log-in in the contractor role, which this account lacks
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().equals("This account has no Fieldworker role"));
    }

    @Test
    public void logOutWithoutSwitchOpensThisAppsLogIn() throws IOException {
        OfficeUserActivity office = openedAdmin(logIn());
        shadowOf(office).clickMenuItem(R.id.menu_logout);
        load(office);

        assertTrue(office.getSharedPreferences("office_user_preference", 0).getAll().isEmpty());
        Activity next = TestLogin.next(office);
        assertTrue(next instanceof LoginActivity);
        assertFalse(next.isFinishing());
    }

    @Test
    public void syncReloadsLastPageStartedNotLastAskedFor() throws IOException {
        OfficeUserActivity office = openedAdmin(logIn());
        String admin = shadowOf(web(office)).getLastLoadedUrl();
        load(office);
        ((ViewGroup) office.bottomNavigation.getChildAt(0)).getChildAt(3).performClick();
        assertEquals(RequestWrapper.FILE_PATH + "booking?category=calendar", shadowOf(web(office)).getLastLoadedUrl());

        office.ll_sync.performClick();
        assertEquals(admin, shadowOf(web(office)).getLastLoadedUrl());
    }
}
