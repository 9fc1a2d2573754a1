package au.jallemex.customer.activity;

import static au.jallemex.app.TestLogin.waitFor;
import static org.junit.Assert.assertEquals;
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
import au.jallemex.backend.Store;
import au.jallemex.customer.TestCustomer;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CustomerBookingsTest extends AppTestCase {
    private final Store store = TestBackend.start().store();
    private final List<JsonObject> repeats = new ArrayList<>();

    /** The server holds 21 repeats of the customer's booking JX-0107, all still to schedule. */
    private void repeatsOf107() {
        for (int i = 1; i <= 21; i++) {
            JsonObject b = store.booking(107).deepCopy();
            b.addProperty("id", 900 + i);
            b.addProperty("booking_num", "JX-R" + i);
            b.addProperty("parent_id", 107);
            b.addProperty("contractor_id", 0);
            repeats.add(b);
            store.table("bookings").add(b);
        }
    }

    @After
    public void removeRepeats() {
        repeats.forEach(store.table("bookings")::remove);
    }

    private static RecyclerView list(Activity a, int size) {
        RecyclerView rv = a.findViewById(R.id.rv_bookings);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == size);
        return rv;
    }

    private static RecyclerView nextPage(RecyclerView rv, int size) {
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        waitFor(() -> rv.getAdapter().getItemCount() == size);
        return rv;
    }

    /** The list's row at a position, scrolled into view (the next frames lay it out). */
    static View row(RecyclerView rv, int row) {
        for (int i = 0; i < 100 && rv.findViewHolderForAdapterPosition(row) == null; i++) {
            rv.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return rv.findViewHolderForAdapterPosition(row).itemView;
    }

    private static String num(RecyclerView rv, int row) {
        return ((TextView) row(rv, row).findViewById(R.id.tv_booking_num)).getText().toString();
    }

    @Test
    public void toScheduleAndRepeatedBookingsListPageByPage() {
        repeatsOf107();
        Activity menu = TestCustomer.login();
        menu.findViewById(R.id.tv_to_schedule).performClick();
        Activity toSchedule = TestLogin.next(menu);
        int toScheduleCount = (int) store.bookings().stream().filter(b -> b.get("customer_id").getAsInt() == 21
                && "To Schedule".equals(b.get("status").getAsString())).count(); // 22, with those that other tests booked
        RecyclerView rv = nextPage(list(toSchedule, 20), toScheduleCount);
        assertEquals("JX-R21", num(rv, 21));
        assertEquals("JX-0107", num(rv, 0));

        row(rv, 0).findViewById(R.id.tv_related_bookings).performClick();
        Activity related = TestLogin.next(toSchedule);
        assertEquals(related.getString(R.string.related_bookings), ((TextView) related.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView series = nextPage(list(related, 20), 21);
        assertEquals("JX-R21", num(series, 20));
    }
}
