/*
 * Tests the paged download service GetDataByCount, using the COUNT preferences ("count" of pages
 * left, "last_request" flag) and the FAILED_BATCHES set of refused page numbers. run() builds the
 * service from the intent the app last queued, captures the foreground notification posted during
 * creation, delivers one start command and waits for a condition, by default the service stopping
 * itself. The tests cover a full download that empties the count and stores as many bookings as
 * the server has, refused pages kept and fetched on a later run, and a finished download that is
 * neither started nor kept alive.
 */
package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.Set;
import java.util.function.BooleanSupplier;

public class GetDataByCountTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private Notification notification;

    /** Starts the service as runService asked for it; returns it once the condition holds. */
    private ShadowService run(BooleanSupplier until) {
        ServiceController<GetDataByCount> service = Robolectric.buildService(GetDataByCount.class,
                shadowOf(app).getNextStartedService()).create();
        ShadowService shadow = shadowOf(service.get());
        // Read after create() but before the start command, so only a notification posted while
        // the service was being created counts.
        notification = shadow.getLastForegroundNotification();
        service.startCommand(0, 1);
        // A null condition means waiting until the service calls stopSelf.
        TestLogin.waitFor(until == null ? shadow::isStoppedBySelf : until);
        return shadow;
    }

    @Test
    public void downloadsEveryPageUnderItsNotification() throws Exception {
        // The hello screen stores the first page, then the dashboard starts the download.
        Activity hello = TestLogin.contractor();
        // Once the hello screen has launched its next activity, the first page is stored and
        // "count" reads "2".
        TestLogin.waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
        SharedPreferences count = app.getSharedPreferences("COUNT", 0);
        assertEquals("2", count.getString("count", null));
        // Cleared so that run() takes the intent the dashboard starts, not one queued earlier.
        shadowOf(app).clearStartedServices();
        TestLogin.next(hello);

        ShadowService service = run(null);

        assertEquals(app.getString(R.string.getDataByCount_downloading), shadowOf(notification).getContentText());
        assertTrue(service.isForegroundStopped());
        // "0" pages left once every page has been fetched.
        assertEquals("0", count.getString("count", null));
        assertEquals(Worker.serverBookings(), MainApplication.bookingDao.countOf());
    }

    @Test
    public void pagesThatFailedAreFetchedAgainOnTheNextRun() throws Exception {
        User user = Worker.logIn();
        SharedPreferences count = app.getSharedPreferences("COUNT", 0);
        // Two pages left and the last request not yet made, as if a download were part way
        // through.
        count.edit().putString("count", "2").putBoolean("last_request", false).apply();
        SharedPreferences failed = app.getSharedPreferences("FAILED_BATCHES", 0);

        // The session has expired: the round's pages are refused, and kept for the next run.
        String token = user.getAccess_token();
        user.setAccess_token("expired");
        MainApplication.userDao.update(user);
        shadowOf(app).clearStartedServices();
        GetDataByCount.runService(app);
        // The wait ends only once pages 2, 3 and 4 are all recorded as refused; "count" staying at
        // "2" shows that no page was counted as done.
        ShadowService refused = run(() -> failed.getStringSet("batches", Set.of()).containsAll(Set.of("2", "3", "4")));
        // The service is still expected to stop itself after recording the refusals.
        TestLogin.waitFor(refused::isStoppedBySelf);
        assertEquals("2", count.getString("count", null));

        user.setAccess_token(token);
        MainApplication.userDao.update(user);
        // The in-memory login user is reset as well as the database row, so the restored token is
        // the one in effect.
        MainApplication.setLoginUser(user);
        shadowOf(app).clearStartedServices();
        GetDataByCount.runService(app);
        run(null);
        // getStringSet with a null default would throw if the key were removed, so this requires
        // the set to remain but be empty.
        assertTrue(failed.getStringSet("batches", null).isEmpty());
        assertEquals(Worker.serverBookings(), MainApplication.bookingDao.countOf());
    }

    @Test
    public void aFinishedDownloadIsNotStartedAgain() throws Exception {
        Worker.logIn();
        // Zero pages left with the last request made marks the download as finished.
        app.getSharedPreferences("COUNT", 0).edit().putString("count", "0").putBoolean("last_request", true).apply();
        shadowOf(app).clearStartedServices();
        GetDataByCount.runService(app);
        assertNull(shadowOf(app).getNextStartedService());

        // Started all the same (a sticky restart), it stops at once without its notification.
        ShadowService service = shadowOf(Robolectric.buildService(GetDataByCount.class).create().get());
        // Checked straight after create() with no start command, so the service must stop itself
        // during creation.
        assertTrue(service.isStoppedBySelf());
        assertNull(service.getLastForegroundNotification());
    }
}
