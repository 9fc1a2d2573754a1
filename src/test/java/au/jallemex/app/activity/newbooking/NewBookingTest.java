/*
 * Walks a contractor through making a booking from the dashboard, and through the profile's
 * business addresses, checking screens, prices and the rows stored by the test backend. The
 * private helpers build on each other: dashboard logs in, quote fills the address dialog and picks
 * a service, atExtras answers the first two quote pages, answered finishes the quote and opens
 * MakeBookingActivity, and withSecondAddress adds a second address there. The main looper is idled
 * after taps because the screens post their work, and waitFor covers work that completes later.
 * Rows a test adds to the shared store are taken out again in finally blocks or by the test
 * itself.
 */
package au.jallemex.app.activity.newbooking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.CalendarActivityTest;
import au.jallemex.app.adapter.newbooking.AttributeServiceAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.fragment.newbooking.AttributeEstimateFragment;
import au.jallemex.app.fragment.newbooking.CustomerLocationFragment;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;
import au.jallemex.app.service.UploadImageService;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;

/**
 * The field worker's new booking: the address dialog opens the services, a service's quote page
 * by page, then the booking's address, overview, photos and instructions.
 */
public class NewBookingTest extends AppTestCase {

    /**
     * Logs the contractor in, waits until the log-in screen has started another screen, and
     * returns that screen.
     */
    private static Activity dashboard() {
        Activity hello = TestLogin.contractor();
        TestLogin.waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
        return TestLogin.next(hello);
    }

    /**
     * Runs the tasks queued on the main looper, so posted UI work such as fragment transactions
     * has happened before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps (a control or a row) and returns the dialog the screen then shows under the tag. */
    private static Dialog tapForDialog(Activity on, Runnable tap, String tag) {
        // The idle lets the dialog fragment's pending transaction commit; without it
        // findFragmentByTag returns null and the cast chain throws.
        tap.run();
        idle();
        return ((DialogFragment) ((FragmentActivity) on).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void type(Object screen, int id, String text) {
        // Works for both dialogs and activities because each looks up its own views; the view must
        // be an EditText or the cast throws.
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        ((EditText) view).setText(text);
    }

    /** Types the point (looked up when the field is left) and the street into the address dialog. */
    private static void typeAddress(Dialog dialog, String streetName) {
        // Focus goes to the latitude field first, so that moving it to the street number
        // afterwards counts as leaving the point fields; the idle runs whatever that focus change
        // queued before the street fields are typed.
        dialog.findViewById(R.id.ed_lat).requestFocus();
        type(dialog, R.id.ed_lat, "-33.8688");
        type(dialog, R.id.ed_lon, "151.2093");
        dialog.findViewById(R.id.ed_street_number).requestFocus();
        idle();
        type(dialog, R.id.ed_street_number, "12");
        type(dialog, R.id.ed_street_name, streetName);
        type(dialog, R.id.ed_suburb, "Sydney");
        type(dialog, R.id.ed_post_code, "2000");
        type(dialog, R.id.ed_state, "NSW");
    }

    private static GetQuoteActivity quote() {
        // Service position 0 is the first row of the category list.
        return quote(0);
    }

    /** The booking's address given in the dialog, then a service (0: Window cleaning) to quote. */
    private static GetQuoteActivity quote(int service) {
        Activity dashboard = dashboard();
        Dialog dialog = tapForDialog(dashboard, dashboard.findViewById(R.id.tv_new_booking)::performClick, "MissingAddressForNewBookingDialog");
        // a new booking starts with no address and nothing to delete
        assertEquals("", ((TextView) dialog.findViewById(R.id.ac_address)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_delete).getVisibility());
        typeAddress(dialog, "Smith St");
        // Saving the filled dialog starts the category screen.
        dialog.findViewById(R.id.tv_save).performClick();
        Activity categories = TestLogin.next(dashboard);
        ListView list = categories.findViewById(R.id.lv_categories);
        // The categories arrive after the screen opens, so the test waits for a non-empty adapter
        // before clicking a row by its position.
        TestLogin.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(service);
        GetQuoteActivity quote = (GetQuoteActivity) TestLogin.next(categories);
        // The pager's adapter is also set later; the idle afterwards lets its first page attach,
        // so page() has a view.
        TestLogin.waitFor(() -> quote.viewPager.getAdapter() != null);
        idle();
        return quote;
    }

    private static View page(GetQuoteActivity quote) {
        // Looks up the fragment for the pager's current position through the adapter, so it reads
        // whichever quote page is on show.
        return ((AttributeServiceAdapter) quote.viewPager.getAdapter()).getFragment(quote.viewPager.getCurrentItem()).getView();
    }

    private static void next(Activity screen) {
        // Tapping next and then idling moves the pager, or the booking step, on before the caller
        // looks at the new page.
        screen.findViewById(R.id.fb_next).performClick();
        idle();
    }

    /** Answers the quote's first pages (2 hours, double storey): its third page, the extras, is on show. */
    private static GetQuoteActivity atExtras() {
        GetQuoteActivity quote = quote();
        ((EditText) page(quote).findViewById(R.id.et_attribute_value)).setText("2");
        next(quote);
        ((Spinner) page(quote).findViewById(R.id.sp_attribute_value)).setSelection(2);
        // With 2 hours and storey choice 2 the total reads 150.00; waiting on that shows the price
        // was worked out before moving on.
        TestLogin.waitFor(() -> quote.tv_total_price.getText().toString().equals("150.00"));
        next(quote);
        return quote;
    }

    /** Answers the quote (2 hours, double storey, fly screens) and goes on to the booking's steps. */
    private static MakeBookingActivity answered() {
        GetQuoteActivity quote = atExtras();
        ((CheckBox) page(quote).findViewById(R.id.cb_attribute_value)).setChecked(true);
        // Ticking fly screens raises the total from 150.00 to 170.00.
        TestLogin.waitFor(() -> quote.tv_total_price.getText().toString().equals("170.00"));
        // The first next leaves the extras page for the estimate page (index 3 of 4), and the
        // second leaves the quote for MakeBookingActivity.
        next(quote);
        next(quote);
        MakeBookingActivity make = (MakeBookingActivity) TestLogin.next(quote);
        // The property type spinner fills after the screen opens, so the test waits until it holds
        // more than one entry.
        TestLogin.waitFor(() -> ((Spinner) make.findViewById(R.id.customer_location_tab_spPropertyType)).getCount() > 1);
        return make;
    }

    private static String error(Activity screen, int layout) {
        // Null when the layout shows no error, otherwise its text, so asserts can compare it with
        // a string resource.
        CharSequence error = ((TextInputLayout) screen.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void attributesArePricedPageByPageAndAnEmptyRequiredOneStopsNext() {
        GetQuoteActivity quote = quote();
        View next = quote.findViewById(R.id.fb_next);
        // Window cleaning has four pages: hours, storeys, extras and the estimate.
        assertEquals(4, quote.viewPager.getAdapter().getCount());
        EditText hours = page(quote).findViewById(R.id.et_attribute_value);
        assertEquals("1", hours.getText().toString());
        // Clearing the required hours hides next at once, and typing a value brings it back, with
        // no page change in between.
        hours.setText("");
        assertEquals(View.GONE, next.getVisibility());
        hours.setText("2");
        assertEquals(View.VISIBLE, next.getVisibility());
        next(quote);
        // Storeys is required and has no choice yet
        assertEquals(1, quote.viewPager.getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());
        ((Spinner) page(quote).findViewById(R.id.sp_attribute_value)).setSelection(2);
        TestLogin.waitFor(() -> quote.tv_total_price.getText().toString().equals("150.00"));
        // Choosing a storey both prices the quote and shows next again.
        assertEquals(View.VISIBLE, next.getVisibility());
        next(quote);
        ((CheckBox) page(quote).findViewById(R.id.cb_attribute_value)).setChecked(true);
        TestLogin.waitFor(() -> quote.tv_total_price.getText().toString().equals("170.00"));
        next(quote);
        // The estimate, the last page, shows the same 170.00 total as the bar.
        TestLogin.waitFor(() -> ((TextView) page(quote).findViewById(R.id.tv_estimate_price)).getText().toString().equals("170.00"));
    }

    @Test
    public void aOneOffServiceNeedsItsRateBeforeNext() {
        // Service position 1 opens on a required rate list instead of hours.
        GetQuoteActivity quote = quote(1);
        View next = quote.findViewById(R.id.fb_next);
        Spinner rates = page(quote).findViewById(R.id.sp_attribute_value);
        assertEquals("Double storey", rates.getItemAtPosition(2));
        assertEquals(View.GONE, next.getVisibility());
        rates.setSelection(2);
        // Double storey prices this service at 220.00, and next only shows once it is chosen.
        TestLogin.waitFor(() -> quote.tv_total_price.getText().toString().equals("220.00"));
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    /** The location step with the company's second address offered (the contractor's log-in does not carry that setting). */
    private static MakeBookingActivity withSecondAddress() {
        MakeBookingActivity make = answered();
        make.findViewById(R.id.ll_add_more_address).performClick();
        return make;
    }

    @Test
    public void theMapPickersAnswerReachesTheLocationStep() {
        MakeBookingActivity make = withSecondAddress();
        make.findViewById(R.id.tv_pick_by_2map).performClick();
        // Peeked rather than taken, so the same intent can be handed to receiveResult, which
        // matches a result to its request by that intent.
        Intent pick = shadowOf(make).peekNextStartedActivityForResult().intent;
        Activity map = TestLogin.next(make);
        map.findViewById(R.id.rl_confirm_address).performClick();
        TestLogin.waitFor(map::isFinishing);
        // The confirmed address comes back in the map screen's result intent and is passed to the
        // location step by hand, because Robolectric does not deliver results between screens.
        Intent picked = shadowOf(map).getResultIntent();
        shadowOf(make).receiveResult(pick, shadowOf(map).getResultCode(), picked);
        BookingAddress second = (BookingAddress) picked.getSerializableExtra("bookingAddress");
        assertEquals(2, second.getId());
        // The picked address's latitude, turned into a string the same way, fills the second
        // latitude field.
        assertEquals("" + second.getLat(), ((TextView) make.findViewById(R.id.ed2_lat)).getText().toString());
    }

    @Test
    public void addressAndPropertyTypeWithASecondAddress() {
        MakeBookingActivity make = withSecondAddress();
        // The address typed in the dialog fills the location step; the text ends with a space.
        assertEquals("12 Smith St NSW 2000 ", ((TextView) make.findViewById(R.id.customer_location_tab_tv_address)).getText().toString());

        // Blanking the street number, street name and latitude keeps next from leaving the
        // location step.
        type(make, R.id.customer_booking_location_etBookingStrNo, "");
        type(make, R.id.customer_booking_location_etBookingStrName, "");
        type(make, R.id.ed_lat, "");
        next(make);
        assertEquals(make.getString(R.string.required), error(make, R.id.customer_booking_location_tilBookingStrName));
        assertEquals(make.getString(R.string.required), error(make, R.id.til_lat));
        // The location step's tap-to-edit view is still there and the overview's service list is
        // not, so next did not move on.
        assertTrue(make.findViewById(R.id.customer_location_tab_tvTapToEdit) != null
                && make.findViewById(R.id.rv_booking_services) == null);

        type(make, R.id.customer_booking_location_etBookingStrNo, "14");
        type(make, R.id.customer_booking_location_etBookingStrName, "Smith St");
        type(make, R.id.ed_lat, "-33.8688");
        ((Spinner) make.findViewById(R.id.customer_location_tab_spPropertyType)).setSelection(1);
        // The second address starts with this marker label, which is saved with it.
        assertEquals("Second address", ((TextView) make.findViewById(R.id.customer_location_tab_et_2marker_label)).getText().toString());
        type(make, R.id.customer_location_tab_et2StrNo, "3");
        type(make, R.id.customer_location_tab_et2StrName, "King St");
        next(make);
        assertTrue(make.findViewById(R.id.rv_booking_services) != null);
        // Utils.newBooking holds the booking being built and is filled from the location step once
        // next goes through.
        assertEquals("1", Utils.newBooking.getBookingPropertyTypeId());
        assertEquals("14", Utils.newBooking.getBookingStreetNumber());
        // Index 1 of the booking's address list is the second address.
        BookingAddress second = Utils.newBooking.getBookingAddresses().get(1);
        assertEquals("Second address 3 King St", second.getMarker_label() + " " + second.getStreet_number() + " " + second.getStreet_address());
    }

    @Test
    public void overviewPhotosAndInstructionsGoWithTheBooking() throws Exception {
        MakeBookingActivity make = answered();
        // From the location step, the first next opens the overview of the quoted services.
        next(make);
        RecyclerViewText overview = new RecyclerViewText(make);
        assertEquals("1. Window cleaning $170.00", overview.text(R.id.tv_service_name) + " " + overview.text(R.id.tv_price));
        assertEquals("$170.00", ((TextView) make.findViewById(R.id.tv_total_price)).getText().toString());
        // The second next goes on to the photos and instructions step.
        next(make);

        make.findViewById(R.id.tv_add_photo).performClick();
        Intent pick = shadowOf(make).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's answer is handed back by hand as a file URI, and the grid then holds one
        // photo.
        shadowOf(make).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/gate.jpg")));
        GridView photos = make.findViewById(R.id.gv_photos);
        assertEquals(1, photos.getAdapter().getCount());
        // a photo not uploaded yet can be removed from its full view
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.iv_photo).performClick();
        // Peeked so that the full view's result can be matched back to this request below.
        Intent full = shadowOf(make).peekNextStartedActivityForResult().intent;
        Activity image = TestLogin.next(make);
        // The full view numbers the photo as 1 of 1 through the new_booking_image_of string.
        assertEquals(image.getString(R.string.new_booking_image_of, 1, 1), ((TextView) image.findViewById(R.id.tv_img_num)).getText().toString());
        image.findViewById(R.id.tv_delete_image).performClick();
        // Passing the full view's result back is what removes the photo from the grid.
        shadowOf(make).receiveResult(full, shadowOf(image).getResultCode(), shadowOf(image).getResultIntent());
        assertEquals(0, photos.getAdapter().getCount());
        // the photo kept goes to the server once the booking is saved
        File gate = new File(make.getCacheDir(), "gate.jpg");
        Files.write(gate.toPath(), new byte[]{7, 8, 9});
        make.findViewById(R.id.tv_add_photo).performClick();
        pick = shadowOf(make).getNextStartedActivityForResult().intent;
        shadowOf(make).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gate)));
        type(make, R.id.et_instructions, "Gate code 1234");

        JsonArray bookings = TestBackend.start().store().table("bookings");
        // The new booking is appended after the rows already there, so its index is the old size.
        int before = bookings.size();
        // Cleared so that getNextStartedService below returns a service started by the save.
        shadowOf(make.getApplication()).clearStartedServices();
        next(make);
        TestLogin.waitFor(make::isFinishing);
        JsonObject saved = bookings.get(before).getAsJsonObject();
        try {
            assertEquals("Gate code 1234", saved.get("description").getAsString());
            assertEquals("Smith St", saved.get("street_address").getAsString());
            assertEquals(170.0, saved.getAsJsonArray("bookingService").get(0).getAsJsonObject().get("total").getAsDouble(), 0);
            Intent upload = shadowOf(make).getNextStartedService();
            // Robolectric does not run started services, so the upload service is built and
            // started by hand with the captured intent, and the test waits until it stops itself.
            ShadowService service = shadowOf(Robolectric.buildService(UploadImageService.class, upload).create().startCommand(0, 1).get());
            TestLogin.waitFor(service::isStoppedBySelf);
            String url = saved.getAsJsonArray("images").get(0).getAsJsonObject().get("image").getAsString();
            // The stored image URL ends in the name under which the store keeps the file's bytes.
            assertArrayEquals(new byte[]{7, 8, 9}, TestBackend.start().store().file(url.substring(url.lastIndexOf('/') + 1)));
        } finally {
            // The saved booking is taken out of the shared bookings table even when an assert
            // throws.
            bookings.remove(saved);
        }
    }

    @Test
    public void fixedBusinessLocationIsAddedEditedAndDeletedFromTheProfile() {
        Activity profile = CalendarActivityTest.fromBottomBar(R.id.bottom_nav_profile);
        ViewGroup list = profile.findViewById(R.id.activity_profile_llBusinessAddresses);
        // The profile opens with the seeded business address as its first row.
        assertEquals("1 George Street NSW 2000", rowText(list, 0));
        // The live server list, not a copy, so the add, edit and delete below show up in it
        // directly.
        JsonArray held = TestBackend.start().store().users().get(0).getAsJsonObject("profile").getAsJsonArray("business_addresses");
        Dialog add = tapForDialog(profile, profile.findViewById(R.id.activity_profile_tvAddBusinessAddress)::performClick, "add_business_address");
        assertEquals(View.GONE, add.findViewById(R.id.ll_delete).getVisibility());
        add.findViewById(R.id.tv_save).performClick();
        // Saving with no point typed shows the latitude and longitude error and leaves the dialog
        // open.
        assertEquals(View.VISIBLE, add.findViewById(R.id.tv_lat_lon_error).getVisibility());
        typeAddress(add, "Depot Rd");
        add.findViewById(R.id.tv_save).performClick();
        // Waits until the new row is listed and the dialog has closed.
        TestLogin.waitFor(() -> list.getChildCount() == 2 && !add.isShowing());
        assertEquals("12 Depot Rd NSW 2000", rowText(list, 1));
        // both rows stand above the working hours and services
        idle();
        int[] second = new int[2];
        int[] services = new int[2];
        list.getChildAt(1).getLocationOnScreen(second);
        profile.findViewById(R.id.activity_profile_fragmentContainer).getLocationOnScreen(services);
        // The on-screen y of the second row plus its height is the row's bottom edge, which is
        // compared with the top y of the fragment container.
        assertTrue(second[1] + list.getChildAt(1).getHeight() <= services[1]);
        // The new server row is the last one, and its id matches the second local business
        // address.
        JsonObject row = held.get(held.size() - 1).getAsJsonObject();
        assertEquals("12 Depot Rd NSW 2000", row.get("address").getAsString());
        assertEquals(row.get("id").getAsInt(), BusinessAddress.getAll().get(1).getId());

        // Tapping a row opens the edit dialog, filled from that address.
        Dialog edit = tapForDialog(profile, list.getChildAt(1)::performClick, "edit_business_address");
        assertEquals("Depot Rd", ((TextView) edit.findViewById(R.id.ed_street_name)).getText().toString());
        type(edit, R.id.ed_street_name, "Yard Lane");
        edit.findViewById(R.id.tv_save).performClick();
        TestLogin.waitFor(() -> "12 Yard Lane NSW 2000".equals(rowText(list, 1)));
        // The edit changes the same server object in place.
        assertEquals("Yard Lane", row.get("street_address").getAsString());

        Dialog delete = tapForDialog(profile, list.getChildAt(1)::performClick, "edit_business_address");
        // Delete asks for confirmation in an AlertDialog, and its positive button confirms it.
        delete.findViewById(R.id.ll_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestLogin.waitFor(() -> list.getChildCount() == 1);
        // Once deleted, the row is gone from the server list and the profile shows one row again.
        assertTrue(!held.contains(row));
    }

    @Test
    public void aBusinessLocationDialogRestoredWithItsScreenStillSavesToTheServer() {
        Activity profile = CalendarActivityTest.fromBottomBar(R.id.bottom_nav_profile);
        JsonArray held = TestBackend.start().store().users().get(0).getAsJsonObject("profile").getAsJsonArray("business_addresses");
        int before = held.size();
        tapForDialog(profile, profile.findViewById(R.id.activity_profile_tvAddBusinessAddress)::performClick, "add_business_address");
        // The dialog is then fetched from the screen that TestLogin.restored returns, not from the
        // first one.
        Activity again = TestLogin.restored(profile);
        idle();
        Dialog add = ((DialogFragment) ((FragmentActivity) again).getSupportFragmentManager().findFragmentByTag("add_business_address")).getDialog();
        typeAddress(add, "Depot Rd");
        add.findViewById(R.id.tv_save).performClick();
        // Whatever the asserts do, the finally block trims the server list back to its old size.
        try {
            // Exactly one address reaches the server and the dialog closes.
            TestLogin.waitFor(() -> held.size() == before + 1 && !add.isShowing());
            assertEquals("12 Depot Rd NSW 2000", held.get(before).getAsJsonObject().get("address").getAsString());
            // Saving from the restored dialog starts no other screen.
            assertNull(shadowOf(again).getNextStartedActivity());
        } finally {
            while (held.size() > before) held.remove(before);
        }
    }

    @Test
    public void aQuoteRestoredOnItsLastPagesShowsThem() {
        // The quote was left on the extras page, index 2, before being restored.
        GetQuoteActivity again = TestLogin.restored(atExtras());
        TestLogin.waitFor(() -> again.viewPager.getAdapter() != null);
        idle();
        assertEquals(2, again.viewPager.getCurrentItem());
        boolean estimate = false, extras = false;
        // Both the estimate fragment and the page 2 attribute fragment must be among the restored
        // fragments, each with a view.
        for (Fragment shown : again.getSupportFragmentManager().getFragments()) {
            if (shown instanceof AttributeEstimateFragment) {
                estimate = true;
                assertEquals("Window cleaning", ((TextView) shown.requireView().findViewById(R.id.tv_estimate_service)).getText().toString());
            } else if (shown instanceof NewAttributeFragment && ((NewAttributeFragment) shown).fragment_position == 2) {
                extras = true;
                assertNotNull(shown.requireView().findViewById(R.id.cb_attribute_value));
            }
        }
        assertTrue(estimate && extras);
    }

    private static String rowText(ViewGroup list, int position) {
        // Each business address row is read as a single TextView.
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    /** The texts of the first row of the overview's service list. */
    private static final class RecyclerViewText {
        /**
         * The service list's first child, captured when the helper is made.
         */
        private final View row;

        RecyclerViewText(Activity screen) {
            // Only child 0, the first laid-out row, is read.
            row = ((androidx.recyclerview.widget.RecyclerView) screen.findViewById(R.id.rv_booking_services)).getChildAt(0);
        }

        String text(int id) {
            return ((TextView) row.findViewById(id)).getText().toString();
        }
    }
}
