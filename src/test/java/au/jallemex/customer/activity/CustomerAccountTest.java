/*
 * Drives the customer's sign-up screen against the test backend. It covers a new account created
 * by email and then logged into, refusals for a short password and for being offline, and the
 * Google and Facebook buttons that sign no one up. It also covers an email already held by a
 * fieldworker, and the log-in screen's hand-off when asked to switch accounts. Helpers open the
 * sign-up screen from the launcher's log-in screen, fill its five fields and press sign-up, and
 * read the latest dialog's message. Tests read the backend's users or its recorded calls to
 * confirm what reached the server.
 */
package au.jallemex.customer.activity;

import static au.jallemex.app.TestLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.app.MainApplication;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class CustomerAccountTest extends AppTestCase {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Marks the app online before launch, then follows the create-account link on the log-in
     * screen and returns the screen it starts.
     */
    private static Activity createAccountScreen() {
        MainApplication.isConnected = true;
        Activity login = TestLogin.launchApp();
        login.findViewById(R.id.tv_create_account).performClick();
        return TestLogin.next(login);
    }

    /**
     * Only the email and password vary between tests. Because pressing sign-up is part of each
     * fill, every call submits the form.
     */
    private static void fill(Activity create, String email, String password) {
        type(create, R.id.customer_activity_create_account_etFirstName, "Nora");
        type(create, R.id.customer_activity_create_account_etLastName, "New");
        type(create, R.id.customer_activity_create_account_etMobile, "0400111222");
        type(create, R.id.customer_activity_create_account_etEmail, email);
        type(create, R.id.customer_activity_create_account_etPassword, password);
        create.findViewById(R.id.customer_activity_create_account_btnSignUp).performClick();
    }

    /**
     * Returns null while no dialog has been shown, so it can serve as a waitFor condition.
     * Otherwise it returns the text of the dialog's standard message view.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void customerCreatesAccountByEmailThenLogsIn() {
        Activity create = createAccountScreen();
        fill(create, "nora@jallemex.test", "nora123");
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);

        // Sign-up hands back to the log-in screen with the email already filled and a created
        // message, so only the password needs typing.
        Activity login = TestLogin.next(create);
        assertEquals("nora@jallemex.test", ((EditText) login.findViewById(R.id.et_email)).getText().toString());
        assertEquals("Your account was created", ((TextView) login.findViewById(R.id.tv_msg)).getText().toString());
        type(login, R.id.et_password, "nora123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(TestLogin.next(login) instanceof MenuItemsActivity);
        // The customer id saved in CUSTOMER_SETTING after log-in must be the id of the server user
        // with this email, which ties the local session to the new account.
        int id = login.getSharedPreferences("CUSTOMER_SETTING", 0).getInt("customer_id", 0);
        assertEquals("nora@jallemex.test", TestBackend.start().store().find("users", "id", id).get("username").getAsString());
    }

    @Test
    public void signUpRefusesAShortPasswordAndOfflineAndSocialSignInIsUnavailable() {
        Activity create = createAccountScreen();
        // Counts the sign-up calls already recorded, since other tests share this backend. The
        // count is compared at the end to show none of these attempts reached the server.
        int calls = TestBackend.start().store().recorded("sign-up-customer").size();
        fill(create, "nora2@jallemex.test", "abc");
        // "abc" is three characters, below the five the error names, so the field shows the error
        // at once.
        assertEquals(create.getString(R.string.at_least_5_characters),
                ((TextInputLayout) create.findViewById(R.id.customer_activity_create_account_tilPassword)).getError().toString());
        // "abcde" has five characters and passes the length check, so being offline is what stops
        // this attempt with the no-connection dialog.
        TestLogin.offline();
        fill(create, "nora2@jallemex.test", "abcde");
        waitFor(() -> dialogMessage() != null);
        assertEquals(create.getString(R.string.No_Internet_Connection), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        MainApplication.isConnected = true;

        ((ViewGroup) create.findViewById(R.id.customer_activity_create_account_btnSignUpWithGoogle)).getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(create.getString(R.string.login_via_google_error_body), dialogMessage());

        create.findViewById(R.id.rl_sign_up_via_facebook).performClick();
        // The Facebook option shows no dialog. Its refusal is seen only as a log line under the
        // CreateAccountActivity tag.
        waitFor(() -> ShadowLog.getLogsForTag("CreateAccountActivity").stream().anyMatch(l -> l.msg.contains("not available")));
        // An unchanged count means none of the short password, the offline attempt or either
        // social button sent a sign-up.
        assertEquals(calls, TestBackend.start().store().recorded("sign-up-customer").size());
    }

    @Test
    public void aWorkersEmailGetsACustomerAccountOnlyWhenConfirmedAndAWrongPasswordShowsTheServersMessage() {
        Activity create = createAccountScreen();
        // Using the contractor's email brings a confirm dialog. Its negative button goes on to
        // create a customer account, as the role check below shows.
        fill(create, TestLogin.CONTRACTOR, "will123");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This email belongs to a Fieldworker account", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        List<JsonObject> users = TestBackend.start().store().users();
        // The newest user in the store is taken to be the account just made.
        JsonObject customer = users.get(users.size() - 1);
        try {
            assertEquals("customer", customer.get("role").getAsString());
            Activity login = TestLogin.next(create);
            type(login, R.id.et_password, "wrong");
            login.findViewById(R.id.btn_login).performClick();
            TextInputLayout password = login.findViewById(R.id.til_password);
            waitFor(() -> password.getError() != null);
            // The message under the password field is the server's answer to the wrong password.
            assertEquals("The email or password is wrong", password.getError().toString());
        } finally {
            TestBackend.start().store().table("users").remove(customer);
        }
    }

    @Test
    public void theSwitchFromTheOfficeScreenIsHandedToTheContractorsLogIn() {
        // The screen is built directly with switchAccount set to true, so setup alone must
        // redirect it to the contractor's screen.
        Intent switched = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("switchAccount", true);
        Activity login = Robolectric.buildActivity(LoginActivity.class, switched).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivityNew.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("switchAccount", false));
        assertTrue(login.isFinishing());
    }
}
