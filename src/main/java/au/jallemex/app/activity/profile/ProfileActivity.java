/*
 * Shows and edits a contractor profile across several screens. onCreate wires the links, draws the
 * business locations stored on the device, then loads the profile on a worker thread. The loaded
 * profile goes into the shared ProfileSignelton. From there setCompleteness reads it, on load, on
 * every resume and on every result from a child page, so the figure follows edits made elsewhere.
 * The working hours and services fragment is added only after a profile has arrived.
 */
package au.jallemex.app.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.dialog.newbooking.MissingAddressForNewBookingDialog;
import au.jallemex.app.fragment.profilefragments.WorkingHourContractorServicesFragment;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.BottomNavigation;

/**
 * The contractor's profile: loads it from the server into ProfileSignelton, shows how complete it
 * is, opens the contact, social network and Google Calendar pages, lists the fixed business
 * locations (add, edit, delete), and holds the working hours and services list.
 */
public class ProfileActivity extends BaseActivity {

    private TextView tvCompleteness;
    private ProgressBar pbLoading;
    private BottomNavigation bottomBar;
    private LinearLayout llBusinessAddresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        tvCompleteness = findViewById(R.id.activity_profile_tvCompleteness);
        pbLoading = findViewById(R.id.activity_profile_pbLoading);
        bottomBar = findViewById(R.id.bottom_nav);
        // Request codes 1 and 2 mark the contact and social network pages, though onActivityResult
        // handles every result the same way.
        findViewById(R.id.activity_profile_tvContact).setOnClickListener(v ->
                startActivityForResult(new Intent(this, UpdateContactActivity.class), 1));
        findViewById(R.id.activity_profile_tvSocialNetworks).setOnClickListener(v ->
                startActivityForResult(new Intent(this, AddEditSocialNetworksActivity.class), 2));
        findViewById(R.id.activity_profile_tvGoogleCalendar).setOnClickListener(v -> {
            Intent intent = new Intent(this, GoogleCalendarActivity.class);
            // The page URL carries the logged-in user's id and access token as query parameters,
            // and a fixed user_role of contractor.
            intent.putExtra("url", RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE + "/settings/user-info/google-calendar/"
                    + MainApplication.getLoginUser().getUser_id() + "?access_token=" + MainApplication.getLoginUser().getAccess_token()
                    + "&user_role=contractor");
            startActivity(intent);
        });
        llBusinessAddresses = findViewById(R.id.activity_profile_llBusinessAddresses);
        findViewById(R.id.activity_profile_tvAddBusinessAddress).setOnClickListener(v -> openBusinessAddress(null, "add_business_address"));
        // Drawn from the device copy first, so the list shows before and independently of the
        // profile request.
        showBusinessAddresses();
        loadProfile();
    }

    /** Lists the fixed business locations stored on the device; a row opens its edit. */
    private void showBusinessAddresses() {
        // Removing every row before adding keeps repeated redraws, after each save or delete, from
        // duplicating rows.
        llBusinessAddresses.removeAllViews();
        for (BusinessAddress address : BusinessAddress.getAll()) {
            TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, llBusinessAddresses, false);
            // Shown as street number, street, state and postcode separated by single spaces.
            row.setText(address.getStreet_number() + " " + address.getStreet_address() + " " + address.getState() + " " + address.getPostcode());
            row.setOnClickListener(v -> openBusinessAddress(address, "edit_business_address"));
            llBusinessAddresses.addView(row);
        }
    }

    /**
     * Adds (no address) or edits and deletes a fixed business location at the server; the list
     * follows what the server saved or deleted.
     */
    private void openBusinessAddress(BusinessAddress address, String placeType) {
        // When adding there is no address, so the dialog gets 0, 0 as its starting coordinates and
        // a null address.
        MissingAddressForNewBookingDialog.getInstance(address != null ? address.getLat() : 0, address != null ? address.getLon() : 0,
                address, new OnSaveMissingAddress() {
                    @Override
                    public void onSave(String state, String line, BookingAddress saved) {
                        // The dialog's saved address is written to the device store, then the
                        // whole list is redrawn from that store.
                        BusinessAddress.save(saved);
                        // runOnUiThread runs at once when already on the UI thread and posts
                        // otherwise, so the redraw is safe whichever thread calls back.
                        runOnUiThread(() -> showBusinessAddresses());
                    }

                    @Override
                    public void onDelete(int id) {
                        // The device copy is removed by id and the list redrawn, so the row
                        // disappears after the dialog reports the delete.
                        BusinessAddress.delete(id);
                        runOnUiThread(() -> showBusinessAddresses());
                    }
                }, placeType).show(getSupportFragmentManager(), placeType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottomBar.setSelectedItem();
        // Re-read on every resume because the child pages can change what is cached in
        // ProfileSignelton.
        setCompleteness();
    }

    /**
     * Fetches the profile, keeps it in ProfileSignelton and then shows the working hours and
     * services list.
     */
    private void loadProfile() {
        pbLoading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            ProfileResponse profile = RequestWrapper.getProfile();
            runOnUiThread(() -> {
                pbLoading.setVisibility(View.GONE);
                // The spinner is hidden first, so it also goes away when the request fails or the
                // screen is closing; nothing else changes then.
                if (profile == null || isFinishing()) {
                    return;
                }
                ProfileSignelton.INSTANCE.setProfileResponse(profile);
                setCompleteness();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.activity_profile_fragmentContainer, new WorkingHourContractorServicesFragment())
                        .commitAllowingStateLoss();
            });
        }).start();
    }

    /**
     * Shows the profile completeness (percent) of the cached profile.
     */
    public void setCompleteness() {
        ProfileResponse profile = ProfileSignelton.INSTANCE.getProfileResponse();
        // Does nothing until a profile with a user profile object is cached, leaving the text as
        // it was.
        if (profile != null && profile.getUserProfileObject() != null) {
            tvCompleteness.setText(getString(R.string.profile_completeness, profile.getUserProfileObject().getProfileCompleteness()));
        }
    }

    /**
     * The contact and social network pages return a "msg" to show when they saved a change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getStringExtra("msg") != null) {
            Toast.makeText(this, data.getStringExtra("msg"), Toast.LENGTH_LONG).show();
        }
        // Runs for any returning page, with or without a message.
        setCompleteness();
    }
}
