/*
 * Exercises the customer's saved addresses and the map picker, using a fixed device position and a
 * shadowed geocoder. atCircularQuay grants location permissions, enables GPS and sets the last
 * known fix. StreetGeocoder answers every lookup with one George Street address whose country code
 * a test may change. One test picks a home address, checks it in the menu list and in the server's
 * profile, then deletes it. The other sets the code to NZ and checks that the picker will not
 * confirm.
 */
package au.jallemex.customer.activity;

import static au.jallemex.app.TestLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.customer.TestCustomer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The shadow replaces Geocoder.getFromLocation for every test in this class, so no real geocoding
 * runs.
 */
@Config(shadows = CustomerAddressTest.StreetGeocoder.class)
public class CustomerAddressTest extends AppTestCase {

    /** The device's geocoder: every point here is on George Street, in the country given (Australia unless a test says). */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * This field is static and shared by all tests, so a test that changes it must set it back
         * to AU, as the finally below does.
         */
        static String country = "AU";

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.US);
            a.setAddressLine(0, "1 George Street, Sydney NSW 2000");
            a.setSubThoroughfare("1");
            a.setThoroughfare("George Street");
            a.setLocality("Sydney");
            a.setPostalCode("2000");
            a.setAdminArea("NSW");
            // Only the country code follows the field. The country name stays Australia even after
            // the code changes.
            a.setCountryCode(country);
            a.setCountryName("Australia");
            return Collections.singletonList(a);
        }
    }

    /** The device stands at Circular Quay with its GPS on. */
    static void atCircularQuay() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so reading the location raises no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.8610);
        here.setLongitude(151.2110);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    static JsonArray saved() {
        // Reads the store user with id 21, the same id CustomerBookingsTest counts bookings for.
        JsonObject customer = TestBackend.start().store().find("users", "id", 21);
        return customer.getAsJsonObject("profile").getAsJsonArray("addresses");
    }

    @Test
    public void customerPicksHomeOnTheMapThenDeletesIt() {
        atCircularQuay();
        FragmentActivity menu = (FragmentActivity) TestCustomer.login();
        ListView list = menu.findViewById(R.id.lv_addresses);
        // The menu shows one address row before home is picked, and the pick raises it to two.
        waitFor(() -> list.getCount() == 1);

        menu.findViewById(R.id.tv_home_address).performClick();
        // The request intent is kept because receiveResult needs that same request to deliver the
        // picker's result.
        Intent pick = shadowOf(menu).peekNextStartedActivityForResult().intent;
        FragmentActivity picker = (FragmentActivity) TestLogin.next(menu);
        TextView label = picker.findViewById(R.id.tv_main_location);
        // Waiting for the label ensures the geocoded address has arrived before confirming.
        waitFor(() -> label.getText().toString().equals("1 George Street, Sydney NSW 2000"));
        picker.findViewById(R.id.rl_confirm_address).performClick();
        waitFor(picker::isFinishing);
        // Robolectric does not pass an activity's result back by itself, so the picker's result
        // code and intent are delivered to the menu by hand.
        shadowOf(menu).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> list.getCount() == 2);
        // The row shows the home label, a colon, then street number, street, locality, state and
        // postcode separated by spaces, without the geocoder's comma.
        assertEquals(menu.getString(R.string.home) + ": 1 George Street Sydney NSW 2000", list.getItemAtPosition(1));
        JsonObject stored = saved().get(1).getAsJsonObject();
        assertEquals("George Street", stored.get("street_address").getAsString());
        // The comparison allows 0.001 of difference, so the stored latitude only needs to match
        // the fix at -33.8610 to three places.
        assertEquals(-33.8610, stored.get("lat").getAsDouble(), 0.001);

        shadowOf(list).performItemClick(1);
        // Idling the main looper lets the click's fragment transaction commit, so the fragment can
        // be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment edit = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("edit_saved_address");
        edit.getDialog().findViewById(R.id.ll_delete).performClick();
        // Deletion goes ahead only through the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 1);
        // The delete reached the server: the profile holds one address again.
        assertEquals(1, saved().size());
    }

    @Test
    public void aPointOutsideTheCountryCannotBeConfirmed() {
        atCircularQuay();
        // NZ makes the geocoder report a country other than AU for the same point.
        StreetGeocoder.country = "NZ";
        try {
            Activity menu = TestCustomer.login();
            menu.findViewById(R.id.tv_work_address).performClick();
            Activity picker = TestLogin.next(menu);
            ViewGroup root = picker.findViewById(R.id.rlroot);
            String tip = picker.getString(R.string.app_name) + " " + picker.getString(R.string.does_not_operate_in_this_area);
            // The refusal appears as a TextView added last to the picker's root. The test polls
            // that last child until it holds the app name followed by the not-operating text.
            waitFor(() -> root.getChildAt(root.getChildCount() - 1) instanceof TextView
                    && tip.equals(((TextView) root.getChildAt(root.getChildCount() - 1)).getText().toString()));
            assertFalse(picker.findViewById(R.id.rl_confirm_address).isEnabled());
        } finally {
            StreetGeocoder.country = "AU";
        }
    }
}
