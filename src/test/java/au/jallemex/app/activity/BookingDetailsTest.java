/*
 * Opens the booking details screen for seeded bookings the way a contractor reaches it, by logging
 * in and letting the app download bookings, then drives its buttons, menus and dialogs. Each test
 * checks three places: what the screen shows, the backend store's JSON for the booking (served),
 * and the app's local Booking table. The backend is started once per run, so its store outlives
 * each test. Booking 112 is copied before each test and put back after it. The helpers idle, text,
 * find, tap, dialog and tab are shared by all the tests.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.bookingDetails.BookingsRepeatedActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.service.GetDataByCount;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The booking details screen for the seeded contractor's bookings, opened as the dashboard opens
 * it (extra bookingID) after logging in and downloading through the app's own screens.
 */
public class BookingDetailsTest extends AppTestCase {
    /**
     * JUnit builds a new instance for each test, so this deep copy is taken before that test
     * changes booking 112; holding the store's own object would change along with it.
     */
    private final JsonObject seeded112 = served(112).deepCopy();

    /** The declined job request goes back to its seeded state for the tests that follow. */
    @After
    public void restoreJobRequest() {
        // served hands back the store's live object, so it is emptied and refilled in place;
        // swapping in a new object would leave the store serving the changed one.
        JsonObject booking = served(112);
        // Clearing every key first also drops keys the test added, such as timeSuggestions, which
        // re-adding the saved entries alone would leave behind.
        booking.keySet().clear();
        seeded112.entrySet().forEach(e -> booking.add(e.getKey(), e.getValue()));
    }

    /**
     * The order matters: log in, wait until HelloActivity starts the dashboard, start the
     * dashboard, and only then run the service it started, since Robolectric records started
     * services without running them.
     */
    static BookingDetailesActivityNew open(int bookingId) {
        // HelloActivity downloads the first page of bookings, the dashboard's GetDataByCount the rest.
        Activity hello = TestLogin.contractor();
        TestLogin.waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
        TestLogin.next(hello);
        Intent pages = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create and startCommand with start id 1 run the service's paging download as Android
        // would after startService.
        Robolectric.buildService(GetDataByCount.class, pages).create().startCommand(0, 1);
        // The details screen looks up its booking in the local table, so it can only open once the
        // download has stored this id.
        TestLogin.waitFor(() -> Booking.getByID(bookingId) != null);
        Intent intent = new Intent(MainApplication.getContext(), BookingDetailesActivityNew.class).putExtra("bookingID", bookingId);
        BookingDetailesActivityNew screen = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent).setup().get();
        idle();
        return screen;
    }

    /** Runs what the main looper has to do, including the next frame (layout of new rows). */
    static void idle() {
        // A plain idle runs only tasks due now; advancing the paused clock by 20 ms also lets the
        // next frame's callbacks run, so newly added rows get laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The text a person sees in the view: its text views and its lists' rows. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Only the view's own flag is checked, but the recursion stops here, so nothing inside a
        // hidden or gone parent is read.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text ends with a newline, so a check for "\nPressure washing\n" matches a whole
            // line and not part of a longer one.
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Rows are built from the adapter with getView(i, null, list) instead of read from
            // attached children, so rows outside the list's visible area count too.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.append(text(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Taps the view showing this text (or the first of its parents that takes taps). */
    static void tap(View root, String label) {
        // The label must be present; find returns the first TextView whose whole text equals it,
        // depth first, and the loop then climbs to the nearest ancestor with a click listener,
        // such as a row around its label.
        View view = find(root, label);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String label) {
        // The match is on the entire text, so "Yes" does not match "Yes, later".
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View dialog() {
        // getLatestDialog gives the newest dialog created, even after it is dismissed, so callers
        // wait for a label of the next dialog before relying on it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    static String tab(BookingDetailesActivityNew screen, int position) {
        // requireView throws if the fragment at that position has no view yet, so the pager is
        // moved and the looper run before reading.
        screen.viewPager.setCurrentItem(position);
        idle();
        return text(screen.tabPagerFragmentAdapterBookingDetials.getItem(position).requireView());
    }

    static JsonObject served(int bookingId) {
        // TestBackend.start returns the server already running for this run. Changes to the
        // returned object change what that server answers, as the refused accept test relies on.
        return TestBackend.start().store().booking(bookingId);
    }

    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void showsTheBookingInItsTabs() {
        BookingDetailesActivityNew screen = open(106);
        assertEquals("JX-0106", ((TextView) screen.findViewById(R.id.tv_bok_num)).getText().toString());
        // the selected and the other tab titles read clearly on the bar, and apart
        TabLayout tabs = screen.findViewById(R.id.tabs);
        // The tab bar's background is a plain color here; the cast fails for any other drawable.
        int bar = ((ColorDrawable) tabs.getBackground()).getColor();
        int selected = ((TextView) find(tabs.getTabAt(0).view, tabs.getTabAt(0).getText().toString())).getCurrentTextColor();
        int other = ((TextView) find(tabs.getTabAt(1).view, tabs.getTabAt(1).getText().toString())).getCurrentTextColor();
        // calculateContrast gives the WCAG ratio, from 1 to 21; 3 is that standard's minimum for
        // large text, and both titles must differ in color from each other as well.
        assertTrue(selected != other && ColorUtils.calculateContrast(selected, bar) >= 3 && ColorUtils.calculateContrast(other, bar) >= 3);
        String job = tab(screen, 0);
        // The tab text is the assertion message, so a failure shows what the tab read.
        assertTrue(job, job.contains("Casey Customer") && job.contains("7 Church Street, Parramatta NSW 2150")
                && job.contains("\nPressure washing\n"));
        // Only the start of the time range is checked.
        assertTrue(tab(screen, 1).contains("10:00 - "));
        tab(screen, 2);
        GridView photos = screen.tabPagerFragmentAdapterBookingDetials.getItem(2).requireView().findViewById(R.id.gv_photos);
        // The grid's count comes from its adapter, so it holds whether or not the photos have
        // loaded.
        assertEquals(2, photos.getCount());
        String billing = tab(screen, 3);
        assertTrue(billing, billing.contains("INV-0106") && billing.contains("Total: 176.00") && billing.contains("Cash"));
    }

    @Test
    public void acceptsAJobRequest() {
        BookingDetailesActivityNew screen = open(107);
        screen.findViewById(R.id.tv_accept_from_assignment_method).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the local booking's job-request flag is cleared after the server
        // accepted; the server's accept_status of 1 is checked after that.
        TestLogin.waitFor(() -> !Booking.getByID(107).isJob_request());
        assertEquals(1, served(107).get("accept_status").getAsInt());
        idle();
        // After acceptance the accept/decline bar is gone, not just hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_accept_reject_from_assignment_method).getVisibility());
    }

    /** Declines the job request on its screen and picks the reason that asks for other times; returns the questions. */
    private static View declinedAsNotAvailable(BookingDetailesActivityNew screen) {
        // The decline is confirmed first, and only then does the reasons dialog load. The wait
        // ends when its reason appears, since dialog() may still return the confirmation until
        // then.
        screen.findViewById(R.id.tv_decline_from_assignment_method).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestLogin.waitFor(() -> find(dialog(), "Not available at that time") != null);
        View questions = dialog();
        tap(questions, "Not available at that time");
        return questions;
    }

    @Test
    public void declinesAJobRequestThroughTheQuestionsAndSuggestsTimes() {
        BookingDetailesActivityNew screen = open(112);
        View questions = declinedAsNotAvailable(screen);
        // Offline, the dialog does not send and says so; the form stays for another try.
        TestLogin.offline();
        questions.findViewById(R.id.submitBotton).performClick();
        // The error is checked inside the questions dialog itself, which stays open with its
        // answers for the retry.
        TestLogin.waitFor(() -> text(dialog()).contains(screen.getString(R.string.No_Internet_Connection)));
        MainApplication.isConnected = true;
        questions.findViewById(R.id.submitBotton).performClick();
        // The chosen reason asks for times that would suit; they go to the server with the decline.
        TestLogin.waitFor(() -> find(dialog(), screen.getString(R.string.suggest_appointments)) != null);
        View times = dialog();
        type(times, R.id.et_input, "tomorrow");
        times.findViewById(R.id.tv_save).performClick();
        // An entry not in the yyyy-MM-dd HH:mm form is refused, the message names that form, and
        // the same dialog stays for the corrected times.
        assertTrue(text(times).contains(screen.getString(R.string.date_time_format_error, "yyyy-MM-dd HH:mm")));
        type(times, R.id.et_input, "2030-01-02 09:00");
        type(times, R.id.et_input2, "2030-01-02 11:00");
        times.findViewById(R.id.tv_save).performClick();
        TestLogin.waitFor(screen::isFinishing);
        // accept_status 2 marks a decline. The server stores the suggested start with seconds
        // added ("2030-01-02 09:00" becomes "2030-01-02 09:00:00"), and the app drops the booking
        // from its table.
        assertEquals(2, served(112).get("accept_status").getAsInt());
        assertEquals("2030-01-02 09:00:00", served(112).getAsJsonArray("timeSuggestions").get(0).getAsJsonObject().get("start_time").getAsString());
        assertTrue(Booking.getByID(112) == null);
    }

    @Test
    public void timesSuggestedAfterTheScreenIsRestoredReachTheServer() {
        BookingDetailesActivityNew screen = open(112);
        declinedAsNotAvailable(screen).findViewById(R.id.submitBotton).performClick();
        TestLogin.waitFor(() -> find(dialog(), screen.getString(R.string.suggest_appointments)) != null);
        // After the screen is rebuilt from its saved state, dialog() returns the newest dialog,
        // the one the new screen restored. The check below proves it asks for times again.
        TestLogin.restored(screen);
        idle();
        View times = dialog();
        assertTrue(find(times, screen.getString(R.string.suggest_appointments)) != null);
        type(times, R.id.et_input, "2030-01-02 09:00");
        type(times, R.id.et_input2, "2030-01-02 11:00");
        times.findViewById(R.id.tv_save).performClick();
        // The restored screen's finish is not awaited; the wait ends once the server holds at
        // least one suggestion.
        TestLogin.waitFor(() -> served(112).has("timeSuggestions") && served(112).getAsJsonArray("timeSuggestions").size() > 0);
        assertEquals("2030-01-02 09:00:00", served(112).getAsJsonArray("timeSuggestions").get(0).getAsJsonObject().get("start_time").getAsString());
    }

    /** Unticks a row of the list in the latest dialog, as a tap on it does. */
    static void untick(int row) {
        ListView list = dialog().findViewById(R.id.lv_items);
        // A click on a row flips its tick. The row view is built from the adapter and handed to
        // performItemClick as the clicked view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
    }

    static String visitStatus(int bookingId, int visitId) {
        // visitStatus returns null when the booking has no visit with that id.
        for (JsonElement visit : served(bookingId).getAsJsonArray("bookingMultipleDays")) {
            if (visit.getAsJsonObject().get("id").getAsInt() == visitId) {
                return visit.getAsJsonObject().get("visit_status").getAsString();
            }
        }
        return null;
    }

    @Test
    public void acceptsOneScheduledVisitAndDeclinesTheOther() {
        BookingDetailesActivityNew screen = open(113);
        screen.findViewById(R.id.tv_accept).performClick();
        idle();
        // Booking 113 has visits 113 and 505, both ticked at first; unticking the second row
        // accepts only visit 113, and 505 stays pending.
        untick(1);
        dialog().findViewById(R.id.tv_save).performClick();
        TestLogin.waitFor(() -> "accepted".equals(visitStatus(113, 113)));
        assertEquals("pending", visitStatus(113, 505));

        // The decline must wait until the accept dialog's fragment is removed, or the next taps
        // could reach the old dialog.
        TestLogin.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("AcceptOrDeclineVisitsDialog") == null);
        screen.findViewById(R.id.tv_decline).performClick();
        idle();
        // Unticking the first row leaves visit 505 to be declined, as the asserts below confirm.
        untick(0);
        dialog().findViewById(R.id.tv_save).performClick();
        TestLogin.waitFor(() -> find(dialog(), "Too far away") != null);
        View questions = dialog();
        tap(questions, "Too far away");
        questions.findViewById(R.id.submitBotton).performClick();
        // The wait ends when the reject label shows on the job tab. Visit 505 is then declined
        // while 113 keeps its acceptance.
        TestLogin.waitFor(() -> screen.tabPagerFragmentAdapterBookingDetials.getItem(0).requireView()
                .findViewById(R.id.tv_reject).getVisibility() == View.VISIBLE);
        assertEquals("declined", visitStatus(113, 505));
        assertEquals("accepted", visitStatus(113, 113));
        // recorded returns the calls the backend logged for that route; the first logged answer
        // must name booking 113.
        assertEquals("113", TestBackend.start().store().recorded("answer-reject-questions").get(0).get("booking_id").getAsString());
    }

    /** Picks the row with this text in the latest dialog's list. */
    static void pick(String label) {
        ListView list = dialog().findViewById(R.id.lv_items);
        // Every row whose item text equals the label is clicked, not just the first; when none
        // match, nothing is clicked.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (list.getAdapter().getItem(row).toString().equals(label)) {
                list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
            }
        }
        idle();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // the statuses and the questions fit on the screen
    public void changesTheStatusAnsweringItsQuestions() {
        BookingDetailesActivityNew screen = open(108);
        shadowOf(screen).clickMenuItem(R.id.btn_change_status);
        idle();
        pick("Completed");
        View form = dialog();
        // Answering Yes to the status question is what sends answer entries with the change. The
        // first entry's question_id must be 5.
        tap(form, "Yes");
        form.findViewById(R.id.tv_save).performClick();
        TestLogin.waitFor(() -> ((TextView) screen.findViewById(R.id.tv_bok_status)).getText().toString().equals("Completed"));
        assertEquals("Completed", served(108).get("status").getAsString());
        assertEquals(5, served(108).getAsJsonArray("updateBookingAnswers").get(0).getAsJsonObject().get("question_id").getAsInt());
    }

    @Test
    public void editsTheInvoiceNumber() {
        BookingDetailesActivityNew screen = open(109);
        tab(screen, 3);
        tap(screen.tabPagerFragmentAdapterBookingDetials.getItem(3).requireView(), screen.getString(R.string.edit_invoice_number));
        type(dialog(), R.id.et_input, "INV-9109");
        dialog().findViewById(R.id.tv_save).performClick();
        // tab switches to the billing tab and idles on each poll, so the wait sees the refreshed
        // invoice text.
        TestLogin.waitFor(() -> tab(screen, 3).contains("Invoice: INV-9109"));
        assertEquals("INV-9109", served(109).getAsJsonObject("invoices").get("invoice_number").getAsString());
    }

    @Test
    public void addsANote() {
        BookingDetailesActivityNew screen = open(108);
        tap(screen.tabPagerFragmentAdapterBookingDetials.getItem(0).requireView(), screen.getString(R.string.add_note));
        type(dialog(), R.id.et_input, "Gate code 1234");
        dialog().findViewById(R.id.tv_save).performClick();
        idle();
        assertTrue(tab(screen, 0).contains("Note: Gate code 1234"));
        // The note is checked in the local booking's why field and on the job tab, not on the
        // server.
        assertEquals("Gate code 1234", Booking.getByID(108).getWhy());
    }

    @Test
    public void showsTheRatingOfAFinishedBooking() {
        BookingDetailesActivityNew screen = open(109);
        // The zero delta asks for exactly five stars.
        assertEquals(5f, ((RatingBar) screen.findViewById(R.id.rb_contractor_rating)).getRating(), 0f);
        screen.findViewById(R.id.rl_rate_collapse).performClick();
        // Tapping the collapsed header loads the rating details, so the comment is waited for
        // before the list of ratings is counted.
        TestLogin.waitFor(() -> ((TextView) screen.findViewById(R.id.tv_rate_comment)).getText().toString().equals("Great job, thank you!"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rv_contractor_rate)).getAdapter().getItemCount());
    }

    @Test
    public void repeatsABooking() {
        BookingDetailesActivityNew screen = open(108);
        shadowOf(screen).clickMenuItem(R.id.btn_repeat_booking);
        idle();
        pick("Fortnightly");
        // Fortnightly with 2 repeats should make two child bookings, checked both in the list the
        // next screen shows and in the store.
        type(dialog(), R.id.et_input, "2");
        dialog().findViewById(R.id.tv_save).performClick();
        TestLogin.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Activity repeated = TestLogin.next(screen);
        assertTrue(repeated instanceof BookingsRepeatedActivity);
        String list = text(repeated.findViewById(R.id.lv_items));
        // Each listed booking number starts with JX-, and every row's text ends with a newline. A
        // list "JX-a\nJX-b\n" splits into three pieces, minus one gives 2.
        assertEquals(2, list.split("JX-").length - 1);
        assertEquals(2, countChildren(108));
    }

    static int countChildren(int parentId) {
        int count = 0;
        for (JsonObject booking : TestBackend.start().store().bookings()) {
            // Bookings without parent_id, or with a JSON null there, are skipped; the count runs
            // over every booking in the store.
            if (booking.has("parent_id") && !booking.get("parent_id").isJsonNull() && booking.get("parent_id").getAsInt() == parentId) {
                count++;
            }
        }
        return count;
    }

    static String snackbar(Activity screen) {
        // Idling first lets a snackbar posted by the menu action be added to the window before its
        // text view is looked up.
        idle();
        TextView text = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // An empty string stands for no snackbar showing.
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void aBookingNotStoredOpensTheDashboard() {
        // No log-in or download happens here, so booking 999 is not in the table; the screen
        // finishes during setup and starts the dashboard.
        Intent intent = new Intent(MainApplication.getContext(), BookingDetailesActivityNew.class).putExtra("bookingID", 999);
        BookingDetailesActivityNew screen = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(ContractorDashBoardNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAwaitingUpdateBookingIsLeftOnlyThroughAStatusChange() {
        BookingDetailesActivityNew screen = open(105);
        // For a booking awaiting an update, the bottom toolbar is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_toolbar_bottom).getVisibility());
        screen.onBackPressed();
        idle();
        // Back does not leave the screen; it asks first, and confirming opens the status change.
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(text(dialog()).contains(screen.getString(R.string.change_status)));
    }

    @Test
    public void aChildBookingHasNoVisitLeftToAcceptAndIsRepeatedThroughItsParent() {
        BookingDetailesActivityNew screen = open(121);
        shadowOf(screen).clickMenuItem(R.id.btn_booking_accept);
        // Child booking 121 has no visit left to accept, and the menu says so in a snackbar.
        assertEquals(screen.getString(R.string.no_appointment_need_accept), snackbar(screen));
        shadowOf(screen).clickMenuItem(R.id.btn_repeat_booking);
        idle();
        // Repeating a child booking names its parent, JX-0110. Confirming opens the parent's
        // details (bookingID 110) and closes this screen.
        assertTrue(text(dialog()).contains(screen.getString(R.string.child_booking_validation, "JX-0110")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(110, shadowOf(screen).getNextStartedActivity().getIntExtra("bookingID", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aJobRequestIsNotEditedAndAnAcceptTheServerRefusesDropsIt() {
        BookingDetailesActivityNew screen = open(114);
        shadowOf(screen).clickMenuItem(R.id.btn_change_status);
        // Status changes are refused for a job request and reported in a snackbar.
        assertEquals(screen.getString(R.string.bookings_in_job_requests_can_not_be_edited), snackbar(screen));
        // Meanwhile the office gave the job to another worker.
        served(114).addProperty("contractor_id", 0);
        screen.findViewById(R.id.tv_accept_from_assignment_method).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestLogin.waitFor(screen::isFinishing);
        // On the refusal the app shows the server's message as a toast, closes the screen and
        // deletes the booking locally.
        assertEquals("Booking 114 not found", ShadowToast.getTextOfLatestToast());
        assertTrue(Booking.getByID(114) == null);
    }
}
