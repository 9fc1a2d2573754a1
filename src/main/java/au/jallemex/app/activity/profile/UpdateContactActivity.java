/*
 * Edits the signed-in user's contact details: up to three emails, a list of phone numbers, a
 * postal address with coordinates, and the account time zone. onCreate fills the form from the
 * cached profile in ProfileSignelton and the login user, then wires the Places autocomplete, a
 * static map preview and the listeners. An address can come from an autocomplete pick, from the
 * map picker's result or from typed coordinates, and each of these routes ends in setAddress,
 * which reverse-geocodes the point, fills the fields and then calls setLatLon and addMarker.
 * Saving runs isValid and then sendContactData, which posts a form on a worker thread and, on
 * success, writes the same values back into the cached profile before finishing with
 * RESULT_FIRST_USER. The lat and lon fields are shared state read by validation, by the map picker
 * intent and by the marker.
 */
package au.jallemex.app.activity.profile;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.bookingdetails.ContactsAdapter;
import au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.ContactNumber;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.IAutoCompletePlaceClickedListener;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.db.PlaceAutocomplete;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.FormBody;

/**
 * One activity acts as its own click, focus-change, place-pick and map-ready listener, so onClick
 * and onFocusChange branch on view ids and onMapReady is reached through getMapAsync in
 * setMapView.
 */
public class UpdateContactActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, IAutoCompletePlaceClickedListener, OnMapReadyCallback {
    RelativeLayout activityUpdateContact;
    EditText etEmail1, etEmail2, etEmail3;
    EditText etUnitLot, etStreetNo, etStreetName, etSuburb, etPostCode, ed_state;
    /**
     * Set only in onMapReady. The delayed marker call in onCreate and every later addMarker call
     * pass this field, so they depend on the map having been delivered by then.
     */
    private GoogleMap mGoogleMap;
    ProfileResponse profileResponse;
    LinearLayout llEmail1, llEmail2, llEmail3, llAddEmail, llAddNumber;
    TextView tvSave;
    ProgressBar pb_save;
    TextView tv_default_lang, tvDeleteEmail2, tvDeleteEmail3, tvErrorNumber, tv_lat_lon_error, tvEmail1Error, tvEmail2Error, tvEmail3Error;
    Spinner sprEmail1, sprEmail2, sprEmail3;

    /**
     * Holds the markers placed by addMarker, keyed by position, so that each new marker call can
     * remove the ones drawn before it.
     */
    private Map<LatLng, Marker> map = new HashMap<LatLng, Marker>();
    /**
     * Copied from the login user in onCreate and sent as country_id. It keeps its default of 0
     * when there is no login user.
     */
    int countryId;
    /**
     * Refilled by the autocomplete adapter's OnResultsList callback each time new predictions
     * arrive, so the position of a tapped dropdown item indexes the matching prediction here.
     */
    public ArrayList<PlaceAutocomplete> resultList = new ArrayList<PlaceAutocomplete>();
    /**
     * True from the start of sendContactData until its worker thread finishes or fails.
     * onBackPressed refuses to close the screen while it is set.
     */
    boolean isSaving = false;
    ArrayAdapter<String> email1Adapter, email2Adapter, email3Adapter;
    /**
     * Two labels, work then home, shared by all three email type spinners.
     */
    String[] emailTypes;
    RecyclerView rclNumbers;
    ContactsAdapter numbersAdapter;
    /**
     * The same list instance backs ContactsAdapter. The add-number button appends to it, isValid
     * reads it, and sendContactData maps it onto the mobile, phone and fax form keys.
     */
    List<ContactNumber> numbers;
    TextInputLayout tilStreetNumber, tilStreetName, tilSuburb, tilPostcode;
    EditText ed_lat, ed_lon;
    TextView tv_pick_by_map;
    WorkAroundMapView mMapView;
    /**
     * The current coordinates. They are written by setLatLon on the UI thread and by
     * onActivityResult. isValid treats 0.0 as unset, and both map-picker launches pass them as the
     * starting point.
     */
    private double lat, lon;
    /**
     * A single autocomplete session token, shared by the adapter's prediction requests and by
     * fetchPlace in onPlaceClick, so that predictions and the detail fetch belong to one session.
     */
    AutocompleteSessionToken token;
    private MaterialAutoCompleteTextView autoCompView;
    PlacesClient placesClient;
    /**
     * Request code 555, used by both map-picker launches (the link and a tap on the map) and
     * matched in onActivityResult.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    private TextView tvTimezone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contact);
        // The cached profile is read before any view is filled, because most later steps
        // dereference its UserProfileObject.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        activityUpdateContact = findViewById(R.id.activity_update_contact);
        pb_save = findViewById(R.id.pb_save);
        llEmail1 = findViewById(R.id.ll_email1);
        llEmail2 = findViewById(R.id.ll_email2);
        llEmail3 = findViewById(R.id.ll_email3);
        llAddEmail = findViewById(R.id.ll_add_email);
        llAddNumber = findViewById(R.id.ll_add_number);
        tvTimezone = findViewById(R.id.activity_update_contact_tvTimezone);
        emailTypes = new String[]{getString(R.string.work), getString(R.string.home)};

        tvSave = findViewById(R.id.tv_save);
        tvDeleteEmail2 = findViewById(R.id.tv_delete_email2);
        tvDeleteEmail3 = findViewById(R.id.tv_delete_email3);
        tvErrorNumber = findViewById(R.id.tv_error_number);
        tv_lat_lon_error = findViewById(R.id.tv_lat_lon_error);
        tvEmail1Error = findViewById(R.id.tvEmail1Error);
        tvEmail2Error = findViewById(R.id.tvEmail2Error);
        tvEmail3Error = findViewById(R.id.tvEmail3Error);
        sprEmail1 = findViewById(R.id.spr_email_1);
        sprEmail2 = findViewById(R.id.spr_email_2);
        sprEmail3 = findViewById(R.id.spr_email_3);
        etEmail1 = findViewById(R.id.et_email_1);
        etEmail2 = findViewById(R.id.et_email_2);
        etEmail3 = findViewById(R.id.et_email_3);
        etUnitLot = findViewById(R.id.et_unit_lot);
        etStreetNo = findViewById(R.id.et_street_number);
        etStreetName = findViewById(R.id.et_street_name);
        etSuburb = findViewById(R.id.et_suburb);
        etPostCode = findViewById(R.id.et_postcode);
        ed_state = findViewById(R.id.ed_state);
        tilStreetNumber = findViewById(R.id.til_street_number);
        tilStreetName = findViewById(R.id.til_street_name);
        tilSuburb = findViewById(R.id.til_suburb);
        tilPostcode = findViewById(R.id.til_postcode);
        tv_pick_by_map = findViewById(R.id.tv_pick_by_map);
        mMapView = findViewById(R.id.mapView);

        ed_lat = findViewById(R.id.ed_lat);
        ed_lon = findViewById(R.id.ed_lon);
        rclNumbers = findViewById(R.id.rcl_numbers);
        // Nested scrolling is turned off so the number rows move with the enclosing page instead
        // of scrolling on their own.
        rclNumbers.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false));
        rclNumbers.setNestedScrollingEnabled(false);
        numbers = new ArrayList<>();

        // Any exception from map setup, field filling or Places setup is recorded to Crashlytics
        // and printed. onCreate then carries on, so the coordinate, picker, email and save
        // listeners below are still wired.
        try {
            setMapView();
            if (profileResponse.getUserProfileObject() != null) {
                etUnitLot.setText(profileResponse.getUserProfileObject().getUnit_lot_number());
                etStreetNo.setText(profileResponse.getUserProfileObject().getStreet_number());
                etStreetName.setText(profileResponse.getUserProfileObject().getStreet_address());
                etSuburb.setText(profileResponse.getUserProfileObject().getSuburb());
                etPostCode.setText(profileResponse.getUserProfileObject().getPostcode());
                etEmail1.setText(profileResponse.getUserProfileObject().getEmail1());
                ed_state.setText(profileResponse.getUserProfileObject().getState());
            }

            // With no login user, countryId keeps 0 and country_code below stays null.
            if (MainApplication.getLoginUser() != null)
                countryId = MainApplication.getLoginUser().getCountryId();
            // country_code is set only when the user has a non-empty code. Otherwise null is
            // passed to the autocomplete adapter.
            String country_code = null;
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getCountry_code() != null && !MainApplication.getLoginUser().getCountry_code().equalsIgnoreCase("")) {
                country_code = MainApplication.getLoginUser().getCountry_code();
            }

            // setLatLon posts to the UI thread and fills both the lat/lon fields and the two
            // coordinate text boxes from the saved profile.
            if (profileResponse != null && profileResponse.getUserProfileObject() != null)
                setLatLon(profileResponse.getUserProfileObject().getLat(), profileResponse.getUserProfileObject().getLon());


            // The marker is drawn after 1400 ms, after setLatLon's posted update has run.
            // onMapReady also draws a marker at the current lat/lon when the map arrives.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addMarker(mGoogleMap, lat, lon);
                }
            }, 1400);

            // Shows the user's saved zone ID. A tap opens changeTimeZone, which compares that zone
            // with the device zone.
            tvTimezone.setText(MainApplication.getLoginUser().getUser_time_zone());
            tvTimezone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    changeTimeZone();
                }
            });

            // Places is initialised once per process with the app's Maps key. A client and a fresh
            // session token are then created for this screen.
            if (!Places.isInitialized()) {
                Places.initialize(getApplicationContext(), MainApplication.getGoogleMapsAPIKey());
            }
            placesClient = Places.createClient(this);
            token = AutocompleteSessionToken.newInstance();
            autoCompView = (MaterialAutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
            // The adapter receives the client, the token and the country code. Its callback
            // replaces resultList with the latest predictions, so dropdown positions stay aligned
            // with resultList.
            autoCompView.setAdapter(new GooglePlaceAutoCompleteAdapter(this, R.id.item_autocomplete_text, R.layout.item_auto_complete,
                    placesClient, token, null, country_code, new OnResultsList() {
                @Override
                public void onAddList(ArrayList<PlaceAutocomplete> mAutoComplete) {
                    resultList.clear();
                    resultList.addAll(mAutoComplete);

                }
            }));

            if (autoCompView == null) return;


            // The address fields are cleared before the lookup, so parts of the previous address
            // do not survive when the place's reverse geocode lacks a component. onPlaceClick then
            // fetches the place's coordinates off the UI thread.
            autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                    etSuburb.setText("");
                    etPostCode.setText("");
                    etStreetName.setText("");
                    etStreetNo.setText("");
                    etUnitLot.setText("");
                    ed_state.setText("");
                    onPlaceClick(resultList, pos);
                }
            });


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Typed coordinates are reverse-geocoded when either box loses focus and both hold at
        // least 3 characters, for example "-33.8" and "151.2". Shorter text such as "-3" is
        // ignored. Utils.ParseDouble converts the text.
        ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3)
                        setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                }
            }
        });
        ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3)
                        setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                }
            }
        });
        // When the keyboard closes while a coordinate box still has focus, focus moves to the
        // street number field. The box then loses focus, and its listener above runs the geocode
        // without the user tapping elsewhere.
        KeyboardVisibilityEvent.setEventListener(UpdateContactActivity.this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen) {
                    if (ed_lat.isFocused()) {
                        etStreetNo.requestFocus();
                    } else if (ed_lon.hasFocus()) {
                        etStreetNo.requestFocus();
                    }
                }

            }
        });
        // Opens the map picker at the current coordinates. The chosen point comes back through
        // onActivityResult with result code 55.
        tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpdateContactActivity.this, SearchAddressOnMapActivity.class);
                intent.putExtra("latitude", lat);
                intent.putExtra("longitude", lon);
                intent.putExtra("isFromSearch", true);
                intent.putExtra("place_type", "fieldworker_update_profile");
                startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
            }
        });

        // The second and third email rows are shown only when the profile holds a non-empty value
        // for them. Otherwise they stay hidden until the add-email button reveals them.
        if (profileResponse.getUserProfileObject() != null) {
            if (profileResponse.getUserProfileObject().getEmail2() != null && !profileResponse.getUserProfileObject().getEmail2().isEmpty()) {
                etEmail2.setText(profileResponse.getUserProfileObject().getEmail2());
                llEmail2.setVisibility(View.VISIBLE);
            }
            if (profileResponse.getUserProfileObject().getEmail3() != null && !profileResponse.getUserProfileObject().getEmail3().isEmpty()) {
                etEmail3.setText(profileResponse.getUserProfileObject().getEmail3());
                llEmail3.setVisibility(View.VISIBLE);
            }
        }

        // Each spinner gets its own adapter over the same two labels.
        email1Adapter = new ArrayAdapter<>(this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail1.setAdapter(email1Adapter);
        email2Adapter = new ArrayAdapter<>(this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail2.setAdapter(email2Adapter);
        email3Adapter = new ArrayAdapter<>(this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail3.setAdapter(email3Adapter);

        ProfileResponse.UserProfileObject userProfileObject = profileResponse.getUserProfileObject();

        //contact numbers
        if (profileResponse != null && profileResponse.getUserProfileObject() != null) {
            if (!userProfileObject.getMobile1().isEmpty()) {
                String[] numberSplit = Utils.fixViewMobilePhoneNumber(userProfileObject.getMobile1());
                if (numberSplit.length > 1)
                    numbers.add(new ContactNumber(numberSplit[1], ContactNumber.Type.MOBILE, numberSplit[0], false));
                else
                    numbers.add(new ContactNumber(numberSplit[0], ContactNumber.Type.MOBILE, "", false));
            }
            if (!userProfileObject.getMobile2().isEmpty()) {
                String[] numberSplit = Utils.fixViewMobilePhoneNumber(userProfileObject.getMobile2());
                if (numberSplit.length > 1)
                    numbers.add(new ContactNumber(numberSplit[1], ContactNumber.Type.MOBILE, numberSplit[0], false));
                else
                    numbers.add(new ContactNumber(numberSplit[0], ContactNumber.Type.MOBILE, "", false));
            }
            if (!userProfileObject.getMobile3().isEmpty()) {
                String[] numberSplit = Utils.fixViewMobilePhoneNumber(userProfileObject.getMobile3());
                if (numberSplit.length > 1)
                    numbers.add(new ContactNumber(numberSplit[1], ContactNumber.Type.MOBILE, numberSplit[0], false));
                else
                    numbers.add(new ContactNumber(numberSplit[0], ContactNumber.Type.MOBILE, "", false));
            }

            if (!userProfileObject.getPhone1().isEmpty()) {
                String[] numberSplit = Utils.fixViewMobilePhoneNumber(userProfileObject.getPhone1());
                if (numberSplit.length > 1)
                    numbers.add(new ContactNumber(numberSplit[1], ContactNumber.Type.PHONE, numberSplit[0], false));
                else
                    numbers.add(new ContactNumber(numberSplit[0], ContactNumber.Type.PHONE, "", false));
            }
            if (!userProfileObject.getPhone2().isEmpty()) {
                String[] numberSplit = Utils.fixViewMobilePhoneNumber(userProfileObject.getPhone2());
                if (numberSplit.length > 1)
                    numbers.add(new ContactNumber(numberSplit[1], ContactNumber.Type.PHONE, numberSplit[0], false));
                else
                    numbers.add(new ContactNumber(numberSplit[0], ContactNumber.Type.PHONE, "", false));
            }
            if (!userProfileObject.getPhone3().isEmpty()) {
                String[] numberSplit = Utils.fixViewMobilePhoneNumber(userProfileObject.getPhone3());
                if (numberSplit.length > 1)
                    numbers.add(new ContactNumber(numberSplit[1], ContactNumber.Type.PHONE, numberSplit[0], false));
                else
                    numbers.add(new ContactNumber(numberSplit[0], ContactNumber.Type.PHONE, "", false));
            }

            if (!userProfileObject.getFax().isEmpty()) {
                String[] numberSplit = Utils.fixViewMobilePhoneNumber(userProfileObject.getFax());
                if (numberSplit.length > 1)
                    numbers.add(new ContactNumber(numberSplit[1], ContactNumber.Type.FAX, numberSplit[0], false));
                else
                    numbers.add(new ContactNumber(numberSplit[0], ContactNumber.Type.FAX, "", false));
            }
        }

        // The adapter shares the numbers list, so additions and edits are seen by both the adapter
        // and the save code.
        numbersAdapter = new ContactsAdapter(this, numbers, true);
        rclNumbers.setAdapter(numbersAdapter);
        //listeners
        tvSave.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        llAddEmail.setOnClickListener(this);
        llAddNumber.setOnClickListener(this);
        tvDeleteEmail2.setOnClickListener(this);
        tvDeleteEmail3.setOnClickListener(this);

        // The focus listener toggles each email's type spinner and delete link in onFocusChange.
        etEmail1.setOnFocusChangeListener(this);
        etEmail2.setOnFocusChangeListener(this);
        etEmail3.setOnFocusChangeListener(this);
    }

    /**
     * The device zone is refreshed before comparing. TimeZone.setDefault(null) resets the JVM
     * default so getDefault reads the system zone, which is stored in
     * MainApplication.deviceTimeZone before the app's own default is restored. The local captured
     * just before this refresh is the value used in the comparison below.
     */
    private void changeTimeZone() {

        TimeZone deviceTimeZone = MainApplication.deviceTimeZone;
        TimeZone saveDefaultTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(null);
        MainApplication.deviceTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(saveDefaultTimeZone);

        // If the stored device zone's ID differs from the user's saved zone (compared
        // case-insensitively), a dialog offers to switch the account to the device zone. If the
        // IDs match or a value is missing, an information dialog with a single OK button is shown
        // instead.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_time_zone() != null && deviceTimeZone != null && deviceTimeZone.getID() != null && !deviceTimeZone.getID().equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
            AlertDialog.Builder dailogBuilder = new AlertDialog.Builder(this);
            View dailogView = View.inflate(this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
            TextView tvTitle = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
            TextView tvMsg = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
            TextView btnYes = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
            TextView btnNo = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
            CheckBox checkBox = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
            ProgressBar pbLoading = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
            AlertDialog diffTimeZone = dailogBuilder.create();
            diffTimeZone.setView(dailogView);
            diffTimeZone.setCancelable(false);

            tvTitle.setText(R.string.change_time_zone_title);
            tvMsg.setText(R.string.diff_time_zone_msg);
            btnYes.setText(getString(R.string.diff_time_zone_yes));
            btnNo.setText(getString(R.string.diff_time_zone_no));

            // Yes disables both buttons and swaps Yes for a spinner, so the request cannot be sent
            // twice. The call runs on a new thread, and its result is handled on the UI thread of
            // MainApplication.sLastActivity.
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnYes.setEnabled(false);
                    btnYes.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.VISIBLE);
                    btnNo.setEnabled(false);

                    if (MainApplication.isConnected) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The device zone refreshed on the UI thread in changeTimeZone is
                                // sent, rather than the app's current default.
                                final MsgTypeResponse msgCountry = RequestWrapper.changeUserTimeZone(MainApplication.deviceTimeZone.getID(), MainApplication.getLoginUser().getAccess_token());
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // Only an authorised response is switched on its type.
                                            // A null or unauthorised response shows the generic
                                            // server-error message.
                                            if (msgCountry != null && msgCountry.isAuthrezed())
                                                switch (msgCountry.getType()) {
                                                    case success:
                                                        MsgWrapper.showSnackBar(llAddEmail, msgCountry.getMsg());
                                                        // On success the login user's zone, the app's
                                                        // default zone, the date format and the stored user
                                                        // record are updated in that order, so the date
                                                        // formatting set up next uses the new zone.
                                                        MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone.getID());
                                                        MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
                                                        MainApplication.setDateFormat();
                                                        User.UpdateTimeZone(MainApplication.getLoginUser());

                                                        tvTimezone.setText(MainApplication.getLoginUser().getUser_time_zone());
                                                        Toast.makeText(UpdateContactActivity.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
                                                        diffTimeZone.dismiss();

                                                        // restart the app shortly after the change
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());

                                                                if (mStartActivity != null) {
                                                                    mStartActivity.putExtra("isRestart", true);
                                                                }

                                                                int mPendingIntentId = 0;
                                                                PendingIntent mPendingIntent = PendingIntent.getActivity(UpdateContactActivity.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                                                                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                                                if (mgr != null) {
                                                                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                                                                }
                                                                System.exit(2);
                                                            }
                                                        }, 3500);

                                                        break;
                                                    case error:

                                                        MsgWrapper.showSnackBar(llAddEmail, msgCountry.getMsg());
                                                        diffTimeZone.dismiss();
                                                        break;
                                                }
                                            else {
                                                MsgWrapper.MsgServerErrors();
                                            }

                                        } catch (Exception e) {
                                            MsgWrapper.MsgServerErrors();
                                        }
                                        // The cancel runs after every branch, including the
                                        // exception path, so the dialog is closed whatever the
                                        // response was. Dismissing an already dismissed dialog has
                                        // no further effect.
                                        diffTimeZone.cancel();
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // With no connection the dialog closes immediately after the no-internet
                        // message.
                        MsgWrapper.MsgNoInternetConnection();

                        diffTimeZone.dismiss();
                    }
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    diffTimeZone.dismiss();
                }
            });


            // The shared layout includes a never-ask-again checkbox, which both dialogs hide.
            checkBox.setVisibility(View.GONE);
            diffTimeZone.show();

        } else {
            // The information dialog reuses the same layout: the No button is relabelled OK and
            // the Yes button is hidden.
            AlertDialog.Builder dailogBuilder = new AlertDialog.Builder(this);
            View dailogView = View.inflate(this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
            TextView tvTitle = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
            TextView tvMsg = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
            TextView btnYes = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
            TextView btnOk = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
            CheckBox checkBox = dailogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);

            AlertDialog diffTimeZone = dailogBuilder.create();
            diffTimeZone.setView(dailogView);
            diffTimeZone.setCancelable(false);

            tvTitle.setText(R.string.change_time_zone_title);
            tvMsg.setText(R.string.no_diff_time_zone_msg);
            btnOk.setText(getString(R.string.ok_));

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    diffTimeZone.dismiss();
                }
            });

            btnYes.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            diffTimeZone.show();

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the activity's lifecycle forwarded to it. Its onCreate is called in
        // setMapView.
        if (mMapView != null)
            mMapView.onResume();
        // Only the profile reference is refreshed here. The form fields keep what the user has
        // typed.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
    }

    @Override
    protected void onPause() {
        if (mMapView != null)
            mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The first tap reveals row 2 and the next reveals row 3. Add is disabled once both
            // are visible, so there are never more than three emails. If row 3 is already showing
            // when row 2 is revealed, add is disabled at once.
            case R.id.ll_add_email:
                if (llEmail2.getVisibility() != View.VISIBLE) {
                    llEmail2.setVisibility(View.VISIBLE);
                    sprEmail2.setVisibility(View.VISIBLE);
                    if (llEmail3.getVisibility() == View.VISIBLE)
                        llAddEmail.setEnabled(false);
                } else {
                    llEmail3.setVisibility(View.VISIBLE);
                    sprEmail3.setVisibility(View.VISIBLE);
                    llAddEmail.setEnabled(false);
                }
                break;

            case R.id.ll_add_number:
                // Each tap appends an empty mobile row for the user to fill in, and the number
                // error is hidden.
                numbers.add(new ContactNumber("", ContactNumber.Type.MOBILE, "", false));
                numbersAdapter.notifyDataSetChanged();
                tvErrorNumber.setVisibility(View.GONE);
                break;

            case R.id.tv_back:
                onBackPressed();
                break;

            // Deleting a row also clears its text, so sendContactData sends an empty value for
            // that email and the cache is updated to empty after a successful save. Add is
            // re-enabled.
            case R.id.tv_delete_email2:
                llEmail2.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail2.setText("");
                break;

            case R.id.tv_delete_email3:
                llEmail3.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail3.setText("");
                break;

            // A save needs a connection and a passing isValid. The button is disabled before the
            // request starts, so a second tap cannot start another save while one is running.
            case R.id.tv_save:
                rclNumbers.clearFocus();
                rclNumbers.setFocusable(true);
                rclNumbers.setFocusableInTouchMode(true);
                Utils.hideMyKeyboard(v);
                if (MainApplication.isConnected) {
                    if (isValid()) {
                        changeSubmitButtonState(false);
                        sendContactData();
                    }
                } else MsgWrapper.MsgNoInternetConnection();


                break;
        }
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.et_email_1:
                    sprEmail1.setVisibility(View.GONE);
                    break;
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.VISIBLE);
                    sprEmail2.setVisibility(View.GONE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.VISIBLE);
                    sprEmail3.setVisibility(View.GONE);
                    break;
            }

        } else {
            switch (v.getId()) {
                case R.id.et_email_1:
                    sprEmail1.setVisibility(View.VISIBLE);
                    break;
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.GONE);
                    sprEmail2.setVisibility(View.VISIBLE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.GONE);
                    sprEmail3.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Work is posted to the UI thread because one caller, onPlaceClick, runs on a worker thread.
     * Each address component is written or cleared, so no stale part remains. The autocomplete
     * text is built from the street number, street name and postcode joined by spaces, for example
     * "12 George St 2000". Coordinates are stored and the marker moved even when no address is
     * found.
     */
    private void setAddress(final double lat, final double lon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Address address = Utils.getAddress(UpdateContactActivity.this, lat, lon);
                Log.i("addresssss", "onPlaceClick: " + lat + "***" + lon);

                // A null address clears every field, including the autocomplete text, but
                // setLatLon and addMarker still run below.
                if (address != null) {
                    try {
                        StringBuilder addressStreetAddress = new StringBuilder();
                        //setting geocode data
                        if (address.getSubThoroughfare() != null) {
                            etStreetNo.setText(Utils.decodeRequestObjects(address.getSubThoroughfare()));
                            addressStreetAddress.append(address.getSubThoroughfare());

                        } else {
                            etStreetNo.setText("");

                        }
                        if (address.getThoroughfare() != null) {
                            etStreetName.setText(Utils.decodeRequestObjects(address.getThoroughfare()));
                            addressStreetAddress.append(" ").append(address.getThoroughfare());

                        } else {
                            etStreetName.setText("");

                        }
                        if (address.getLocality() != null) {
                            etSuburb.setText(Utils.decodeRequestObjects(address.getLocality()));
                        } else {
                            etSuburb.setText("");

                        }

                        if (address.getAdminArea() != null) {
                            ed_state.setText(Utils.decodeRequestObjects(address.getAdminArea()));
                        } else {
                            ed_state.setText("");

                        }

                        if (address.getPostalCode() != null) {
                            etPostCode.setText(Utils.decodeRequestObjects(address.getPostalCode()));
                            addressStreetAddress.append(" ").append(address.getPostalCode());

                        } else {
                            etPostCode.setText("");

                        }


                        // dismissDropDown stops the programmatic setText from leaving a suggestion
                        // list open.
                        autoCompView.setText(Utils.decodeRequestObjects(addressStreetAddress.toString()));
                        autoCompView.dismissDropDown();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    etStreetNo.setText("");
                    etStreetName.setText("");
                    etSuburb.setText("");
                    etPostCode.setText("");
                    autoCompView.setText("");
                    ed_state.setText("");

                }

                setLatLon(lat, lon);
                addMarker(mGoogleMap, lat, lon);
            }
        });


    }

    /**
     * Every check runs, with no early return, so all messages appear at once. Number errors are
     * appended to tvErrorNumber, each after a newline, starting from the cleared text.
     */
    private boolean isValid() {
        tvErrorNumber.setText("");
        boolean isValid = true;
        //check email 1

        if (etEmail1.getText().toString().equalsIgnoreCase("")) {
            tvEmail1Error.setVisibility(View.VISIBLE);
            tvEmail1Error.setText(getString(R.string.required));
            isValid = false;
        } else {
            if (!Utils.isValidEmail(etEmail1.getText().toString())) {
                tvEmail1Error.setVisibility(View.VISIBLE);
                tvEmail1Error.setText(getString(R.string.invalid_email_address));
                isValid = false;
            } else tvEmail1Error.setVisibility(View.GONE);
            etEmail1.setError(null);
        }

        // Emails 2 and 3 are optional. They are format-checked only when their row is visible and
        // non-empty, and their error is hidden otherwise.
        if (llEmail2.getVisibility() == View.VISIBLE && !etEmail2.getText().toString().equalsIgnoreCase("")) {
            if (!Utils.isValidEmail(etEmail2.getText().toString())) {
                tvEmail2Error.setVisibility(View.VISIBLE);
                tvEmail2Error.setText(getString(R.string.invalid_email_address));
                isValid = false;
            } else tvEmail2Error.setVisibility(View.GONE);
        } else tvEmail2Error.setVisibility(View.GONE);

        if (llEmail3.getVisibility() == View.VISIBLE && !etEmail3.getText().toString().equalsIgnoreCase("")) {
            if (!Utils.isValidEmail(etEmail3.getText().toString())) {
                tvEmail3Error.setText(getString(R.string.invalid_email_address));
                tvEmail3Error.setVisibility(View.VISIBLE);
                isValid = false;
            } else tvEmail3Error.setVisibility(View.GONE);
        } else tvEmail3Error.setVisibility(View.GONE);

        // Limits counted by the adapter: at most 3 mobiles, 3 phones and 1 fax. These match the
        // mobile1 to mobile3, phone1 to phone3 and single fax keys used in sendContactData.
        if (numbersAdapter != null) {
            if (numbersAdapter.getMobileCount() > 3) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_mobiles));
                isValid = false;
            }
            if (numbersAdapter.getPhoneCount() > 3) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_phones));
                isValid = false;
            }
            if (numbersAdapter.getFaxCount() > 1) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_1_fax));
                isValid = false;
            }
        }

        // At least one mobile with a non-blank number is needed. A list holding only phones, or
        // only an empty mobile row added by the add-number button, fails this check.
        if (numbers == null || numbers.isEmpty()) {
            tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
            isValid = false;
        } else {
            boolean isFound = false;
            for (int i = 0; i < numbers.size(); i++) {
                ContactNumber contactNumber = numbers.get(i);
                if (contactNumber.getType() == ContactNumber.Type.MOBILE)
                    if (!contactNumber.getNumber().trim().equalsIgnoreCase(""))
                        isFound = true;
            }
            if (!isFound) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                isValid = false;
            }

        }
        // The number error box's visibility follows the overall result so far, which includes the
        // email checks.
        if (!isValid) {
            tvErrorNumber.setVisibility(View.VISIBLE);
        } else tvErrorNumber.setVisibility(View.GONE);

        // Coordinates pass only when both stored values are non-zero and both boxes are non-empty
        // and not exactly "0". For example, lat -33.86 with lon 151.2 passes, while a stored lat
        // of 0.0 fails whatever the text shows.
        if (lat != 0.0 && lon != 0.0 && !ed_lat.getText().toString().equalsIgnoreCase("") && !ed_lon.getText().toString().equalsIgnoreCase("") && !ed_lat.getText().toString().equalsIgnoreCase("0") && !ed_lon.getText().toString().equalsIgnoreCase("0")) {
            tv_lat_lon_error.setVisibility(View.GONE);
            tv_lat_lon_error.setText("");
        } else {
            isValid = false;
            tv_lat_lon_error.setVisibility(View.VISIBLE);
            tv_lat_lon_error.setText(getString(R.string.required));
        }


        return isValid;
    }

    private void setSpinnerError(Spinner spinner) {
        TextView selectedTextView = (TextView) ((LinearLayout) spinner.getSelectedView()).findViewById(R.id.tv_item);
        selectedTextView.setHintTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
    }

    /**
     * The form is built on the calling UI thread from the current fields, and the request is then
     * sent on a worker thread. The progress ring replaces the save label until the worker ends.
     */
    public void sendContactData() {
        isSaving = true;
        MsgWrapper.showRingProgress(pb_save, tvSave);

        final FormBody.Builder builder = new FormBody.Builder();
        builder.add("email1", etEmail1.getText().toString());
        builder.add("email2", etEmail2.getText().toString());
        builder.add("email3", etEmail3.getText().toString());
        builder.add("emergency_phone", "");
        builder.add("unit_lot_number", etUnitLot.getText().toString());
        builder.add("street_number", etStreetNo.getText().toString());
        builder.add("street_address", etStreetName.getText().toString());
        builder.add("suburb", etSuburb.getText().toString());
        builder.add("state", ed_state.getText().toString());
        builder.add("postcode", etPostCode.getText().toString());
        // Coordinates are sent as the text typed or filled into the boxes, not as the lat and lon
        // fields.
        builder.add("lat", "" + ed_lat.getText().toString());
        builder.add("lon", "" + ed_lon.getText().toString());

        builder.add("country_id", "" + countryId);
        int mobileNo = 0, phoneNo = 0;
        // Numbers are mapped by their order within each type: the first mobile in the list goes to
        // mobile1, the second to mobile2, and so on, and phones likewise. For example, the list
        // [phone, mobile, mobile] sends phone1, mobile1 and mobile2. isValid keeps each type
        // within its key count, and fax to one.
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                if (mobileNo == 0)
                    builder.add("mobile1", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                else if (mobileNo == 1)
                    builder.add("mobile2", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                else if (mobileNo == 2)
                    builder.add("mobile3", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                mobileNo++;
            } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                if (phoneNo == 0)
                    builder.add("phone1", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                else if (phoneNo == 1)
                    builder.add("phone2", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                else if (phoneNo == 2)
                    builder.add("phone3", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                phoneNo++;
            } else if (numbers.get(i).getType() == ContactNumber.Type.FAX) {
                builder.add("fax", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
            }
        }

        // When the list is empty, blank mobile1 and phone1 entries are still sent.
        if (numbers.size() <= 0) {
            builder.add("mobile1", "");
            builder.add("phone1", "");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network call blocks only this worker thread. The result is switched on
                    // its type.
                    final MsgProfileResponse msgResponse = RequestWrapper.editAddressAndContact(builder);
                    if (msgResponse != null)
                        switch (msgResponse.getType()) {
                            case success:
                                // After an authorised success, the cached profile is updated with
                                // the same values that were sent, so other screens reading the
                                // singleton see the saved data.
                                if (msgResponse.getAuthrezed()) {
                                    //keep the cached profile in sync with the saved data
                                    profileResponse.getUserProfileObject().setLat(Utils.ParseDouble(ed_lat.getText().toString()));
                                    profileResponse.getUserProfileObject().setLon(Utils.ParseDouble(ed_lon.getText().toString()));
                                    profileResponse.getUserProfileObject().setState(ed_state.getText().toString());
                                    profileResponse.getUserProfileObject().setStreet_number(etStreetNo.getText().toString());
                                    profileResponse.getUserProfileObject().setStreet_address(etStreetName.getText().toString());
                                    profileResponse.getUserProfileObject().setPostcode(etPostCode.getText().toString());
                                    profileResponse.getUserProfileObject().setUnit_lot_number(etUnitLot.getText().toString());
                                    profileResponse.getUserProfileObject().setSuburb(etSuburb.getText().toString());

                                    profileResponse.getUserProfileObject().setEmail1(etEmail1.getText().toString());
                                    profileResponse.getUserProfileObject().setEmail2(etEmail2.getText().toString());
                                    profileResponse.getUserProfileObject().setEmail3(etEmail3.getText().toString());

                                    //contact numbers
                                    int mobileNo = 0, phoneNo = 0, faxNo = 0;
                                    for (int i = 0; i < numbers.size(); i++) {
                                        if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                                            if (mobileNo == 0)
                                                profileResponse.getUserProfileObject().setMobile1(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            else if (mobileNo == 1)
                                                profileResponse.getUserProfileObject().setMobile2(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            else if (mobileNo == 2)
                                                profileResponse.getUserProfileObject().setMobile3(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            mobileNo++;
                                        } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                                            if (phoneNo == 0)
                                                profileResponse.getUserProfileObject().setPhone1(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            else if (phoneNo == 1)
                                                profileResponse.getUserProfileObject().setPhone2(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            else if (phoneNo == 2)
                                                profileResponse.getUserProfileObject().setPhone3(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            phoneNo++;
                                        } else if (numbers.get(i).getType() == ContactNumber.Type.FAX) {
                                            faxNo++;
                                            profileResponse.getUserProfileObject().setFax(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                        }
                                    }

                                    if (mobileNo == 0) {
                                        profileResponse.getUserProfileObject().setMobile1("");
                                        profileResponse.getUserProfileObject().setMobile2("");
                                        profileResponse.getUserProfileObject().setMobile3("");
                                    } else if (mobileNo == 1) {
                                        profileResponse.getUserProfileObject().setMobile2("");
                                        profileResponse.getUserProfileObject().setMobile3("");
                                    } else if (mobileNo == 2) {
                                        profileResponse.getUserProfileObject().setMobile3("");
                                    }
                                    if (phoneNo == 0) {
                                        profileResponse.getUserProfileObject().setPhone1("");
                                        profileResponse.getUserProfileObject().setPhone2("");
                                        profileResponse.getUserProfileObject().setPhone3("");
                                    } else if (phoneNo == 1) {
                                        profileResponse.getUserProfileObject().setPhone2("");
                                        profileResponse.getUserProfileObject().setPhone3("");
                                    } else if (phoneNo == 2) {
                                        profileResponse.getUserProfileObject().setPhone3("");
                                    }
                                    if (faxNo == 0) {
                                        profileResponse.getUserProfileObject().setFax("");
                                    }


                                    if (profileResponse.getUserProfileObject() != null)
                                        profileResponse.getUserProfileObject().setProfileCompleteness(msgResponse.getProfile_completeness());
                                    // When the contractor info id is 0, the whole profile is
                                    // reloaded through Utils.getProfileResponse and stored in the
                                    // singleton, replacing the copy just updated.
                                    if (profileResponse.getContractorInfo().getId() == 0) {
                                        profileResponse = Utils.getProfileResponse();
                                        ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                                    }

                                    // okLister returns the server message to the caller and
                                    // finishes the screen.
                                    okLister(msgResponse.getMsg());
                                }
                                break;
                            // Server-side number errors are applied to the matching rows by
                            // Utils.validationsForNumbers. Any other error is shown in a snackbar.
                            case error:
                                if (msgResponse.getContact_numbers() != null) {
                                    Utils.validationsForNumbers(msgResponse.getContact_numbers(), numbers, rclNumbers);
                                } else
                                    MsgWrapper.showSnackBar(activityUpdateContact, msgResponse.getMsg());
                                break;
                        }
                    // After the switch, and also in the catch below, the saving flag is cleared,
                    // the progress ring removed and the button re-enabled, so the screen is usable
                    // again after an error.
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    changeSubmitButtonState(true);
                } catch (Exception e) {
                    changeSubmitButtonState(true);
                    e.printStackTrace();
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                }
            }
        }).start();

    }

    /**
     * MapView.onCreate gets null because no saved map state is kept. Maps is initialised, and
     * getMapAsync later calls onMapReady on this activity.
     */
    private void setMapView() {
        try {
            mMapView.onCreate(null);

            MapsInitializer.initialize(this);

            if (mMapView != null) {
                mMapView.getMapAsync(this);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The caller receives RESULT_FIRST_USER with the server message in the "msg" extra, and the
     * activity then finishes.
     */
    public void okLister(String msg) {
        final Intent intent = new Intent();
        intent.putExtra("msg", msg);
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * Posted to the UI thread because the save worker thread calls it too.
     */
    public void changeSubmitButtonState(final boolean state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setEnabled(state);
            }
        });
    }

    /**
     * While a save is running, back only shows a please-wait snackbar, so the worker thread's
     * result is not lost to a closed screen. Otherwise the keyboard is hidden and the activity
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (isSaving)
            Snackbar.make(activityUpdateContact, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        else {
            Utils.hideMyKeyboard(tvSave);
            finish();
        }
    }

    /**
     * The tapped prediction's place ID is fetched with the shared session token on a new thread.
     * Tasks.await blocks that thread, not the UI. A place without a location is sent to setAddress
     * as 0, 0, which then fails isValid's coordinate check. Fetch errors are recorded to
     * Crashlytics.
     */
    @Override
    public void onPlaceClick(final ArrayList<PlaceAutocomplete> mResultList, final int position) {

        if (mResultList == null) return;
        try {
            if (MainApplication.isConnected) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            FetchPlaceRequest placeRequest = FetchPlaceRequest.builder(String.valueOf(mResultList.get(position).placeId),
                                    Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS, Place.Field.ADDRESS_COMPONENTS))
                                    .setSessionToken(token)
                                    .build();
                            Task<FetchPlaceResponse> mPlace = placesClient.fetchPlace(placeRequest);

                            FetchPlaceResponse fetchPlaceResponse = Tasks.await(mPlace);

                            Place place1 = fetchPlaceResponse.getPlace();

                            LatLng latLng = place1.getLocation();
                            double lat1 = 0, lon1 = 0;
                            if (latLng != null) {
                                lat1 = latLng.latitude;
                                lon1 = latLng.longitude;
                            }
                            setAddress(lat1, lon1);

                        } catch (Exception e1) {
                            FirebaseCrashlytics.getInstance().recordException(e1);
                            e1.printStackTrace();
                        }
                    }
                }).start();
            } else MsgWrapper.MsgNoInternetConnection();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * The map is a static preview: scroll and zoom gestures and the toolbar are off, and any tap
     * opens the full map picker at the current coordinates. A marker is drawn as soon as the map
     * is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            googleMap.clear();
            mGoogleMap = googleMap;
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);

            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent intent = new Intent(UpdateContactActivity.this, SearchAddressOnMapActivity.class);
                    intent.putExtra("latitude", lat);
                    intent.putExtra("longitude", lon);
                    intent.putExtra("isFromSearch", true);
                    intent.putExtra("place_type", "fieldworker_update_profile");
                    startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });
            addMarker(mGoogleMap, lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker reports a chosen point with result code 55 and latitude/longitude extras,
        // which default to 0.0 when missing. setAddress then fills the address and, through
        // setLatLon, the coordinate boxes.
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == 55) {
            if (data != null) {
                lat = data.getDoubleExtra("latitude", 0.0);
                lon = data.getDoubleExtra("longitude", 0.0);
                setAddress(lat, lon);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the UI thread. It centres the camera on the point, animates to zoom 15, removes
     * every marker recorded in map, then adds a new marker in the primary colour and records it,
     * so one marker is visible at a time. Failures are printed, not thrown.
     */
    private void addMarker(GoogleMap googleMap, final double latitude, final double longitude) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CameraUpdate center =
                            CameraUpdateFactory.newLatLng(new LatLng(latitude,
                                    longitude));
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
                    googleMap.moveCamera(center);
                    googleMap.animateCamera(zoom);

                    LatLng latLang = new LatLng(latitude, longitude);
                    MarkerOptions options = new MarkerOptions();
                    options.title("");
                    options.position(latLang);
                    options.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
                    try {
                        //remove old marker
                        if (map != null && !(map == null || map.isEmpty())) {
                            for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                                Marker marker = map.get(entry.getKey());
                                if (marker != null)
                                    marker.remove();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Marker currentMarker = googleMap.addMarker(options);
                    map.put(latLang, currentMarker);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the UI thread so worker-thread callers can use it. The boxes show the default double
     * text, for example -33.8688 becomes "-33.8688" and 0 becomes "0.0".
     */
    private void setLatLon(final double mLat, final double mLon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lat = mLat;
                    lon = mLon;
                    ed_lat.setText(lat + "");
                    ed_lon.setText(lon + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }
}
