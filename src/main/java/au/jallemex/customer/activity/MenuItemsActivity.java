/*
 * Builds the customer menu from the token and customer id stored at log-in, and lists the saved
 * addresses fetched from the server on a background thread. The map picker is started for two
 * purposes, told apart by request code: saving an address, after which the list is reloaded, or
 * choosing a booking's address, after which the service choice opens. Tapping a listed address
 * opens an edit dialog whose save and delete both reload the list.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.customer.dialog.CustomerMissingAddressForNewBookingDialog;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

/**
 * The logged-in customer's menu: book a service (first its address, picked on the map, then the
 * service), the bookings to schedule, the saved addresses
 * (home, work and others: picked on the map, opened to edit or delete) and log-out.
 */
public class MenuItemsActivity extends CustomerBaseActivity {
    /**
     * The two request codes let onActivityResult tell a saved-address pick from a booking-address
     * pick, since both open the same picker.
     */
    private static final int REQUEST_MAP = 555;
    private static final int REQUEST_BOOKING_ADDRESS = 556;
    /**
     * Holds the addresses in the same order as the adapter's rows, so a tapped row's position
     * indexes the matching address.
     */
    private final ArrayList<BookingAddress> addresses = new ArrayList<>();
    private ArrayAdapter<String> addressesAdapter;
    private String accessToken;
    private int customerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_menu_items);
        SharedPreferences sp = getSharedPreferences("CUSTOMER_SETTING", 0);
        // Read once here; with nothing stored they are "" and 0, and the address request is still
        // sent with them.
        accessToken = sp.getString("access_code", "");
        customerId = sp.getInt("customer_id", 0);
        // The picker with no place type puts the picked address into the booking being made.
        findViewById(R.id.tv_new_booking).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SearchAddressOnMapActivity.class), REQUEST_BOOKING_ADDRESS));
        findViewById(R.id.tv_to_schedule).setOnClickListener(v ->
                startActivity(new Intent(this, CustomerBookingsActivity.class).putExtra("status", "to_schedule")));
        findViewById(R.id.tv_home_address).setOnClickListener(v -> pickOnMap("home"));
        findViewById(R.id.tv_work_address).setOnClickListener(v -> pickOnMap("work"));
        findViewById(R.id.tv_add_address).setOnClickListener(v -> pickOnMap("add_saved_addresses"));
        findViewById(R.id.tv_logout).setOnClickListener(v -> {
            // The customer session is cleared before LoginActivity opens in a fresh task, so Back
            // can't reach this menu afterwards.
            CustomerUtils.customerLogoutWithoutRestart();
            startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
        ListView lvAddresses = findViewById(R.id.lv_addresses);
        addressesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lvAddresses.setAdapter(addressesAdapter);
        // Valid only while addresses and the adapter are refilled together, as loadAddresses does
        // on the UI thread.
        lvAddresses.setOnItemClickListener((parent, view, position, id) -> editAddress(addresses.get(position)));
        loadAddresses();
    }

    private void pickOnMap(String placeType) {
        Intent intent = new Intent(this, SearchAddressOnMapActivity.class);
        intent.putExtra("place_type", placeType);
        startActivityForResult(intent, REQUEST_MAP);
    }

    private void editAddress(BookingAddress address) {
        // Both dialog callbacks refetch the whole list instead of patching one row.
        CustomerMissingAddressForNewBookingDialog.getInstance(address, address.getLat(), address.getLon(), new OnSaveMissingAddress() {
            @Override
            public void onSave(String state, String line, BookingAddress bookingAddress) {
                loadAddresses();
            }

            @Override
            public void onDelete(int id) {
                loadAddresses();
            }
        }, 1, null, 0, 0, 0, "edit_saved_addresses").show(getSupportFragmentManager(), "edit_saved_address");
    }

    private void loadAddresses() {
        // Offline, the list is left unchanged and no message is shown.
        if (!MainApplication.isConnected) {
            return;
        }
        new Thread(() -> {
            MsgTypeResponse response = RequestWrapper.getCustomerAddresses(accessToken, customerId);
            // A failed or empty answer leaves the current list as it is; it is not cleared.
            if (response == null || response.getAddresses() == null) {
                return;
            }
            // Both the backing list and the rows are replaced on the UI thread, keeping them the
            // same length and order for the item click.
            runOnUiThread(() -> {
                addresses.clear();
                addresses.addAll(response.getAddresses());
                addressesAdapter.clear();
                for (BookingAddress address : addresses) {
                    addressesAdapter.add(label(address.getMarker_label()) + ": " + address.getAddressLine());
                }
            });
        }).start();
    }

    /** The label a person reads for a saved address's place type: Home, Work, or a saved address of another kind. */
    private String label(String placeType) {
        // The constant is the receiver, so a null place type falls through to the saved-address
        // label without an exception; matching ignores case, so "HOME" reads as Home.
        if ("home".equalsIgnoreCase(placeType)) {
            return getString(R.string.home);
        }
        if ("work".equalsIgnoreCase(placeType)) {
            return getString(R.string.work);
        }
        return getString(R.string.saved_address);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's own result code counts; backing out of the picker returns another code
        // and nothing happens.
        if (requestCode == REQUEST_MAP && resultCode == SearchAddressOnMapActivity.RESULT_CODE_MAP_ACTIVITY) {
            loadAddresses();
        } else if (requestCode == REQUEST_BOOKING_ADDRESS && resultCode == SearchAddressOnMapActivity.RESULT_CODE_MAP_ACTIVITY) {
            startActivity(new Intent(this, AllServicesActivity.class));
        }
    }
}
