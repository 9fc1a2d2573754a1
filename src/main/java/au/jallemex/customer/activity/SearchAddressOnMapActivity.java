/*
 * Lets the user choose a location by panning a map under a fixed centre pin, reverse-geocodes the
 * point under the pin into an address label, and returns the chosen coordinates, and for some
 * place types an address record, to the caller through setResult. onCreate reads the intent
 * extras, checks GPS and wires the buttons; getMapAsync then leads to onMapReady, which sets
 * gestures and permission state, and updateLocationUI or getDeviceLocation centres the pin on a
 * searched or device location. Camera move and idle callbacks hide the pin and pop it back, and
 * getSelectedPoint turns the pin's screen position into a LatLng. Geocoding runs on worker threads
 * and posts view changes with runOnUiThread, and an atomic counter drops stale replies.
 * confirmSelectedAddress branches on place_type to decide which shared booking state is written
 * and what goes back in the result.
 */
package au.jallemex.customer.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.dialog.newbooking.MissingAddressForNewBookingDialog;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.customer.db.CustomerPlaceHistory;
import au.jallemex.customer.dialog.CustomerMissingAddressForNewBookingDialog;
import au.jallemex.customer.interfaces.OnChangeAddress;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

public class SearchAddressOnMapActivity extends CustomerBaseActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveListener {

    private static final String TAG = SearchAddressOnMapActivity.class.getName();
    /**
     * Request code callers use to start this screen; the matching result is
     * RESULT_CODE_MAP_ACTIVITY.
     */
    public static final int REQUEST_CODE_MAP_ACTIVITY = 1000;
    /**
     * Every setResult call in this class uses this code, whatever the place type, so callers tell
     * outcomes apart by the extras rather than by the code.
     */
    public static final int RESULT_CODE_MAP_ACTIVITY = 55;
    /**
     * Only this request code is handled in onRequestPermissionsResult; results for any other code
     * leave the permission flag cleared.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    TextView tv_confirm_address, tv_active_gps, tv_main_location;
    /**
     * Read in onCreate from the CUSTOMER_SETTING preferences under the key "access_code" (empty
     * when absent) and passed to saveCustomerAddress when a home, work or saved address is stored
     * on the server.
     */
    private String access_token;

    /**
     * Defaults to -1 when the preference is missing and is sent as-is with the server save.
     */
    private int customer_id;
    /**
     * Mirrors whether GPS was on at the last check; it decides whether map gestures are allowed in
     * onMapReady, whether the my-location button does anything, and whether getDeviceLocation
     * queries the fused provider.
     */
    boolean isGpsEnable = false;
    /**
     * Keeps showNotOperateView from stacking tooltips: set once a tooltip is shown, cleared
     * whenever the camera moves or the geocoded country is accepted.
     */
    boolean isShowNotOperateTip = false;
    private MapView mapView;
    ViewGroup rl_confirm_address;
    private GoogleMap googleMap;
    GPSTracker gps;
    String place_type;
    /**
     * Last pin coordinates known without the map projection; getSelectedPoint falls back to it
     * when the map is not ready, and drawMarker centres its circle on it.
     */
    private LatLng selectedLocation;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Also forced true when coordinates come from the search screen, so updateLocationUI takes its
     * granted branch and centres on those coordinates without a device fix.
     */
    private boolean locationPermissionGranted;
    /**
     * Holds either a real device fix or a Location built from searched coordinates;
     * updateLocationUI centres on it when non-null and otherwise fetches the device location.
     */
    private Location mLastKnownLocation;
    /**
     * The pin image overlaid on the map centre; the pixel at the middle of its bottom edge is what
     * getSelectedPoint turns into the chosen coordinates.
     */
    ImageView dropPinView, iv_search;
    /**
     * Zoom applied by cameraUpdate after each recentre.
     */
    private int zoomLevel = 18;
    /**
     * Small dot shown at the exact map centre while the camera moves and hidden when it settles.
     */
    ImageView dotPin;
    /**
     * Set on any window touch-down and cleared on touch-up by dispatchTouchEvent.
     */
    boolean mMapIsTouched;
    /**
     * mState comes from a search result; mCountry_code is compared with each geocoded country code
     * to decide whether the confirm button is enabled.
     */
    String mState, mCountry_code;
    ToolTipsManager mToolTipsManager;
    ToolTip.Builder builder;
    ViewGroup rlroot;
    CardView cv_check_gps, cv_my_location, cv_address_title_box;
    ProgressBar pb_confirm_address;
    /**
     * Intent extra (default 0) forwarded to the customer missing-address dialog.
     */
    private int isAddEdit;
    /**
     * When true the starting coordinates came from search, and onMapReady skips its own
     * device-location lookup.
     */
    boolean isFromSearch = false;
    /**
     * Request code for the search screen opened from the address title box; its result is handled
     * in onActivityResult.
     */
    public final int REQUEST_SEARCH_ADDRESS = 666;
    /**
     * Incremented by each getAddress call so that only the newest geocode reply updates the label.
     */
    private final AtomicInteger addressRequestId = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would all return
        // null.
        setContentView(R.layout.customer_activity_search_on_map);
        Utils.setHardwareAcceleratedON(getWindow());
        setStatusBarCustomColor(ContextCompat.getColor(this, R.color.color_gray_333_transparent_30));
        mapView = findViewById(R.id.mv_search_address);
        tv_main_location = findViewById(R.id.tv_main_location);
        iv_search = findViewById(R.id.iv_search);
        pb_confirm_address = findViewById(R.id.pb_confirm_address);
        tv_confirm_address = findViewById(R.id.tv_confirm_address);
        rl_confirm_address = findViewById(R.id.rl_confirm_address);
        cv_my_location = findViewById(R.id.cv_my_location);
        cv_address_title_box = findViewById(R.id.cv_address_title_box);
        cv_check_gps = findViewById(R.id.cv_check_gps);
        tv_active_gps = findViewById(R.id.tv_active_gps);
        rlroot = findViewById(R.id.rlroot);

        // Everything after this point is inside one try, so an exception records to Crashlytics
        // and skips the rest of the wiring, leaving later listeners unset.
        try {
            // Preferences are read through the application context, so the values are shared with
            // the rest of the app rather than scoped to this activity.
            SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            access_token = sharedPreferences.getString("access_code", "");
            customer_id = sharedPreferences.getInt("customer_id", -1);

            // Created before checkGPS, which calls gps.enablingGPS and would fail on a null
            // tracker.
            gps = new GPSTracker(SearchAddressOnMapActivity.this);
            // The button acts only while isGpsEnable is true; it asks the tracker for a single
            // fix, moves the camera there and refreshes the label, while the camera idle callback
            // later recomputes the selection from the pin.
            cv_my_location.setOnClickListener(v -> {
                try {
                    if (isGpsEnable) {
                        gps.requestLocationOnce(location -> {
                            if (location != null) {
                                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                cameraUpdate(latLng);
                                setAddressFromLatLng(location.getLatitude(), location.getLongitude());
                            } else {
                                // Failed to get location
                                Log.e("GPS", "Failed to retrieve location");
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });

            // A first pin view so getSelectedPoint and the tooltip have a view before
            // createSelectPoint swaps in the one actually attached to the map.
            dropPinView = new ImageView(this);
            dropPinView.setImageResource(R.drawable.ic_location_point);

            // Uses the logged-in user's country code when the user exists and the code is neither
            // null nor empty, otherwise the app-wide Constants.COUNTRY_NAME_CODE.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getCountry_code() != null && !MainApplication.getLoginUser().getCountry_code().equalsIgnoreCase("")) {
                mCountry_code = MainApplication.getLoginUser().getCountry_code();
            } else {
                mCountry_code = Constants.COUNTRY_NAME_CODE;
            }
            // Sets isGpsEnable and the visibility of the GPS card and the controls before the map
            // exists, so onMapReady can read the flag when it decides on gestures.
            checkGPS();

            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            // A null bundle means no saved map state is restored on recreation.
            mapView.onCreate(null);
            // The ready callback runs on the main thread, so it cannot fire before onCreate
            // returns; the extras read below are therefore already set when onMapReady checks
            // isFromSearch.
            mapView.getMapAsync(this);


            if (getIntent() != null) {
                // 0.0 is the default when the extra is missing, and the check below treats it as
                // "no coordinates".
                double latitude = getIntent().getDoubleExtra("latitude", 0.0);
                double longitude = getIntent().getDoubleExtra("longitude", 0.0);
                isFromSearch = getIntent().getBooleanExtra("isFromSearch", false);
                isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
                place_type = getIntent().getStringExtra("place_type");
                // A searched point is turned into a Location with an empty provider name and the
                // permission flag is set, so the map centres on it as if it were a device fix.
                if (isFromSearch) {
                    mLastKnownLocation = new Location("");
                    mLastKnownLocation.setLatitude(latitude);
                    mLastKnownLocation.setLongitude(longitude);
                    locationPermissionGranted = true;
                }

                // Either coordinate at exactly 0.0 triggers this, for example latitude 0.0 with
                // longitude 151.2; 1400 ms later the my-location button is clicked in code, which
                // only acts when GPS is enabled.
                if (latitude == 0.0 || longitude == 0.0) {
                    try {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cv_my_location.performClick();
                            }
                        }, 1400);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }


            // Confirm reads the point under the pin at the moment of the tap and hands it to
            // confirmSelectedAddress.
            rl_confirm_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmSelectedAddress();
                }
            });

            // Opens the text search screen with the same place_type; its reply arrives in
            // onActivityResult under REQUEST_SEARCH_ADDRESS.
            cv_address_title_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SearchAddressOnMapActivity.this, SearchAddressActivity.class);
                    i.putExtra("place_type", place_type);
                    startActivityForResult(i, REQUEST_SEARCH_ADDRESS);
                }
            });

            // Re-checks GPS on tap; when it is on, the controls are shown, the fused client is
            // rebuilt, and the map is requested again so onMapReady re-applies gestures with the
            // new flag, then permission is checked.
            tv_active_gps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When GPS is still off only the flag is cleared; the GPS card stays visible.
                    if (!gps.enablingGPS()) {
                        isGpsEnable = false;
                    } else {
                        cv_check_gps.setVisibility(View.GONE);
                        rl_confirm_address.setVisibility(View.VISIBLE);
                        cv_my_location.setVisibility(View.VISIBLE);
                        isGpsEnable = true;
                        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(SearchAddressOnMapActivity.this);
                        mapView.getMapAsync(SearchAddressOnMapActivity.this);
                        getLocationPermission();
                    }
                }
            });


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Switches between the GPS prompt card and the confirm and my-location controls and records
     * the outcome in isGpsEnable; no other state is touched.
     */
    private void checkGPS() {
        Log.d(TAG, "checkGPS: ");
        if (!gps.enablingGPS()) {
            cv_check_gps.setVisibility(View.VISIBLE);
            rl_confirm_address.setVisibility(View.GONE);
            cv_my_location.setVisibility(View.GONE);
            isGpsEnable = false;
        } else {
            cv_check_gps.setVisibility(View.GONE);
            rl_confirm_address.setVisibility(View.VISIBLE);
            cv_my_location.setVisibility(View.VISIBLE);
            isGpsEnable = true;
        }
    }

    /**
     * Takes the coordinates under the pin and dispatches on place_type, compared
     * case-insensitively; a null place_type or any unlisted value falls through to the final
     * branch, which geocodes and saves to history.
     */
    private void confirmSelectedAddress() {
        // Calling getSelectedPoint also starts a fresh reverse-geocode that updates the label,
        // separate from the lookups done below.
        LatLng selectedCenterLatLang = getSelectedPoint();
        // These place types need only coordinates: the result carries latitude and longitude and
        // no geocoding or shared state is written here.
        if (place_type != null && (place_type.equalsIgnoreCase("profile") ||
                place_type.equalsIgnoreCase("fieldworker_create_customer") ||
                place_type.equalsIgnoreCase("fieldworker_update_profile") || place_type.equalsIgnoreCase("add_edit_address_booking_details") ||
                place_type.equalsIgnoreCase("address_property") ||
                place_type.equalsIgnoreCase("fieldworker_select_customer") ||
                place_type.equalsIgnoreCase("add_business_address") || place_type.equalsIgnoreCase("edit_business_address")
        )) {
            Intent intent = new Intent();
            intent.putExtra("latitude", selectedCenterLatLang.latitude);
            intent.putExtra("longitude", selectedCenterLatLang.longitude);
            setResult(RESULT_CODE_MAP_ACTIVITY, intent);
            finish();
        } else if (place_type != null && (place_type.equalsIgnoreCase("make_booking_location_page_second_address") || place_type.equalsIgnoreCase("make_booking_location_page_third_address") ||
                place_type.equalsIgnoreCase("fieldworker_make_booking_location_page_second_address") || place_type.equalsIgnoreCase("fieldworker_make_booking_location_page_third_address") || place_type.equalsIgnoreCase("home") || place_type.equalsIgnoreCase("work") ||
                place_type.equalsIgnoreCase("add_saved_addresses") || place_type.equalsIgnoreCase("edit_saved_addresses"))) {
            // Second and third booking addresses, home, work and saved addresses go through
            // getStateAuto, which geocodes on a worker thread and returns a BookingAddress.
            getStateAuto(place_type, selectedCenterLatLang);
        } else if (place_type != null && place_type.equalsIgnoreCase("make_booking_location_page_first_address")) {
            // Unlike the other geocoding branches, Utils.getAddress is called directly on the UI
            // thread here, and the booking keeps the state already in CustomerUtils.newBooking
            // instead of the geocoded admin area.
            Address addr = Utils.getAddress(SearchAddressOnMapActivity.this, selectedCenterLatLang.latitude, selectedCenterLatLang.longitude);
            String streetNo = "";
            String streetName = "";
            String unit_lot_number = "";
            String subURB = "";
            String code = "";
            String country_name = "";
            String country_code = "";
            // When the geocoder returns nothing every field stays empty and the address line is
            // ""; when it returns an Address its getters are stored as-is, null values included,
            // since this branch does not coalesce them.
            if (addr != null) {
                streetNo = addr.getSubThoroughfare();
                streetName = addr.getThoroughfare();
                subURB = addr.getLocality();
                code = addr.getPostalCode();
                country_name = addr.getCountryName();
                country_code = addr.getCountryCode();
            }
            CustomerUtils.setNewBookingAddress(addr != null ? addr.getAddressLine(0) : "",
                    unit_lot_number, CustomerUtils.newBooking.getBookingState(), code, streetName, streetNo, subURB,
                    country_name, country_code,
                    selectedCenterLatLang.latitude, selectedCenterLatLang.longitude);
            CustomerUtils.newBooking.setAddressSelected(true);

            Intent intent = new Intent();
            intent.putExtra("latitude", selectedCenterLatLang.latitude);
            intent.putExtra("longitude", selectedCenterLatLang.longitude);
            setResult(RESULT_CODE_MAP_ACTIVITY, intent);
            finish();
        } else if (place_type != null && place_type.equalsIgnoreCase("fieldworker_make_booking_location_page_first_address")) {
            // The field-worker first address writes into Utils.newBooking rather than
            // CustomerUtils.newBooking, copying only the unit number across from the customer
            // booking.
            Address addr = Utils.getAddress(SearchAddressOnMapActivity.this, selectedCenterLatLang.latitude, selectedCenterLatLang.longitude);
            String streetNo = "";
            String streetName = "";
            String subURB = "";
            String code = "";
            if (addr != null) {
                streetNo = addr.getSubThoroughfare();
                streetName = addr.getThoroughfare();
                subURB = addr.getLocality();
                code = addr.getPostalCode();
            }
            // The unit number is not on the geocoded Address, so it is carried over from the
            // customer booking.
            Utils.newBooking.setBookingUnitNumber(CustomerUtils.newBooking.getBookingUnitNumber());
            Utils.newBooking.setBookingStreet(addr != null ? addr.getAddressLine(0) : "");

            Utils.newBooking.setBookingStreetNumber(streetNo);
            Utils.newBooking.setBookingStreetName(streetName);
            Utils.newBooking.setBookingSubUrb(subURB);
            Utils.newBooking.setBookingPostCode(code);
            Utils.newBooking.setBookingLatitude(selectedCenterLatLang.latitude);
            Utils.newBooking.setBookingLongitude(selectedCenterLatLang.longitude);
            Utils.newBooking.setBookingState(Utils.newBooking.getBookingState());
            // The selected flag is set after every field, so any reader of the flag finds a
            // complete address.
            Utils.newBooking.setAddressSelected(true);

            Intent intent = new Intent();
            intent.putExtra("latitude", selectedCenterLatLang.latitude);
            intent.putExtra("longitude", selectedCenterLatLang.longitude);
            setResult(RESULT_CODE_MAP_ACTIVITY, intent);
            finish();
        } else {
            // The default branch, which includes a null place_type and "current", needs
            // connectivity; offline it only shows the no-internet message and the screen stays
            // open.
            if (MainApplication.isConnected) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This runs on the worker thread, so showProgress posts its view
                            // changes to the UI thread itself.
                            showProgress();
                            Address addr = Utils.getAddress(SearchAddressOnMapActivity.this, selectedCenterLatLang.latitude, selectedCenterLatLang.longitude);
                            String streetNo = "";
                            String streetName = "";
                            String subURB = "";
                            String code = "";
                            String state = "";
                            String unit_lot_number = "";
                            String country_name = "";
                            String country_code = "";
                            if (addr != null) {
                                streetNo = addr.getSubThoroughfare();
                                streetName = addr.getThoroughfare();
                                subURB = addr.getLocality();
                                code = addr.getPostalCode();
                                state = addr.getAdminArea();
                                country_name = addr.getCountryName();
                                country_code = addr.getCountryCode();
                            }
                            // Here the geocoded admin area is used as the state, unlike the
                            // first-address branch, which keeps the booking's existing state.
                            CustomerUtils.setNewBookingAddress(addr != null ? addr.getAddressLine(0) : "",
                                    unit_lot_number, state, code, streetName, streetNo, subURB,
                                    country_name, country_code,
                                    selectedCenterLatLang.latitude, selectedCenterLatLang.longitude);

                            CustomerUtils.newBooking.setAddressSelected(true);

                            // Every pick in this branch is written to place history, with empty
                            // strings when the geocoder found nothing.
                            CustomerPlaceHistory.saveAddressToHistory(
                                    selectedCenterLatLang.latitude, selectedCenterLatLang.longitude, state, code, streetNo, streetName,
                                    country_code, country_name, subURB,
                                    addr != null ? addr.getAddressLine(0) : "", "");

                            // Only "current" is also saved as the current address in shared
                            // preferences, with the coordinates stored as strings from
                            // Double.toString.
                            if (place_type != null && place_type.equalsIgnoreCase("current")) {
                                CustomerSharedPreferenceConstant.setSharedPreferenceCurrentAddress(MainApplication.getContext(),
                                        addr != null ? addr.getAddressLine(0) : "", code, state, streetName, streetNo, subURB, country_name, country_code,
                                        Double.toString(selectedCenterLatLang.latitude), Double.toString(selectedCenterLatLang.longitude));
                            }
                            // No coordinates go in this result; callers of this branch read the
                            // address from CustomerUtils.newBooking instead.
                            Intent intent = new Intent();
                            setResult(RESULT_CODE_MAP_ACTIVITY, intent);
                            finish();
                            dismissProgress();
                        } catch (Exception e) {
                            // On any failure the spinner is removed and the screen stays open with
                            // no result set.
                            dismissProgress();
                            e.printStackTrace();
                        }

                    }
                }).start();
            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        }
    }

    /**
     * Runs the geocode and the optional server save on a new thread, so the network calls never
     * run on the UI thread; the connectivity check happens inside that thread.
     */
    private void getStateAuto(String mPlace_type, LatLng selectedCenterLatLang) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        showProgress();
                        Address addr = Utils.getAddress(SearchAddressOnMapActivity.this, selectedCenterLatLang.latitude, selectedCenterLatLang.longitude);
                        BookingAddress bookingAddress = new BookingAddress();
                        // The id marks which slot the address fills: 2 for second, 3 for third;
                        // other place types leave the BookingAddress id at its default.
                        if (mPlace_type.equalsIgnoreCase("make_booking_location_page_second_address") || mPlace_type.equalsIgnoreCase("fieldworker_make_booking_location_page_second_address")) {
                            bookingAddress.setId(2);
                        } else if (place_type.equalsIgnoreCase("make_booking_location_page_third_address") || mPlace_type.equalsIgnoreCase("fieldworker_make_booking_location_page_third_address")) {
                            bookingAddress.setId(3);
                        }

                        String streetNo = "";
                        String streetName = "";
                        String subURB = "";
                        String code = "";
                        String state = "";
                        String unit_lot_number = "";
                        String country_name = "";
                        String country_code = "";
                        if (addr != null) {
                            // Each geocoder field is coalesced to "", so the returned
                            // BookingAddress holds empty strings rather than nulls; a null Address
                            // leaves every field empty.
                            streetNo = addr.getSubThoroughfare() != null ? addr.getSubThoroughfare() : "";
                            streetName = addr.getThoroughfare() != null ? addr.getThoroughfare() : "";
                            subURB = addr.getLocality() != null ? addr.getLocality() : "";
                            code = addr.getPostalCode() != null ? addr.getPostalCode() : "";
                            state = addr.getAdminArea() != null ? addr.getAdminArea() : "";
                            country_name = addr.getCountryName() != null ? addr.getCountryName() : "";
                            country_code = addr.getCountryCode() != null ? addr.getCountryCode() : "";
                        }

                        bookingAddress.setUnit_lot_number(unit_lot_number);
                        bookingAddress.setStreet_number(streetNo);
                        bookingAddress.setStreet_address(streetName);
                        bookingAddress.setSuburb(subURB);
                        bookingAddress.setPostcode(code);
                        bookingAddress.setState(state);
                        bookingAddress.setCountry_code(country_code);
                        bookingAddress.setLat(selectedCenterLatLang.latitude);
                        bookingAddress.setLon(selectedCenterLatLang.longitude);
                        // Only home, work and add_saved_addresses get a marker label, update the
                        // new booking and are saved on the server; edit_saved_addresses and the
                        // second and third addresses are returned without either.
                        if (place_type != null && (place_type.equalsIgnoreCase("home") || place_type.equalsIgnoreCase("work") || place_type.equalsIgnoreCase("add_saved_addresses"))) {
                            bookingAddress.setMarker_label(place_type);
                        }
                        if (place_type != null && (place_type.equalsIgnoreCase("home") || place_type.equalsIgnoreCase("work") || place_type.equalsIgnoreCase("add_saved_addresses"))) {
                            CustomerUtils.setNewBookingAddress(addr != null ? addr.getAddressLine(0) : "",
                                    unit_lot_number, state, code, streetName, streetNo, subURB, country_name, country_code,
                                    selectedCenterLatLang.latitude, selectedCenterLatLang.longitude);
                            CustomerUtils.newBooking.setAddressSelected(true);

                            // The server save runs on this worker thread; the customer address id
                            // is copied only when the response type is success, otherwise the
                            // address is still returned without an id.
                            if (MainApplication.isConnected) {
                                MsgTypeResponse msgTypeResponse = RequestWrapper.saveCustomerAddress(access_token, customer_id,
                                        0, place_type, addr != null ?
                                                addr.getAddressLine(0) : "", "", code, state, streetName, streetNo, subURB,
                                        String.valueOf(selectedCenterLatLang.latitude), String.valueOf(selectedCenterLatLang.longitude));
                                if (msgTypeResponse != null && msgTypeResponse.getType() == Utils.MessageType.success) {
                                    bookingAddress.setCustomer_address_id(msgTypeResponse.getCustomer_address_id());
                                }
                            }
                        }
                        // The result carries the coordinates, the place type and the whole
                        // BookingAddress, which the caller reads from the "bookingAddress" extra.
                        Intent data = new Intent();
                        data.putExtra("latitude", selectedCenterLatLang.latitude);
                        data.putExtra("longitude", selectedCenterLatLang.longitude);
                        data.putExtra("place_type", place_type);
                        data.putExtra("bookingAddress", bookingAddress);
                        setResult(RESULT_CODE_MAP_ACTIVITY, data);
                        finish();

                        dismissProgress();
                    } else {
                        // Offline, only the message is shown; showProgress was never called in
                        // this path, so the button is untouched and the screen stays open.
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    // Exceptions are only printed; no result is set and the screen stays open.
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Runs on the UI thread because the dialogs are shown through the fragment manager; the
     * dialog, or a direct return, is chosen by mPlace_type.
     */
    private void openMissingAddressDialog(String mPlace_type, double mLatitude, double mLongitude, BookingAddress address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Field-worker first address: the shared dialog is opened with no prefilled
                    // address, and on save the coordinates and the dialog's address are returned
                    // and the screen closes.
                    if (mPlace_type.equalsIgnoreCase("fieldworker_make_booking_location_page_first_address")) {
                        try {
                            MissingAddressForNewBookingDialog.getInstance(mLatitude, mLongitude, null, new OnSaveMissingAddress() {
                                @Override
                                public void onSave(String mEmailAddress, String mDefault_pax, BookingAddress defaultAddress) {
                                    Intent intent = new Intent();
                                    intent.putExtra("latitude", mLatitude);
                                    intent.putExtra("longitude", mLongitude);
                                    intent.putExtra("bookingAddress", defaultAddress);
                                    setResult(RESULT_CODE_MAP_ACTIVITY, intent);
                                    finish();
                                }

                                // Deletion has no meaning on this screen, so the callback does
                                // nothing.
                                @Override
                                public void onDelete(int position) {

                                }
                            }, place_type).show(getSupportFragmentManager(), "MissingAddressForNewBookingDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mPlace_type.equalsIgnoreCase("make_booking_location_page_first_address") || mPlace_type.equalsIgnoreCase("home") || mPlace_type.equalsIgnoreCase("work") || mPlace_type.equalsIgnoreCase("add_saved_addresses")) {
                        // Customer first, home, work and saved addresses use the customer dialog
                        // prefilled with the given address and isAddEdit; on save the place type
                        // is returned alongside the edited address.
                        CustomerMissingAddressForNewBookingDialog.getInstance(address, mLatitude, mLongitude, new OnSaveMissingAddress() {
                            @Override
                            public void onSave(String mEmailAddress, String mDefault_pax, BookingAddress defaultAddress) {
                                Intent intent = new Intent();
                                intent.putExtra("latitude", mLatitude);
                                intent.putExtra("longitude", mLongitude);
                                intent.putExtra("place_type", mPlace_type);
                                intent.putExtra("bookingAddress", defaultAddress);
                                setResult(RESULT_CODE_MAP_ACTIVITY, intent);
                                finish();
                            }

                            @Override
                            public void onDelete(int position) {

                            }
                        }, isAddEdit, null, 0, 0, 0, place_type).show(getSupportFragmentManager(), "CustomerMissingAddressForNewBookingDialog");
                    } else {
                        // Any other place type skips the dialog and returns the given address
                        // directly.
                        Intent data = new Intent();
                        data.putExtra("latitude", mLatitude);
                        data.putExtra("longitude", mLongitude);
                        data.putExtra("place_type", mPlace_type);
                        data.putExtra("bookingAddress", address);
                        setResult(RESULT_CODE_MAP_ACTIVITY, data);
                        SearchAddressOnMapActivity.this.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Swaps the confirm label for a spinner and disables the button so a second confirm cannot
     * start while a geocode or save is in flight; it posts to the UI thread so worker threads can
     * call it.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_confirm_address.setVisibility(View.VISIBLE);
                tv_confirm_address.setVisibility(View.GONE);
                rl_confirm_address.setEnabled(false);
            }
        });
    }

    /**
     * Reverses showProgress, also through the UI thread, so worker threads may call it.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_confirm_address.setVisibility(View.VISIBLE);
                pb_confirm_address.setVisibility(View.GONE);
                rl_confirm_address.setEnabled(true);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {

        // The map is requested again after GPS or permission changes, so clearing first removes
        // circles left by an earlier onMapReady call.
        map.clear();
        googleMap = map;
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The built-in my-location button starts hidden; updateLocationUI turns it on once
        // permission is known.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // With rotation off, north stays up, which keeps the pin's screen position consistent with
        // the projection used in getSelectedPoint.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        // While GPS is off the map cannot be zoomed, panned or tilted, so the pin cannot be moved;
        // onMapReady runs again after GPS is turned on, which unlocks the gestures.
        if (isGpsEnable) {
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);
        }else {
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
        }
        // Move and idle callbacks drive the pin animation and the geocode that follows each pan.
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraIdleListener(this);




        // Both fine and coarse permission are required here, whereas getLocationPermission asks
        // only for fine; setMyLocationEnabled would throw without them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
            googleMap.setMyLocationEnabled(true);
            updateLocationUI();
            // When not coming from search the device location is fetched as well as the call
            // inside updateLocationUI; from search the map stays on the searched point.
            if (!isFromSearch) {
                getDeviceLocation();
            }
        } else {
            // Without both permissions fine location is requested; the answer arrives in
            // onRequestPermissionsResult.
            getLocationPermission();
        }

        // A tap stores the tapped point as the fallback location, but getSelectedPoint still
        // measures the pin, so the call only refreshes the label for the pin position and its
        // return value is not kept.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Log.i(TAG, "onMapClick: ");
                selectedLocation = latLng;
                getSelectedPoint();
            }
        });

    }


    /**
     * Checks and requests only fine location; when it is already granted the flag is set and
     * nothing on screen changes.
     */
    private void getLocationPermission() {
        Log.d(TAG, "getLocationPermission: ");
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // The flag is cleared first and set again only for a granted fine-location result, so
        // updateLocationUI at the end either centres the map or shows the GPS card.
        locationPermissionGranted = false;
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            // An empty grant array, as on a cancelled request, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationPermissionGranted = true;
                try {
                    // With GPS on, the controls are shown and the map is requested again so
                    // onMapReady reruns with the permission in place; with GPS off, checkGPS
                    // decides what to show.
                    if (isGpsEnable) {
                        cv_check_gps.setVisibility(View.GONE);
                        rl_confirm_address.setVisibility(View.VISIBLE);
                        cv_my_location.setVisibility(View.VISIBLE);
                        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                        mapView.getMapAsync(this);
                    } else {
                        checkGPS();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (CheckAndRequestPermission.isNeverAskSelected(permissions, SearchAddressOnMapActivity.this)) {
                // After a "never ask again" denial, a dialog sends the user to system settings,
                // using a string fetched from the last active activity.
                CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(SearchAddressOnMapActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
            }
        }
        // Runs after every result, so a denial hides the confirm controls and shows the GPS card.
        updateLocationUI();
    }

    /**
     * Rebuilds the two overlays inside the MapView, which is a FrameLayout; the old views are
     * removed first so repeated calls do not stack pins.
     */
    private void createSelectPoint() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mapView.removeView(dropPinView);
                    dropPinView = new ImageView(SearchAddressOnMapActivity.this);
                    dropPinView.setImageResource(R.drawable.ic_location_point);
                    int margin = 12;
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    // Converts 12 dp to pixels; with centre gravity a bottom margin shifts the pin
                    // up by the full margin, for example 36 px at density 3.0, so the pin's tip
                    // rather than its middle sits near the centre.
                    params.bottomMargin = (int) (margin * getResources().getDisplayMetrics().density);
                    dropPinView.setLayoutParams(params);
                    mapView.addView(dropPinView);
                    // The dot gets plain centred params with no margin, so it marks the exact map
                    // centre under the pin's tip.
                    mapView.removeView(dotPin);
                    dotPin = new ImageView(SearchAddressOnMapActivity.this);
                    dotPin.setImageResource(R.drawable.ic_brightness_1_black_24dp);
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    dotPin.setLayoutParams(params);
                    mapView.addView(dotPin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Does nothing until the map is ready; onMapReady and the permission callback call it again
     * once it is.
     */
    private void updateLocationUI() {
        if (googleMap == null) {
            return;
        }
        try {
            // With the flag set and a known location, the pin, the circle, the camera and the
            // label are all moved there; without a location a device fix is fetched instead.
            if (locationPermissionGranted) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                if (mLastKnownLocation != null) {
                    Log.i(TAG, "updateLocationUI: " + mLastKnownLocation.getLatitude() + "     " + mLastKnownLocation.getLongitude());
                    selectedLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                    createSelectPoint();
                    drawMarker(selectedLocation);
                    setAddressFromLatLng(selectedLocation.latitude, selectedLocation.longitude);
                } else {
                    getDeviceLocation();
                }
            } else {
                // Without permission the location layer is turned off, the stored location is
                // dropped and the GPS card replaces the confirm controls.
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
                cv_check_gps.setVisibility(View.VISIBLE);
                rl_confirm_address.setVisibility(View.GONE);
                cv_my_location.setVisibility(View.GONE);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the fused provider only when both the permission flag and isGpsEnable are set;
     * otherwise nothing happens and the map keeps its current position.
     */
    private void getDeviceLocation() {
        try {
            if (locationPermissionGranted && isGpsEnable) {
                // getLastLocation can complete successfully with a null result, for example when
                // no recent fix is cached, which the worker below handles.
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // Passing the activity scopes the listener to it, so the listener is removed when
                // the activity stops.
                locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            try {
                                // The result is read on a new thread after a one-second sleep, so
                                // the UI thread is not blocked by the wait.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.d(TAG, "run: getDeviceLocation");
                                            sleep(1000);
                                            mLastKnownLocation = task.getResult();
                                            // With no cached fix a single tracker request is made,
                                            // and a later fix draws the selection again when it
                                            // arrives.
                                            if (mLastKnownLocation == null) {
                                                gps.requestLocationOnce(location -> {
                                                    if (location != null) {
                                                        mLastKnownLocation = location;
                                                        drawSelectedLocation();
                                                    }
                                                });
                                            }
                                            // Runs whether or not a fix was found; with none it
                                            // still refreshes the label from the pin's current
                                            // position.
                                            drawSelectedLocation();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                thread.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A failed task hides the built-in my-location button.
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread because it is called from worker threads; when a location is known
     * the pin, the circle and the camera move to it, and the label is refreshed in every case.
     */
    private void drawSelectedLocation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLastKnownLocation != null) {
                    selectedLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                    createSelectPoint();
                    drawMarker(selectedLocation);
                }
                getSelectedPoint();
            }
        });
    }

    /**
     * Clears all map overlays and draws a 5 m circle; the circle centre comes from the
     * selectedLocation field and the camera target from the parameter, and both callers pass the
     * field's value.
     */
    private void drawMarker(LatLng selectedLocation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (googleMap != null) {
                        googleMap.clear();
                        CircleOptions circleOptions = new CircleOptions();
                        circleOptions.center(SearchAddressOnMapActivity.this.selectedLocation);
                        circleOptions.strokeColor(Color.CYAN);
                        circleOptions.fillColor(0x300000ff);
                        // Circle radius is in metres, so the ring stays about 5 m across the
                        // ground at any zoom.
                        circleOptions.radius(5);
                        circleOptions.strokeWidth(4);
                        cameraUpdate(selectedLocation);
                        googleMap.addCircle(circleOptions);
                        Log.i(TAG, "drawMarker: " + selectedLocation.latitude + "*****" + selectedLocation.longitude);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The camera move is deferred to the map-loaded callback, and each call replaces the previous
     * one, so if several calls come before the map loads only the last target is used.
     */
    private void cameraUpdate(LatLng latLng) {
        try {
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    try {
                        if (latLng != null) {
                            Log.i(TAG, "cameraUpdate " + latLng.latitude + "    " + latLng.longitude);
                            // The centre is set instantly and only the zoom to zoomLevel, 18, is
                            // animated.
                            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(latLng.latitude, latLng.longitude));
                            CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomLevel);
                            googleMap.moveCamera(center);
                            googleMap.animateCamera(zoom);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Projects the middle of the pin's bottom edge to map coordinates; for a pin at left 500,
     * width 80 and bottom 900 the screen point is (540, 900).
     */
    private LatLng getSelectedPoint() {
        LatLng selectedLatLng = selectedLocation;
        // Without a map or projection the last stored selectedLocation is returned and no geocode
        // starts.
        if (googleMap != null && googleMap.getProjection() != null) {
            selectedLatLng = googleMap
                    .getProjection()
                    .fromScreenLocation(new Point(dropPinView.getLeft() + dropPinView.getWidth() / 2, dropPinView.getBottom()));
            Log.i(TAG, "getSelectedPoint: " + selectedLatLng.latitude + "*****" + selectedLatLng.longitude);
            // Every successful projection also starts a reverse geocode, so each caller refreshes
            // the label as a side effect.
            setAddressFromLatLng(selectedLatLng.latitude,selectedLatLng.longitude);
        }
        return selectedLatLng;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * When panning stops the dot is hidden and the pin pops back in over 800 ms; the point is read
     * only after the animation ends, so the label follows the pin's final position.
     */
    @Override
    public void onCameraIdle() {
        if (dotPin != null) {
            dotPin.setVisibility(View.INVISIBLE);
        }
        Log.i(TAG, "onCameraIdle: ");
        if (dropPinView != null) {
            ObjectAnimator objectAnimator = popup(dropPinView, (long) (800), new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Log.i(TAG, "onCameraIdle: onAnimationEnd");
                    getSelectedPoint();
                }
            });
            // popup returns an animator that has not been started, so it must be started here.
            objectAnimator.start();
        }

    }

    /**
     * Called repeatedly during a pan: the dot stands in for the hidden pin, and any tooltip is
     * dismissed with its flag reset so it can show again after the next geocode.
     */
    @Override
    public void onCameraMove() {
        Log.i(TAG, "onCameraMove: ");
        if (dotPin != null) {
            dotPin.setVisibility(View.VISIBLE);
        }
        if (dropPinView != null) {
            dropPinView.setVisibility(View.INVISIBLE);
        }
        if (mToolTipsManager != null) {
            isShowNotOperateTip = false;
            if (dropPinView != null) {
                mToolTipsManager.findAndDismiss(dropPinView);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the map's default marker behaviour in place.
        return false;
    }

    /**
     * Makes dropPinView visible, whichever view is passed in, then builds an alpha and scale
     * animation from 0 to 1 with overshoot on the given view; the caller's listener runs at the
     * end.
     */
    public ObjectAnimator popup(final View view, long duration, AnimatorListenerAdapter animatorListener) {
        dropPinView.setVisibility(View.VISIBLE);
        PropertyValuesHolder alpha = PropertyValuesHolder
                .ofFloat("alpha", 0f, 1f);
        PropertyValuesHolder scaleX = PropertyValuesHolder
                .ofFloat("scaleX", 0f, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder
                .ofFloat("scaleY", 0f, 1f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view, alpha, scaleX, scaleY);
        objectAnimator.setDuration(duration);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animatorListener != null) {
                    animatorListener.onAnimationEnd(animation);
                }
            }
        });
        objectAnimator.setInterpolator(new OvershootInterpolator());
        return objectAnimator;
    }

    /**
     * Mirror of popup, from 1 to 0 with an anticipate-overshoot curve; the view is set invisible
     * when the animation ends, before the caller's listener runs.
     */
    public ObjectAnimator popout(final View view, long duration, AnimatorListenerAdapter animatorListener) {
        PropertyValuesHolder alpha = PropertyValuesHolder
                .ofFloat("alpha", 1f, 0f);
        PropertyValuesHolder scaleX = PropertyValuesHolder
                .ofFloat("scaleX", 1f, 0f);
        PropertyValuesHolder scaleY = PropertyValuesHolder
                .ofFloat("scaleY", 1f, 0f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view, alpha, scaleX, scaleY);
        objectAnimator.setDuration(duration);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.INVISIBLE);
                if (animatorListener != null) {
                    animatorListener.onAnimationEnd(animation);
                }
            }
        });
        objectAnimator.setInterpolator(new AnticipateOvershootInterpolator());
        return objectAnimator;
    }

    /**
     * Shows the out-of-area tooltip above the pin at most once until isShowNotOperateTip is
     * cleared; a new manager is created each time, and it is what later dismissals act on.
     */
    private void showNotOperateView() {
        try {
            if (!isShowNotOperateTip) {
                mToolTipsManager = new ToolTipsManager();
                builder = new ToolTip.Builder(
                        this,
                        dropPinView,
                        rlroot,
                        getString(R.string.app_name) + " " + getString(R.string.does_not_operate_in_this_area),
                        ToolTip.POSITION_ABOVE
                );
                builder.setAlign(ToolTip.ALIGN_CENTER);
                builder.setBackgroundColor(getResources().getColor(R.color.white));
                builder.setGravity(ToolTip.GRAVITY_CENTER);
                builder.setTextAppearance(R.style.TooltipTextAppearance);
                mToolTipsManager.show(builder.build());
                isShowNotOperateTip = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Geocodes on a worker thread through getAddress, then posts to the UI thread to set the label
     * and decide whether confirm is allowed based on the country.
     */
    private void setAddressFromLatLng(double lat, double lng) {
        getAddress(lat, lng, new OnChangeAddress() {
            @Override
            public void onChangeAddress(Address address) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (address != null) {
                                String full_address = address.getAddressLine(0);
                                tv_main_location.setText(full_address);
                                // Despite its name, this variable holds the country code, which is
                                // compared case-insensitively with mCountry_code: with "AU"
                                // expected, "au" enables confirm and "NZ" disables it and shows
                                // the tooltip.
                                String state = address.getCountryCode();
                                // A null country code is not treated as out of area; confirm stays
                                // allowed.
                                if (state == null) {
                                    isShowNotOperateTip = false;
                                    if (mToolTipsManager != null) {
                                        mToolTipsManager.findAndDismiss(dropPinView);
                                    }
                                    rl_confirm_address.setEnabled(true);
                                } else if (!state.equalsIgnoreCase(mCountry_code)) {
                                    rl_confirm_address.setEnabled(false);
                                    showNotOperateView();
                                } else {
                                    isShowNotOperateTip = false;
                                    if (mToolTipsManager != null) {
                                        mToolTipsManager.findAndDismiss(dropPinView);
                                    }
                                    rl_confirm_address.setEnabled(true);
                                }
                            } else {
                                // With no geocode result the tooltip is cleared, confirm stays
                                // enabled and the label falls back to the pickup-location prompt.
                                isShowNotOperateTip = false;
                                if (mToolTipsManager != null) {
                                    mToolTipsManager.findAndDismiss(dropPinView);
                                }
                                rl_confirm_address.setEnabled(true);
                                tv_main_location.setText(getString(R.string.enter_your_pickup_location));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
    }

    /**
     * The id is taken on the calling thread before the worker starts; the worker delivers only if
     * no newer call has been made, so if lookups 7 and 8 overlap and 7 finishes last, 7 is
     * dropped.
     */
    private void getAddress(double lat, double lng, OnChangeAddress onChangeAddress) {
        final int requestId = addressRequestId.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "run: getAddress" + lat + "    " + lng);
                    Address address = Utils.getAddress(SearchAddressOnMapActivity.this, lat, lng);
                    // The callback runs on the worker thread, so callers must post any view
                    // changes to the UI thread themselves.
                    if (onChangeAddress != null && requestId == addressRequestId.get()) {
                        onChangeAddress.onChangeAddress(address);
                    }
                } catch (Exception e) {
                    // A failed lookup delivers nothing, so the label keeps its previous text.
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Tracks presses across the whole window, not only the map; move and cancel actions leave
        // the flag unchanged, and every event is still passed on.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMapIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                mMapIsTouched = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the location settings request returns, the GPS provider is read directly. If it is on, the controls
        // are restored and the map is re-requested so the gestures unlock.
        if (requestCode == GPSTracker.REQUEST_LOCATION) {
            // If the location service is unavailable GPS is treated as off.
            LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean gps = false;
            if (service != null) {
                gps = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            if (gps) {
                cv_check_gps.setVisibility(View.GONE);
                rl_confirm_address.setVisibility(View.VISIBLE);
                cv_my_location.setVisibility(View.VISIBLE);
                mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                // Requesting the map again reruns onMapReady, which now sees GPS on and enables
                // gestures once isGpsEnable is set below; the callback cannot run before this
                // method returns.
                mapView.getMapAsync(this);
                isGpsEnable = true;
            } else {
                isGpsEnable = false;
            }
        } else if (requestCode == REQUEST_SEARCH_ADDRESS) {
            // The search screen replies with result code 66; the coordinates default to 0.0 and
            // isFromSearch defaults to true when the extra is missing.
            if (resultCode == 66) {
                if (data != null) {
                    double mSearchLatitude = data.getDoubleExtra("latitude", 0.0);
                    double mSearchLongitude = data.getDoubleExtra("longitude", 0.0);
                    isFromSearch = data.getBooleanExtra("isFromSearch", true);
                    mState = data.getStringExtra("state");
                    // Mirrors the start-from-search path in onCreate: a built Location, the
                    // permission flag forced true, the camera moved, and the label refreshed.
                    if (isFromSearch) {
                        mLastKnownLocation = new Location("");
                        mLastKnownLocation.setLatitude(mSearchLatitude);
                        mLastKnownLocation.setLongitude(mSearchLongitude);
                        locationPermissionGranted = true;
                        cameraUpdate(new LatLng(mSearchLatitude, mSearchLongitude));
                        setAddressFromLatLng(mSearchLatitude, mSearchLongitude);
                    }
                }
            } else if (resultCode == RESULT_CANCELED && data == null) {
                // Cancelling the search with no data also closes this screen, returning to the
                // caller without a result.
                finish();
            }
        }
        // The superclass is called for every request code, after this class has handled its own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * MapView does not follow the activity lifecycle itself, so each event is forwarded; the null
     * checks cover a view that was not found.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * Pause and destroy reach the map before the activity's own handling, the reverse of the order
     * used for start and resume.
     */
    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Forwarding low-memory lets the map release its cached data.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }
}
