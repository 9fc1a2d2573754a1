/*
 * Robolectric tests of the log-in flow against the test backend: a first log-in with data sync,
 * wrong and empty passwords, choosing among several roles, password reset by code, switching
 * language, and signing a changed contractor agreement. worker finds the contractor's record in
 * the backend store. Tests edit that record to shape the server's answers and undo the edit in a
 * finally block. dialogMessage reads the latest dialog's text, and waitFor polls while background
 * work runs. MainApplication's static client, isConnected and loginUser fields are set directly to
 * control networking and session state.
 */
package au.jallemex.app.activity;

import static au.jallemex.app.TestLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.view.WebViewSuite;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class LoginFlowTest extends AppTestCase {

    /**
     * Picks the stored user whose username equals TestLogin.CONTRACTOR; findFirst().get() throws
     * if no such user is seeded.
     */
    private static JsonObject worker() {
        return TestBackend.start().store().users().stream()
                .filter(u -> TestLogin.CONTRACTOR.equals(u.get("username").getAsString())).findFirst().get();
    }

    /**
     * Returns null until a dialog has been shown, which lets waitFor poll it; otherwise it returns
     * the text of the dialog's standard message view.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void contractorLogsInFetchesDataAndOpensDashboardThenSecondLaunchSkipsLogIn() throws Exception {
        Activity hello = TestLogin.contractor();
        assertTrue(hello instanceof HelloActivity);
        // the account's zone, kept at the zone question, applies from this first log-in on
        String accountZone = worker().getAsJsonObject("profile").get("timezone").getAsString();
        assertEquals(accountZone, TimeZone.getDefault().getID());
        assertEquals(accountZone, MainApplication.sdfDateFormat.getTimeZone().getID());
        // Once the next activity has started, the stored booking statuses and bookings, together
        // with the "booking-status" flag in the "SYNCED" preferences, show that the sync ran.
        waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
        assertTrue(MainApplication.bookingStatusDao.countOf() > 0);
        assertTrue(MainApplication.bookingDao.countOf() > 0);
        assertTrue(hello.getSharedPreferences("SYNCED", 0).getBoolean("booking-status", false));
        assertTrue(TestLogin.next(hello) instanceof ContractorDashBoardNew);

        // With loginUser cleared, the second launch must load the user from the database, so
        // reaching the dashboard again proves the session was kept.
        MainApplication.loginUser = null; // a new process: the user comes from the database
        assertTrue(TestLogin.next(TestLogin.launch()) instanceof ContractorDashBoardNew);
        assertEquals(TestLogin.CONTRACTOR, MainApplication.getLoginUser().getEmail());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyPasswordSendsNothing() {
        List<String> sent = new ArrayList<>();
        // The shared OkHttp client is rebuilt with an interceptor that records each request's path
        // before passing the request on, so the test can tell whether a log-in reached the
        // network.
        MainApplication.client = MainApplication.client.newBuilder()
                .addInterceptor(chain -> {
                    sent.add(chain.request().url().encodedPath());
                    return chain.proceed(chain.request());
                }).build();
        // The app is marked online so the log-in tries the server.
        MainApplication.isConnected = true;
        Activity login = TestLogin.launch();

        TestLogin.typeLogin(login, TestLogin.CONTRACTOR, "wrong");
        waitFor(() -> dialogMessage() != null);
        // The dialog shows the server's own message text.
        assertEquals("The user name or password is wrong", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Paths from the first attempt are cleared, so only requests made by the empty-password
        // attempt are counted.
        sent.clear();
        TestLogin.typeLogin(login, TestLogin.CONTRACTOR, "");
        TextView error = login.findViewById(R.id.txtErrorLoginMsg);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.password_required), error.getText().toString());
        // The empty password is rejected locally: no request is made and no user is logged in.
        assertTrue(sent.isEmpty());
        assertNull(MainApplication.getLoginUser());
    }

    @Test
    public void userWithSeveralRolesPicksOne() {
        JsonArray roles = new JsonArray();
        roles.add("Fieldworker");
        roles.add("Office_user");
        // Two account types make the log-in answer offer two roles, which the app lists in a
        // picker dialog fragment.
        worker().add("account_types", roles);
        try {
            MainApplication.isConnected = true;
            Activity login = TestLogin.launch();
            TestLogin.typeLogin(login, TestLogin.CONTRACTOR, TestLogin.PASSWORD);
            waitFor(() -> ((AppCompatActivity) login).getSupportFragmentManager()
                    .findFragmentByTag("MultipleRolesInSameCompanyDialog") != null);
            AlertDialog picker = (AlertDialog) ((DialogFragment) ((AppCompatActivity) login).getSupportFragmentManager()
                    .findFragmentByTag("MultipleRolesInSameCompanyDialog")).getDialog();
            // The picker lists one item per role.
            assertEquals(2, picker.getListView().getCount());
            shadowOf(picker).clickOnItem(0);

            // Choosing the first item completes the log-in, and that role becomes the user's role.
            assertTrue(TestLogin.afterLogIn(login) instanceof HelloActivity);
            assertEquals("Fieldworker", MainApplication.getLoginUser().getUser_role());
        } finally {
            // Removing the property restores the seeded answer for later tests.
            worker().remove("account_types");
        }
    }

    @Test
    public void resetPasswordByVerificationCode() {
        MainApplication.isConnected = true;
        Activity login = TestLogin.launch();
        login.findViewById(R.id.tv_forget_password).performClick();
        // Idling the main looper lets the dialog fragment be added before it is looked up by its
        // tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) ((AppCompatActivity) login).getSupportFragmentManager()
                .findFragmentByTag("ResetPasswordByVerificationDialog")).getDialog();
        View save = dialog.findViewById(R.id.tv_save);
        TextView error = dialog.findViewById(R.id.tv_error);
        EditText email = dialog.findViewById(R.id.ed_current_email);
        EditText code = dialog.findViewById(R.id.ed_verification_code);

        save.performClick(); // 1: the e-mail, checked by the dialog first
        assertEquals(login.getString(R.string.email_is_empty), error.getText().toString());
        // A value that is not shaped like an e-mail address gets a different message from an empty
        // field.
        email.setText("worker");
        save.performClick();
        assertEquals(login.getString(R.string.invalid_email_address), error.getText().toString());
        email.setText(TestLogin.CONTRACTOR);
        save.performClick();
        // A known address moves the dialog to its code step, which shows as the code field's
        // layout turning visible.
        waitFor(() -> dialog.findViewById(R.id.tin_verification_code).getVisibility() == View.VISIBLE);

        code.setText("000000"); // 2: a wrong code is refused
        save.performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The verification code is not valid", error.getText().toString());

        // The correct code is read from the stored user.
        code.setText(worker().get("verification_code").getAsString());
        save.performClick();
        waitFor(() -> dialog.findViewById(R.id.ll_new_password).getVisibility() == View.VISIBLE);

        ((EditText) dialog.findViewById(R.id.ed_new_password)).setText("worker456"); // 3: the new password, twice
        ((EditText) dialog.findViewById(R.id.ed_confirm_new_password)).setText("worker457");
        // The mismatch is caught in the dialog before any request, so the message is checked
        // without waiting.
        save.performClick();
        assertEquals(login.getString(R.string.password_dont_match), error.getText().toString());
        ((EditText) dialog.findViewById(R.id.ed_confirm_new_password)).setText("worker456");
        try {
            save.performClick();
            // The dialog closes once the server accepts the new password, and the store then holds
            // it.
            waitFor(() -> !dialog.isShowing());
            assertEquals("worker456", worker().get("password").getAsString());
        } finally {
            // Resetting the stored password lets other tests log in with TestLogin.PASSWORD.
            worker().addProperty("password", TestLogin.PASSWORD);
        }
    }

    @Test
    public void changingLanguageRestartsLogInScreenInIt() {
        Activity login = TestLogin.launch();
        login.findViewById(R.id.tv_language).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Français

        // Choosing a language restarts the log-in screen, so next returns a new MainActivityNew
        // whose configuration uses French.
        Activity again = TestLogin.next(login);
        assertTrue(again instanceof MainActivityNew);
        assertEquals("fr", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The language label and the log-in button both take their text from the French resources.
        assertEquals("🌐 Français", ((TextView) again.findViewById(R.id.tv_language)).getText().toString());
        assertEquals("CONNEXION", ((TextView) again.findViewById(R.id.btn_login)).getText().toString());
    }

    @Test
    public void signingChangedAgreementUpdatesUserAndOpensDashboard() {
        // Together, the agreement flag and a profile step indicator of 1 make the dashboard go
        // straight on to the agreement screen, as the next two calls to next show.
        worker().addProperty("is_contractor_agreement_changed", true);
        worker().getAsJsonObject("profile").addProperty("step_indicator", 1);
        try {
            Activity hello = TestLogin.contractor();
            waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
            Activity dashboard = TestLogin.next(hello);
            Activity sign = TestLogin.next(dashboard);
            assertTrue(sign instanceof SignNewContractActivity);
            WebView page = ((WebViewSuite) sign.findViewById(R.id.wv_term_and_conditions)).getWebView();
            // The WebView shadow keeps the last data loaded into the page; that data is
            // Base64-encoded and is decoded to find the agreement heading.
            waitFor(() -> shadowOf(page).getLastLoadData() != null);
            assertTrue(new String(android.util.Base64.decode(shadowOf(page).getLastLoadData().data, 0))
                    .contains("Contractor agreement"));

            // the signed page goes on to the account page
            shadowOf(page).getWebViewClient().onPageStarted(page, TestBackend.start().baseUrl() + "myAccount", null);

            // After the start of a page at the backend's "myAccount" address, the app returns to
            // the dashboard, stores the user as no longer new and clears the agreement-changed
            // preference.
            assertTrue(TestLogin.next(sign) instanceof ContractorDashBoardNew);
            assertFalse(User.getByUsernameAndPassword(TestLogin.CONTRACTOR, TestLogin.PASSWORD).isNew_user());
            assertFalse(sign.getSharedPreferences("contractor_agreement_change", 0)
                    .getBoolean("is_contractor_agreement_changed", true));
        } finally {
            // Both fields are reset to their seeded values.
            worker().addProperty("is_contractor_agreement_changed", false);
            worker().getAsJsonObject("profile").addProperty("step_indicator", 0);
        }
    }
}
