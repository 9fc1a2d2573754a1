package au.jallemex.app.activity.bookingDetails;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.backend.Store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Logs the seeded contractor in and opens the booking screen of a seeded booking. The server's
 * bookings and forms are put back after each test, so the shared stand-in stays as seeded. A tall
 * screen keeps every question of a form on it.
 */
@Config(qualifiers = "w360dp-h1600dp")
public abstract class JobTestCase extends AppTestCase {
    private JsonArray bookings, forms;
    private boolean connected;

    protected static Store store() {
        return TestBackend.start().store();
    }

    @Before
    public void keepServer() {
        bookings = store().table("bookings").deepCopy();
        forms = store().table("question_forms").deepCopy();
        connected = MainApplication.isConnected;
    }

    @After
    public void restoreServer() {
        restore(store().table("bookings"), bookings);
        restore(store().table("question_forms"), forms);
        MainApplication.isConnected = connected;
    }

    private static void restore(JsonArray live, JsonArray copy) {
        while (live.size() > 0) live.remove(0);
        live.addAll(copy);
    }

    /** The server's visit of a seeded booking; job status 4 means the job was started. */
    protected static JsonObject serverVisit(int bookingId, int visitId) {
        for (JsonElement v : store().booking(bookingId).getAsJsonArray("bookingMultipleDays")) {
            if (v.getAsJsonObject().get("id").getAsInt() == visitId) return v.getAsJsonObject();
        }
        return null;
    }

    /** Logs in through the log-in screen, lets the app download its lists and opens the booking. */
    protected static BookingDetailesActivityNew openBooking(int bookingId) {
        Activity hello = TestLogin.contractor();
        TestLogin.waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
        if (Booking.getByID(bookingId) == null) {
            Activity dashboard = TestLogin.next(hello);
            Intent download = shadowOf(dashboard).getNextStartedService();
            Robolectric.buildService(au.jallemex.app.service.GetDataByCount.class, download).create().startCommand(0, 1);
            TestLogin.waitFor(() -> Booking.getByID(bookingId) != null);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(BookingDetailesActivityNew.class,
                new Intent().putExtra("bookingID", bookingId)).setup().get();
    }

    /** The device reports a fix at the given place (the screens wait for one before saving). */
    protected static void fixAt(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idle();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }
}
