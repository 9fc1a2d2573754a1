/*
 * Robolectric test that edits a booking's service quantity through EditServiceActivity and checks
 * that the booking screen's service list and the stored subtotal follow. shownTime binds the first
 * row of the first tab's services list into a fresh view and returns its time text.
 */
package au.jallemex.app.activity.bookingDetails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.db.table.Booking;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EditServiceTest extends JobTestCase {

    private static String shownTime(BookingDetailesActivityNew screen) {
        ListView services = screen.tabPagerFragmentAdapterBookingDetials.getItem(0).requireView().findViewById(R.id.lv_items);
        // With a null convert view, the adapter builds a new row from its current data, so the
        // text is current even before the list lays out again.
        View row = services.getAdapter().getView(0, null, services);
        return ((TextView) row.findViewById(R.id.tv_size_value)).getText().toString();
    }

    @Test
    public void editsServiceAndListShowsIt() {
        BookingDetailesActivityNew screen = openBooking(104);
        assertEquals("2 h 0 min", shownTime(screen));
        ListView services = screen.tabPagerFragmentAdapterBookingDetials.getItem(0).requireView().findViewById(R.id.lv_items);
        services.getAdapter().getView(0, null, services).findViewById(R.id.ll_details).performClick();
        TestLogin.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // The started-for-result intent is consumed here, and the same intent is handed back to
        // receiveResult so the result matches its request.
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        EditServiceActivity editor = Robolectric.buildActivity(EditServiceActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.et_quantity)).setText("5");
        editor.findViewById(R.id.tv_save).performClick();
        // The editor's result code and data are delivered to the booking screen by hand, which
        // makes the screen reload the service.
        shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestLogin.waitFor(() -> "5 h 0 min".equals(shownTime(screen)));
        // The new subtotal of 300 is 5 hours at 60 each.
        assertEquals(300, Booking.getByID(104).getSub_total(), 0.001);
    }
}
