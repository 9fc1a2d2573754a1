/*
 * Walks a customer through a new booking: the map picker, the service list, the location step and
 * the paged quote. It checks the running total after each answer and the booking the backend
 * saved. locationStep reuses CustomerAddressTest's position and geocoder, and returns once the
 * property-type spinner holds its four entries. row finds a row on the quote's current page by
 * matching a NewAttributeFragment's position to the pager's item. Waits use TestCustomer.until so
 * frames and pager scrolls run. The second test recreates the quote screen and checks that the
 * restored page still shows its attributes.
 */
package au.jallemex.customer.activity;

import static au.jallemex.customer.TestCustomer.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.customer.TestCustomer;
import au.jallemex.customer.fragment.NewAttributeFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The same geocoder shadow as the address tests, so the picked point is 1 George Street.
 */
@Config(shadows = CustomerAddressTest.StreetGeocoder.class)
public class CustomerNewBookingTest extends AppTestCase {

    /** The row of the quote's page on show. */
    private static View row(FragmentActivity quote, int row) {
        // A ViewPager keeps neighbouring pages' fragments alive too, so the fragment is chosen by
        // its fragment_position matching the current item, not by being found first.
        int page = ((androidx.viewpager.widget.ViewPager) quote.findViewById(R.id.vp_attributes)).getCurrentItem();
        for (Fragment f : quote.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewAttributeFragment && ((NewAttributeFragment) f).fragment_position == page && f.getView() != null) {
                RecyclerView rv = f.getView().findViewById(R.id.lv_new_attribute);
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(row);
                // Returns null while the row is not yet laid out, so callers poll with until.
                return holder == null ? null : holder.itemView;
            }
        }
        // Also null while no fragment for the current page has a view, for example during a page
        // change or a restore.
        return null;
    }

    private static void total(Activity quote, String price) {
        // The total is compared as text, so a value such as "150.00" must match the two-decimal
        // format exactly.
        until(() -> price.equals(((TextView) quote.findViewById(R.id.tv_total_price)).getText().toString()));
    }

    /** The customer picks the address on the map and the second service: its booking's location step. */
    private static Activity locationStep() {
        CustomerAddressTest.atCircularQuay();
        Activity menu = TestCustomer.login();
        menu.findViewById(R.id.tv_new_booking).performClick();
        // The request is kept so the picker's result can be delivered by hand, as in
        // CustomerAddressTest.
        Intent pick = shadowOf(menu).peekNextStartedActivityForResult().intent;
        Activity picker = TestLogin.next(menu);
        until(() -> ((TextView) picker.findViewById(R.id.tv_main_location)).getText().toString().startsWith("1 George Street"));
        picker.findViewById(R.id.rl_confirm_address).performClick();
        until(picker::isFinishing);
        shadowOf(menu).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Activity services = TestLogin.next(menu);
        ListView list = services.findViewById(R.id.lv_services);
        // Three services are listed, and position 1 picks the second.
        until(() -> list.getCount() == 3);
        shadowOf(list).performItemClick(1);
        Activity make = TestLogin.next(services);
        Spinner type = make.findViewById(R.id.customer_location_tab_spPropertyType);
        // The spinner's adapter is filled after the screen opens, so the step is returned only
        // once it holds all four property types.
        until(() -> type.getAdapter() != null && type.getAdapter().getCount() == 4);
        return make;
    }

    private static boolean shows(FragmentActivity quote, String attribute) {
        // Matches by prefix on the first row's attribute name, so "Gutter" matches any name that
        // starts with it.
        return row(quote, 0) != null && ((TextView) row(quote, 0).findViewById(R.id.tv_attribute_name)).getText().toString().startsWith(attribute);
    }

    @Test
    public void customerBooksGutterCleaningAtThePickedAddress() {
        Activity make = locationStep();
        Spinner type = make.findViewById(R.id.customer_location_tab_spPropertyType);
        EditText streetNo = make.findViewById(R.id.customer_booking_location_etBookingStrNo);
        EditText street = make.findViewById(R.id.customer_booking_location_etBookingStrName);
        assertEquals("1 George Street", streetNo.getText() + " " + street.getText());
        // With no street number and name and no latitude, the step says they are required and saves nothing.
        int saves = TestBackend.start().store().recorded("save-booking-data-by-customer").size();
        EditText lat = make.findViewById(R.id.ed_lat);
        String latitude = lat.getText().toString();
        streetNo.setText("");
        street.setText("");
        lat.setText("");
        make.findViewById(R.id.fb_next).performClick();
        assertEquals(make.getString(R.string.required),
                ((TextInputLayout) make.findViewById(R.id.customer_booking_location_tilBookingStrName)).getError().toString());
        assertEquals(make.getString(R.string.required), ((TextInputLayout) make.findViewById(R.id.til_lat)).getError().toString());
        // The latitude is restored so the valid attempt below has one.
        lat.setText(latitude);
        assertEquals(saves, TestBackend.start().store().recorded("save-booking-data-by-customer").size());
        streetNo.setText("1");
        street.setText("George Street");
        // Position 1 is stored as property type "House", as checked at the end.
        type.setSelection(1);
        until(() -> type.getSelectedItemPosition() == 1);
        make.findViewById(R.id.fb_next).performClick();
        until(() -> shadowOf(make).peekNextStartedActivity() != null);

        FragmentActivity quote = (FragmentActivity) TestLogin.next(make);
        total(quote, "150.00"); // one job at the first rate, single storey
        quote.findViewById(R.id.fb_next).performClick();
        until(() -> shows(quote, "Gutter"));
        ((EditText) row(quote, 0).findViewById(R.id.et_value)).setText("10");
        total(quote, "175.00");
        quote.findViewById(R.id.fb_next).performClick();
        until(() -> shows(quote, "Extras"));
        RecyclerView values = row(quote, 0).findViewById(R.id.rv_values);
        until(() -> values.findViewHolderForAdapterPosition(0) != null);
        // Picking the first Extras value adds 15.00, bringing the total to 190.00.
        values.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_container).performClick();
        total(quote, "190.00");
        quote.findViewById(R.id.fb_next).performClick();
        // The last next saves the booking, then the quote screen finishes and shows a toast.
        until(quote::isFinishing);
        assertEquals("The booking was saved", ShadowToast.getTextOfLatestToast());

        // Takes the last booking in the store with an id of 10000 or more as the one just saved.
        // The reduce (a, b) -> b keeps the final element.
        JsonObject booking = TestBackend.start().store().bookings().stream().filter(b -> b.get("id").getAsInt() >= 10000)
                .reduce((a, b) -> b).get();
        assertEquals("George Street", booking.get("street_address").getAsString());
        assertEquals("House", booking.get("property_type").getAsString());
        // The server's qoute field holds the quoted total, which must equal the 190.00 shown.
        assertEquals(190.0, booking.get("qoute").getAsDouble(), 0.001);
        assertEquals(21, booking.getAsJsonArray("bookingService").get(0).getAsJsonObject().get("serviceRateID").getAsInt());
    }

    @Test
    public void aQuotePageRestoredWithItsScreenShowsItsAttributes() {
        Activity make = locationStep();
        Spinner type = make.findViewById(R.id.customer_location_tab_spPropertyType);
        type.setSelection(1);
        until(() -> type.getSelectedItemPosition() == 1);
        make.findViewById(R.id.fb_next).performClick();
        until(() -> shadowOf(make).peekNextStartedActivity() != null);
        FragmentActivity quote = (FragmentActivity) TestLogin.next(make);
        total(quote, "150.00");
        quote.findViewById(R.id.fb_next).performClick();
        until(() -> shows(quote, "Gutter"));

        // TestLogin.restored recreates the quote screen, so the pager and its page fragments come
        // back from saved state.
        FragmentActivity again = TestLogin.restored(quote);
        // shows still works here because row looks up fragments afresh on the new activity.
        until(() -> shows(again, "Gutter"));
    }
}
