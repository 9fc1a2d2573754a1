/*
 * A dialog fragment that lets the user set or correct an address for a point, using street fields,
 * an autocomplete search box, a small fixed map with one marker, and latitude/longitude fields.
 * The place_type string decides where the fields start from and where Save sends them. A property
 * address goes back through the OnSaveMissingAddress callback, adding or editing a business
 * address goes to the server on a worker thread, and any other type writes into the shared
 * Utils.newBooking and opens the category screen. Picking a suggestion, typing coordinates and
 * returning from the map picker each end in setAddress, which stores lat and lon, reverse-geocodes
 * off the UI thread, then fills the fields and moves the marker. Views exist only after
 * onCreateDialog, and work on other threads reaches them through
 * MainApplication.sLastActivity.runOnUiThread.
 */
package au.jallemex.app.dialog.newbooking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.AllCategoriesActivity;
import au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.IAutoCompletePlaceClickedListener;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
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
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

/**
 * Acts as its own suggestion-click listener and map-ready callback; setMapView registers the map
 * callback, and the item-click listener in onCreateDialog enters the click path.
 */
public class MissingAddressForNewBookingDialog extends DialogFragment implements IAutoCompletePlaceClickedListener, OnMapReadyCallback {
    /**
     * Null until onMapReady runs; addMarker draws nothing while it is null, so a marker asked for
     * earlier appears only through onMapReady's own call.
     */
    private GoogleMap mGoogleMap;
    /**
     * The current point, shared by save, validation, the map picker intent and marker placement;
     * setAddress and setLatLon write it, and checkValidation treats exactly 0 in either value as
     * unset.
     */
    private double lat, lon;
    private EditText ed_lat, ed_lon, ed_unit_no, ed_street_number, ed_street_name, ed_suburb, ed_post_code, ed_state, ed_extra_details;
    /**
     * Filled from the booking or the logged-in user, cleared when a suggestion is picked, and set
     * again only when the geocoder reports a country; only the property and new-booking saves read
     * them.
     */
    private String country_code, country_name;
    /**
     * Request code for SearchAddressOnMapActivity; onActivityResult acts only on this code
     * together with result code 55.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    private MaterialAutoCompleteTextView ac_address;
    /**
     * Latest suggestion list from the adapter, replaced in place on each onAddList; item clicks
     * index into it by drop-down position, so it has to match what the drop-down shows.
     */
    public ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
    private TextView tv_save, tv_lat_lon_error, tv_delete;
    private ProgressBar pb_save, pb_delete;
    /**
     * Receives property and business saves and deletions; it is null after the system rebuilds the
     * dialog from arguments, and then saves and deletes finish without reporting to anyone.
     */
    private OnSaveMissingAddress onSaveMissingAddress;
    /**
     * Markers this dialog has placed, keyed by position; addMarker removes each of them from the
     * map before adding the next.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    /**
     * Read for edit and delete, where its id picks the record; when it is null a business save
     * sends id 0.
     */
    BusinessAddress businessAddress;
    private String place_type;
    private WorkAroundMapView mMapView;
    private int position;
    private PlacesClient placesClient;
    private AutocompleteSessionToken token;
    /**
     * Handle for the keyboard listener registered on MainApplication.sLastActivity in
     * onCreateDialog, released in onDestroyView.
     */
    private Unregistrar keyboardUnregistrar;

    /**
     * The framework recreates fragments through this no-argument constructor; onCreate then
     * restores the values from the arguments.
     */
    public MissingAddressForNewBookingDialog() {
    }

    /**
     * Data and callback are set through setData on the new instance. The data also goes into the
     * fragment arguments, from which onCreate fills a dialog that the system recreates; the
     * callback does not.
     */
    public static DialogFragment getInstance(double lat, double lon, BusinessAddress businessAddress, OnSaveMissingAddress onSaveMissingAddress, String place_type) {
        MissingAddressForNewBookingDialog dialog = new MissingAddressForNewBookingDialog();
        dialog.setData(lat, lon, businessAddress, onSaveMissingAddress, place_type);
        // These keys have to match the ones read back in onCreate.
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        args.putSerializable("businessAddress", businessAddress);
        args.putString("place_type", place_type);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null place_type means setData never ran on this instance, as when the system rebuilt
        // the fragment; the values then come from the arguments and the callback stays null.
        if (place_type == null && getArguments() != null) {
            setData(getArguments().getDouble("lat"), getArguments().getDouble("lon"),
                    (BusinessAddress) getArguments().getSerializable("businessAddress"), null, getArguments().getString("place_type"));
        }
    }

    /**
     * Stores values and touches no view; onCreateDialog reads them once to pick and fill the
     * starting fields, while later saves read whatever values are current.
     */
    public void setData(double lat, double lon, BusinessAddress businessAddress, OnSaveMissingAddress onSaveMissingAddress, String place_type) {
        this.onSaveMissingAddress = onSaveMissingAddress;
        this.place_type = place_type;
        this.lat = lat;
        this.lon = lon;
        this.businessAddress = businessAddress;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle calls passed on to it; mMapView is null until
        // onCreateDialog binds it.
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment, the reverse of the resume order.
        if (mMapView != null)
            mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregistered first, because the listener lives on the shared activity and would
        // otherwise go on moving focus between this dialog's views after they are gone.
        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
            keyboardUnregistrar = null;
        }
        // The map view is destroyed along with the fragment's view.
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the keyboard hidden when the dialog opens; the background below is cleared so only
        // the layout's own background shows.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflated with no parent because this view becomes the whole content of the dialog window
        // further down.
        View customView = View.inflate(getActivity(), R.layout.customer_activity_missing_address_for_new_booking, null);

        tv_save = customView.findViewById(R.id.tv_save);
        pb_save = customView.findViewById(R.id.pb_save);
        TextView tv_back = customView.findViewById(R.id.tv_back);

        tv_lat_lon_error = customView.findViewById(R.id.tv_lat_lon_error);
        ed_extra_details = customView.findViewById(R.id.ed_extra_details);
        // Always hidden, though saveData still copies its text into the new booking.
        ed_extra_details.setVisibility(View.GONE);
        ac_address = customView.findViewById(R.id.ac_address);
        ed_unit_no = customView.findViewById(R.id.ed_unit_no);
        ed_street_number = customView.findViewById(R.id.ed_street_number);
        ed_street_name = customView.findViewById(R.id.ed_street_name);
        ed_suburb = customView.findViewById(R.id.ed_suburb);
        ed_post_code = customView.findViewById(R.id.ed_post_code);
        ed_state = customView.findViewById(R.id.ed_state);
        mMapView = customView.findViewById(R.id.mapView);
        ed_lat = customView.findViewById(R.id.ed_lat);
        ed_lon = customView.findViewById(R.id.ed_lon);
        TextView tv_pick_by_map = customView.findViewById(R.id.tv_pick_by_map);
        ViewGroup ll_delete = customView.findViewById(R.id.ll_delete);
        pb_delete = customView.findViewById(R.id.pb_delete);
        tv_delete = customView.findViewById(R.id.tv_delete);

        try {
            // MapView.onCreate gets null instead of savedInstanceState, so no earlier map state is
            // restored; a failure here is only recorded, and the dialog still opens without a
            // working map.
            mMapView.onCreate(null);
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Country code of the logged-in user, or null when there is no user or the code is empty;
        // it is handed to the suggestion adapter.
        String iso = null;
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getCountry_code() != null && !MainApplication.getLoginUser().getCountry_code().equalsIgnoreCase("")) {
            iso = MainApplication.getLoginUser().getCountry_code();
        }

        // Places has to be initialised once per process before a client can be created; the check
        // stops it from being initialised twice.
        if (!Places.isInitialized())
            Places.initialize(MainApplication.getContext(), MainApplication.getGoogleMapsAPIKey());
        placesClient = Places.createClient(MainApplication.getContext());
        // One session token is shared by the adapter's suggestion requests and the place fetch in
        // onPlaceClick, so both belong to one session.
        token = com.google.android.libraries.places.api.model.AutocompleteSessionToken.newInstance();

        // The adapter reports each new suggestion list through onAddList, which copies it into
        // resultList for the item-click handler.
        GooglePlaceAutoCompleteAdapter adapter = new GooglePlaceAutoCompleteAdapter(getContext(), R.id.item_autocomplete_text, R.layout.item_auto_complete, placesClient, token, null, iso, new OnResultsList() {
            @Override
            public void onAddList(ArrayList<PlaceAutocomplete> resultList) {
                MissingAddressForNewBookingDialog.this.resultList.clear();
                MissingAddressForNewBookingDialog.this.resultList.addAll(resultList);
            }
        });

        ac_address.setAdapter(adapter);


        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without a save, allowing state loss so it works even after the host has
                // saved its state.
                dismissAllowingStateLoss();
            }
        });

        // The starting values depend on place_type: geocode the given point, start empty, load the
        // business record, or, for null or any other type, copy the partly filled booking held in
        // Utils.newBooking.
        if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
            setAddress(lat, lon);
        } else if (place_type != null && place_type.equalsIgnoreCase("add_business_address")) {
            // a new business address starts with empty fields
        } else if (place_type != null && place_type.equalsIgnoreCase("edit_business_address")) {
            // The delete row is shown only when editing an existing business address.
            ll_delete.setVisibility(View.VISIBLE);
            setBusinessAddress(businessAddress);
        } else {
            // A blank or whitespace-only booking part leaves its field as inflated.
            if (Utils.newBooking.getBookingUnitNumber() != null && !Utils.newBooking.getBookingUnitNumber().trim().isEmpty())
                ed_unit_no.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingUnitNumber()));

            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().trim().isEmpty())
                ed_street_number.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingStreetNumber()));

            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().trim().isEmpty())
                ed_street_name.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingStreetName()));

            if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().trim().isEmpty())
                ed_suburb.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingSubUrb()));

            if (Utils.newBooking.getBookingPostCode() != null && !Utils.newBooking.getBookingPostCode().trim().isEmpty())
                ed_post_code.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingPostCode()));

            if (Utils.newBooking.getBookingState() != null && !Utils.newBooking.getBookingState().trim().isEmpty())
                ed_state.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingState()));

            // The country falls back to the logged-in user's when the booking has none, so this
            // path needs a logged-in user whenever the booking lacks a country.
            if (Utils.newBooking.getCountryCode() != null && !Utils.newBooking.getCountryCode().equalsIgnoreCase("")) {
                country_code = Utils.newBooking.getCountryCode();
            } else {
                country_code = MainApplication.getLoginUser().getCountry_code();
            }

            if (Utils.newBooking.getCountryName() != null && !Utils.newBooking.getCountryName().equalsIgnoreCase("")) {
                country_name = Utils.newBooking.getCountryName();
            } else {
                country_name = MainApplication.getLoginUser().getCountry_name();
            }

            // Builds the search box text from the raw parts: unit "3", number "12" and name "Main
            // St" show "3/12 Main St"; with no number, trim drops the leading space and leaves
            // "Main St".
            String streetNumber = Utils.newBooking.getBookingStreetNumber() != null ? Utils.newBooking.getBookingStreetNumber() : "";
            String streetName = Utils.newBooking.getBookingStreetName() != null ? Utils.newBooking.getBookingStreetName() : "";
            String street = (streetNumber + " " + streetName).trim();
            if (Utils.newBooking.getBookingUnitNumber() != null && !Utils.newBooking.getBookingUnitNumber().trim().isEmpty()) {
                String strUnit = Utils.decodeRequestObjects(Utils.newBooking.getBookingUnitNumber()) + "/" + Utils.decodeRequestObjects(street);
                ac_address.setText(strUnit);
            } else {
                ac_address.setText(Utils.decodeRequestObjects(street));
            }
            // Setting text on an autocomplete field can start filtering and open the suggestion
            // list, so the list is closed right after.
            ac_address.dismissDropDown();
        }

        ac_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every address part and the country are cleared first, so nothing from the old
                // address survives when the geocoder lacks a part; the country stays empty unless
                // the geocoder supplies one.
                ed_suburb.setText("");
                ed_post_code.setText("");
                ed_street_name.setText("");
                ed_street_number.setText("");
                ed_unit_no.setText("");
                ed_state.setText("");
                country_code = "";
                country_name = "";
                onPlaceClick(resultList, position);
            }
        });

        ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Geocodes typed coordinates when latitude loses focus and both fields hold at
                // least three characters; "-33" qualifies, "5" does not.
                if (!hasFocus && ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 &&
                        ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                    setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                }
            }
        });

        ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The same check on the longitude field, so leaving either coordinate field starts
                // the lookup.
                if (!hasFocus && ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 &&
                        ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                    setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                }
            }
        });

        // When the keyboard closes while a coordinate field has focus, focus moves to the street
        // number field; that loss of focus fires the listeners above, so closing the keyboard also
        // geocodes the typed point.
        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen) {
                    if (ed_lat.isFocused()) {
                        ed_street_number.requestFocus();
                    } else {
                        if (ed_lon.hasFocus()) {
                            ed_street_number.requestFocus();
                        }
                    }
                }
            }
        });

        tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only these place types open the full-screen map picker with the current point,
                // whose result comes back in onActivityResult; for any other type this link simply
                // closes the dialog.
                if (place_type != null && (place_type.equalsIgnoreCase("address_property") || place_type.equalsIgnoreCase("fieldworker_select_customer") || place_type.equalsIgnoreCase("add_business_address") || place_type.equalsIgnoreCase("edit_business_address"))) {
                    Intent in = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                    in.putExtra("latitude", lat);
                    in.putExtra("longitude", lon);
                    in.putExtra("isFromSearch", true);
                    in.putExtra("place_type", place_type);
                    startActivityForResult(in, REQUEST_PICK_ADDRESS_BY_MAP);
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save runs only with a usable coordinate; the street fields may all be empty.
                if (checkValidation()) {
                    saveData();
                }
            }
        });

        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion always goes through a confirmation dialog first.
                showDeleteAddressDialog();
            }
        });

        // A plain Dialog on the last shown activity; back hides the keyboard for this content
        // before the normal cancel closes the dialog.
        Dialog dialog = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {
                Utils.hideMyKeyboard(customView);
                super.onBackPressed();// dismiss dialog
            }
        };

        dialog.setCanceledOnTouchOutside(true);
        // requestFeature has to come before setContentView, or the window throws.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().
                setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(customView);
        // Fills the whole screen, over the transparent window background set in onCreateView.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Keeps the stored point and the coordinate text in step, for example -33.8688 becomes the
     * text "-33.8688"; setting text this way does not move focus, so the focus listeners do not
     * geocode again.
     */
    private void setLatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        ed_lat.setText(lat + "");
        ed_lon.setText(lon + "");
    }

    private void setMapView() {
        try {
            // A failure to initialise the map is recorded and the map request still goes ahead;
            // onMapReady finishes the setup.
            MapsInitializer.initialize(MainApplication.sLastActivity.getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null) {
            // The map arrives asynchronously in onMapReady, which can come after setAddress or
            // setBusinessAddress has already run.
            mMapView.getMapAsync(this);
        }
    }

    private void saveData() {
        String unit = ed_unit_no.getText().toString();
        String street_num = ed_street_number.getText().toString();
        String street_name = ed_street_name.getText().toString();
        String suburb = ed_suburb.getText().toString();
        String post_code = ed_post_code.getText().toString();
        String state = ed_state.getText().toString();
        String extra_details = ed_extra_details.getText().toString();
        // Summary line of street number, street name, state and postcode joined by spaces: "12",
        // "Main St", "NSW", "2000" give "12 Main St NSW 2000". Unit and suburb are left out, and
        // an empty part leaves a double space.
        String address = street_num + " " + street_name + " " + state + " " + post_code;
        // A property address goes straight back to the caller with an empty summary line and no
        // network call.
        if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
            BookingAddress bookingAddress = new BookingAddress();
            bookingAddress.setUnit_lot_number(unit);
            bookingAddress.setStreet_number(street_num);
            bookingAddress.setStreet_address(street_name);
            bookingAddress.setSuburb(suburb);
            bookingAddress.setPostcode(post_code);
            bookingAddress.setState(state);
            bookingAddress.setCountry_code(country_code);
            bookingAddress.setLat(lat);
            bookingAddress.setLon(lon);
            if (onSaveMissingAddress != null)
                onSaveMissingAddress.onSave(state, "", bookingAddress);
            dismissAllowingStateLoss();
        } else if (place_type != null && (place_type.equalsIgnoreCase("add_business_address") || place_type.equalsIgnoreCase("edit_business_address"))) {

            // The network work runs on its own thread; view changes go back through showProgress,
            // dismissProgress and MsgWrapper.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Connectivity is read once, when the save starts.
                    if (MainApplication.isConnected) {
                        showProgress();
                        // Id 0 is sent when there is no existing record to edit.
                        int id = businessAddress != null ? businessAddress.getId() : 0;
                        MsgTypeResponse msgTypeResponse = RequestWrapper.addEditFieldworkerFixedLocation(id, address, unit, post_code, state, street_name, street_num, suburb, String.valueOf(lat), String.valueOf(lon));
                        if (msgTypeResponse != null && msgTypeResponse.getType() == Utils.MessageType.success) {
                            BookingAddress bookingAddress = new BookingAddress();
                            // A new record takes the id the server returns, while an edit keeps
                            // its own id.
                            bookingAddress.setId(businessAddress != null ? businessAddress.getId() : msgTypeResponse.getBusiness_address_id());
                            bookingAddress.setAddress_details(address);
                            bookingAddress.setUnit_lot_number(unit);
                            bookingAddress.setPostcode(post_code);
                            bookingAddress.setState(state);
                            bookingAddress.setStreet_address(street_name);
                            bookingAddress.setStreet_number(street_num);
                            bookingAddress.setSuburb(suburb);
                            bookingAddress.setLat(lat);
                            bookingAddress.setLon(lon);
                            if (onSaveMissingAddress != null)
                                onSaveMissingAddress.onSave(state, address, bookingAddress);
                            // Hides the progress and closes the dialog on the UI thread, after the
                            // callback has already run on this worker thread.
                            dismissProgress();
                        } else {
                            MsgWrapper.MsgWrongFromServer();
                            MsgWrapper.dismissRingProgress(pb_save, tv_save);
                        }
                        // The progress is hidden after any response, and the dialog is closed only
                        // when the save succeeded; a failed one is reported. Offline, the dialog
                        // stays open and no progress is shown.
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
            thread.start();

        } else {
            // Any other place type writes every field into the shared Utils.newBooking, including
            // the hidden extra details and the country, then moves on to the category screen;
            // nothing is sent to the server here.
            Utils.newBooking.setBookingUnitNumber(unit);
            Utils.newBooking.setBookingStreetNumber(street_num);
            Utils.newBooking.setBookingStreetName(street_name);
            Utils.newBooking.setBookingSubUrb(suburb);
            Utils.newBooking.setBookingPostCode(post_code);
            Utils.newBooking.setBookingExtraDetails(extra_details);
            Utils.newBooking.setBookingLatitude(lat);
            Utils.newBooking.setBookingLongitude(lon);
            Utils.newBooking.setBookingState(state);
            Utils.newBooking.setCountryCode(country_code);
            Utils.newBooking.setCountryName(country_name);
            Utils.newBooking.setBookingStreet(address);
            startActivity(new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class));
            dismissAllowingStateLoss();
        }
    }

    /**
     * Can be called from the worker thread because it posts to the UI thread; it does nothing when
     * no activity is recorded.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_save.setVisibility(View.VISIBLE);
                        tv_save.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Restores the save label and closes the dialog; only a successful business save reaches it,
     * so with no recorded activity the dialog stays open.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_save.setVisibility(View.GONE);
                        tv_save.setVisibility(View.VISIBLE);
                        dismissAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Checks only the coordinate, both the stored lat/lon and the text fields: a stored value of
     * exactly 0, or a field that is empty or holds the text "0", fails and shows the required
     * message. A point typed but not yet geocoded is judged by the older stored values.
     */
    public boolean checkValidation() {
        boolean isValid = true;
        if (lat != 0 && lon != 0 && !ed_lat.getText().toString().equalsIgnoreCase("") && !ed_lon.getText().toString().equalsIgnoreCase("") && !ed_lat.getText().toString().equalsIgnoreCase("0") && !ed_lon.getText().toString().equalsIgnoreCase("0")) {
            tv_lat_lon_error.setVisibility(View.GONE);
            tv_lat_lon_error.setText("");
        } else {
            isValid = false;
            tv_lat_lon_error.setVisibility(View.VISIBLE);
            tv_lat_lon_error.setText(getString(R.string.required));
        }
        return isValid;
    }

    /**
     * Asks for confirmation before deleting; any failure while building or showing it is only
     * recorded.
     */
    private void showDeleteAddressDialog() {
        try {
            String msg = getResources().getString(R.string.are_you_sure_you_want_to_delete_address);
            final AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                    .setMessage(msg)
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Deletion runs off the UI thread; progress changes are posted back
                            // through sLastActivity.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    if (MainApplication.isConnected) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    pb_delete.setVisibility(View.VISIBLE);
                                                    tv_delete.setVisibility(View.GONE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        // Reached only from the edit mode's delete row, where
                                        // businessAddress holds the record being edited.
                                        MsgTypeResponse msgTypeResponse = RequestWrapper.deleteFieldworkerFixedLocation(businessAddress.getId());
                                        // The caller hears of the delete only on success; the
                                        // dialogs close below whatever the result.
                                        if (msgTypeResponse != null && msgTypeResponse.getType() == Utils.MessageType.success) {
                                            if (onSaveMissingAddress != null)
                                                onSaveMissingAddress.onDelete(businessAddress.getId());
                                        }

                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    pb_delete.setVisibility(View.GONE);
                                                    tv_delete.setVisibility(View.VISIBLE);
                                                    dialog.dismiss();
                                                    dismissAllowingStateLoss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                    } else {
                                        MsgWrapper.MsgNoInternetConnection();
                                    }
                                }
                            });
                            thread.start();

                        }
                    })
                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // The buttons exist only once the dialog is shown, so their colours are set in the
            // show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPlaceClick(ArrayList<PlaceAutocomplete> mResultList, int position) {
        // Looks up the chosen suggestion's location by place id on a new thread, because
        // Tasks.await blocks and may not be called on the main thread, then passes the point to
        // setAddress.
        if (mResultList != null) {
            try {
                if (MainApplication.isConnected) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Asks only for id, name, location and formatted address, under
                                // the same session token as the suggestions.
                                final FetchPlaceRequest request = FetchPlaceRequest.builder(String.valueOf(mResultList.get(position).placeId), Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS)).setSessionToken(token).build();
                                final Place place = Tasks.await(placesClient.fetchPlace(request)).getPlace();
                                LatLng latLng = place.getLocation();
                                double lat = 0;
                                double lon = 0;
                                // A place with no location goes on as 0,0, which checkValidation
                                // then rejects.
                                if (latLng != null) {
                                    lat = latLng.latitude;
                                    lon = latLng.longitude;
                                }
                                setAddress(lat, lon);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();

            }
        }
    }

    /**
     * May be called from any thread; geocoding runs on a background thread and all view updates
     * run on the UI thread.
     * Every address field is overwritten, with "" for parts the geocoder lacks, except the country
     * fields, which keep their old value.
     */
    private void setAddress(double latitude, double longitude) {
        Log.i("addresssss", "onPlaceClick: " + latitude + "***" + longitude);
        // With no recorded activity, nothing is stored or looked up.
        if (MainApplication.sLastActivity != null) {
            // The point is recorded at once, so a save does not wait for the lookup.
            lat = latitude;
            lon = longitude;
            new Thread(new Runnable() {
                @Override
                public void run() {
            // Reverse geocoding can block, so it runs on this thread; its result, possibly null,
            // is applied on the UI thread.
            final Address address = Utils.getAddress(MainApplication.getContext(), latitude, longitude);
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (address != null) {
                        try {
                            // Search box text built from street number, street name and postcode:
                            // "12", "Main St", "2000" give "12 Main St 2000"; suburb and state
                            // fill their own fields but are left out here.
                            StringBuilder stringAddress = new StringBuilder();
                            if (address.getSubThoroughfare() != null) {
                                ed_street_number.setText(Utils.decodeRequestObjects(address.getSubThoroughfare()));
                                stringAddress.append(address.getSubThoroughfare());
                            } else {
                                ed_street_number.setText("");
                            }

                            if (address.getThoroughfare() != null) {
                                ed_street_name.setText(Utils.decodeRequestObjects(address.getThoroughfare()));
                                stringAddress.append(" ");
                                stringAddress.append(address.getThoroughfare());
                            } else {
                                ed_street_name.setText("");
                            }

                            if (address.getLocality() != null) {
                                ed_suburb.setText(Utils.decodeRequestObjects(address.getLocality()));
                            } else {
                                ed_suburb.setText("");
                            }

                            if (address.getPostalCode() != null) {
                                ed_post_code.setText(Utils.decodeRequestObjects(address.getPostalCode()));
                                stringAddress.append(" ");
                                stringAddress.append(address.getPostalCode());
                            } else {
                                ed_post_code.setText("");
                            }

                            if (address.getAdminArea() != null) {
                                ed_state.setText(Utils.decodeRequestObjects(address.getAdminArea()));
                            } else {
                                ed_state.setText("");
                            }

                            // The country fields change only when the geocoder reports them.
                            if (address.getCountryName() != null) {
                                country_name = address.getCountryName().toString();
                            }

                            if (address.getCountryCode() != null) {
                                country_code = address.getCountryCode().toString();
                            }

                            ac_address.setText(Utils.decodeRequestObjects(stringAddress.toString()));
                            ac_address.dismissDropDown();
                            checkValidation();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        // With no geocoder result the five address parts are cleared, while the
                        // search text and country keep their values.
                        ed_street_number.setText("");
                        ed_street_name.setText("");
                        ed_suburb.setText("");
                        ed_post_code.setText("");
                        ed_state.setText("");
                    }
                    // Runs on both branches, so the coordinate fields always show the requested
                    // point.
                    setLatLon(latitude, longitude);
                    // The marker waits 1400 ms; if the map is still not ready then, addMarker
                    // skips it, and the marker comes only from onMapReady, which uses the lat/lon
                    // stored above.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addMarker(mGoogleMap, latitude, longitude);
                        }
                    }, 1400);
                }
            });
                }
            }).start();
        }
    }

    /**
     * Fills the fields from a stored business record, copying each part as it is; only the
     * combined search text goes through decodeRequestObjects. runOnUiThread runs the block at once
     * when already on the UI thread, as when called from onCreateDialog.
     */
    private void setBusinessAddress(BusinessAddress businessAddress) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (businessAddress != null) {
                            StringBuilder stringAddress = new StringBuilder();
                            if (businessAddress.getStreet_number() != null) {
                                ed_street_number.setText(businessAddress.getStreet_number());
                                stringAddress.append(businessAddress.getStreet_number());
                            } else {
                                ed_street_number.setText("");
                            }

                            if (businessAddress.getStreet_address() != null) {
                                ed_street_name.setText(businessAddress.getStreet_address());
                                stringAddress.append(" ");
                                stringAddress.append(businessAddress.getStreet_address());
                            } else {
                                ed_street_name.setText("");
                            }

                            if (businessAddress.getSuburb() != null) {
                                ed_suburb.setText(businessAddress.getSuburb());
                            } else {
                                ed_suburb.setText("");
                            }

                            if (businessAddress.getPostcode() != null) {
                                ed_post_code.setText(businessAddress.getPostcode());
                                stringAddress.append(" ");
                                stringAddress.append(businessAddress.getPostcode());
                            } else {
                                ed_post_code.setText("");
                            }

                            if (businessAddress.getState() != null) {
                                ed_state.setText(businessAddress.getState());
                            } else {
                                ed_state.setText("");
                            }

                            ac_address.setText(Utils.decodeRequestObjects(stringAddress.toString()));
                            ac_address.dismissDropDown();
                            // The coordinate comes from the record and is drawn after the same
                            // 1400 ms delay as in setAddress.
                            setLatLon(businessAddress.getLat(), businessAddress.getLon());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addMarker(mGoogleMap, businessAddress.getLat(), businessAddress.getLon());
                                }
                            }, 1400);
                            // Shows the required message at once if the record has no usable
                            // coordinate.
                            checkValidation();
                        } else {
                            // A null record empties the parts, and lat/lon keep the values given
                            // to setData.
                            ed_street_number.setText("");
                            ed_street_name.setText("");
                            ed_suburb.setText("");
                            ed_post_code.setText("");
                            ed_state.setText("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }


    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        try {
            // Scrolling and zooming are turned off below, so the map is a fixed preview; a tap
            // opens the map picker or closes the dialog, just like the pick-by-map link.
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
                public void onMapClick(@NonNull LatLng latLng) {
                    if (place_type != null && (place_type.equalsIgnoreCase("address_property") || place_type.equalsIgnoreCase("fieldworker_select_customer") || place_type.equalsIgnoreCase("add_business_address") || place_type.equalsIgnoreCase("edit_business_address"))) {
                        Intent in = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                        in.putExtra("latitude", lat);
                        in.putExtra("longitude", lon);
                        in.putExtra("isFromSearch", true);
                        in.putExtra("place_type", place_type);
                        startActivityForResult(in, REQUEST_PICK_ADDRESS_BY_MAP);
                    } else {
                        dismissAllowingStateLoss();
                    }
                }
            });
            // Places the first marker at the point known now, which covers lookups that finished
            // before the map was ready.
            addMarker(mGoogleMap, lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centres the camera on the point, animates to zoom 15, then replaces earlier markers so only
     * the new one shows; does nothing while the map is null.
     */
    private void addMarker(GoogleMap mGoogleMap, double latitude, double longitude) {
        if (mGoogleMap != null) {
            try {
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15f);
                mGoogleMap.moveCamera(center);
                mGoogleMap.animateCamera(zoom);

                LatLng myLatLong = new LatLng(latitude, longitude);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title("");
                markerOptions.position(myLatLong);
                // The marker icon is a bitmap drawn in the primary colour, and the colour lookup
                // uses sLastActivity.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
                try {
                    // Each stored marker is removed from the map, but its entry stays in the field
                    // and is overwritten only when the same position comes up again.
                    if (map != null && !map.isEmpty())
                        for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                            LatLng latLng = entry.getKey();
                            Marker marker = map.get(latLng);
                            if (marker != null) {
                                marker.remove();
                            }
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Marker myMarker = mGoogleMap.addMarker(markerOptions);
                map.put(myLatLong, myMarker);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ssssss", "onActivityResult: requestCode " + requestCode + "  --- " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the picker's request code with result code 55 and a non-null intent;
        // missing extras default to 0, which validation rejects.
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == 55) {
            if (data != null) {
                double lat = data.getDoubleExtra("latitude", 0);
                double lon = data.getDoubleExtra("longitude", 0);
                setAddress(lat, lon);
            }
        }
    }
}
