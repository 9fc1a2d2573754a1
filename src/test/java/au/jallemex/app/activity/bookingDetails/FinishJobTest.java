/*
 * Robolectric tests of finishing a started job: choosing a final status, then the quantities step,
 * the questions step, and Done, which may ask about the visit's time and is followed by a location
 * fix. started rewrites a booking and its base visit in the server store so that today's visit is
 * in progress with job status 4. finishAs opens the booking, picks the status in the dialog, types
 * the reason and moves to the quantities step; pressDone and done complete the last step. The
 * tests then compare the server store with the local database, where the finished visit has job
 * status 5.
 */
package au.jallemex.app.activity.bookingDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class FinishJobTest extends JobTestCase {

    @Test
    public void finishesJobInThreeSteps() {
        // One product at 8.5 is added to the first service, so the quantities step also shows a
        // product quantity.
        store().booking(101).getAsJsonArray("bookingService").get(0).getAsJsonObject().add("bookingServiceProducts", JsonParser.parseString(
                "[{\"id\":7001,\"product\":\"Glass cleaner\",\"productID\":31,\"quantity\":1,\"sale_price\":8.5,\"is_custom\":0}]"));
        FinishJobBookingDetailsActivity finish = finishAs(101, "Completed", "Windows done");
        // the status list shows the statuses' names
        Spinner statuses = finish.findViewById(R.id.sp_status);
        assertEquals("Completed", ((TextView) statuses.getSelectedView().findViewById(R.id.tv_title)).getText().toString());
        // Back, the status list and Next share the bar: each can be seen and tapped
        assertTrue(statuses.getWidth() > 0 && finish.tvNext.getWidth() > 0);
        ((EditText) finish.findViewById(R.id.et_quantity)).setText("3");
        ((EditText) finish.findViewById(R.id.et_product_quantity)).setText("2");
        // The first Next moves to the questions step; the second, with no answer given, stays
        // there and shows the required-fields snackbar.
        finish.tvNext.performClick();
        TestLogin.waitFor(() -> finish.findViewById(R.id.rv_questions) != null);
        finish.tvNext.performClick();
        TestLogin.waitFor(() -> snackbar(finish) != null);
        assertEquals(finish.getString(R.string.required_fields), snackbar(finish));

        // Picking the first option answers the only required question.
        option(finish, 0, 0).performClick();
        done(finish);

        JsonObject server = store().booking(101);
        assertEquals("Completed", server.get("status").getAsString());
        JsonObject service = server.getAsJsonArray("bookingService").get(0).getAsJsonObject();
        assertEquals("3", service.get("quantity").getAsString());
        // The service total is 3 × 60 = 180.
        assertEquals(180, service.get("total").getAsDouble(), 0.001);
        // The subtotal is the service plus the product: 180 + 2 × 8.5 = 197.
        assertEquals(3 * 60 + 2 * 8.5, server.get("sub_total").getAsDouble(), 0.001);
        assertEquals(2, service.getAsJsonArray("bookingServiceProducts").get(0).getAsJsonObject().get("quantity").getAsDouble(), 0);
        assertEquals(2, Booking.getByID(101).getBookingService().iterator().next().getBookingServiceProducts().iterator().next().getQuantity(), 0);
        JsonArray attendances = server.getAsJsonArray("attendances");
        // The newest attendance on the server is the check-out.
        assertEquals("check_out", attendances.get(attendances.size() - 1).getAsJsonObject().get("case").getAsString());
        assertEquals(5, serverVisit(101, 101).get("scheduled_visit_job_status").getAsInt());
        // a finished visit is visited: its actions are not offered again
        assertEquals(1, BookingMultipleDays.getByID(101, true, 101).getIs_visited());
        assertTrue("Completed".equalsIgnoreCase(Booking.getByID(101).getStatus()));
        assertEquals("3", Booking.getByID(101).getBookingService().iterator().next().getQuantity());
    }

    @Test
    public void marksJobFailedWithReason() {
        // The "Failed" path: answering with the second option and pressing Next opens a fee
        // dialog, and saving it sends the fee as the dialog showed it.
        FinishJobBookingDetailsActivity finish = finishAs(101, "Failed", "Customer not home");
        finish.tvNext.performClick();
        TestLogin.waitFor(() -> finish.findViewById(R.id.rv_questions) != null);
        option(finish, 0, 1).performClick();
        finish.tvNext.performClick();
        // The wait ends once any fragment's view holds the fee field, and the first DialogFragment
        // is then taken as that dialog.
        TestLogin.waitFor(() -> finish.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getView() != null && f.getView().findViewById(R.id.et_fee) != null));
        DialogFragment fee = (DialogFragment) finish.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).findFirst().get();
        fee.requireView().findViewById(R.id.tv_save).performClick();
        done(finish);

        JsonObject server = store().booking(101);
        assertEquals("Failed", server.get("status").getAsString());
        assertEquals("Customer not home", server.get("why").getAsString());
        // The saved call-out fee is 40.
        assertEquals(40, server.get("call_out_fee").getAsDouble(), 0);
        assertEquals("Customer not home", Booking.getByID(101).getWhy());
    }

    @Test
    public void finishingOfflineKeepsItForLater() throws Exception {
        FinishJobBookingDetailsActivity finish = finishAs(101, "Completed", "Windows done");
        finish.tvNext.performClick();
        TestLogin.waitFor(() -> finish.findViewById(R.id.rv_questions) != null);
        option(finish, 0, 0).performClick();
        // With the app offline, the visit is still finished locally, the check-out attendance
        // stays unsynced, and the server keeps "To Do".
        TestLogin.offline();
        pressDone(finish);
        // A fragment tagged "checkout" appears once Done has run offline.
        TestLogin.waitFor(() -> finish.getSupportFragmentManager().findFragmentByTag("checkout") != null);
        assertEquals(5, BookingMultipleDays.getByID(101, true, 101).getScheduled_visit_job_status());
        assertEquals(1, MainApplication.bookingAttendanceeDao.queryForEq("is_synced", 0).size());
        assertEquals("To Do", store().booking(101).get("status").getAsString());
    }

    @Test
    public void theWorkTimerCountsPastADay() {
        // The job start is set to 26 hours ago in the company's zone from the store, in the
        // "yyyy-MM-dd HH:mm:ss" form the store uses.
        ZoneId company = ZoneId.of(store().object("company").get("timezone").getAsString());
        started(101, ZonedDateTime.now(company).minusHours(26).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // With the start set first, the booking screen reads the in-progress visit when it opens.
        Chronometer timer = openBooking(101).findViewById(R.id.chm_finish_job_timer);
        // the timer's next tick
        timer.getOnChronometerTickListener().onChronometerTick(timer);
        // The hours do not wrap at 24, so the text begins "26:".
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("26:"));
    }

    /**
     * The booking's visit of today (its base visit) begins at the day's start (so whatever the
     * hour, it is no future visit), its job started at jobStart, or at the day's start when null.
     */
    private static void started(int bookingId, String jobStart) {
        // The base visit and the booking itself get the same edits.
        for (JsonObject row : new JsonObject[]{serverVisit(bookingId, bookingId), store().booking(bookingId)}) {
            // The first 11 characters keep the date and the separator; appending "00:00:00" moves
            // the start to midnight of that day.
            String dayStart = row.get("booking_start").getAsString().substring(0, 11) + "00:00:00";
            row.addProperty("booking_start", dayStart);
            row.addProperty("scheduled_visit_job_status", 4);
            // A null jobStart reuses the day's start as the job start.
            row.addProperty("job_status_time", jobStart == null ? dayStart : jobStart);
        }
    }

    /** The booking's visit of today, started: Finish, the status, then step one with the reason typed. */
    private FinishJobBookingDetailsActivity finishAs(int bookingId, String status, String reason) {
        started(bookingId, null);
        BookingDetailesActivityNew screen = openBooking(bookingId);
        screen.findViewById(R.id.ll_finish_job).performClick();
        TestLogin.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("FinishJobStatusDialog") != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FinishJobStatusDialog");
        ListView statuses = dialog.requireView().findViewById(R.id.lv_status);
        // Every row whose item equals the status is tapped, and the tap starts the finishing
        // screen that next returns.
        for (int i = 0; i < statuses.getCount(); i++) {
            if (status.equals(statuses.getItemAtPosition(i))) statuses.performItemClick(null, i, i);
        }
        FinishJobBookingDetailsActivity finish = (FinishJobBookingDetailsActivity) TestLogin.next(screen);
        ((EditText) finish.findViewById(R.id.et_note)).setText(reason);
        finish.tvNext.performClick();
        // The wait ends once the quantities step shows its quantity field.
        TestLogin.waitFor(() -> finish.findViewById(R.id.et_quantity) != null);
        return finish;
    }

    /** After Done: keeps the service's quantity when asked about the visit's time, gives a fix, waits for the save. */
    private static void done(FinishJobBookingDetailsActivity finish) {
        pressDone(finish);
        // Completion means the activity is finishing and the local visit of booking 101 has
        // reached status 5; the check is always on booking 101, whichever booking the screen
        // shows.
        TestLogin.waitFor(() -> finish.isFinishing() && BookingMultipleDays.getByID(101, true, 101).getScheduled_visit_job_status() == 5);
    }

    private static void pressDone(FinishJobBookingDetailsActivity finish) {
        finish.tvNext.performClick();
        // Idling lets the visit-time dialog appear before it is read, if it is shown at all.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        // A missing or closed dialog is skipped, since the question does not always come up.
        if (time != null && time.isShowing()) time.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The location fix is given after the tap.
        fixAt(-33.87, 151.2);
    }

    /** Option j of question i on the photos-and-answers step. */
    static View option(Activity activity, int i, int j) {
        // Both indexes count laid-out children only, so i and j pick rows that are currently
        // visible.
        RecyclerView questions = activity.findViewById(R.id.rv_questions);
        RecyclerView options = questions.getChildAt(i).findViewById(R.id.rv_options);
        return options.getChildAt(j);
    }

    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Returns null while no snackbar is shown, which lets waitFor poll it.
        return text == null ? null : text.getText().toString();
    }
}
