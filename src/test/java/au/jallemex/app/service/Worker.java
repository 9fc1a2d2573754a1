package au.jallemex.app.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;

/**
 * The seeded contractor logged in through the log-in screen, once the hello screen has stored the
 * company's lists and the first page of bookings.
 */
public final class Worker {

    public static User logIn() {
        Activity hello = TestLogin.contractor();
        TestLogin.waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
        return MainApplication.getLoginUser();
    }

    public static int serverBookings() {
        return (int) TestBackend.start().store().bookings().stream()
                .filter(b -> b.get("contractor_id").getAsInt() == MainApplication.getLoginUser().getUser_id()).count();
    }
}
