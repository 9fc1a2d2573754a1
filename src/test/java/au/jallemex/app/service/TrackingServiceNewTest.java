/*
 * Tests that TrackingServiceNew, while a visit is running, stores the device's positions as
 * TrackingPoint rows and, when stopped, sends them to the fake backend and clears them locally.
 * The service is built from the intent runService queued and given one start command; fixes are
 * then fed to every enabled provider of the service's own LocationManager until a point is stored,
 * and stopService triggers the upload.
 */
package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.TrackingPoint;
import au.jallemex.app.db.table.User;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class TrackingServiceNewTest extends AppTestCase {

    @Test
    public void recordsTheDevicesPositionsAndSendsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front so the service can ask for position updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        User user = Worker.logIn();
        // Without auto check-in/out; with it, its own one-off fix request shares SmartLocation's
        // provider with the recording's and takes the first fix (the recording gets the next, 30 s on).
        user.setActivate_auto_checkin_checkout(false);
        MainApplication.userDao.update(user);
        // Booking 101's visit runs now.
        BookingMultipleDays visit = BookingMultipleDays.getByID(101, true, 101);
        // The visit window runs from 10 minutes ago to an hour from now, so the visit counts as
        // running.
        visit.setDateStart(new Date(System.currentTimeMillis() - 600000));
        visit.setDateEnd(new Date(System.currentTimeMillis() + 3600000));
        MainApplication.bookingMultipleDaysDao.update(visit);

        // Cleared so the next started service is the one runService queues.
        shadowOf(app).clearStartedServices();
        TrackingServiceNew.runService(app);
        ServiceController<TrackingServiceNew> controller = Robolectric.buildService(TrackingServiceNew.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TrackingServiceNew service = controller.get();
        // The device reports where it is, to whoever asked the service's location manager.
        LocationManager manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // A fresh fix, timestamped now, is sent on every poll until a point is stored, so it still
        // arrives if the service registers its listener after the first poll.
        TestLogin.waitFor(() -> {
            for (String provider : manager.getProviders(true)) {
                Location here = new Location(provider);
                here.setLatitude(-33.8688);
                here.setLongitude(151.2093);
                here.setTime(System.currentTimeMillis());
                shadowOf(manager).simulateLocation(here);
            }
            return !TrackingPoint.getAll().isEmpty();
        });

        // Stopping sends what was recorded.
        TrackingServiceNew.stopService(app);
        // The local rows going away marks the upload as done.
        TestLogin.waitFor(() -> TrackingPoint.getAll().isEmpty());
        // Only points the server holds for booking 101 are checked.
        List<JsonObject> held = TestBackend.start().store().trackingPoints().stream()
                .filter(p -> p.get("booking_id").getAsInt() == 101).collect(Collectors.toList());
        assertFalse(held.isEmpty());
        // The latest point for the booking must carry the simulated latitude, to within 1e-6.
        assertEquals(-33.8688, held.get(held.size() - 1).get("lat").getAsDouble(), 1e-6);
        // Destroys the service so it does not outlive the test.
        controller.destroy();
    }
}
