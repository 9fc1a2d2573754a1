package au.jallemex.customer.activity;

import static au.jallemex.app.TestLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class CustomerAccountTest extends AppTestCase {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Activity createAccountScreen() {
        MainApplication.isConnected = true;
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_create_account).performClick();
        return TestLogin.next(login);
    }

    @Test
    public void customerCreatesAccountByEmailThenLogsIn() {
        Activity create = createAccountScreen();
        type(create, R.id.customer_activity_create_account_etFirstName, "Nora");
        type(create, R.id.customer_activity_create_account_etLastName, "New");
        type(create, R.id.customer_activity_create_account_etMobile, "0400111222");
        type(create, R.id.customer_activity_create_account_etEmail, "nora@jallemex.test");
        type(create, R.id.customer_activity_create_account_etPassword, "nora123");
        create.findViewById(R.id.customer_activity_create_account_btnSignUp).performClick();
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);

        Activity login = TestLogin.next(create);
        assertEquals("nora@jallemex.test", ((EditText) login.findViewById(R.id.et_email)).getText().toString());
        assertEquals("Your account was created", ((TextView) login.findViewById(R.id.tv_msg)).getText().toString());
        type(login, R.id.et_password, "nora123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(TestLogin.next(login) instanceof MenuItemsActivity);
        int id = login.getSharedPreferences("CUSTOMER_SETTING", 0).getInt("customer_id", 0);
        assertEquals("nora@jallemex.test", TestBackend.start().store().find("users", "id", id).get("username").getAsString());
    }

    @Test
    public void shortPasswordIsRefusedAndSocialSignInIsUnavailable() {
        Activity create = createAccountScreen();
        int calls = TestBackend.start().store().recorded("sign-up-customer").size();
        type(create, R.id.customer_activity_create_account_etFirstName, "Nora");
        type(create, R.id.customer_activity_create_account_etLastName, "New");
        type(create, R.id.customer_activity_create_account_etMobile, "0400111222");
        type(create, R.id.customer_activity_create_account_etEmail, "nora2@jallemex.test");
        type(create, R.id.customer_activity_create_account_etPassword, "abc");
        create.findViewById(R.id.customer_activity_create_account_btnSignUp).performClick();
        assertEquals(create.getString(R.string.at_least_5_characters),
                ((TextInputLayout) create.findViewById(R.id.customer_activity_create_account_tilPassword)).getError().toString());

        ((ViewGroup) create.findViewById(R.id.customer_activity_create_account_btnSignUpWithGoogle)).getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(create.getString(R.string.login_via_google_error_body),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        create.findViewById(R.id.rl_sign_up_via_facebook).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("CreateAccountActivity").stream().anyMatch(l -> l.msg.contains("not available")));
        assertEquals(calls, TestBackend.start().store().recorded("sign-up-customer").size());
    }
}
