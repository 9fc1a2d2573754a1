/*
 * Robolectric tests of the calendar screen, run against a test backend whose store the tests edit
 * directly. fromBottomBar logs in and reaches the calendar, tapDay pages the week strip to a date,
 * and rows flattens the visible booking list into a pipe-joined string of titles that the waits
 * and assertions compare. Both tests take the first seeded user's "unavailable" array, change it
 * before or during the flow, and restore it in a finally block. Long-pressing a row opens a dialog
 * whose positive button asks the server to remove that unavailable time.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CalendarActivityTest extends AppTestCase {

    /** Logs in as the seeded contractor and opens a screen from the dashboard's bottom bar. */
    public static Activity fromBottomBar(int item) {
        Activity hello = TestLogin.contractor();
        // TestLogin.next reads the activity the hello screen started, so the wait must see that
        // start first; calling next earlier would find nothing.
        TestLogin.waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
        Activity dashboard = TestLogin.next(hello);
        // The click starts the chosen screen from the dashboard, and next(dashboard) returns it.
        dashboard.findViewById(item).performClick();
        return TestLogin.next(dashboard);
    }

    /**
     * Each child currently laid out in the RecyclerView adds its title followed by '|', so two
     * rows give "A|B|" and an empty list gives "". Only attached children count, not every adapter
     * item.
     */
    private static String rows(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i).findViewById(R.id.item_calendar_booking_tvTitle)).getText()).append('|');
        }
        return text.toString();
    }

    /** Pages the calendar strip forward until the day shows, then taps it. */
    private static void tapDay(Activity calendar, LocalDate day) {
        // The first child of the days container is the week row; each day view in it is tagged
        // with its LocalDate, so the loop pages forward one step at a time and looks the tag up
        // again on each pass.
        ViewGroup week = (ViewGroup) ((ViewGroup) calendar.findViewById(R.id.hec_days)).getChildAt(0);
        while (week.findViewWithTag(day) == null) {
            calendar.findViewById(R.id.hec_next).performClick();
        }
        week.findViewWithTag(day).performClick();
    }

    @Test
    public void showsTheDayAndRemovesAnUnavailableTime() {
        // The seeded unavailable time (13:00) is three days after the seed's "today"; an outside
        // calendar's time is earlier that day.
        JsonArray held = TestBackend.start().store().users().get(0).getAsJsonArray("unavailable");
        JsonObject seeded = held.get(0).getAsJsonObject();
        JsonObject outside = seeded.deepCopy();
        // The first 11 characters keep the date and the separator after it, so appending
        // "07:15:00" gives a start on the same day as the seeded time.
        String day = seeded.get("startDate").getAsString().substring(0, 11);
        // The copy gets its own id, has unavailable_event_id cleared and carries an
        // unavailableEventId marker instead, which makes it the outside-calendar entry.
        outside.addProperty("id", 2);
        outside.add("unavailable_event_id", null);
        outside.addProperty("unavailableEventId", "outside-calendar-event");
        outside.addProperty("startDate", day + "07:15:00");
        outside.addProperty("endDate", day + "08:15:00");
        // The entry is added before logging in, so the data the app downloads already holds both
        // times.
        held.add(outside);
        try {
            Activity calendar = fromBottomBar(R.id.bottom_nav_calendar);
            assertTrue(calendar instanceof CalendarActivity);
            RecyclerView list = calendar.findViewById(R.id.rv_list_booking);
            TestLogin.waitFor(() -> list.getChildCount() > 0);
            // The opening day must list the two seeded bookings in this order.
            assertEquals("Booking #JX-0101  Casey Customer|Booking #JX-0102  Casey Customer|", rows(list));

            tapDay(calendar, LocalDate.now().plusDays(3));
            String unavailable = calendar.getString(R.string.dashboard_unavailable);
            // The wait passes once the day's list both begins and ends with an unavailable row:
            // the outside 07:15 entry first and the seeded 13:00 entry last.
            TestLogin.waitFor(() -> rows(list).startsWith(unavailable + "|") && rows(list).endsWith("|" + unavailable + "|"));
            // the plain time (the day's last row) is removed; the outside calendar's (the first) stays
            list.getChildAt(rows(list).split("\\|").length - 1).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The long-pressed row was the last one, its index being the count of '|'-separated
            // titles minus one. The wait needs both the store to lose the seeded object and the
            // list to lose its trailing unavailable row.
            TestLogin.waitFor(() -> !held.contains(seeded) && !rows(list).endsWith("|" + unavailable + "|"));
            assertTrue(rows(list).startsWith(unavailable + "|"));
            // The unavailable row that remains is the outside-calendar one, shown with its 07:15
            // start.
            assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.item_calendar_booking_tvTime)).getText().toString().startsWith("07:15"));
        } finally {
            // Cleanup runs whatever the outcome: the outside copy goes, and the seeded entry is
            // added back only when the removal took it, so it is never duplicated.
            held.remove(outside);
            if (!held.contains(seeded)) {
                held.add(seeded);
            }
        }
    }

    @Test
    public void keepsAnUnavailableTimeTheServerRefusesToRemove() {
        Activity calendar = fromBottomBar(R.id.bottom_nav_calendar);
        RecyclerView list = calendar.findViewById(R.id.rv_list_booking);
        tapDay(calendar, LocalDate.now().plusDays(3));
        // The app must hold the time locally before the server's copy is taken away.
        TestLogin.waitFor(() -> rows(list).contains(calendar.getString(R.string.dashboard_unavailable)));
        // Removed elsewhere since this phone downloaded it.
        JsonArray held = TestBackend.start().store().users().get(0).getAsJsonArray("unavailable");
        // With the seeded entry gone from the store, the server no longer knows the id the phone
        // sends.
        JsonObject seeded = held.remove(0).getAsJsonObject();
        try {
            list.getChildAt(rows(list).split("\\|").length - 1).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The server's refusal reaches the user as a toast; the expected text names the
            // missing id.
            TestLogin.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Unavailable time 1 not found", ShadowToast.getTextOfLatestToast());
            // The row stays because the removal failed.
            assertTrue(rows(list).contains(calendar.getString(R.string.dashboard_unavailable)));
        } finally {
            // The seeded entry is put back at the end of the array.
            held.add(seeded);
        }
    }
}
