/*
 * Covers the customer's to-schedule list, its paging and related-bookings view, and opening a
 * visit from a booking. Tests add copies of booking 107 to the shared backend store, either 21
 * repeats with parent_id 107 or one whose visit starts now. removeRepeats takes the copies out
 * after each test. Helpers wait for the adapter to reach a size, scroll to the end to load the
 * next page, bring a row into view, and find a booking's position in the activity's own bookings
 * list.
 */
package au.jallemex.customer.activity;

import static au.jallemex.app.TestLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.db.table.Booking;
import au.jallemex.backend.Store;
import au.jallemex.customer.TestCustomer;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomerBookingsTest extends AppTestCase {
    /**
     * This store is shared with other test classes, so rows added here must be taken out again by
     * removeRepeats.
     */
    private final Store store = TestBackend.start().store();
    /**
     * Holds every booking this class adds, so exactly those can be removed.
     */
    private final List<JsonObject> repeats = new ArrayList<>();

    /** The server holds 21 repeats of the customer's booking JX-0107, all still to schedule. */
    private void repeatsOf107() {
        for (int i = 1; i <= 21; i++) {
            // deepCopy keeps these changes off booking 107 itself.
            JsonObject b = store.booking(107).deepCopy();
            // Gives the copies ids 901 to 921 and numbers JX-R1 to JX-R21.
            b.addProperty("id", 900 + i);
            b.addProperty("booking_num", "JX-R" + i);
            b.addProperty("parent_id", 107);
            b.addProperty("contractor_id", 0);
            repeats.add(b);
            store.table("bookings").add(b);
        }
    }

    /** A further booking still to schedule, whose one visit is now. */
    private void visitedNow() {
        JsonObject b = store.booking(107).deepCopy();
        b.addProperty("id", 950);
        b.addProperty("booking_num", "JX-NOW");
        b.addProperty("contractor_id", 0);
        // Only the first visit changes. Its id is set to 950, which the visit screen's visit_id
        // extra later shows.
        JsonObject visit = b.getAsJsonArray("bookingMultipleDays").get(0).getAsJsonObject();
        // The time is written in the company's zone, the zone the server's times are in, so the
        // visit is "now" for the account whatever the device's zone.
        ZoneId company = ZoneId.of(store.object("company").get("timezone").getAsString());
        String now = LocalDateTime.now(company).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        visit.addProperty("id", 950);
        visit.addProperty("booking_start", now);
        visit.addProperty("booking_end", now);
        repeats.add(b);
        store.table("bookings").add(b);
    }

    @After
    public void removeRepeats() {
        // Runs after each test, whether it passed or failed, so the copies never remain in the
        // store.
        repeats.forEach(store.table("bookings")::remove);
    }

    /** The customer's bookings still to schedule at the server (more when other tests booked some). */
    private int toScheduleCount() {
        // Counted live from the store, so the count includes the added copies and any to-schedule
        // bookings other tests made for customer 21.
        return (int) store.bookings().stream().filter(b -> b.get("customer_id").getAsInt() == 21
                && "To Schedule".equals(b.get("status").getAsString())).count();
    }

    private static RecyclerView list(Activity a, int size) {
        RecyclerView rv = a.findViewById(R.id.rv_bookings);
        // Polls until the adapter exists and holds exactly size items. A list that ends up larger
        // or smaller than size waits until the timeout.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == size);
        return rv;
    }

    private static RecyclerView nextPage(RecyclerView rv, int size) {
        // Scrolling to the last item makes the list load its next page, and the wait passes only
        // when the total reaches size.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        waitFor(() -> rv.getAdapter().getItemCount() == size);
        return rv;
    }

    /** The list's row at a position, scrolled into view (the next frames lay it out). */
    static View row(RecyclerView rv, int row) {
        // Makes at most 100 tries, each scrolling and running 20 ms of frames, since a holder
        // exists only after layout. If the holder is still missing, the return below throws a
        // NullPointerException.
        for (int i = 0; i < 100 && rv.findViewHolderForAdapterPosition(row) == null; i++) {
            rv.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return rv.findViewHolderForAdapterPosition(row).itemView;
    }

    private static String num(RecyclerView rv, int row) {
        return ((TextView) row(rv, row).findViewById(R.id.tv_booking_num)).getText().toString();
    }

    /** Where the list shows the booking of that number. */
    private static int at(RecyclerView rv, String num) {
        // Reads the activity's bookings field, so a position comes from the data and not from
        // which rows are laid out.
        ArrayList<Booking> shown = ((CustomerBookingsActivity) rv.getContext()).bookings;
        for (int i = 0; i < shown.size(); i++) {
            if (num.equals(shown.get(i).getBooking_num())) {
                return i;
            }
        }
        // Failing here, instead of returning -1, puts the missing booking's number in the error.
        throw new AssertionError(num + " is not listed");
    }

    @Test
    public void toScheduleAndRepeatedBookingsListPageByPage() {
        repeatsOf107();
        Activity menu = TestCustomer.login();
        menu.findViewById(R.id.tv_to_schedule).performClick();
        Activity toSchedule = TestLogin.next(menu);
        // The first page holds 20 rows. Scrolling loads the rest, up to every to-schedule booking
        // of the customer, including the 21 repeats.
        RecyclerView rv = nextPage(list(toSchedule, 20), toScheduleCount());
        assertEquals("JX-R21", num(rv, at(rv, "JX-R21")));
        // the server's start in the account's zone, whatever the device's (the tests run in UTC)
        String start = store.booking(112).get("booking_start").getAsString().replace(' ', 'T');
        assertEquals(LocalDateTime.parse(start).format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy hh:mm a", Locale.US)),
                ((TextView) row(rv, at(rv, "JX-0112")).findViewById(R.id.tv_date)).getText().toString());

        // The related link on 107's row opens its series: the 21 copies with parent_id 107, 20 on
        // the first page and 21 after the next page loads.
        row(rv, at(rv, "JX-0107")).findViewById(R.id.tv_related_bookings).performClick();
        Activity related = TestLogin.next(toSchedule);
        assertEquals(related.getString(R.string.related_bookings), ((TextView) related.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView series = nextPage(list(related, 20), 21);
        assertEquals("JX-R21", num(series, at(series, "JX-R21")));
    }

    private static Activity openVisit(RecyclerView bookings, int row) {
        Activity list = (Activity) bookings.getContext();
        row(bookings, row).performClick();
        Activity booking = TestLogin.next(list);
        // Clicking the first visit row opens the visit, and the booking screen finishes itself on
        // the way.
        row(booking.findViewById(R.id.rv_visits), 0).findViewById(R.id.cv_bok_details).performClick();
        assertTrue(booking.isFinishing());
        return TestLogin.next(booking);
    }

    @Test
    public void customerOpensAVisitOfABookingFromItsList() {
        visitedNow();
        Activity menu = TestCustomer.login();
        menu.findViewById(R.id.tv_to_schedule).performClick();
        RecyclerView rv = list(TestLogin.next(menu), toScheduleCount());
        Activity later = openVisit(rv, at(rv, "JX-0107"));
        // Booking 107's visit is not today, so it opens the not-today screen, carrying 107 as
        // visit_id.
        assertEquals(NotTodayBookingDetailsActivity.class, later.getClass());
        assertEquals(107, later.getIntent().getIntExtra("visit_id", 0));
        assertEquals("JX-0107", ((TextView) later.findViewById(R.id.tv_booking_num)).getText().toString());
        assertFalse(((TextView) later.findViewById(R.id.tv_visit)).getText().toString().isEmpty());

        // JX-NOW's visit starts now in the company's zone, so it opens the today screen with visit
        // 950.
        Activity today = openVisit(rv, at(rv, "JX-NOW"));
        assertEquals(TodayBookingDetailsActivity.class, today.getClass());
        assertEquals(950, today.getIntent().getIntExtra("visit_id", 0));
        assertEquals(today.getString(R.string.customer_today_visit), ((TextView) today.findViewById(R.id.tv_title)).getText().toString());
    }
}
