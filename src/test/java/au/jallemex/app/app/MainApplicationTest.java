/*
 * Checks what MainApplication's start sets up: the database helper and its DAOs, gson and the HTTP
 * client, the stored user with its date formats and default time zone, the allowed booking
 * statuses, and the connectivity state. The connectivity state is the isConnected,
 * networkAvailable and croutonState flags, together with the bar shown on the current activity.
 * restart() runs onCreate again over what a test has stored, the way a new process would. Start-up
 * changes the JVM's default time zone, so restoreZone puts it back after each test.
 */
package au.jallemex.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestLogin;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.TrackingPoint;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.NetworkChangeReceiver;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.TimeZone;

public class MainApplicationTest extends AppTestCase {

    /**
     * JUnit makes a new instance for each test, so this is the zone in force before that test.
     */
    private final TimeZone zoneBefore = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // TimeZone.setDefault is JVM-wide; without this, a zone set by start-up would carry into
        // later tests.
        TimeZone.setDefault(zoneBefore);
    }

    /** Runs the app's start again over what the test stored, as a new process would. */
    private static void restart() {
        // Clearing the login user means a user seen after the restart must have come from the
        // database.
        MainApplication.loginUser = null;
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        OpenHelperManager.releaseHelper(); // the second start took the helper once more
    }

    @Test
    public void appStartsWithItsDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        assertNotNull(MainApplication.gson);
        assertNotNull(MainApplication.client);
        // The helper has created the database file on disk.
        assertTrue(app.getDatabasePath(MainApplication.databaseHelper_.getDatabaseName()).exists());

        TrackingPoint point = new TrackingPoint();
        point.setLat(-33.5);
        point.setBooking_id(7);
        point.save();
        // Reads element 0, so this expects the tracking point table to be empty when the test
        // starts.
        assertEquals(7, MainApplication.trackingPointDao.queryForAll().get(0).getBooking_id());
    }

    @Test
    public void storedUserIsRestoredAtStart() throws Exception {
        // Nobody stored: no user, the default formats, and the customer's zone setting.
        RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOMER_SETTING", 0).edit()
                .putString("time_zone", "Asia/Tokyo").commit();
        // Only the customer setting is stored, so start-up takes the zone from it.
        restart();
        assertNull(MainApplication.getLoginUser());
        // With no user, the default date-time pattern is used.
        assertEquals("EEE, MMM d, yyyy hh:mm a", MainApplication.sdfDateTimeFormat.toPattern());
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());

        User user = new User();
        user.setUser_id(11);
        user.setAccess_token("token");
        user.setDate_format("dd/MM/yyyy");
        user.setTime_format("HH:mm");
        user.setUser_time_zone("Australia/Perth");
        // The user row is stored directly, so the restart below reads it as the logged-in user.
        MainApplication.userDao.create(user);
        restart();
        assertEquals(11, MainApplication.getLoginUser().getUser_id());
        // The date-time pattern joins the user's two formats with a space: "dd/MM/yyyy" + " " +
        // "HH:mm".
        assertEquals("dd/MM/yyyy HH:mm", MainApplication.sdfDateTimeFormat.toPattern());
        assertEquals("HH:mm", MainApplication.sdfTimeFormat.toPattern());
        // The user's zone wins over the customer setting, which still holds Asia/Tokyo, and the
        // date formatters take it as well.
        assertEquals("Australia/Perth", TimeZone.getDefault().getID());
        assertEquals("Australia/Perth", MainApplication.sdfDateFormat.getTimeZone().getID());
    }

    @Test
    public void allowedBookingStatusesAreReadAtStart() throws Exception {
        AllowedBookingStatus status = new AllowedBookingStatus();
        status.setId("4");
        status.setName("Completed");
        status.setType("complete");
        MainApplication.allowedBookingStatusDao.create(status);
        restart();
        // The lookup ignores case, since "completed" finds "Completed"; an unknown name and a null
        // name both give null.
        assertEquals("4", MainApplication.getAllowedBookingStatusByName("completed").getId());
        assertNull(MainApplication.getAllowedBookingStatusByName("No such status"));
        assertNull(MainApplication.getAllowedBookingStatusByName(null));
    }

    @Test
    public void connectivityChangesReachTheApp() {
        // All three flags are cleared so the waits below only see values set by this launch.
        MainApplication.isConnected = MainApplication.networkAvailable = MainApplication.detectorInitialized = false;
        Activity login = TestLogin.launch();
        View content = login.findViewById(android.R.id.content);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The type of the current network is kept so the replacement network infos use the same
        // type.
        int type = manager.getActiveNetworkInfo().getType();
        // The link observer has reported the connected start state and the probe (the stand-in answers it) once.
        TestLogin.waitFor(() -> MainApplication.networkAvailable && MainApplication.detectorInitialized);
        assertTrue(MainApplication.isConnected);

        // The active network is set to disconnected before onLost runs, so the callbacks find no
        // link when they check.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                false, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        TestLogin.waitFor(() -> !MainApplication.networkAvailable);
        assertEquals(MainApplication.CroutonState.redBar, MainApplication.croutonState);
        // The bar is found by its tag on the activity's content view.
        TextView bar = content.findViewWithTag("connectivity_crouton");
        assertEquals(login.getString(R.string.crouton_no_network), bar.getText().toString());

        // Old broadcasts are cleared so get(0) below is the one sent on reconnecting.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        TestLogin.waitFor(() -> MainApplication.networkAvailable);
        assertEquals(MainApplication.CroutonState.noBar, MainApplication.croutonState);
        assertNull(content.findViewWithTag("connectivity_crouton"));
        // Reconnecting sends an explicit broadcast to NetworkChangeReceiver.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(NetworkChangeReceiver.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void failedInternetProbeWithALinkShowsTheOrangeBar() throws Exception {
        // The same reset as above, so the first wait sees the probe's result from this launch.
        MainApplication.isConnected = MainApplication.networkAvailable = MainApplication.detectorInitialized = false;
        Activity login = TestLogin.launch();
        TestLogin.waitFor(() -> MainApplication.isConnected);
        // Started again with the probe pointed at a port where nothing answers.
        int closedPort;
        // Binding to port 0 picks a free port; closing the socket at once leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The probe reads its port from this system property, which is put back in finally so
        // later starts probe the usual port.
        String probePort = System.getProperty("jallemex.probe.port");
        System.setProperty("jallemex.probe.port", String.valueOf(closedPort));
        try {
            restart();
        } finally {
            System.setProperty("jallemex.probe.port", probePort);
        }
        // The link stays up but the probe fails, so networkAvailable stays true, isConnected turns
        // false, and the orange bar shows.
        TestLogin.waitFor(() -> MainApplication.croutonState == MainApplication.CroutonState.orangeBar);
        assertFalse(MainApplication.isConnected);
        assertTrue(MainApplication.networkAvailable);
        TextView bar = login.findViewById(android.R.id.content).findViewWithTag("connectivity_crouton");
        assertEquals(login.getString(R.string.crouton_no_internet), bar.getText().toString());
    }
}
