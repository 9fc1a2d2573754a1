/*
 * Drives a visit's actions on the booking screen, opened from the contractor's dashboard: on my
 * way, running late, arrived, breaks and travel charges. The results are checked in the test
 * backend's store and in the device's ORMLite tables. openBooking sets the visit's status on the
 * server before opening the booking. Tests then tap only visible views and report simulated GPS
 * locations, idling the looper before and after each report. They wait on the locally stored
 * status or on a snackbar, toast or dialog. restoreBooking puts booking 101 back from the deep
 * copy taken when the test instance was made, because the store is shared.
 */
package au.jallemex.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysBreaks;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.backend.Store;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** A visit's actions on the booking screen, against the backend stand-in. */
public class VisitActionsTest extends AppTestCase {
    private final Store store = TestBackend.start().store();
    /**
     * Taken at construction, and JUnit makes a new instance for each test, so it holds booking 101
     * as it was before this test.
     */
    private final JsonObject seeded = store.booking(101).deepCopy();

    /** The server's booking goes back to its seeded state for the tests that follow. */
    @After
    public void restoreBooking() {
        JsonObject booking = store.booking(101);
        // The booking is emptied and refilled in place, because the store keeps the same object.
        booking.keySet().clear();
        seeded.entrySet().forEach(e -> booking.add(e.getKey(), e.getValue()));
    }

    @Test
    public void onMyWaySendsTheStateAndTheMessageToTheCustomer() {
        BookingDetailesActivityNew screen = openBooking(101, 1);
        // the action reads on the header coloured with the booking's status
        TextView onMyWay = screen.findViewById(R.id.tv_on_my_way);
        // The header's colour follows the booking's status; the check is that the action's text
        // colour differs from the colour behind it.
        assertNotEquals(onMyWay.getCurrentTextColor(), colourBehind(onMyWay));
        tap(onMyWay);
        // The location is reported after the tap, when the screen has asked for one, and before
        // the confirm button is pressed.
        fix(-33.90, 151.20);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        // Waits on the local row: confirming from status 1 leaves the visit at status 2.
        TestLogin.waitFor(() -> hasStatus(101, 2));

        assertEquals(2, visit(101).get("scheduled_visit_job_status").getAsInt());
        List<JsonObject> sent = store.recorded("post-contractor-location-to-customer");
        assertEquals("on the way", sent.get(sent.size() - 1).get("case_name").getAsString());
        TestLogin.waitFor(() -> "The customer was notified.".equals(snackbar(screen)));
    }

    @Test
    public void onMyWayOfflineIsKeptOnTheDeviceToSendLater() throws Exception {
        BookingDetailesActivityNew screen = openBooking(101, 1);
        tap(screen.findViewById(R.id.tv_on_my_way));
        fix(-33.90, 151.20);
        // an arrival time in the past is pointed out (the visit is still marked on the way)
        TimePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.timePicker);
        Calendar now = Calendar.getInstance();
        // The minute is set to now, and the hour is first moved 12 hours away and then set back.
        // The second setHour is then a real change that fires the listener, leaving the picked
        // time at the current hour and minute, which is already past.
        picker.setMinute(now.get(Calendar.MINUTE));
        picker.setHour((now.get(Calendar.HOUR_OF_DAY) + 12) % 24);
        picker.setHour(now.get(Calendar.HOUR_OF_DAY));
        TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.tv_error);
        assertTrue(error.isShown());
        assertEquals(screen.getString(R.string.time_in_past), error.getText().toString());
        // The confirm tap runs offline; isConnected is set back in finally.
        TestLogin.offline();
        try {
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            MainApplication.isConnected = true;
        }

        // Offline, the visit is marked 2 on the device and a row with job_status 2 is kept to send
        // later, while the server still has 1.
        assertEquals(2, localVisit(101).getScheduled_visit_job_status());
        assertEquals(1, MainApplication.bookingTodayScheduledVisitJobStatusDao.queryForEq("job_status", 2).size());
        assertEquals(1, visit(101).get("scheduled_visit_job_status").getAsInt());
    }

    @Test
    public void runningLateSendsTheDelayWithTheDevicesLocation() {
        BookingDetailesActivityNew screen = openBooking(101, 1);
        // Running late from status 1.
        tap(screen.findViewById(R.id.tv_running_late));
        fix(-33.91, 151.21);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        // A location is reported both before and after the confirm tap, so a request the screen
        // makes at either point gets one.
        fix(-33.91, 151.21);
        TestLogin.waitFor(() -> hasStatus(101, 6));

        JsonObject visit = visit(101);
        assertEquals(6, visit.get("scheduled_visit_job_status").getAsInt());
        // The server stores the device's reported coordinates, compared here to within 1e-6.
        assertEquals(-33.91, visit.get("visit_latitude").getAsDouble(), 1e-6);
        assertEquals(151.21, visit.get("visit_longitude").getAsDouble(), 1e-6);
    }

    @Test
    public void runningLateAfterSettingOffKeepsTheVisitOnTheWay() {
        // Starts at status 2. Running late then only notifies the customer, and the status stays 2
        // on both sides.
        BookingDetailesActivityNew screen = openBooking(101, 2);
        tap(screen.findViewById(R.id.tv_running_late));
        fix(-33.91, 151.21);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        fix(-33.91, 151.21);
        TestLogin.waitFor(() -> "The customer was notified.".equals(snackbar(screen)));

        assertEquals(2, visit(101).get("scheduled_visit_job_status").getAsInt());
        assertEquals(2, localVisit(101).getScheduled_visit_job_status());
    }

    @Test
    public void arrivedAtTheSiteMarksTheVisitArrived() {
        BookingDetailesActivityNew screen = openBooking(101, 2);
        tap(screen.findViewById(R.id.tv_have_arrived));
        shadowOf(Looper.getMainLooper()).idle();
        // The arriving dialog's navigate button goes on to the arrival; the location reported next
        // is near the site, while the far-away test uses one about 8 km off.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_navigate));
        fix(-33.8975, 151.1792);
        TestLogin.waitFor(() -> hasStatus(101, 3));

        assertEquals(3, visit(101).get("scheduled_visit_job_status").getAsInt());
        TestLogin.waitFor(() -> screen.findViewById(R.id.ll_start_job).getVisibility() == View.VISIBLE);
    }

    @Test
    public void arrivedAfterGrantingLocationGoesOnWithoutTheOnMyWayDialog() {
        BookingDetailesActivityNew screen = openBooking(101, 2);
        // The permission is denied first, so the navigate tap asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(screen.findViewById(R.id.tv_have_arrived));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog arriving = ShadowDialog.getLatestDialog();
        tap(arriving.findViewById(R.id.tv_navigate));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A new int array is all zeros, which is PERMISSION_GRANTED for each requested permission.
        int[] granted = new int[asked.requestedPermissions.length];
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();

        // After the grant the screen does not show the leave-now dialog; the arrival starts again
        // from the same dialog.
        for (Fragment shown : screen.getSupportFragmentManager().getFragments()) {
            assertFalse(shown instanceof LeaveNowBookingDetailsDialog);
        }
        tap(arriving.findViewById(R.id.tv_navigate));
        fix(-33.8975, 151.1792);
        TestLogin.waitFor(() -> hasStatus(101, 3));
    }

    @Test
    public void arrivingFarFromTheSiteShowsTheDistanceAndStops() {
        BookingDetailesActivityNew screen = openBooking(101, 2);
        tap(screen.findViewById(R.id.tv_have_arrived));
        shadowOf(Looper.getMainLooper()).idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_navigate));
        // A location far from the site is reported twice, so a request made at either step gets
        // one.
        fix(-33.95, 151.25);
        fix(-33.95, 151.25);

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        // The message starts with the distance, which begins with 8 for this location; the full
        // text is shown if the assert fails.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("You are 8"));
        TextView address = ShadowDialog.getLatestDialog().findViewById(R.id.tv_booking_address_onMap);
        assertEquals("12 King Street Newtown 2042 NSW ", address.getText().toString());
        List<JsonObject> logged = store.recorded("save-activity-log");
        // The refused arrival is logged to the server, and the status stays 2 both on the server
        // and on the device.
        assertEquals("prevent_arrive_action", logged.get(logged.size() - 1).get("action_name").getAsString());
        assertEquals(2, visit(101).get("scheduled_visit_job_status").getAsInt());
        assertEquals(2, localVisit(101).getScheduled_visit_job_status());
    }

    @Test
    public void theFarAwayNoticeSurvivesARestoreAndClosesBeforeItsFix() {
        BookingDetailesActivityNew screen = openBooking(101, 2);
        tap(screen.findViewById(R.id.tv_have_arrived));
        shadowOf(Looper.getMainLooper()).idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_navigate));
        fix(-33.95, 151.25);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(notice.findViewById(R.id.tv_booking_address_onMap));

        // the screen is rebuilt while the notice waits for its fix; it is shown again, and closed
        TestLogin.restored(screen);
        Dialog again = ShadowDialog.getLatestDialog();
        // Restoring the screen shows a new dialog instance, not the old one.
        assertNotEquals(notice, again);
        assertTrue(again.isShowing());
        tap(again.findViewById(R.id.tv_cancel));
        shadowOf(Looper.getMainLooper()).idle();
        // A location that arrives after cancelling must not reopen the notice or mark the visit
        // arrived.
        fix(-33.95, 151.25);
        assertFalse(again.isShowing());
        assertEquals(2, visit(101).get("scheduled_visit_job_status").getAsInt());
    }

    @Test
    public void aBreakIsStartedAndEndedAndStored() {
        // Status 4 is the state in which the break control starts as "Start break".
        BookingDetailesActivityNew screen = openBooking(101, 4);
        TextView label = screen.findViewById(R.id.tv_break);
        assertEquals("Start break", label.getText().toString());
        tap(screen.findViewById(R.id.ll_break));
        shadowOf(Looper.getMainLooper()).idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        TestLogin.waitFor(() -> label.getText().toString().equals("End break"));
        tap(screen.findViewById(R.id.ll_break));
        shadowOf(Looper.getMainLooper()).idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        TestLogin.waitFor(() -> label.getText().toString().equals("Start break"));

        // One break is stored on the device with an end time, and the server's latest break has a
        // non-null end_time.
        List<BookingMultipleDaysBreaks> breaks = BookingMultipleDaysBreaks.getAllBreaks(101, 101);
        assertEquals(1, breaks.size());
        assertNotNull(breaks.get(0).getEnd_time());
        JsonArray held = visit(101).getAsJsonArray("breaks");
        assertFalse(held.get(held.size() - 1).getAsJsonObject().get("end_time").isJsonNull());
    }

    @Test
    public void aBreakIsNotStartedOffline() {
        BookingDetailesActivityNew screen = openBooking(101, 4);
        tap(screen.findViewById(R.id.ll_break));
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm dialog is kept before going offline, so the wait can tell when another
        // dialog appears.
        Dialog confirm = ShadowDialog.getLatestDialog();
        TestLogin.offline();
        try {
            tap(confirm.findViewById(R.id.tv_confirm));
            // The next dialog is the no-connection alert, read through message().
            TestLogin.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        } finally {
            MainApplication.isConnected = true;
        }

        assertEquals("No internet connection", message());
        // The confirm dialog stays open and the server has no break recorded.
        assertTrue(confirm.isShowing());
        assertEquals(0, visit(101).getAsJsonArray("breaks").size());
    }

    @Test
    public void travelChargesAreUpdated() {
        // Status 5 is the state the travel charges tests open the booking in.
        BookingDetailesActivityNew screen = openBooking(101, 5);
        travelCharges(screen);
        EditText tracked = ShadowDialog.getLatestDialog().findViewById(R.id.ed_tracked_distance);
        // The dialog fills in the tracked distance when it loads, so the test waits before typing
        // over it.
        TestLogin.waitFor(() -> tracked.getText().length() > 0);
        tracked.setText("30");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_free_radius)).setText("5");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_rate_per_unit)).setText("0.5");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_maximum_billable_distance)).setText("20");
        // The total is worked out as the fields change: the distance of 30 is capped at 20, the
        // free radius of 5 is taken off to give 15, and 15 × 0.5 = 7.5; subtracting before capping
        // would give 10.
        assertEquals("7.5", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_total)).getText().toString());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_save));
        TestLogin.waitFor(() -> "Travel charges updated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // The server keeps the visit's charges under the key "0" in travel_charges.
        JsonObject charges = store.booking(101).getAsJsonObject("travel_charges").getAsJsonObject("0");
        assertEquals(7.5, charges.get("charge_amount").getAsDouble(), 1e-6);
    }

    @Test
    public void travelChargesAreSavedAfterTheScreenIsRestored() {
        BookingDetailesActivityNew screen = openBooking(101, 5);
        travelCharges(screen);
        TestLogin.waitFor(() -> ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_tracked_distance)).length() > 0);
        TestLogin.restored(screen);
        Dialog charges = ShadowDialog.getLatestDialog();
        // After the restore the dialog loads again; typing waits until its progress bar is hidden.
        TestLogin.waitFor(() -> charges.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        ((EditText) charges.findViewById(R.id.ed_tracked_distance)).setText("12");
        tap(charges.findViewById(R.id.tv_save));
        TestLogin.waitFor(() -> "Travel charges updated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        assertEquals(12.0, store.booking(101).getAsJsonObject("travel_charges").getAsJsonObject("0").get("tracked_distance").getAsDouble(), 1e-6);
    }

    @Test
    public void travelChargesAreNotSavedOffline() {
        BookingDetailesActivityNew screen = openBooking(101, 5);
        travelCharges(screen);
        EditText tracked = ShadowDialog.getLatestDialog().findViewById(R.id.ed_tracked_distance);
        TestLogin.waitFor(() -> tracked.getText().length() > 0);
        tracked.setText("77");
        Dialog charges = ShadowDialog.getLatestDialog();
        TestLogin.offline();
        try {
            tap(charges.findViewById(R.id.tv_save));
            TestLogin.waitFor(() -> ShadowDialog.getLatestDialog() != charges);
        } finally {
            MainApplication.isConnected = true;
        }

        assertEquals("No internet connection", message());
        // The value typed while offline never reaches the server.
        assertNotEquals(77.0, store.booking(101).getAsJsonObject("travel_charges").getAsJsonObject("0").get("tracked_distance").getAsDouble());
    }

    /** Opens the visit's travel charges from its row on the booking screen's Schedule tab. */
    private static void travelCharges(BookingDetailesActivityNew screen) {
        // Page 1 of the pager is the Schedule tab; idling lets its fragment build its view.
        screen.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView visits = screen.tabPagerFragmentAdapterBookingDetials.getItem(1).requireView().findViewById(R.id.lv_items);
        // Uses the first row in the list, the only visit these tests open.
        tap(visits.getChildAt(0).findViewById(R.id.tv_travel_charges));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour a view is seen on: its own background's, else the nearest parent's that has one. */
    private static int colourBehind(View view) {
        // Walks up the parents until one has a ColorDrawable background; Color.WHITE when none
        // does.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getBackground() instanceof ColorDrawable) {
                return ((ColorDrawable) v.getBackground()).getColor();
            }
        }
        return Color.WHITE;
    }

    /** Taps a view the person can see. */
    private static void tap(View view) {
        // Asserting that the view is shown makes a hidden control fail the test instead of being
        // clicked anyway.
        assertTrue(view.isShown());
        view.performClick();
    }

    private static String message() {
        // The text of the latest dialog's standard message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The stored visit has the status (it is briefly absent while a booking from the server is stored again). */
    private static boolean hasStatus(int bookingId, int status) {
        // Gives false, not an error, while the local row is missing.
        BookingMultipleDays visit = localVisit(bookingId);
        return visit != null && visit.getScheduled_visit_job_status() == status;
    }

    private static BookingMultipleDays localVisit(int bookingId) {
        return BookingMultipleDays.getByID(bookingId, true, bookingId);
    }

    private JsonObject visit(int bookingId) {
        // The booking's first visit entry on the server.
        return store.booking(bookingId).getAsJsonArray("bookingMultipleDays").get(0).getAsJsonObject();
    }

    /** The device's location provider reports this fix (after the screen's requests are in place). */
    private static void fix(double lat, double lon) {
        // Idling first lets the screen register its location requests before the location is sent.
        shadowOf(Looper.getMainLooper()).idle();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Seeds the visit's state on the server, logs in as the contractor and opens the booking from the dashboard. */
    private BookingDetailesActivityNew openBooking(int bookingId, int jobStatus) {
        JsonObject booking = store.booking(bookingId);
        // The status is set both on the booking and on its first visit.
        booking.addProperty("scheduled_visit_job_status", jobStatus);
        visit(bookingId).addProperty("scheduled_visit_job_status", jobStatus);
        // Grants location and turns GPS on, so the screen's location requests can be answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity hello = TestLogin.contractor();
        // Waits for the first screen after login to start the next activity, then opens it as the
        // dashboard.
        TestLogin.waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
        Activity dashboard = TestLogin.next(hello);
        ListView list = dashboard.findViewById(R.id.lv_day_bookings);
        for (int i = 0; i < list.getCount(); i++) {
            // A row is picked when its text ends with "#" and the booking number; every matching
            // row is clicked.
            if (list.getItemAtPosition(i).toString().endsWith("#" + booking.get("booking_num").getAsString())) {
                list.performItemClick(null, i, i);
            }
        }
        // System pages the dashboard may have opened first (no component) are passed over.
        Intent started;
        do {
            started = shadowOf(dashboard).getNextStartedActivity();
        } while (started.getComponent() == null);
        // Builds the booking screen from the started intent and runs it through setup, so it is
        // resumed and visible.
        return Robolectric.buildActivity(BookingDetailesActivityNew.class, started).setup().get();
    }
}
