package au.jallemex.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import au.jallemex.app.R;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The customer's side in tests: log-in as the seeded customer, and waiting with the screen's frames running. */
public final class TestCustomer {
    public static final String EMAIL = "customer@jallemex.test";

    /** Logs in on the customer's log-in screen, the launcher's first; returns the customer's menu. */
    public static Activity login() {
        MainApplication.isConnected = true;
        Activity login = TestLogin.launchApp();
        ((EditText) login.findViewById(R.id.et_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.et_password)).setText("customer123");
        login.findViewById(R.id.btn_login).performClick();
        TestLogin.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return TestLogin.next(login);
    }

    /** Like TestLogin.waitFor, but lets the clock run so layout frames, pager scrolls and delayed posts happen too. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
