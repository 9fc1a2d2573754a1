/*
 * Runs the location step of a booking wizard. It shows the primary address held in the shared
 * Utils.newBooking, up to two extra addresses when the login user's settings allow them, an
 * optional property-type spinner, and a fixed map with a marker on the primary coordinates.
 * setData wires every view, both when the view is created and on refresh(). GenericTextWatcher
 * copies typed primary fields into working-copy fields. onNextClick validates the primary block
 * and writes it back into Utils.newBooking; onPrevClick writes back without validating. Both
 * finish with saveAdditionalAddress. Each pick-by-map action opens SearchAddressOnMapActivity, and
 * onActivityResult routes the returned address into the matching block.
 */
package au.jallemex.app.fragment.newbooking;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.WindowInfoMarkerAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.IOnPrevClickListener;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * setData registers this instance with the hosting MakeBookingActivity as its next and previous
 * click listener. The map calls back into onMapReady once it is loaded, and into onMarkerClick
 * when a marker is tapped.
 */
public class CustomerLocationFragment extends Fragment implements
        IOnNextClickListener, IOnPrevClickListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private View view;
    private ScrollView svContainer;
    private Spinner spPropertyType;
    private TextView tv_address;
    private EditText ed_booking_state2, ed_booking_state3;
    /**
     * first_state is read from the booking and shown in the primary block. second_state and
     * third_state are filled from stored or returned BookingAddress values, cleared when a block
     * is opened or deleted, and written into the extra addresses by saveAdditionalAddress.
     */
    private String country_code, first_state = "", second_state = "", third_state = "";

    /**
     * Working copies of the primary street name, number, suburb and postcode. GenericTextWatcher
     * updates them as the user types, and onNextClick and onPrevClick compare them with
     * Utils.newBooking to decide which stored values to overwrite.
     */
    private String streetName = "";
    private String streetNo = "";
    private String suburb = "";
    private String postCode = "";
    /**
     * When this login-user label is non-empty, it replaces the second block's marker label each
     * time that block is opened, filled from stored data or filled from a map result.
     * third_address_label does the same for the third block.
     */
    private String second_address_label;

    ViewGroup secondLlAddress, thirdLlAddress, ll_add_more_address, rl_property_type;
    private ViewGroup rlBookingAddress;
    private TextInputLayout til_str_no, til_str_name;
    private EditText etBookingStrNo;
    private EditText etBookingStrName;
    private EditText etBookingSuburb;
    private EditText etBookingPostcode;
    private TextView tvTapToEdit;
    private ProgressBar pb_spinner;


    EditText etSecondMarker_label, etSecondUnitNo, etSecondStrNo, etSecondStrName, etSecondSuburb, etSecondPostCode;
    EditText etThirdMarker_label, etThirdUnitNo, etThirdStrNo, etThirdStrName, etThirdSuburb, etThirdPostCode;

    /**
     * Taken from the login user in setData. When there is no login user, that block is skipped, so
     * all three flags keep their default of false.
     */
    boolean isShow_property_type, isEnable_second_address, isEnable_third_address;

    private TextView tv_delete_2address, tv_delete_3address;
    private EditText ed_booking_unit_no;
    private TextView tv_pick_by_map, tv_pick_by_2map, tv_pick_by_3map;

    private TextInputLayout til_lat, til_lon;
    private EditText ed_lat, ed_lon;
    EditText ed2_lat, ed2_lon, ed3_lat, ed3_lon;
    private TextView tv_lat_lon_error;
    private String third_address_label;
    private EditText ed_booking_state;


    /**
     * A value of -1 means no property type is chosen. The spinner listeners set it to the id of
     * the picked entry. onNextClick stores an empty id for -1, while onPrevClick stores the number
     * as text whatever its value.
     */
    private int selectedPropertyID = -1;
    private WorkAroundMapView mMapView;
    private GoogleMap mGoogleMap;

    /**
     * Markers keyed by their position. addMarker removes every marker held here before adding a
     * new one, so only the most recently added marker stays on the map.
     */
    private Map<LatLng, Marker> map = new HashMap<>();

    /**
     * The same request code is used by all three pick-by-map links and by a tap on the map.
     * onActivityResult therefore tells the target blocks apart by the returned address id, not by
     * this code.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field because setData looks up every child view through
        // it and does nothing while it is null.
        view = inflater.inflate(R.layout.customer_fragment_location, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // false means MapView.onCreate runs for this freshly inflated view. refresh() passes true
        // instead, so the existing map view is not created a second time.
        setData(false);
    }

    /**
     * Binds all views, applies the login user's settings, sets up the map and spinner, loads
     * stored addresses, and attaches every listener. Any exception is logged and recorded to
     * Crashlytics, and the rest of the setup after the failing step is skipped.
     */
    private void setData(boolean isRefresh) {
        try {
            if (view != null) {

                // These values are snapshotted from the booking before the literal "null" strings
                // are normalised to empty further down.
                streetName = Utils.newBooking.getBookingStreetName();
                streetNo = Utils.newBooking.getBookingStreetNumber();
                first_state = Utils.newBooking.getBookingState();
                suburb = Utils.newBooking.getBookingSubUrb();
                postCode = Utils.newBooking.getBookingPostCode();

                pb_spinner = view.findViewById(R.id.pb_spinner);
                rlBookingAddress = view.findViewById(R.id.customer_fragment_location_rlBookingAddress);

                ed_booking_unit_no = view.findViewById(R.id.ed_booking_unit_no);
                etBookingPostcode = view.findViewById(R.id.customer_booking_location_etBookingPostCode);
                etBookingStrName = view.findViewById(R.id.customer_booking_location_etBookingStrName);
                etBookingStrNo = view.findViewById(R.id.customer_booking_location_etBookingStrNo);
                etBookingSuburb = view.findViewById(R.id.customer_fragment_location_etBookingSuburb);
                ed_booking_state = view.findViewById(R.id.ed_booking_state);
                til_str_no = view.findViewById(R.id.customer_booking_location_tilBookingStrNo);
                til_str_name = view.findViewById(R.id.customer_booking_location_tilBookingStrName);
                til_lat = view.findViewById(R.id.til_lat);
                til_lon = view.findViewById(R.id.til_lon);
                tv_lat_lon_error = view.findViewById(R.id.tv_lat_lon_error);


                svContainer = view.findViewById(R.id.customer_fragment_location_svContainer);
                spPropertyType = view.findViewById(R.id.customer_location_tab_spPropertyType);
                rl_property_type = view.findViewById(R.id.rl_property_type);


                secondLlAddress = view.findViewById(R.id.customer_location_tab_2Address);
                etSecondMarker_label = view.findViewById(R.id.customer_location_tab_et_2marker_label);
                etSecondUnitNo = view.findViewById(R.id.customer_location_tab_et2UnitNo);
                etSecondStrNo = view.findViewById(R.id.customer_location_tab_et2StrNo);
                etSecondStrName = view.findViewById(R.id.customer_location_tab_et2StrName);
                etSecondSuburb = view.findViewById(R.id.customer_location_tab_et2Suburb);
                etSecondPostCode = view.findViewById(R.id.customer_location_tab_et2PostCode);
                etSecondPostCode = view.findViewById(R.id.customer_location_tab_et2PostCode);
                ed_booking_state2 = view.findViewById(R.id.ed_booking_state2);

                thirdLlAddress = view.findViewById(R.id.customer_location_tab_3Address);
                etThirdMarker_label = view.findViewById(R.id.customer_location_tab_et_3marker_label);
                etThirdUnitNo = view.findViewById(R.id.customer_location_tab_et3UnitNo);
                etThirdStrNo = view.findViewById(R.id.customer_location_tab_et3StrNo);
                etThirdStrName = view.findViewById(R.id.customer_location_tab_et3StrName);
                etThirdSuburb = view.findViewById(R.id.customer_location_tab_et3Suburb);
                etThirdPostCode = view.findViewById(R.id.customer_location_tab_et3PostCode);
                ed_booking_state3 = view.findViewById(R.id.ed_booking_state3);

                ed_lat = view.findViewById(R.id.ed_lat);
                ed_lon = view.findViewById(R.id.ed_lon);
                ed2_lat = view.findViewById(R.id.ed2_lat);
                ed2_lon = view.findViewById(R.id.ed2_lon);
                ed3_lat = view.findViewById(R.id.ed3_lat);
                ed3_lon = view.findViewById(R.id.ed3_lon);
                tv_delete_2address = view.findViewById(R.id.tv_delete_2address);
                tv_delete_3address = view.findViewById(R.id.tv_delete_3address);
                ll_add_more_address = view.findViewById(R.id.ll_add_more_address);
                tv_pick_by_map = view.findViewById(R.id.tv_pick_by_map);
                tv_pick_by_2map = view.findViewById(R.id.tv_pick_by_2map);
                tv_pick_by_3map = view.findViewById(R.id.tv_pick_by_3map);
                mMapView = view.findViewById(R.id.mapView);
                tv_address = view.findViewById(R.id.customer_location_tab_tv_address);


                if (MainApplication.getLoginUser() != null) {
                    second_address_label = MainApplication.getLoginUser().getSecond_address_label();
                    isEnable_second_address = MainApplication.getLoginUser().isEnable_second_address();

                    third_address_label = MainApplication.getLoginUser().getThird_address_label();
                    isEnable_third_address = MainApplication.getLoginUser().isEnable_third_address();

                    isShow_property_type = MainApplication.getLoginUser().isShow_property_type();
                    // Outcomes for the add-more row: second only shows it; third only hides it;
                    // both show it; neither hides it. The row is therefore visible exactly when
                    // the second address is enabled, because the add-more click always opens the
                    // second block first.
                    if (isEnable_third_address || isEnable_second_address) {
                        if (isEnable_second_address && !isEnable_third_address) {
                            ll_add_more_address.setVisibility(View.VISIBLE);
                        } else if (!isEnable_second_address && isEnable_third_address) {
                            ll_add_more_address.setVisibility(View.GONE);
                        } else {
                            ll_add_more_address.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ll_add_more_address.setVisibility(View.GONE);
                    }

                }


                try {
                    // The MapView gets onCreate once for each inflated view, and onDestroyView
                    // later destroys it. A refresh only asks for the map again, which calls
                    // onMapReady and redraws the marker.
                    if (!isRefresh)
                        mMapView.onCreate(null);
                    setMapView();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Hides the soft keyboard when the spinner is touched. Returning false leaves the
                // touch unconsumed, so the spinner still opens.
                spPropertyType.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Utils.hideMyKeyboard(v);
                        return false;
                    }
                });


                // The primary block is filled before the extra blocks. On the first load no
                // watcher is attached yet, so these setText calls do not reach GenericTextWatcher.
                setFirstBookingAddress();
                setAdditionalAddress();


                if (isShow_property_type) {
                    rl_property_type.setVisibility(View.VISIBLE);
                    // The cached array is reused when present; entry 0 acts as the hint row.
                    // Without a cached array, a first load leaves the spinner without an adapter,
                    // and only a refresh fetches the types.
                    if (MakeBookingActivity.propertyValues != null && MakeBookingActivity.propertyValues.length > 0) {
                        ArrayAdapter<AllPropertyType> propertyTypeArrayAdapter = new ArrayAdapter<AllPropertyType>(MainApplication.sLastActivity,
                                R.layout.spinner_item, MakeBookingActivity.propertyValues) {

                            // Drop-down rows are coloured so that the hint at position 0 looks
                            // grey and real types look dark.
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;
                                if (position == 0) {
                                    // Set the hint text color gray
                                    tv.setTextColor(Color.parseColor("#999999"));
                                } else {
                                    tv.setTextColor(Color.parseColor("#333333"));
                                }
                                return view;
                            }

                            // Returning false for position 0 keeps the hint row from being picked
                            // in the drop-down list.
                            @Override
                            public boolean isEnabled(int position) {
                                if (position == 0) {
                                    // Disable the first item from Spinner
                                    // First item will be use for hint
                                    return false;
                                } else {
                                    return true;
                                }
                            }
                        };


                        propertyTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                        spPropertyType.setAdapter(propertyTypeArrayAdapter);

                        // Records the id of the chosen entry. When the array was built by
                        // preparePropertyTypes, entry 0 has id -1, so a selection of the hint
                        // leaves the choice as none.
                        spPropertyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long selectedItemId) {

                                selectedPropertyID = MakeBookingActivity.propertyValues[position].getId();
                                // The row view can arrive as null, so the colour change is applied
                                // only when a view is given. The closed spinner shows the hint in
                                // light grey and a real type in black.
                                if (view != null) {
                                    if (position != 0) {
                                        ((TextView) view).setTextColor(Color.BLACK);
                                    } else {
                                        ((TextView)view).setTextColor(Color.parseColor("#cccccc"));

                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                    } else {
                        if (isRefresh) {
                            preparePropertyTypes();
                        }
                    }
                } else {
                    rl_property_type.setVisibility(View.GONE);
                }

                tvTapToEdit = view.findViewById(R.id.customer_location_tab_tvTapToEdit);

                // Old watchers are detached before new ones are created, so a refresh does not
                // stack duplicate listeners on the same fields. On the first run the fields are
                // still null and this step is skipped.
                if (strNameWatcher != null) {
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    etBookingPostcode.removeTextChangedListener(postcodeWatcher);
                }
                strNameWatcher = new GenericTextWatcher(etBookingStrName);
                strNoWatcher = new GenericTextWatcher(etBookingStrNo);
                suburbWatcher = new GenericTextWatcher(etBookingSuburb);
                postcodeWatcher = new GenericTextWatcher(etBookingPostcode);

                etBookingStrName.addTextChangedListener(strNameWatcher);
                etBookingStrNo.addTextChangedListener(strNoWatcher);
                etBookingSuburb.addTextChangedListener(suburbWatcher);
                etBookingPostcode.addTextChangedListener(postcodeWatcher);

                // Reveals the editable primary block and refills it from Utils.newBooking. The
                // refill overwrites any typed text and, through the watchers, the working copies.
                // The scroll is posted so it runs after the newly shown block has been laid out.
                tvTapToEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rlBookingAddress.setVisibility(View.VISIBLE);
                        setFirstBookingAddress();
                        svContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                svContainer.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                });

                // Registration happens only when the last activity is a MakeBookingActivity, so
                // under any other host the next and previous callbacks are never wired.
                if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                    ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                    ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
                }

                // Restores the spinner from the stored property type id. The loop does not break,
                // so the last matching entry wins. A non-numeric id makes Integer.parseInt throw
                // into the outer catch, which ends setData early.
                if (isShow_property_type && MakeBookingActivity.propertyValues != null) {

                    if (Utils.newBooking.getBookingPropertyTypeId() != null && Utils.newBooking.getBookingPropertyTypeId().length() > 0){
                        for (int i = 0; i < MakeBookingActivity.propertyValues.length; i++) {

                            if (Integer.parseInt(Utils.newBooking.getBookingPropertyTypeId()) == MakeBookingActivity.propertyValues[i].getId()){
                                spPropertyType.setSelection(i);
                            }
                        }
                    }

                    // Falls back to matching by type name, ignoring case, only while
                    // selectedPropertyID is still -1.
                    if (selectedPropertyID == -1 && Utils.newBooking.getBookingPropertyType() != null && Utils.newBooking.getBookingPropertyType().length() > 0) {
                        for (int i = 0; i < MakeBookingActivity.propertyValues.length; i++) {

                            if (Utils.newBooking.getBookingPropertyType().equalsIgnoreCase(MakeBookingActivity.propertyValues[i].getPropertyType())) {
                                spPropertyType.setSelection(i);
                            }
                        }
                    }

                }

                // Missing values and the literal text "null" in any case become empty strings.
                // Postcode is not normalised here; its watcher maps "null" to empty instead.
                if (streetName == null || streetName.equalsIgnoreCase("null")) {
                    streetName = "";
                }
                if (streetNo == null || streetNo.equalsIgnoreCase("null")) {
                    streetNo = "";
                }
                if (suburb == null || suburb.equalsIgnoreCase("null")) {
                    suburb = "";
                }

                if (first_state == null || first_state.equalsIgnoreCase("null")) {
                    first_state = "";
                }

                // Each tap opens one hidden block: the second block first, then the third. If the
                // second block is hidden but disabled, nothing opens, even when the third is
                // enabled. A newly opened block starts empty except for the configured label.
                ll_add_more_address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (secondLlAddress.getVisibility() == View.GONE) {
                            if (isEnable_second_address) {
                                secondLlAddress.setVisibility(View.VISIBLE);
                                etSecondMarker_label.setText("");
                                etSecondUnitNo.setText("");
                                etSecondStrNo.setText("");
                                etSecondStrName.setText("");
                                etSecondSuburb.setText("");
                                etSecondPostCode.setText("");
                                ed2_lat.setText("");
                                ed2_lon.setText("");

                                if (second_address_label != null && !second_address_label.equalsIgnoreCase("")) {
                                    etSecondMarker_label.setText(second_address_label);
                                }

                                second_state = "";
                                ed_booking_state2.setText("");

                            }
                        } else if (thirdLlAddress.getVisibility() == View.GONE) {
                            if (isEnable_third_address) {
                                thirdLlAddress.setVisibility(View.VISIBLE);
                                etThirdMarker_label.setText("");
                                etThirdUnitNo.setText("");
                                etThirdStrNo.setText("");
                                etThirdStrName.setText("");
                                etThirdSuburb.setText("");
                                etThirdPostCode.setText("");
                                ed3_lat.setText("");
                                ed3_lon.setText("");
                                if (third_address_label != null && !third_address_label.equalsIgnoreCase("")) {
                                    etThirdMarker_label.setText(third_address_label);
                                }
                                third_state = "";
                                ed_booking_state3.setText("");

                            }
                        }
                    }
                });

                // Hides and clears the second block. saveAdditionalAddress skips hidden blocks, so
                // the address is dropped on the next save. A visible third block stays open, and
                // the next add-more tap reopens the second block.
                tv_delete_2address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        secondLlAddress.setVisibility(View.GONE);
                        etSecondMarker_label.setText("");
                        etSecondUnitNo.setText("");
                        etSecondStrNo.setText("");
                        etSecondStrName.setText("");
                        etSecondSuburb.setText("");
                        etSecondPostCode.setText("");
                        ed2_lat.setText("");
                        ed2_lon.setText("");
                        second_state = "";
                        ed_booking_state2.setText("");

                    }
                });


                // Same as the second-block delete, applied to the third block's fields and state.
                tv_delete_3address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        thirdLlAddress.setVisibility(View.GONE);
                        etThirdMarker_label.setText("");
                        etThirdUnitNo.setText("");
                        etThirdStrNo.setText("");
                        etThirdStrName.setText("");
                        etThirdSuburb.setText("");
                        etThirdPostCode.setText("");
                        ed3_lat.setText("");
                        ed3_lon.setText("");
                        third_state = "";
                        ed_booking_state3.setText("");

                    }
                });


                // Opens the map search seeded with the stored primary coordinates. The place_type
                // extra names which address the search is for. The result is handled in
                // onActivityResult, where a missing address extra means the primary block.
                tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent mIntent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                        mIntent.putExtra("latitude", Utils.newBooking.getBookingLatitude());
                        mIntent.putExtra("longitude", Utils.newBooking.getBookingLongitude());
                        mIntent.putExtra("isFromSearch", true);
                        mIntent.putExtra("place_type", "fieldworker_make_booking_location_page_first_address");
                        getActivity().startActivityForResult(mIntent, REQUEST_PICK_ADDRESS_BY_MAP);


                    }
                });

                // Seeds the search with whatever the second block's coordinate fields hold, parsed
                // by Utils.ParseDouble. For a newly opened block these fields are empty strings.
                tv_pick_by_2map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent mIntent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                        mIntent.putExtra("latitude", Utils.ParseDouble(ed2_lat.getText().toString()));
                        mIntent.putExtra("longitude", Utils.ParseDouble(ed2_lon.getText().toString()));
                        mIntent.putExtra("isFromSearch", true);
                        mIntent.putExtra("place_type", "fieldworker_make_booking_location_page_second_address");
                        getActivity().startActivityForResult(mIntent, REQUEST_PICK_ADDRESS_BY_MAP);

                    }
                });

                // Same as the second-block picker, but reads the third block's coordinate fields
                // and tags the request for the third address.
                tv_pick_by_3map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent mIntent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                        mIntent.putExtra("latitude", Utils.ParseDouble(ed3_lat.getText().toString()));
                        mIntent.putExtra("longitude", Utils.ParseDouble(ed3_lon.getText().toString()));
                        mIntent.putExtra("isFromSearch", true);
                        mIntent.putExtra("place_type", "fieldworker_make_booking_location_page_third_address");
                        getActivity().startActivityForResult(mIntent, REQUEST_PICK_ADDRESS_BY_MAP);

                    }
                });


            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Handles results only when both the pick request code and a result code of 55 match. A
     * returned BookingAddress with id 2 fills the second block, and id 3 fills the third, each
     * only if that block is visible. For example, id 3 with the third block hidden changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == 55) {

            if (data != null) {

                BookingAddress bookingAddress = (BookingAddress) data.getSerializableExtra("bookingAddress");
                if (bookingAddress != null) {
                    if (bookingAddress.getId() == 2 && secondLlAddress.getVisibility() == View.VISIBLE) {
                        secondLlAddress.setVisibility(View.VISIBLE);
                        // Null parts are shown as empty text. The configured label, when set, then
                        // replaces the returned marker label.
                        etSecondMarker_label.setText(bookingAddress.getMarker_label() != null ? bookingAddress.getMarker_label() : "");
                        etSecondUnitNo.setText(bookingAddress.getUnit_lot_number() != null ? bookingAddress.getUnit_lot_number() : "");
                        etSecondStrNo.setText(bookingAddress.getStreet_number() != null ? bookingAddress.getStreet_number() : "");
                        etSecondStrName.setText(bookingAddress.getStreet_address() != null ? bookingAddress.getStreet_address() : "");
                        etSecondSuburb.setText(bookingAddress.getSuburb() != null ? bookingAddress.getSuburb() : "");
                        etSecondPostCode.setText(bookingAddress.getPostcode() != null ? bookingAddress.getPostcode() : "");

                        if (second_address_label != null && !second_address_label.equalsIgnoreCase("")) {
                            etSecondMarker_label.setText(second_address_label);
                        }

                        // Coordinates are shown as text built by string concatenation, and the
                        // state is kept in second_state so saveAdditionalAddress can store it.
                        ed2_lat.setText("" + bookingAddress.getLat());
                        ed2_lon.setText("" + bookingAddress.getLon());
                        second_state = bookingAddress.getState();
                        ed_booking_state2.setText(second_state);

                    } else if (bookingAddress.getId() == 3 && thirdLlAddress.getVisibility() == View.VISIBLE) {
                        etThirdMarker_label.setText(bookingAddress.getMarker_label() != null ? bookingAddress.getMarker_label() : "");
                        etThirdUnitNo.setText(bookingAddress.getUnit_lot_number() != null ? bookingAddress.getUnit_lot_number() : "");
                        etThirdStrNo.setText(bookingAddress.getStreet_number() != null ? bookingAddress.getStreet_number() : "");
                        etThirdStrName.setText(bookingAddress.getStreet_address() != null ? bookingAddress.getStreet_address() : "");
                        etThirdSuburb.setText(bookingAddress.getSuburb() != null ? bookingAddress.getSuburb() : "");
                        etThirdPostCode.setText(bookingAddress.getPostcode() != null ? bookingAddress.getPostcode() : "");

                        if (third_address_label != null && !third_address_label.equalsIgnoreCase("")) {
                            etThirdMarker_label.setText(third_address_label);
                        }

                        ed3_lat.setText("" + bookingAddress.getLat());
                        ed3_lon.setText("" + bookingAddress.getLon());
                        third_state = bookingAddress.getState();
                        ed_booking_state3.setText(third_state);

                    }

                } else {
                    // With no BookingAddress extra, the primary block is shown and refilled from
                    // Utils.newBooking, and the marker is moved to the stored coordinates.
                    rlBookingAddress.setVisibility(View.VISIBLE);
                    setFirstBookingAddress();
                    addMarker(mGoogleMap, Utils.newBooking.getBookingLatitude(), Utils.newBooking.getBookingLongitude());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the position of the first item whose toString matches myString, ignoring case. When
     * nothing matches it returns 0, which cannot be told apart from a match on the first item.
     */
    private int getIndex(Spinner spinner, String myString) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Copies the stored primary parts into the fields through Utils.decodeRequestObjects. A null
     * part leaves its field's current text unchanged, and the unit number must also be non-empty
     * to be copied. The summary line is built from the raw stored values, not the decoded ones.
     */
    private void setFirstBookingAddress() {

        if (Utils.newBooking.getBookingUnitNumber() != null && Utils.newBooking.getBookingUnitNumber().length() > 0) {
            ed_booking_unit_no.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingUnitNumber()));
        }


        if (Utils.newBooking.getBookingStreetNumber() != null) {
            etBookingStrNo.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingStreetNumber()));
        }

        if (Utils.newBooking.getBookingStreetName() != null) {
            etBookingStrName.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingStreetName()));
        }
        if (Utils.newBooking.getBookingSubUrb() != null) {
            etBookingSuburb.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingSubUrb()));
        }
        if (Utils.newBooking.getBookingPostCode() != null) {
            etBookingPostcode.setText(Utils.decodeRequestObjects(Utils.newBooking.getBookingPostCode()));
        }


        // An empty or missing country code falls back to Constants.COUNTRY_NAME_CODE.
        if (Utils.newBooking.getCountryCode() != null && !Utils.newBooking.getCountryCode().equalsIgnoreCase("")) {
            country_code = Utils.newBooking.getCountryCode();
        } else {
            country_code = Constants.COUNTRY_NAME_CODE;
        }

        if (Utils.newBooking.getBookingState() != null) {
            first_state = Utils.decodeRequestObjects(Utils.newBooking.getBookingState());
            ed_booking_state.setText(first_state);
        }


        if (Utils.newBooking.getBookingLatitude() != null) {
            ed_lat.setText("" + Utils.newBooking.getBookingLatitude());
        }
        if (Utils.newBooking.getBookingLongitude() != null) {
            ed_lon.setText("" + Utils.newBooking.getBookingLongitude());
        }
        tv_address.setText(setAddressBar());
    }

    /**
     * Reads the list written by saveAdditionalAddress, where index 0 is the primary address. Index
     * 1 goes into the second block and index 2 into the third; any later entries are ignored. A
     * null or empty list leaves both blocks as they are.
     */
    private void setAdditionalAddress() {
        List<BookingAddress> bookingAddresses = Utils.newBooking.getBookingAddresses();
        if (bookingAddresses != null && !bookingAddresses.isEmpty()) {


            int count = 0;
            for (int i = 0; i < bookingAddresses.size(); i++) {
                // count advances in step with i, so it always equals the list index.
                if (count == 1) {
                    secondLlAddress.setVisibility(View.VISIBLE);
                    etSecondMarker_label.setText(bookingAddresses.get(i).getMarker_label() != null ? bookingAddresses.get(i).getMarker_label() : "");
                    etSecondUnitNo.setText(bookingAddresses.get(i).getUnit_lot_number() != null ? bookingAddresses.get(i).getUnit_lot_number() : "");
                    etSecondStrNo.setText(bookingAddresses.get(i).getStreet_number() != null ? bookingAddresses.get(i).getStreet_number() : "");
                    etSecondStrName.setText(bookingAddresses.get(i).getStreet_address() != null ? bookingAddresses.get(i).getStreet_address() : "");
                    etSecondSuburb.setText(bookingAddresses.get(i).getSuburb() != null ? bookingAddresses.get(i).getSuburb() : "");
                    etSecondPostCode.setText(bookingAddresses.get(i).getPostcode() != null ? bookingAddresses.get(i).getPostcode() : "");


                    if (second_address_label != null && !second_address_label.equalsIgnoreCase("")) {
                        etSecondMarker_label.setText(second_address_label);
                    }

                    ed2_lat.setText("" + bookingAddresses.get(i).getLat());
                    ed2_lon.setText("" + bookingAddresses.get(i).getLon());
                    second_state = bookingAddresses.get(i).getState();
                    ed_booking_state2.setText(second_state);

                }
                if (count == 2) {
                    thirdLlAddress.setVisibility(View.VISIBLE);
                    etThirdMarker_label.setText(bookingAddresses.get(i).getMarker_label() != null ? bookingAddresses.get(i).getMarker_label() : "");
                    etThirdUnitNo.setText(bookingAddresses.get(i).getUnit_lot_number() != null ? bookingAddresses.get(i).getUnit_lot_number() : "");
                    etThirdStrNo.setText(bookingAddresses.get(i).getStreet_number() != null ? bookingAddresses.get(i).getStreet_number() : "");
                    etThirdStrName.setText(bookingAddresses.get(i).getStreet_address() != null ? bookingAddresses.get(i).getStreet_address() : "");
                    etThirdSuburb.setText(bookingAddresses.get(i).getSuburb() != null ? bookingAddresses.get(i).getSuburb() : "");
                    etThirdPostCode.setText(bookingAddresses.get(i).getPostcode() != null ? bookingAddresses.get(i).getPostcode() : "");

                    if (third_address_label != null && !third_address_label.equalsIgnoreCase("")) {
                        etThirdMarker_label.setText(third_address_label);
                    }

                    ed3_lat.setText("" + bookingAddresses.get(i).getLat());
                    ed3_lon.setText("" + bookingAddresses.get(i).getLon());
                    third_state = bookingAddresses.get(i).getState();
                    ed_booking_state3.setText(third_state);
                }
                count++;
            }

            // With one stored entry, both extra blocks are hidden; with two, only the third is
            // hidden. For example, a list of [primary, extra] shows the second block and hides the
            // third.
            if (bookingAddresses.size() <= 1) {
                secondLlAddress.setVisibility(View.GONE);
            }
            if (bookingAddresses.size() <= 2) {
                thirdLlAddress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches property types on a new thread through RequestWrapper.getAllPropertyType, then
     * builds the spinner on the UI thread of the last activity. Without a connection, MsgWrapper
     * shows its no-internet message instead.
     */
    private void preparePropertyTypes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        MsgWrapper.showRingProgress(pb_spinner, spPropertyType);

                        GetAllPropertyTypeResponse response = RequestWrapper.getAllPropertyType();

                        // When there is no last activity or the response is null, the UI-thread
                        // step is skipped entirely.
                        if (MainApplication.sLastActivity != null) {
                            if (response != null) {
                                final ArrayList<AllPropertyType> allPropertyTypes = response.getAllPropertyTypes();

                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // A hint entry with id -1 is put first, so position 0
                                        // matches the adapter's disabled, grey hint row. If the
                                        // server list is null, the array holds only the hint.
                                        AllPropertyType allPropertyTypes1 = new AllPropertyType();
                                        allPropertyTypes1.setId(-1);
                                        allPropertyTypes1.setPropertyType(MainApplication.sLastActivity.getString(R.string.select_booking_type));
                                        if (allPropertyTypes != null) {
                                            allPropertyTypes.add(0,allPropertyTypes1);
                                        }
                                        MakeBookingActivity.propertyValues = allPropertyTypes != null ? allPropertyTypes.toArray(new AllPropertyType[0]) : new AllPropertyType[]{allPropertyTypes1};
                                        // Selection resets to the hint's id, -1, which onNextClick
                                        // treats as no property type.
                                        selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();

                                        ArrayAdapter<AllPropertyType> propertyTypeArrayAdapter = new ArrayAdapter<AllPropertyType>(MainApplication.sLastActivity,
                                                R.layout.spinner_item, MakeBookingActivity.propertyValues) {

                                            @Override
                                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                                View view = super.getDropDownView(position, convertView, parent);
                                                TextView tv = (TextView) view;
                                                if (position == 0) {
                                                    // Set the hint text color gray
                                                    tv.setTextColor(Color.parseColor("#999999"));
                                                } else {
                                                    tv.setTextColor(Color.parseColor("#333333"));
                                                }
                                                return view;
                                            }

                                            @Override
                                            public boolean isEnabled(int position) {
                                                if (position == 0) {
                                                    // Disable the first item from Spinner
                                                    // First item will be use for hint
                                                    return false;
                                                } else {
                                                    return true;
                                                }
                                            }
                                        };


                                        if (MakeBookingActivity.propertyValues.length > 0) {
                                            selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();
                                        }
                                        propertyTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                                        spPropertyType.setAdapter(propertyTypeArrayAdapter);

                                        spPropertyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long selectedItemId) {

                                                selectedPropertyID = MakeBookingActivity.propertyValues[position].getId();
                                                if (view != null) {
                                                    if (position != 0) {
                                                        ((TextView) view).setTextColor(Color.BLACK);
                                                    } else {
                                                        ((TextView)view).setTextColor(Color.parseColor("#cccccc"));
                                                    }
                                                }


                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> adapterView) {

                                            }
                                        });

                                        // The ring progress ends only after the new adapter and
                                        // listener are in place.
                                        MsgWrapper.dismissRingProgress(pb_spinner, spPropertyType);
                                    }
                                });
                            }
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    /**
     * Rebuilds the booking's address list from scratch on every save. The primary address, taken
     * from Utils.newBooking, comes first, followed by each visible extra block in order. For
     * example, with the second block hidden and the third visible, the list is [primary, third],
     * and setAdditionalAddress would later load that third address into the second block.
     */
    private void saveAdditionalAddress() {
        Utils.newBooking.setBookingAddresses(new ArrayList<>());
        ArrayList<BookingAddress> bookingAddresses = new ArrayList<>();
        BookingAddress bookingAddress1 = new BookingAddress();
        bookingAddress1.setMarker_label(getString(R.string.customerLocationFragment_booking_address));
        bookingAddress1.setState(Utils.newBooking.getBookingState());
        bookingAddress1.setUnit_lot_number(Utils.newBooking.getBookingUnitNumber());
        bookingAddress1.setStreet_number(Utils.newBooking.getBookingStreetNumber());
        bookingAddress1.setStreet_address(Utils.newBooking.getBookingStreetName());
        bookingAddress1.setSuburb(Utils.newBooking.getBookingSubUrb());
        bookingAddress1.setPostcode(Utils.newBooking.getBookingPostCode());
        bookingAddress1.setLat(Utils.newBooking.getBookingLatitude());
        bookingAddress1.setLon(Utils.newBooking.getBookingLongitude());
        // An empty or missing property type id is stored as 0. Non-numeric text makes
        // Integer.parseInt throw, which nothing in this method catches.
        bookingAddress1.setProperty_type_id(Utils.newBooking.getBookingPropertyTypeId() != null && !Utils.newBooking.getBookingPropertyTypeId().isEmpty() ? Integer.parseInt(Utils.newBooking.getBookingPropertyTypeId()) : 0);
        bookingAddresses.add(bookingAddress1);

        // Visibility decides membership: a hidden block adds nothing, even if its fields still
        // hold text.
        if (secondLlAddress.getVisibility() == View.VISIBLE) {

            String second_address_label = "";
            String second_address_unit = "";
            String second_address_str_no = "";
            String second_address_str_name = "";
            String second_address_suburb = "";
            String second_address_postcode = "";

            second_address_label = etSecondMarker_label.getText().toString();
            second_address_unit = etSecondUnitNo.getText().toString();
            second_address_str_no = etSecondStrNo.getText().toString();
            second_address_str_name = etSecondStrName.getText().toString();
            second_address_suburb = etSecondSuburb.getText().toString();
            second_address_postcode = etSecondPostCode.getText().toString();

            String second_address_lat = ed2_lat.getText().toString();
            String second_address_lon = ed2_lon.getText().toString();

            BookingAddress bookingAddress2 = new BookingAddress();
            bookingAddress2.setState(second_state);
            bookingAddress2.setMarker_label(second_address_label);
            bookingAddress2.setUnit_lot_number(second_address_unit);
            bookingAddress2.setStreet_number(second_address_str_no);
            bookingAddress2.setStreet_address(second_address_str_name);
            bookingAddress2.setSuburb(second_address_suburb);
            bookingAddress2.setPostcode(second_address_postcode);
            // Coordinate text is converted with Utils.ParseDouble, so the stored value depends on
            // how that helper handles empty or malformed input.
            bookingAddress2.setLat(Utils.ParseDouble(second_address_lat));
            bookingAddress2.setLon(Utils.ParseDouble(second_address_lon));
            bookingAddresses.add(bookingAddress2);

        }


        if (thirdLlAddress.getVisibility() == View.VISIBLE) {

            String third_address_label = "";
            String third_address_unit = "";
            String third_address_str_no = "";
            String third_address_str_name = "";
            String third_address_suburb = "";
            String third_address_postcode = "";

            third_address_label = etThirdMarker_label.getText().toString();
            third_address_unit = etThirdUnitNo.getText().toString();
            third_address_str_no = etThirdStrNo.getText().toString();
            third_address_str_name = etThirdStrName.getText().toString();
            third_address_suburb = etThirdSuburb.getText().toString();
            third_address_postcode = etThirdPostCode.getText().toString();

            String third_address_lat = ed3_lat.getText().toString();
            String third_address_lon = ed3_lon.getText().toString();

            BookingAddress bookingAddress3 = new BookingAddress();
            bookingAddress3.setState(third_state);
            bookingAddress3.setMarker_label(third_address_label);
            bookingAddress3.setUnit_lot_number(third_address_unit);
            bookingAddress3.setStreet_number(third_address_str_no);
            bookingAddress3.setStreet_address(third_address_str_name);
            bookingAddress3.setSuburb(third_address_suburb);
            bookingAddress3.setPostcode(third_address_postcode);
            bookingAddress3.setLat(Utils.ParseDouble(third_address_lat));
            bookingAddress3.setLon(Utils.ParseDouble(third_address_lon));
            bookingAddresses.add(bookingAddress3);
        }

        Utils.newBooking.setBookingAddresses(bookingAddresses);
    }

    /**
     * Checks only the primary block. At least one of street number or street name must be
     * non-empty, and latitude and longitude must both be non-empty and parse to a value other than
     * 0. For example, a latitude field holding "0" fails even though it is not empty.
     */
    private boolean validateAddress() {
        til_str_no.setErrorEnabled(false);
        til_str_name.setErrorEnabled(false);
        til_lat.setErrorEnabled(false);
        til_lon.setErrorEnabled(false);


        boolean isValid = true;

        // street number / street name
        if (etBookingStrNo.getText().toString().isEmpty() && etBookingStrName.getText().toString().isEmpty()) {
            til_str_no.setError(MainApplication.sLastActivity.getString(R.string.required));
            til_str_name.setError(MainApplication.sLastActivity.getString(R.string.required));
            isValid = false;
        } else {
            til_str_no.setErrorEnabled(false);
            til_str_name.setErrorEnabled(false);
        }


        //latitude
        if (ed_lat.getText().toString().isEmpty() || Utils.ParseDouble(ed_lat.getText().toString()) == 0) {
            til_lat.setError(MainApplication.sLastActivity.getString(R.string.required));
            isValid = false;
        } else {
            til_lat.setErrorEnabled(false);
        }

        //longitude
        if (ed_lon.getText().toString().isEmpty() || Utils.ParseDouble(ed_lon.getText().toString()) == 0) {
            til_lon.setError(MainApplication.sLastActivity.getString(R.string.required));
            isValid = false;
        } else {
            til_lon.setErrorEnabled(false);
        }

        // On failure the tap-to-edit link is clicked in code, which shows the primary block and
        // refills it from Utils.newBooking.
        if (!isValid) {
            tvTapToEdit.performClick();
        }

        return isValid;
    }

    /**
     * Returns false to keep the wizard on this step when validation fails, and shows the
     * coordinate error text if the stored latitude or longitude is null or zero. Otherwise it
     * writes the property type, unit, street parts and postcode, then rebuilds the address list.
     */
    @Override
    public boolean onNextClick() {
        if (!validateAddress()) {
            rlBookingAddress.setVisibility(View.VISIBLE);
            setFirstBookingAddress();
            if (Utils.newBooking.getBookingLatitude() == null || Utils.newBooking.getBookingLongitude() == null
                    || Utils.newBooking.getBookingLatitude() == 0 || Utils.newBooking.getBookingLongitude() == 0) {
                tv_lat_lon_error.setVisibility(View.VISIBLE);
            }
            return false;
        }

        if (selectedPropertyID != -1) {
            Utils.newBooking.setBookingPropertyTypeId(String.valueOf(selectedPropertyID));
        } else {
            Utils.newBooking.setBookingPropertyTypeId("");
        }

        // The working copies are reset to the stored values before the comparisons below.
        streetName = Utils.newBooking.getBookingStreetName();
        streetNo = Utils.newBooking.getBookingStreetNumber();
        suburb = Utils.newBooking.getBookingSubUrb();

        Utils.newBooking.setPropertyTypeID("");


        String newUnit = ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "";

        // The unit number is written only when it differs ignoring case, and an empty field stores
        // an empty string.
        if (!newUnit.equalsIgnoreCase(Utils.newBooking.getBookingUnitNumber())) {
            Utils.newBooking.setBookingUnitNumber(ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "");
        }

        // With the block visible, the field text replaces the stored value when the two differ
        // ignoring case. For example, stored "Main St" with field "Main Street" is overwritten,
        // but "main st" is not. A null stored value is never replaced, because each check requires
        // it to be non-null.
        if (rlBookingAddress.getVisibility() == View.VISIBLE) {
            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().equalsIgnoreCase(etBookingStrName.getText().toString())) {
                Utils.newBooking.setBookingStreetName(etBookingStrName.getText().toString());
            }

            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().equalsIgnoreCase(etBookingStrNo.getText().toString())) {
                Utils.newBooking.setBookingStreetNumber(etBookingStrNo.getText().toString());
            }

            if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().equalsIgnoreCase(etBookingSuburb.getText().toString())) {
                Utils.newBooking.setBookingSubUrb(etBookingSuburb.getText().toString());
            }
        } else {
            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().equalsIgnoreCase(streetName)) {
                Utils.newBooking.setBookingStreetName(streetName);
            }

            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().equalsIgnoreCase(streetNo)) {
                Utils.newBooking.setBookingStreetNumber(streetNo);
            }

            if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().equalsIgnoreCase(suburb)) {
                Utils.newBooking.setBookingSubUrb(suburb);
            }
        }
        // Postcode always comes from the watcher-tracked copy, whichever branch ran above.
        if (Utils.newBooking.getBookingPostCode() != null && !Utils.newBooking.getBookingPostCode().equalsIgnoreCase(postCode)) {
            Utils.newBooking.setBookingPostCode(postCode);
        }


        saveAdditionalAddress();


        return true;
    }

    /**
     * Re-runs setData without recreating the MapView. This reloads fields, fetches property types
     * when none are cached, and swaps in fresh watchers.
     */
    public void refresh() {
        setData(true);
    }


    /**
     * Never blocks going back and always returns true. A street part is written only when the
     * stored value differs from the working copy, and blank field text falls back to the working
     * copy. For example, stored "Main St", working copy "King St" and an empty field store "King
     * St".
     */
    @Override
    public boolean onPrevClick() {

        Utils.newBooking.setBookingPropertyTypeId(String.valueOf(selectedPropertyID));
        Utils.newBooking.setPropertyTypeID("");

        String newUnit = ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "";

        if (!newUnit.equalsIgnoreCase(Utils.newBooking.getBookingUnitNumber())) {
            Utils.newBooking.setBookingUnitNumber(ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "");
        }

        if (rlBookingAddress.getVisibility() == View.VISIBLE) {
            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().equalsIgnoreCase(streetName)) {
                Utils.newBooking.setBookingStreetName(etBookingStrName.getText().toString().trim().length() > 0 ? etBookingStrName.getText().toString() : streetName);
            }

            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().equalsIgnoreCase(streetNo)) {
                Utils.newBooking.setBookingStreetNumber(etBookingStrNo.getText().toString().trim().length() > 0 ? etBookingStrNo.getText().toString() : streetNo);
            }

            if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().equalsIgnoreCase(suburb)) {
                Utils.newBooking.setBookingSubUrb(etBookingSuburb.getText().toString().trim().length() > 0 ? etBookingSuburb.getText().toString() : suburb);
            }
        } else {
            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().equalsIgnoreCase(streetName)) {
                Utils.newBooking.setBookingStreetName(streetName);
            }

            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().equalsIgnoreCase(streetNo)) {
                Utils.newBooking.setBookingStreetNumber(streetNo);
            }

            if (Utils.newBooking.getBookingSubUrb() != null && !Utils.newBooking.getBookingSubUrb().equalsIgnoreCase(suburb)) {
                Utils.newBooking.setBookingSubUrb(suburb);
            }
        }
        if (Utils.newBooking.getBookingPostCode() != null && !Utils.newBooking.getBookingPostCode().equalsIgnoreCase(postCode)) {
            Utils.newBooking.setBookingPostCode(postCode);
        }

        saveAdditionalAddress();

        return true;
    }

    /**
     * Joins the non-blank stored parts as "unit, number name state postcode". For example, 3, 12,
     * King St, NSW and 2000 give "3, 12 King St NSW 2000 " with a trailing space. Suburb is not
     * included, and an exception returns an empty string.
     */
    public String setAddressBar() {
        try {

            StringBuilder sb = new StringBuilder();
            if (Utils.newBooking.getBookingUnitNumber() != null && !Utils.newBooking.getBookingUnitNumber().trim().equalsIgnoreCase("")) {
                sb.append(Utils.newBooking.getBookingUnitNumber());
                sb.append(", ");
            }
            if (Utils.newBooking.getBookingStreetNumber() != null && !Utils.newBooking.getBookingStreetNumber().trim().equalsIgnoreCase("")) {
                sb.append(Utils.newBooking.getBookingStreetNumber());
                sb.append(" ");
            }
            if (Utils.newBooking.getBookingStreetName() != null && !Utils.newBooking.getBookingStreetName().trim().equalsIgnoreCase("")) {
                sb.append(Utils.newBooking.getBookingStreetName());
                sb.append(" ");
            }

            if (Utils.newBooking.getBookingState() != null && !Utils.newBooking.getBookingState().trim().equalsIgnoreCase("")) {
                sb.append(Utils.newBooking.getBookingState());
                sb.append(" ");
            }

            if (Utils.newBooking.getBookingPostCode() != null && !Utils.newBooking.getBookingPostCode().trim().equalsIgnoreCase("")) {
                sb.append(Utils.newBooking.getBookingPostCode());
                sb.append(" ");
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The overloads that take the activity do nothing; the wizard logic runs in the overloads
     * without arguments.
     */
    @Override
    public void onNextClick(MakeBookingActivity activity) {

    }

    @Override
    public void onPrevClick(MakeBookingActivity activity) {

    }

    /**
     * Kept as fields so setData can detach the previous instances before attaching new ones.
     */
    private GenericTextWatcher strNameWatcher;
    private GenericTextWatcher strNoWatcher;
    private GenericTextWatcher suburbWatcher;
    private GenericTextWatcher postcodeWatcher;

    /**
     * One watcher per primary field, each told apart by the view id it was built with. After an
     * edit, it copies that field's full text into the matching working copy.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Around the copy, the watchers of the other three primary fields are detached and
            // then reattached. An id outside the four cases does nothing.
            switch (view.getId()) {
                case R.id.customer_booking_location_etBookingStrName:
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    etBookingPostcode.removeTextChangedListener(postcodeWatcher);
                    streetName = etBookingStrName.getText().toString();
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    etBookingPostcode.addTextChangedListener(postcodeWatcher);
                    break;
                case R.id.customer_booking_location_etBookingStrNo:
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    etBookingPostcode.removeTextChangedListener(postcodeWatcher);
                    streetNo = etBookingStrNo.getText().toString();
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    etBookingPostcode.addTextChangedListener(postcodeWatcher);
                    break;
                case R.id.customer_fragment_location_etBookingSuburb:
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    etBookingPostcode.removeTextChangedListener(postcodeWatcher);
                    suburb = etBookingSuburb.getText().toString();
                    // The literal text "null", in any case, is stored as empty, the same as in
                    // setData's own normalisation.
                    if (suburb.equalsIgnoreCase("null")) {
                        suburb = "";
                    }
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    etBookingPostcode.addTextChangedListener(postcodeWatcher);
                    break;
                case R.id.customer_booking_location_etBookingPostCode:
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    postCode = etBookingPostcode.getText().toString();
                    if (postCode.equalsIgnoreCase("null")) {
                        postCode = "";
                    }
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    break;
            }
        }
    }

    /**
     * Initialisation failures are recorded but do not stop the map request. getMapAsync later
     * delivers the map to onMapReady.
     */
    private void setMapView() {
        try {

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
     * Does nothing when the map is not ready yet. Otherwise it removes previously added markers,
     * places a primary-coloured marker titled with the address summary, and animates the camera to
     * that point at zoom 15. Errors are only printed.
     */
    private void addMarker(GoogleMap googleMap, double lat, double lon) {
        if (googleMap != null) {
            try {
                LatLng latLng = new LatLng(lat, lon);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title(setAddressBar());
                markerOptions.position(latLng);
                int color = ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary);
                Bitmap icon = Utils.getMarkerBitmapFromView(color);

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

                try {
                    if (map != null && !map.isEmpty()) {
                        for (Map.Entry<LatLng, Marker> it : map.entrySet()) {
                            Marker marker = map.get(it.getKey());
                            if (marker != null) marker.remove();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                googleMap.setOnMarkerClickListener(this);

                Marker mCurrLocationMarker = googleMap.addMarker(markerOptions);
                map.put(latLng, mCurrLocationMarker);
                googleMap.setInfoWindowAdapter(new WindowInfoMarkerAdapter());
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(lat, lon)).zoom(15).build()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Toggles the info window. Returning true consumes the click, so the map's default marker
     * behaviour does not also run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            return true;
        }
        marker.showInfoWindow();
        return true;
    }


    /**
     * Clears any earlier markers and stores the map for later addMarker calls. Scroll and zoom
     * gestures are turned off, so the map stays fixed on the marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.clear();
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
        mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);


        // A tap anywhere on the map opens the same primary-address search as the pick-by-map link.
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Intent mIntent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                mIntent.putExtra("latitude", Utils.newBooking.getBookingLatitude());
                mIntent.putExtra("longitude", Utils.newBooking.getBookingLongitude());
                mIntent.putExtra("isFromSearch", true);
                mIntent.putExtra("place_type", "fieldworker_make_booking_location_page_first_address");
                getActivity().startActivityForResult(mIntent, REQUEST_PICK_ADDRESS_BY_MAP);
            }
        });

        // The marker is placed only when both stored coordinates are present.
        if (Utils.newBooking.getBookingLatitude() != null && Utils.newBooking.getBookingLongitude() != null) {
            addMarker(mGoogleMap, Utils.newBooking.getBookingLatitude(), Utils.newBooking.getBookingLongitude());
        }

    }

    /**
     * The MapView needs its host's lifecycle events passed on: resume after the fragment resumes,
     * pause before it pauses.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    /**
     * The MapView is destroyed with the fragment's view, which is why setData(false) calls
     * onCreate again for each newly created view.
     */
    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroyView();
    }

}
