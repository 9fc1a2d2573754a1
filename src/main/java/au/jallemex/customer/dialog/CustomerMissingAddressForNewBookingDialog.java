/*
 * Lets the customer complete or correct an address in a full-screen dialog that offers search
 * suggestions, editable address parts, typed coordinates, a small map preview and a separate
 * map-picker screen. The dialog reads the address to start from in one of three ways, chosen by
 * place_type: it geocodes the given coordinates, copies a passed BookingAddress, or reads the
 * shared CustomerUtils.newBooking. A suggestion click, typed coordinates or a picker result each
 * end in one of the two setAddress methods, which fill the fields, store lat and lon through
 * setLatLon and move the single marker. Saving requires nonzero coordinates; it then either
 * returns a local BookingAddress to the callback, posts a saved address to the server on a worker
 * thread, or writes into the shared new booking. setData must run before the framework builds the
 * dialog, because onCreateDialog reads place_type, lat and lon.
 */
package au.jallemex.customer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Parcelable;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.app.interfaces.OnSaveMissingAddress;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.adapter.GooglePlaceAutoCompleteAdapter;
import au.jallemex.customer.db.CustomerPlaceHistory;
import au.jallemex.customer.db.PlaceAutocomplete;
import au.jallemex.customer.interfaces.IAutoCompletePlaceClickedListener;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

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
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

/**
 * setData fills the fields before the view exists, and the listeners wired in onCreateDialog
 * change them afterwards; lat and lon are the coordinates that saveData sends, and after setup
 * only setLatLon changes them.
 */
public class CustomerMissingAddressForNewBookingDialog extends DialogFragment implements IAutoCompletePlaceClickedListener, OnMapReadyCallback {

    /**
     * Created once in onCreateDialog and shared by the autocomplete adapter and the fetchPlace
     * request in onPlaceClick, so the suggestions and the place lookup use the same Places
     * session.
     */
    private AutocompleteSessionToken token;
    private PlacesClient placesClient;
    /**
     * Search box whose text is rebuilt from the address parts each time an address is applied, so
     * it mirrors the fields rather than being read back by saveData.
     */
    private MaterialAutoCompleteTextView ac_address;
    /**
     * ed_lat and ed_lon hold text copies of lat and lon written by setLatLon; the focus listeners
     * read them back, and checkValidation checks them.
     */
    private EditText ed_street_number, ed_street_name, ed_post_code, ed_state, ed_extra_details,
            ed_suburb, ed_unit_no, ed_lat, ed_lon;
    private OnSaveMissingAddress onSaveMissingAddress;
    /**
     * A zero in either value counts as a missing location in checkValidation, so the initial 0.0
     * blocks saving until some coordinates are applied.
     */
    private double lat, lon;
    /**
     * isAddEdit equal to 2 sends saveData down the quote-screen path, which is the only place
     * visit_id, bookingServiceId and serviceIndex are used; customer_id is -1 when the preference
     * is absent.
     */
    private int isAddEdit, visit_id, bookingServiceId, serviceIndex, customer_id;
    Booking booking;
    /**
     * place_type chooses how the form is prefilled, whether the map picker opens, and which save
     * path runs; a null value takes the same branches as an unknown type.
     */
    private String country_name, country_code, place_type, access_token;
    /**
     * Address passed in by the caller; its customer_address_id is sent with saves and is the id
     * used by the delete request.
     */
    BookingAddress bookingAddress;
    private WorkAroundMapView mMapView;
    /**
     * Replaced as a whole by the adapter callback on each new result list, so the position from an
     * item click is looked up in the latest suggestions.
     */
    public ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
    private GoogleMap mGoogleMap;
    /**
     * Every marker addMarker adds is recorded here, and each call removes all recorded markers
     * before adding its own, so only one marker stays visible.
     */
    private final Map<LatLng, Marker> map = new HashMap<>();
    private TextView tv_save, tv_delete, tv_lat_lon_error;
    private ProgressBar pb_save, pb_delete;
    /**
     * Request code sent with the map picker intent and checked again in onActivityResult.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    /**
     * Handle for the keyboard listener registered on sLastActivity in onCreateDialog;
     * onDestroyView releases it so the listener does not outlive this view.
     */
    private Unregistrar keyboardUnregistrar;

    /**
     * Builds the dialog and hands every value to setData directly, so the fields are set before
     * the framework calls onCreateDialog.
     */
    public static DialogFragment getInstance(BookingAddress bookingAddress, double latitude, double longitude,
                                             OnSaveMissingAddress onSaveMissingAddress, int isAddEdit,
                                             Booking booking, int bookingServiceId, int serviceIndex,
                                             int visit_id, String place_type) {
        DialogFragment frag = new CustomerMissingAddressForNewBookingDialog();
        ((CustomerMissingAddressForNewBookingDialog) frag).setData(bookingAddress, latitude, longitude,
                onSaveMissingAddress, isAddEdit, booking, bookingServiceId, serviceIndex, visit_id, place_type);
        return frag;
    }

    /**
     * Besides storing the values, reads the access token and customer id from the
     * "CUSTOMER_SETTING" preferences; missing keys give an empty token and a customer id of -1,
     * which are sent as they are with the save and delete requests.
     */
    public void setData(BookingAddress bookingAddress, double latitude, double longitude,
                        OnSaveMissingAddress onSaveMissingAddress, int isAddEdit,
                        Booking booking, int bookingServiceId, int serviceIndex, int visit_id, String place_type) {
        this.onSaveMissingAddress = onSaveMissingAddress;
        this.isAddEdit = isAddEdit;
        this.booking = booking;
        this.bookingServiceId = bookingServiceId;
        this.serviceIndex = serviceIndex;
        this.visit_id = visit_id;
        this.place_type = place_type;
        this.lat = latitude;
        this.lon = longitude;
        this.bookingAddress = bookingAddress;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedpreferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
        this.access_token = sharedpreferences.getString("access_code", "");
        this.customer_id = sharedpreferences.getInt("customer_id", -1);
    }

    /**
     * The window here belongs to the Dialog from onCreateDialog, which DialogFragment builds
     * before this method; it starts with the soft keyboard hidden and clears the window background
     * so only the layout's own background shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the content view, wires every listener, prefills the form and returns a plain Dialog;
     * the view is set on the dialog window directly, so all view references used later are found
     * here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the view is attached to the dialog window further
        // down, not to a container.
        final View view = View.inflate(getActivity(), R.layout.customer_activity_missing_address_for_new_booking, null);
        tv_save = view.findViewById(R.id.tv_save);
        pb_save = view.findViewById(R.id.pb_save);
        TextView tv_back = view.findViewById(R.id.tv_back);
        ed_extra_details = view.findViewById(R.id.ed_extra_details);
        ac_address = view.findViewById(R.id.ac_address);
        ed_unit_no = view.findViewById(R.id.ed_unit_no);
        ed_street_number = view.findViewById(R.id.ed_street_number);
        ed_street_name = view.findViewById(R.id.ed_street_name);
        ed_suburb = view.findViewById(R.id.ed_suburb);
        ed_post_code = view.findViewById(R.id.ed_post_code);
        ed_state = view.findViewById(R.id.ed_state);
        mMapView = view.findViewById(R.id.mapView);
        ed_lat = view.findViewById(R.id.ed_lat);
        ed_lon = view.findViewById(R.id.ed_lon);
        TextView tv_pick_by_map = view.findViewById(R.id.tv_pick_by_map);
        ViewGroup ll_delete = view.findViewById(R.id.ll_delete);
        pb_delete = view.findViewById(R.id.pb_delete);
        tv_delete = view.findViewById(R.id.tv_delete);
        tv_lat_lon_error = view.findViewById(R.id.tv_lat_lon_error);

        // The map view's lifecycle is driven by hand: onCreate with no saved state here, onResume
        // and getMapAsync in setMapView, and the teardown in onDestroyView; a failure is recorded
        // and the rest of the form still works without the map.
        try {
            mMapView.onCreate(null);
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Places must be initialized once per process before a client can be created; later
        // dialogs skip this step.
        if (!Places.isInitialized()) {
            Places.initialize(MainApplication.getContext(), MainApplication.getGoogleMapsAPIKey());
        }
        // Places client and session token for the autocomplete adapter.
        placesClient = Places.createClient(MainApplication.getContext());
        token = AutocompleteSessionToken.newInstance();
        // The adapter reports each new suggestion list through onAddList, and the list is copied
        // into resultList so that the item click listener below can resolve a position to a place
        // id.
        ac_address.setAdapter(new GooglePlaceAutoCompleteAdapter(MainApplication.getContext(),
                R.id.item_autocomplete_text, R.layout.item_auto_complete, placesClient, token,
                null, Constants.COUNTRY_NAME_CODE, new OnResultsList() {
            @Override
            public void onAddList(ArrayList<PlaceAutocomplete> list) {
                resultList.clear();
                resultList.addAll(list);
            }
        }));
        // Closes without saving and without calling the callback.
        tv_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // Only this place type makes the delete row visible here, since deleting needs the
        // customer_address_id of an existing saved address.
        if (place_type != null && place_type.equalsIgnoreCase("edit_saved_addresses")) {
            ll_delete.setVisibility(View.VISIBLE);
        }
        // Case-insensitive checks, so "HOME" and "home" take the same branch: "address_property"
        // geocodes the passed coordinates, the saved-address types copy bookingAddress, and any
        // other value, null included, reads from CustomerUtils.newBooking.
        if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
            setAddress(lat, lon);
        } else if (place_type != null &&
                (place_type.equalsIgnoreCase("edit_saved_addresses")
                        || place_type.equalsIgnoreCase("add_saved_addresses")
                        || place_type.equalsIgnoreCase("home")
                        || place_type.equalsIgnoreCase("work"))
        ) {
            setAddress(bookingAddress);
        } else {
            // Each part is written only when it is non-blank, so a blank part leaves whatever text
            // the layout already had.
            if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().trim().isEmpty()) {
                ed_unit_no.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingUnitNumber()));
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().trim().isEmpty()) {
                ed_street_number.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingStreetNumber()));
            }
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().trim().isEmpty()) {
                ed_street_name.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingStreetName()));
            }
            if (CustomerUtils.newBooking.getBookingSubUrb() != null && !CustomerUtils.newBooking.getBookingSubUrb().trim().isEmpty()) {
                ed_suburb.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingSubUrb()));
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().trim().isEmpty()) {
                ed_post_code.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingPostCode()));
            }
            if (CustomerUtils.newBooking.getBookingState() != null && !CustomerUtils.newBooking.getBookingState().trim().isEmpty()) {
                ed_state.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingState()));
            }
            // A null or empty country code falls back to Constants.COUNTRY_NAME_CODE, while a null
            // country name leaves country_name unset.
            if (CustomerUtils.newBooking.getCountryCode() != null && !CustomerUtils.newBooking.getCountryCode().equalsIgnoreCase("")) {
                country_code = CustomerUtils.newBooking.getCountryCode();
            } else {
                country_code = Constants.COUNTRY_NAME_CODE;
            }
            if (CustomerUtils.newBooking.getCountryName() != null) {
                country_name = CustomerUtils.newBooking.getCountryName();
            }
            // The fields are filled at once, but the marker is added after 1400 ms because
            // mGoogleMap is set only in onMapReady; if the map is still null then, addMarker does
            // nothing and onMapReady places the marker at lat and lon itself.
            setLatLon(CustomerUtils.newBooking.getBookingLatitude(), CustomerUtils.newBooking.getBookingLongitude());
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addMarker(mGoogleMap, CustomerUtils.newBooking.getBookingLatitude(), CustomerUtils.newBooking.getBookingLongitude());
                }
            }, 1400);
            // Search text priority: the stored street string; otherwise unit "3", number "12",
            // name "King St" gives "3/12 King St"; otherwise "12 King St". orEmpty turns a missing
            // number into an empty string, so the result starts with a space, as in " King St".
            if (CustomerUtils.newBooking.getBookingStreet() != null && !CustomerUtils.newBooking.getBookingStreet().isEmpty()) {
                ac_address.setText(CustomerUtils.newBooking.getBookingStreet());
            } else if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().trim().isEmpty()) {
                String address = CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingUnitNumber()) + "/"
                        + CustomerUtils.decodeRequestObjects(orEmpty(CustomerUtils.newBooking.getBookingStreetNumber()) + " " + orEmpty(CustomerUtils.newBooking.getBookingStreetName()));
                ac_address.setText(address);
            } else {
                String address = CustomerUtils.decodeRequestObjects(orEmpty(CustomerUtils.newBooking.getBookingStreetNumber()) + " " + orEmpty(CustomerUtils.newBooking.getBookingStreetName()));
                ac_address.setText(address);
            }
            // Setting text on an autocomplete view starts filtering, which can open the suggestion
            // list; closing it keeps the prefilled text from showing suggestions.
            ac_address.dismissDropDown();
        }

        // The old parts are cleared first, so if the place fetch or geocoding fails the form shows
        // no stale address; the country values are cleared here because setAddress(double, double)
        // overwrites them only when the geocoder returns them.
        ac_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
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

        // On focus loss, geocodes the typed values only when both texts have at least three
        // characters; for example "-33.8" and "151.2" qualify, while "0" does not.
        ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 &&
                            ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                        setAddress(CustomerUtils.ParseDouble(ed_lat.getText().toString()),
                                CustomerUtils.ParseDouble(ed_lon.getText().toString()));
                    }
                }
            }
        });
        // Same rule as for latitude, so leaving either coordinate field starts the lookup.
        ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 &&
                            ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                        setAddress(CustomerUtils.ParseDouble(ed_lat.getText().toString()),
                                CustomerUtils.ParseDouble(ed_lon.getText().toString()));
                    }
                }
            }
        });

        // When the keyboard closes while a coordinate field has focus, focus moves to the street
        // number field; the coordinate field then loses focus, so its listener above runs and
        // geocodes the typed values.
        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(MainApplication.sLastActivity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen) {
                    if (ed_lat.isFocused()) {
                        ed_street_number.requestFocus();
                    } else if (ed_lon.hasFocus()) {
                        ed_street_number.requestFocus();
                    }
                }
            }
        });

        // The picker opens only for these types, and "home" and "work" are sent as
        // "edit_saved_addresses"; the picker answers through onActivityResult, and any other type
        // simply closes the dialog.
        tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (place_type != null &&
                        (place_type.equalsIgnoreCase("address_property")
                                || place_type.equalsIgnoreCase("edit_saved_addresses")
                                || place_type.equalsIgnoreCase("home")
                                || place_type.equalsIgnoreCase("work"))) {

                    String pickPlaceType = place_type;
                    if (place_type.equalsIgnoreCase("home") || place_type.equalsIgnoreCase("work")) {
                        pickPlaceType = "edit_saved_addresses";
                    }
                    Intent intent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                    intent.putExtra("latitude", lat);
                    intent.putExtra("longitude", lon);
                    intent.putExtra("isFromSearch", true);
                    intent.putExtra("place_type", pickPlaceType);
                    startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });

        // saveData runs only when checkValidation passes; otherwise the required-field error under
        // the coordinates is shown.
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkValidation()) {
                    saveData();
                }
            }
        });
        // Deletion goes through a confirmation dialog; no request is sent from this click.
        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAddressDialog();
            }
        });
        // The dialog is bound to MainApplication.sLastActivity rather than getActivity(); the back
        // key first hides the keyboard for the content view and then cancels as usual.
        Dialog d = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {
                CustomerUtils.hideMyKeyboard(view);
                super.onBackPressed();
            }
        };
        // A touch outside cancels the dialog the same way the back key does.
        d.setCanceledOnTouchOutside(true);
        // The title feature must be requested before content is set on the window, so this has to
        // come before setContentView.
        if (d.getWindow() != null)
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setGravity(Gravity.CENTER);
        d.getWindow().setContentView(view);

        // Sets the full-screen size after the content is set, so the transparent window fills the
        // screen.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return d;
    }

    /**
     * The only method that changes lat and lon after setData, so the fields and their text copies
     * stay in step; a double is written with Java's default text form, so -33.8688 shows as
     * "-33.8688" and 0 shows as "0.0".
     */
    private void setLatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        ed_lat.setText(this.lat + "");
        ed_lon.setText(this.lon + "");
    }

    /**
     * Turns null into an empty string so that concatenation never yields the text "null".
     */
    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Resumes the map view, initializes the Maps SDK and requests the map; onMapReady receives it
     * later. getMapAsync is outside the try so it still runs when initialization throws.
     */
    private void setMapView() {
        try {
            if (mMapView != null) {
                mMapView.onResume();
            }
            MapsInitializer.initialize(MainApplication.sLastActivity.getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null) {
            mMapView.getMapAsync(this);
        }
    }

    /**
     * Chooses one of three save paths by place_type, after checkValidation has passed; each path
     * except a failed server save ends by closing the dialog.
     */
    private void saveData() {
        String unit_lot_number = ed_unit_no.getText().toString();
        String street_number = ed_street_number.getText().toString();
        String street_address = ed_street_name.getText().toString();
        String suburb = ed_suburb.getText().toString();
        String postcode = ed_post_code.getText().toString();
        String state = ed_state.getText().toString();
        ed_extra_details.getText().toString();
        // Joined with single spaces and without unit or suburb; "12", "King St", "NSW", "2000"
        // gives "12 King St NSW 2000", while empty parts leave double spaces.
        String address = street_number + " " + street_address + " " + state + " " + postcode;
        // Nothing is sent to the server here; the callback gets a new BookingAddress with the
        // parts, country code and coordinates, together with an empty address string.
        if (place_type != null && place_type.equalsIgnoreCase("address_property")) {
            BookingAddress bookingAddress = new BookingAddress();
            bookingAddress.setUnit_lot_number(unit_lot_number);
            bookingAddress.setStreet_number(street_number);
            bookingAddress.setStreet_address(street_address);
            bookingAddress.setSuburb(suburb);
            bookingAddress.setPostcode(postcode);
            bookingAddress.setState(state);
            bookingAddress.setCountry_code(country_code);
            bookingAddress.setLat(lat);
            bookingAddress.setLon(lon);
            if (onSaveMissingAddress != null) {
                onSaveMissingAddress.onSave(state,
                        "", bookingAddress);
            }
            dismissAllowingStateLoss();
        } else if (place_type != null && (place_type.equalsIgnoreCase("home") ||
                place_type.equalsIgnoreCase("work") ||
                place_type.equalsIgnoreCase("add_saved_addresses") ||
                place_type.equalsIgnoreCase("edit_saved_addresses"))) {
            // The server call runs on a worker thread; the shared new booking is updated and
            // marked selected before the request, whatever the response turns out to be.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Connectivity is checked once at the start; when offline only a message
                        // is shown and the dialog stays open.
                        if (MainApplication.isConnected) {
                            showProgress();
                            CustomerUtils.setNewBookingAddress(address, unit_lot_number, state,
                                    postcode, street_address, street_number, suburb, country_name,
                                    country_code, lat, lon);
                            CustomerUtils.newBooking.setAddressSelected(true);
                            // 0 is sent when no BookingAddress was passed in; otherwise the
                            // existing id goes with the request.
                            int customer_address_id = 0;
                            if (bookingAddress != null) {
                                customer_address_id = bookingAddress.getCustomer_address_id();
                            }
                            MsgTypeResponse response = RequestWrapper.saveCustomerAddress(access_token, customer_id,
                                    customer_address_id, place_type, address, unit_lot_number, postcode,
                                    state, street_address, street_number, suburb, String.valueOf(lat), String.valueOf(lon));
                            // On success the callback gets a BookingAddress built from the
                            // server's id, with place_type as its marker label, and the dialog
                            // closes; on any other response the dialog stays open and the progress
                            // is hidden below.
                            if (response != null && response.getType() == Utils.MessageType.success) {
                                BookingAddress bookingAddress = new BookingAddress();
                                bookingAddress.setCustomer_address_id(response.getCustomer_address_id());
                                bookingAddress.setMarker_label(place_type);
                                bookingAddress.setAddress_details(address);
                                bookingAddress.setUnit_lot_number(unit_lot_number);
                                bookingAddress.setPostcode(postcode);
                                bookingAddress.setState(state);
                                bookingAddress.setStreet_address(street_address);
                                bookingAddress.setStreet_number(street_number);
                                bookingAddress.setSuburb(suburb);
                                bookingAddress.setLat(lat);
                                bookingAddress.setLon(lon);
                                if (onSaveMissingAddress != null) {
                                    onSaveMissingAddress.onSave(state, address, bookingAddress);
                                }
                                dismissAllowingStateLoss();
                            }

                            dismissProgress();
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    } catch (Exception e) {
                        // Any failure, including one thrown by the request, restores the save
                        // button and shows a generic server error.
                        e.printStackTrace();
                        dismissProgress();
                        MsgWrapper.MsgWrongFromServer();
                    }
                }
            });
            thread.start();
        } else {
            CustomerUtils.setNewBookingAddress(address, unit_lot_number, state, postcode,
                    street_address, street_number, suburb, country_name, country_code, lat, lon);

            CustomerPlaceHistory.saveAddressToHistory(lat, lon, state, postcode, street_number,
                    street_address, country_code, country_name, suburb, address, "");
            // Edit mode 2 copies the parts into the given booking, points the shared new booking
            // at its booking id and visit, and opens the quote screen with the service id and
            // index; the profile id is copied only when it is positive.
            if (isAddEdit == 2) {
                booking.setState(state);
                booking.setPostcode(postcode);
                booking.setStreet_address(street_address);
                booking.setStreet_number(street_number);
                booking.setSuburb(suburb);
                Intent intent = new Intent(MainApplication.sLastActivity, GetQuoteActivity.class);
                intent.putExtra("booking", (Parcelable) booking);
                intent.putExtra("bookingServiceId", bookingServiceId);
                intent.putExtra("serviceIndex", serviceIndex);
                intent.putExtra("isAddEdit", 2);
                if (booking.getBusinessProfileId() > 0) {
                    CustomerUtils.newBooking.setProfile_id(booking.getBusinessProfileId());
                }
                CustomerUtils.newBooking.setBooking_id(booking.getId());
                CustomerUtils.newBooking.setVisit_id(visit_id);
                CustomerUtils.setBookingWithCustomerData(booking);
                startActivity(intent);
                dismissAllowingStateLoss();
            } else {
                // "current" also stores the address and coordinates as the current address in
                // shared preferences.
                if (place_type != null && place_type.equalsIgnoreCase("current")) {
                    CustomerSharedPreferenceConstant.setSharedPreferenceCurrentAddress(
                            MainApplication.getContext(), address, postcode, state, street_address,
                            street_number, suburb, country_name, country_code, String.valueOf(lat),
                            String.valueOf(lon));
                }
                CustomerUtils.newBooking.setAddressSelected(true);
                // This path passes no BookingAddress to the callback.
                if (onSaveMissingAddress != null)
                    onSaveMissingAddress.onSave(state, address, null);
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Checks both the numeric fields and their text copies. For example, lat -33.87 with lon 0
     * fails, and so do the texts "" and "0"; the text "0.0" passes the text test, but lat == 0
     * still catches it when the two are in step.
     */
    public boolean checkValidation() {
        boolean valid = true;
        // lat and lon change only through setLatLon, so a value typed but not yet applied by a
        // focus change is judged by the text test alone.
        if (lat == 0 || lon == 0 || ed_lat.getText().toString().equalsIgnoreCase("")
                || ed_lon.getText().toString().equalsIgnoreCase("")
                || ed_lat.getText().toString().equalsIgnoreCase("0")
                || ed_lon.getText().toString().equalsIgnoreCase("0")
        ) {
            tv_lat_lon_error.setVisibility(View.VISIBLE);
            tv_lat_lon_error.setText(getString(R.string.required));
            valid = false;
        } else {
            tv_lat_lon_error.setVisibility(View.GONE);
            tv_lat_lon_error.setText("");
        }
        return valid;
    }

    /**
     * Called from saveData's worker thread, so the view change is posted to the UI thread; it does
     * nothing when sLastActivity is null.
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
     * Mirror of showProgress, with the same thread rule and the same null skip.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_save.setVisibility(View.GONE);
                        tv_save.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Resolves a suggestion to coordinates and sends them to setAddress(double, double); the
     * lookup blocks, so it runs on its own thread, and a bad position in the list is caught by the
     * outer handler.
     */
    @Override
    public void onPlaceClick(ArrayList<PlaceAutocomplete> mResultList, int position) {
        if (mResultList != null) {
            try {
                if (MainApplication.isConnected) {
                    // The place id is read on the calling thread, before the worker thread starts,
                    // so later changes to the list cannot affect it.
                    final String placeId = String.valueOf(mResultList.get(position).placeId);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Several fields are requested, but only the location is read
                                // below.
                                List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS);
                                FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).setSessionToken(token).build();

                                final Task<FetchPlaceResponse> placeTask = placesClient.fetchPlace(request);
                                // Tasks.await blocks until the fetch finishes and must not be
                                // called on the main thread, which is why this code runs on its
                                // own thread.
                                FetchPlaceResponse response = Tasks.await(placeTask);

                                Place place = response.getPlace();
                                LatLng latLng = place.getLocation();
                                double lat = 0.0;
                                double lng = 0.0;
                                if (latLng != null) {
                                    lat = latLng.latitude;
                                    lng = latLng.longitude;
                                }
                                // A place without a location gives 0.0 and 0.0, which
                                // checkValidation rejects later; setAddress starts its own thread
                                // and posts view changes to the UI, so calling it from this thread
                                // is allowed.
                                setAddress(lat, lng);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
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
     * Copies each non-blank part, decoded, into its field and clears the blank ones; the fallback
     * search text is built from number and street, so "12" and "King St" give "12 King St", and a
     * missing number gives " King St". A null address changes nothing, and country_name is never
     * touched here.
     */
    private void setAddress(BookingAddress bookingAddress) {
        if (bookingAddress != null) {
            StringBuilder address_details = new StringBuilder();
            if (bookingAddress.getUnit_lot_number() != null && !bookingAddress.getUnit_lot_number().trim().isEmpty()) {
                ed_unit_no.setText(CustomerUtils.decodeRequestObjects(bookingAddress.getUnit_lot_number()));
            } else {
                ed_unit_no.setText("");
            }
            if (bookingAddress.getStreet_number() != null && !bookingAddress.getStreet_number().trim().isEmpty()) {
                ed_street_number.setText(CustomerUtils.decodeRequestObjects(bookingAddress.getStreet_number()));
                address_details.append(CustomerUtils.decodeRequestObjects(bookingAddress.getStreet_number()));
            } else {
                ed_street_number.setText("");
            }
            if (bookingAddress.getStreet_address() != null && !bookingAddress.getStreet_address().trim().isEmpty()) {
                ed_street_name.setText(CustomerUtils.decodeRequestObjects(bookingAddress.getStreet_address()));
                address_details.append(" ").append(CustomerUtils.decodeRequestObjects(bookingAddress.getStreet_address()));
            } else {
                ed_street_name.setText("");
            }
            if (bookingAddress.getSuburb() != null && !bookingAddress.getSuburb().trim().isEmpty()) {
                ed_suburb.setText(CustomerUtils.decodeRequestObjects(bookingAddress.getSuburb()));
            } else {
                ed_suburb.setText("");
            }
            if (bookingAddress.getPostcode() != null && !bookingAddress.getPostcode().trim().isEmpty()) {
                ed_post_code.setText(CustomerUtils.decodeRequestObjects(bookingAddress.getPostcode()));
            } else {
                ed_post_code.setText("");
            }
            if (bookingAddress.getState() != null && !bookingAddress.getState().trim().isEmpty()) {
                ed_state.setText(CustomerUtils.decodeRequestObjects(bookingAddress.getState()));
            } else {
                ed_state.setText("");
            }

            // A null or empty country code falls back to Constants.COUNTRY_NAME_CODE, as in the
            // newBooking prefill.
            if (bookingAddress.getCountry_code() != null && !bookingAddress.getCountry_code().equalsIgnoreCase("")) {
                country_code = bookingAddress.getCountry_code();
            } else {
                country_code = Constants.COUNTRY_NAME_CODE;
            }

            // Same 1400 ms delay as in onCreateDialog, so that a map that became ready in the
            // meantime gets the marker.
            setLatLon(bookingAddress.getLat(), bookingAddress.getLon());
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addMarker(mGoogleMap, bookingAddress.getLat(), bookingAddress.getLon());
                }
            }, 1400);
            // Stored address details take priority over the number-and-street text built above.
            if (bookingAddress.getAddress_details() != null && !bookingAddress.getAddress_details().isEmpty()) {
                ac_address.setText(bookingAddress.getAddress_details());
            } else {
                ac_address.setText(address_details);
            }
            ac_address.dismissDropDown();
        }
    }

    /**
     * Reverse-geocodes the coordinates on a worker thread and fills the address fields. The view
     * updates are posted to the UI thread, which lets worker threads such as onPlaceClick call this
     * method. When sLastActivity is null nothing happens, and the coordinates are not stored
     * either. Example: number "12", street "King St", postcode "2000" gives the search box text
     * "12 King St 2000".
     */
    private void setAddress(double lat, double lon) {
        if (MainApplication.sLastActivity != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Address address;
                    try {
                        // If geocoding throws, the thread ends silently, and the form, lat and lon
                        // stay as they were.
                        address = Utils.getAddress(MainApplication.getContext(), lat, lon);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no address, the parts are cleared but the country values stay, and
                        // the coordinates below are still stored.
                        if (address != null) {
                            try {
                                StringBuilder street_detail = new StringBuilder();
                                if (address.getSubThoroughfare() != null) {
                                    ed_street_number.setText(CustomerUtils.decodeRequestObjects(address.getSubThoroughfare()));
                                    street_detail.append(address.getSubThoroughfare());
                                } else {
                                    ed_street_number.setText("");
                                }
                                if (address.getThoroughfare() != null) {
                                    ed_street_name.setText(CustomerUtils.decodeRequestObjects(address.getThoroughfare()));
                                    street_detail.append(" ").append(address.getThoroughfare());
                                } else {
                                    ed_street_name.setText("");
                                }
                                if (address.getLocality() != null) {
                                    ed_suburb.setText(CustomerUtils.decodeRequestObjects(address.getLocality()));
                                } else {
                                    ed_suburb.setText("");
                                }
                                if (address.getPostalCode() != null) {
                                    ed_post_code.setText(CustomerUtils.decodeRequestObjects(address.getPostalCode()));
                                    street_detail.append(" ").append(address.getPostalCode());
                                } else {
                                    ed_post_code.setText("");
                                }
                                if (address.getAdminArea() != null) {
                                    ed_state.setText(CustomerUtils.decodeRequestObjects(address.getAdminArea()));
                                } else {
                                    ed_state.setText("");
                                }
                                if (address.getCountryName() != null) {
                                    country_name = address.getCountryName();
                                }
                                if (address.getCountryCode() != null) {
                                    country_code = address.getCountryCode();
                                }
                                // The search text is built from the raw parts and decoded once as
                                // a whole, while each field above is decoded on its own.
                                ac_address.setText(CustomerUtils.decodeRequestObjects(street_detail.toString()));
                                ac_address.dismissDropDown();
                                checkValidation();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        } else {
                            // Clears the parts when the geocoder finds nothing, so the form does
                            // not pair the new coordinates with an old address.
                            ed_street_number.setText("");
                            ed_street_name.setText("");
                            ed_suburb.setText("");
                            ed_post_code.setText("");
                            ed_state.setText("");
                        }
                        // Coordinates are stored after the fields are filled, whether or not an
                        // address was found, so typed coordinates count for checkValidation either
                        // way.
                        setLatLon(lat, lon);
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addMarker(mGoogleMap, lat, lon);
                            }
                        }, 1400);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
                }
            }).start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases the keyboard listener first, then ends the hand-driven map lifecycle in pause,
     * stop, destroy order to match the onCreate and onResume calls made at setup.
     */
    @Override
    public void onDestroyView() {
        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
            keyboardUnregistrar = null;
        }
        // A failure is recorded and does not stop super.onDestroyView from running.
        try {
            if (mMapView != null) {
                mMapView.onPause();
                mMapView.onStop();
                mMapView.onDestroy();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Configures the map once it is available, opens the map picker on click
     * and places the marker at the current coordinates.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Clears anything left on the map before keeping the reference that addMarker uses
            // from then on.
            googleMap.clear();
            this.mGoogleMap = googleMap;
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // With scroll and zoom off, the map is a fixed preview centred by addMarker; a
            // location is changed through the picker, not by dragging.
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            // A tap behaves like tv_pick_by_map: it opens the picker for the same types, with home
            // and work mapped to "edit_saved_addresses", and otherwise closes the dialog.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (place_type != null &&
                            (place_type.equalsIgnoreCase("address_property")
                                    || place_type.equalsIgnoreCase("edit_saved_addresses")
                                    || place_type.equalsIgnoreCase("home")
                                    || place_type.equalsIgnoreCase("work"))) {
                        String pickPlaceType = place_type;
                        if (place_type.equalsIgnoreCase("home") || place_type.equalsIgnoreCase("work")) {
                            pickPlaceType = "edit_saved_addresses";
                        }
                        Intent intent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                        intent.putExtra("latitude", lat);
                        intent.putExtra("longitude", lon);
                        intent.putExtra("isFromSearch", true);
                        intent.putExtra("place_type", pickPlaceType);
                        startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                    } else {
                        dismissAllowingStateLoss();
                    }
                }
            });
            // Places the marker at the current coordinates, which covers the case where a delayed
            // addMarker call ran while the map was still null.
            addMarker(googleMap, lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centres the camera at once, then animates to zoom 15; a null map is a no-op. All recorded
     * markers are removed before the new one is added, and any failure is only printed.
     */
    private void addMarker(GoogleMap googleMap, double lat, double lon) {
        if (googleMap != null) {
            try {
                //adding marker
                CameraUpdate center =
                        CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
                // The marker icon is drawn in colorPrimary taken from sLastActivity, so this needs
                // that activity to be present.
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15.0F);

                googleMap.moveCamera(center);
                googleMap.animateCamera(zoom);
                LatLng latLng = new LatLng(lat, lon);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title("");
                markerOptions.position(latLng);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils
                        .getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
                try {
                    // Removes every marker recorded so far, whatever its key, so that only the
                    // marker added below stays on the map.
                    if (this.map != null && !this.map.isEmpty()) {
                        for (Map.Entry<LatLng, Marker> entry : this.map.entrySet()) {
                            Marker m = this.map.get(entry.getKey());
                            if (m != null) {
                                m.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The new marker is recorded under its position so the next call can remove it.
                Marker marker = googleMap.addMarker(markerOptions);
                map.put(latLng, marker);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for confirmation, then sends the delete on a worker thread using bookingAddress's
     * customer_address_id; the callback's onDelete(0) runs only on a success response, but the
     * dialog closes after any answer when online.
     */
    private void showDeleteAddressDialog() {
        try {
            String title = getResources().getString(R.string.are_you_sure_you_want_to_delete_address);
            AlertDialog builder = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                    .setMessage(title)
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            // The request blocks, so it runs off the UI thread, and each view
                            // change is posted back through runOnUiThread.
                            Thread thread = new Thread(new Runnable() {
                                @Override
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
                                        // bookingAddress is the one passed to setData, which the
                                        // delete row needs because it is shown only for
                                        // "edit_saved_addresses".
                                        MsgTypeResponse response = RequestWrapper.deleteCustomerAddress(access_token, customer_id, bookingAddress.getCustomer_address_id());
                                        if (response != null && response.getType() == Utils.MessageType.success) {
                                            if (onSaveMissingAddress != null) {
                                                onSaveMissingAddress.onDelete(0);
                                            }
                                        }
                                        // Restores the delete button and closes both dialogs
                                        // whatever the response was.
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
                    }).setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            // Button colours are set when the dialog is shown, because AlertDialog creates its
            // buttons only then and getButton returns them only after that.
            builder.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    builder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    builder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Accepts only the picker request with result code 55; saved-address types get a full
     * BookingAddress back and apply it directly, while any other type gets coordinates back and
     * geocodes them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent is ignored; missing coordinate extras default to 0.0, which
        // checkValidation rejects later.
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == 55) {
            if (data != null) {
                double latitude = data.getDoubleExtra("latitude", 0.0);
                double longitude = data.getDoubleExtra("longitude", 0.0);
                // This local place_type is the value echoed by the picker and hides the field; the
                // field itself keeps its value.
                String place_type = data.getStringExtra("place_type");
                if (place_type != null && (place_type.equalsIgnoreCase("edit_saved_addresses") || place_type.equalsIgnoreCase("add_saved_addresses"))) {
                    BookingAddress bookingAddress = (BookingAddress) data.getSerializableExtra("bookingAddress");
                    setAddress(bookingAddress);
                } else {
                    setAddress(latitude, longitude);
                }
            }
        }
    }
}
