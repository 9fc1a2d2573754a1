package au.jallemex.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import au.jallemex.app.R;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.LoginActivity;

import org.robolectric.Robolectric;

/** Logs in as the seeded customer on the customer's log-in screen; returns the customer's menu. */
public final class TestCustomer {
    public static final String EMAIL = "customer@jallemex.test";

    public static Activity login() {
        MainApplication.isConnected = true;
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.et_password)).setText("customer123");
        login.findViewById(R.id.btn_login).performClick();
        TestLogin.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return TestLogin.next(login);
    }
}
