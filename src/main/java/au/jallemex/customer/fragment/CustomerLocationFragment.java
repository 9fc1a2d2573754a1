/*
 * Runs the location step of a booking form. It fills the primary address, up to two extra
 * addresses, an optional property-type spinner and a fixed map preview, using the shared
 * CustomerUtils.newBooking object and the CUSTOMER_SETTING preferences. Map taps and the
 * pick-by-map links start SearchAddressOnMapActivity, and onActivityResult copies the returned
 * BookingAddress into the second or third block, or reloads the primary address. The host
 * MakeBookingActivity calls onNextClick and onPrevClick; both write screen values back into
 * newBooking, and then saveAdditionalAddress rebuilds the address list from them. On Next, when
 * MakeBookingActivity.isAddEdit is not 2, a worker thread posts that list as JSON and, on success,
 * moves the activity's pager on.
 */
package au.jallemex.customer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.WindowInfoMarkerAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.interfaces.IOnPrevClickListener;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the activity's next and previous listener and as the map-ready and marker-click
 * callback, so the host activity and the GoogleMap both call back into this one object and share
 * its fields.
 */
public class CustomerLocationFragment extends Fragment implements IOnNextClickListener, IOnPrevClickListener, OnMapReadyCallback,GoogleMap.OnMarkerClickListener {

    /**
     * Root view from onCreateView; setData finds every widget through it, and the please-wait
     * snackbar in saveBookingDataByCustomer anchors on it.
     */
    private View view;
    private ScrollView svContainer;
    private EditText etBookingPostcode, etBookingStrName, etBookingStrNo, etBookingSuburb,ed_booking_unit_no,ed_booking_state;
    private Spinner spPropertyType;
    private ViewGroup rlBookingAddress,ll_progress,rl_property_type;
    private ProgressBar pb_spinner;
    /**
     * Id of the chosen property type, or -1 when nothing real is chosen. The placeholder row that
     * preparePropertyTypes puts at index 0 also has id -1, so picking it keeps this sentinel, and
     * onNextClick then stores an empty id.
     */
    private int selectedPropertyID = -1;
    private boolean isShow_property_type;
    private TextView tvTapToEdit,tv_delete_2address,tv_delete_3address,tv_pick_by_map,tv_pick_by_2map,tv_pick_by_3map,tv_address;
    /**
     * The street fields follow the primary edit texts through GenericTextWatcher. second_state and
     * third_state hold the state of the extra addresses, and saveAdditionalAddress reads these
     * strings, not the state edit texts, when it builds the saved list.
     */
    private String streetName = "", streetNo = "", suburb = "",state = "",second_state= "",third_state = "",second_address_label,third_address_label;
    private String country_code;
    /**
     * Kept as fields so that each watcher can detach and reattach the other two while it copies
     * its own field's text.
     */
    private GenericTextWatcher strNameWatcher, strNoWatcher, suburbWatcher;
    private ViewGroup secondLlAddress,thirdLlAddress,ll_add_more_address;
    private EditText etSecondMarker_label,etSecondUnitNo,etSecondStrNo,etSecondStrName,etSecondSuburb,etSecondPostCode,ed_booking_state2;
    private EditText ed_lat,ed_lon,ed2_lat,ed2_lon,ed3_lat,ed3_lon;
    private EditText etThirdMarker_label,etThirdUnitNo,etThirdStrNo,etThirdStrName,etThirdSuburb,etThirdPostCode,ed_booking_state3;
    /**
     * Loaded from preferences in setData. They decide whether the add-more button shows and
     * whether a click on it may open the second or third block.
     */
    private boolean isEnable_second_address,isEnable_third_address;
    private WorkAroundMapView mMapView;
    private TextInputLayout til_str_no, til_str_name, til_lat, til_lon;
    /**
     * One request code for all three pickers: the map tap for the primary address and the links
     * for the second and third blocks. onActivityResult tells them apart by the id of the returned
     * BookingAddress, not by this code.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;
    public boolean isSaving = false;
    /**
     * Markers placed by addMarker, keyed by position. Each addMarker call walks this map and
     * removes the recorded markers from the GoogleMap before it adds a new one, so after a
     * successful call the map shows one marker.
     */
    private Map<LatLng,Marker> map = new HashMap<>();
    /**
     * Null until onMapReady runs; addMarker does nothing for a null map, so a result that arrives
     * before the map is ready updates the fields but draws no marker.
     */
    private GoogleMap mGoogleMap;
    /**
     * Makes sure mMapView.onCreate runs once per inflated view. onDestroyView resets it, so a
     * recreated view gets a fresh onCreate and the lifecycle forwards in onResume and onPause only
     * reach a created map.
     */
    private boolean isMapCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates here; finding widgets and wiring listeners waits for onViewCreated, which
        // calls setData.
        view = inflater.inflate(R.layout.customer_fragment_location, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When MakeBookingActivity.isAddEdit is 2, newBooking is first filled from
        // CustomerUtils.booking, so the widgets set up below show that booking's address and
        // property type.
        if (MakeBookingActivity.isAddEdit == 2) {
            setNewBookingRequiredDataFromBookingObj();
        }
        // Passing false means that setData never starts a network fetch of property types from
        // this path; only refresh passes true.
        setData(false);
    }

    /**
     * Binds every widget, reads the feature flags, starts the map and fills all fields from
     * newBooking. It can run again through refresh, so it looks up the widgets afresh each time.
     * Any exception thrown inside is recorded and stops the rest of the setup.
     */
    private void setData(boolean isFromOnStart) {
        try {
            // These values are also copied into MakeBookingActivity's static fields, which
            // onNextClick and onPrevClick fall back to when the address panel is hidden or an edit
            // text is blank.
            streetName = CustomerUtils.newBooking.getBookingStreetName();
            streetNo = CustomerUtils.newBooking.getBookingStreetNumber();
            state = MakeBookingActivity.state;
            suburb = CustomerUtils.newBooking.getBookingSubUrb();
            MakeBookingActivity.strName = streetName;
            MakeBookingActivity.strNo = streetNo;
            MakeBookingActivity.suburb = suburb;

            pb_spinner = view.findViewById(R.id.pb_spinner);
            etBookingPostcode = view.findViewById(R.id.customer_booking_location_etBookingPostCode);
            etBookingStrName = view.findViewById(R.id.customer_booking_location_etBookingStrName);
            etBookingStrNo = view.findViewById(R.id.customer_booking_location_etBookingStrNo);
            etBookingSuburb = view.findViewById(R.id.customer_fragment_location_etBookingSuburb);
            ed_booking_unit_no = view.findViewById(R.id.ed_booking_unit_no);
            ed_booking_state = view.findViewById(R.id.ed_booking_state);
            til_str_no = view.findViewById(R.id.customer_booking_location_tilBookingStrNo);
            til_str_name = view.findViewById(R.id.customer_booking_location_tilBookingStrName);
            til_lat = view.findViewById(R.id.til_lat);
            til_lon = view.findViewById(R.id.til_lon);
            tv_pick_by_map = view.findViewById(R.id.tv_pick_by_map);
            rlBookingAddress = view.findViewById(R.id.customer_fragment_location_rlBookingAddress);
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
            tv_pick_by_2map = view.findViewById(R.id.tv_pick_by_2map);
            tv_pick_by_3map = view.findViewById(R.id.tv_pick_by_3map);
            mMapView = view.findViewById(R.id.mapView);
            ll_progress = view.findViewById(R.id.ll_progress);

            tv_address = view.findViewById(R.id.customer_location_tab_tv_address);
            // Every flag and label here comes from the CUSTOMER_SETTING preferences, with defaults
            // of false and the empty string, so an install without those keys shows no property
            // type and no extra address blocks.
            SharedPreferences sharedPreferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            isShow_property_type = sharedPreferences.getBoolean("show_property_type", false);
            second_address_label = sharedPreferences.getString("second_address_label", "");
            isEnable_second_address = sharedPreferences.getBoolean("isEnable_second_address", false);
            third_address_label = sharedPreferences.getString("third_address_label", "");
            isEnable_third_address = sharedPreferences.getBoolean("isEnable_third_address", false);
            // The condition reduces to !isEnable_second_address. The add-more button shows only
            // when the second address is enabled, whatever the third flag says, because a click on
            // it always tries the second block first.
            if ((!isEnable_second_address && !isEnable_third_address) || (!isEnable_second_address && isEnable_third_address)) {
                ll_add_more_address.setVisibility(View.GONE);
            } else {
                ll_add_more_address.setVisibility(View.VISIBLE);
            }

            //*****Set Address On Map****//
            try {
                // MapView needs onCreate before getMapAsync. It is given null instead of
                // savedInstanceState, so the map state is never restored from a bundle.
                if (!isMapCreated) {
                    mMapView.onCreate(null);
                    isMapCreated = true;
                }
                setMapView();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            // Hides the soft keyboard when the spinner is touched. Returning false leaves the
            // touch unconsumed, so the spinner still opens its dropdown.
            spPropertyType.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    CustomerUtils.hideMyKeyboard(v);
                    return false;
                }
            });
            // Fills the primary address widgets before setAdditionalAddress runs; the two methods
            // write to separate widgets, so their order affects nothing else.
            setFirstBookingAddress();

            tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pick-by-map link of the primary address does not open the picker. It
                    // asks for confirmation and then resets the whole booking; the map preview tap
                    // in onMapReady is what opens the picker for this address.
                    resetBookingDialog();
                }
            });

            //***Additional Address****//
            setAdditionalAddress();
            // The spinner section shows only when show_property_type is true. Without cached
            // values in MakeBookingActivity.propertyValues, the spinner gets no adapter on this
            // pass unless the call came from refresh.
            if (isShow_property_type) {
                rl_property_type.setVisibility(View.VISIBLE);
                if (MakeBookingActivity.propertyValues != null && MakeBookingActivity.propertyValues.length > 0) {
                    // Builds an adapter over the cached array, so positions in the spinner match
                    // indexes in MakeBookingActivity.propertyValues one for one; onItemSelected
                    // depends on that match.
                    ArrayAdapter<AllPropertyType> adapter = new ArrayAdapter<AllPropertyType>(MainApplication.sLastActivity, R.layout.spinner_item, MakeBookingActivity.propertyValues) {
                        @Override
                        public boolean isEnabled(int position) {
                            // Row 0 is treated as the placeholder and is disabled in the dropdown,
                            // so a user cannot pick it directly, though code can still select it.
                            if (position == 0) {
                                return false;
                            } else {
                                return true;
                            }
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View mView = super.getDropDownView(position, convertView, parent);
                            TextView mTextView = (TextView) mView;
                            // Greys the placeholder row in the dropdown and uses dark text for
                            // real types; the same colors are set again in preparePropertyTypes.
                            if (position == 0) {
                                mTextView.setTextColor(Color.parseColor("#999999"));
                            } else {
                                mTextView.setTextColor(Color.parseColor("#333333"));
                            }
                            return mView;
                        }
                    };
                    if (MakeBookingActivity.customerPropertyValues.length > 0) {
                        selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();
                    }
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    spPropertyType.setAdapter(adapter);
                    spPropertyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Maps the spinner position straight to an id through the shared
                            // array. If that array were replaced without a new adapter, this index
                            // could point at a different type.
                            selectedPropertyID = MakeBookingActivity.propertyValues[position].getId();
                            if (view != null) {
                                // The view can be null, for example before layout, so the recolor
                                // is guarded; row 0 gets a lighter hint color and every other row
                                // black.
                                if (position != 0) {
                                    ((TextView) view).setTextColor(Color.BLACK);
                                } else {
                                    ((TextView) view).setTextColor(Color.parseColor("#cccccc"));
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                } else if (isFromOnStart) {
                    // Fetches the types only when the call came from refresh and the cache is
                    // empty. A first display with an empty cache leaves the spinner without an
                    // adapter.
                    preparePropertyTypes();
                }
            } else {
                rl_property_type.setVisibility(View.GONE);
            }
            tvTapToEdit = view.findViewById(R.id.customer_location_tab_tvTapToEdit);
            // One watcher per primary text field. They are added after setFirstBookingAddress has
            // set the text, so the initial fill does not pass through them.
            strNameWatcher = new GenericTextWatcher(etBookingStrName);
            strNoWatcher = new GenericTextWatcher(etBookingStrNo);
            suburbWatcher = new GenericTextWatcher(etBookingSuburb);
            etBookingStrName.addTextChangedListener(strNameWatcher);
            etBookingStrNo.addTextChangedListener(strNoWatcher);
            etBookingSuburb.addTextChangedListener(suburbWatcher);

            tvTapToEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the editable address panel. The scroll is posted so that it runs after
                    // the panel's visibility change has been laid out, which lets fullScroll reach
                    // the new bottom.
                    rlBookingAddress.setVisibility(View.VISIBLE);
                    svContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            svContainer.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            });
            // Registers this fragment with the host activity so that its next and previous buttons
            // call onNextClick and onPrevClick here. A different host gets no registration.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
            }
            if (isShow_property_type) {
                // Selects the spinner row whose id matches the stored id. The loop does not break,
                // so with duplicate ids the last match wins. A non-numeric stored id throws from
                // parseInt, and the outer catch then skips the rest of setData, including the
                // address listeners below.
                if (CustomerUtils.newBooking.getBookingPropertyTypeId() != null && CustomerUtils.newBooking.getBookingPropertyTypeId().length() > 0) {
                    for (int i = 0; i < MakeBookingActivity.propertyValues.length; i++) {
                        if (Integer.parseInt(CustomerUtils.newBooking.getBookingPropertyTypeId()) == MakeBookingActivity.propertyValues[i].getId()) {
                            spPropertyType.setSelection(i);
                        }
                    }
                }
                // Falls back to matching the stored property type name, ignoring case, but only
                // while selectedPropertyID is still -1 at this point.
                if (selectedPropertyID == -1) {
                    if (CustomerUtils.newBooking.getBookingPropertyType() != null && CustomerUtils.newBooking.getBookingPropertyType().length() > 0) {
                        for (int i = 0; i < MakeBookingActivity.propertyValues.length; i++) {
                            if (CustomerUtils.newBooking.getBookingPropertyType().equalsIgnoreCase(MakeBookingActivity.propertyValues[i].getPropertyType())) {
                                spPropertyType.setSelection(i);
                            }
                        }
                    }
                }
            }

            // A missing value and the literal text "null" both become empty strings. This touches
            // only these fields; the edit texts were already filled from newBooking.
            if (streetName == null || streetName.equalsIgnoreCase("null")) {
                streetName = "";
            }
            if (streetNo == null || streetNo.equalsIgnoreCase("null")) {
                streetNo = "";
            }
            if (suburb == null || suburb.equalsIgnoreCase("null")) {
                suburb = "";
            }
            if (state == null || state.equalsIgnoreCase("null")) {
                state = "";
            }

            ll_add_more_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first click opens the second block if it is enabled; a later click, with
                    // the second block showing, opens the third block if it is enabled. When both
                    // are showing, the click does nothing.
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
                            // A configured label from preferences replaces the empty label, and
                            // the label field is then made read-only, so the user cannot type a
                            // label for this block.
                            if (second_address_label != null && !second_address_label.equalsIgnoreCase("")) {
                                etSecondMarker_label.setText(second_address_label);
                            }
                            second_state = "";
                            ed_booking_state2.setText(second_state);
                            etSecondMarker_label.setFocusable(false);
                            etSecondMarker_label.setEnabled(false);
                            etSecondMarker_label.setCursorVisible(false);
                        }

                    } else if (thirdLlAddress.getVisibility() == View.GONE) {
                        // Mirrors the second-block branch: clears every field, resets third_state,
                        // applies the configured label and locks the label field.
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
                            ed_booking_state3.setText(third_state);
                            etThirdMarker_label.setFocusable(false);
                            etThirdMarker_label.setEnabled(false);
                            etThirdMarker_label.setCursorVisible(false);
                        }
                    }

                }
            });
            tv_delete_2address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the block is what removes the address from the saved list, because
                    // saveAdditionalAddress includes a block only while it is visible; the fields
                    // and second_state are also cleared so that reopening starts empty.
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
                    ed_booking_state2.setText(second_state);
                }
            });
            tv_delete_3address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the second-block delete: hides the block so it is left out of the
                    // saved list, and clears its fields and third_state.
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
                    ed_booking_state3.setText(third_state);
                }
            });
            tv_pick_by_2map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the picker at the second block's current coordinates. The place_type
                    // extra tells the picker which slot it serves, and the result comes back
                    // through onActivityResult.
                    Intent intent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                    intent.putExtra("latitude", Utils.ParseDouble(ed2_lat.getText().toString()));
                    intent.putExtra("longitude", Utils.ParseDouble(ed2_lon.getText().toString()));
                    intent.putExtra("isFromSearch", true);
                    intent.putExtra("place_type", "make_booking_location_page_second_address");
                    startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });
            tv_pick_by_3map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the second-block picker, with the third block's coordinates and
                    // place_type.
                    Intent intent = new Intent(MainApplication.sLastActivity, SearchAddressOnMapActivity.class);
                    intent.putExtra("latitude", Utils.ParseDouble(ed3_lat.getText().toString()));
                    intent.putExtra("longitude", Utils.ParseDouble(ed3_lon.getText().toString()));
                    intent.putExtra("isFromSearch", true);
                    intent.putExtra("place_type", "make_booking_location_page_third_address");
                    startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only this request code with a result code of 55; every other result, and a null
        // data intent, goes straight to super.
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == 55) {
            if (data != null) {
                BookingAddress bookingAddress = (BookingAddress) data.getSerializableExtra("bookingAddress");
                if (bookingAddress != null) {
                    // A result fills a block only if that block is still visible, so a pick for a
                    // block deleted in the meantime is dropped. The id 2 or 3 on the
                    // BookingAddress chooses the block.
                    if (bookingAddress.getId() == 2 && secondLlAddress.getVisibility() == View.VISIBLE) {
                        secondLlAddress.setVisibility(View.VISIBLE);
                        etSecondMarker_label.setText(bookingAddress.getMarker_label() != null ? bookingAddress.getMarker_label() : "");
                        etSecondUnitNo.setText(bookingAddress.getUnit_lot_number() != null ? bookingAddress.getUnit_lot_number() : "");
                        etSecondStrNo.setText(bookingAddress.getStreet_number() != null ? bookingAddress.getStreet_number() : "");
                        etSecondStrName.setText(bookingAddress.getStreet_address() != null ? bookingAddress.getStreet_address() : "");
                        etSecondSuburb.setText(bookingAddress.getSuburb() != null ? bookingAddress.getSuburb() : "");
                        etSecondPostCode.setText(bookingAddress.getPostcode() != null ? bookingAddress.getPostcode() : "");
                        // The configured label overrides the label returned by the picker,
                        // matching the behavior of setAdditionalAddress and the add-more button.
                        if (second_address_label != null && !second_address_label.equalsIgnoreCase("")) {
                            etSecondMarker_label.setText(second_address_label);
                        }
                        // Coordinates are stored as text through string concatenation and read
                        // back with ParseDouble in saveAdditionalAddress and in the picker
                        // intents.
                        ed2_lat.setText(bookingAddress.getLat() + "");
                        ed2_lon.setText(bookingAddress.getLon() + "");
                        second_state = bookingAddress.getState();
                        ed_booking_state2.setText(second_state);
                    } else if (bookingAddress.getId() == 3 && thirdLlAddress.getVisibility() == View.VISIBLE) {
                        // The third-block branch mirrors the second: it copies each field with
                        // null turned into an empty string, applies the configured label and
                        // stores the state in third_state.
                        etThirdMarker_label.setText(bookingAddress.getMarker_label() != null ? bookingAddress.getMarker_label() : "");
                        etThirdUnitNo.setText(bookingAddress.getUnit_lot_number() != null ? bookingAddress.getUnit_lot_number() : "");
                        etThirdStrNo.setText(bookingAddress.getStreet_number() != null ? bookingAddress.getStreet_number() : "");
                        etThirdStrName.setText(bookingAddress.getStreet_address() != null ? bookingAddress.getStreet_address() : "");
                        etThirdSuburb.setText(bookingAddress.getSuburb() != null ? bookingAddress.getSuburb() : "");
                        etThirdPostCode.setText(bookingAddress.getPostcode() != null ? bookingAddress.getPostcode() : "");
                        if (third_address_label != null && !third_address_label.equalsIgnoreCase("")) {
                            etThirdMarker_label.setText(third_address_label);
                        }
                        ed3_lat.setText(bookingAddress.getLat() + "");
                        ed3_lon.setText(bookingAddress.getLon() + "");
                        third_state = bookingAddress.getState();
                        ed_booking_state3.setText(third_state);
                    }
                } else {
                    // A result with no BookingAddress is treated as an update of the primary
                    // address: the panel opens, the fields are read again from
                    // CustomerUtils.newBooking, and the marker is redrawn from its coordinates.
                    rlBookingAddress.setVisibility(View.VISIBLE);
                    setFirstBookingAddress();
                    addMarker(mGoogleMap,CustomerUtils.newBooking.getBookingLatitude(), CustomerUtils.newBooking.getBookingLongitude());
                }
            }
        }
        // Called for every result, handled or not, after this fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies typed text into the streetName, streetNo or suburb field. Before copying, it detaches
     * the watchers of the other two fields, and it reattaches them afterward.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(final Editable editable) {
            // Uses the id of the watched view to choose which field to update, so each watcher
            // must be built with the matching EditText.
            switch (view.getId()) {
                case R.id.customer_booking_location_etBookingStrName:
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    streetName = etBookingStrName.getText().toString();
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    break;
                case R.id.customer_booking_location_etBookingStrNo:
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    etBookingSuburb.removeTextChangedListener(suburbWatcher);
                    streetNo = etBookingStrNo.getText().toString();
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    etBookingSuburb.addTextChangedListener(suburbWatcher);
                    break;
                case R.id.customer_fragment_location_etBookingSuburb:
                    etBookingStrNo.removeTextChangedListener(strNoWatcher);
                    etBookingStrName.removeTextChangedListener(strNameWatcher);
                    suburb = etBookingSuburb.getText().toString();
                    // The literal text "null" typed into the suburb field is stored as an empty
                    // string, the same rule setData applies.
                    if (suburb.equalsIgnoreCase("null")) {
                        suburb = "";
                    }
                    etBookingStrNo.addTextChangedListener(strNoWatcher);
                    etBookingStrName.addTextChangedListener(strNameWatcher);
                    break;

            }
        }
    }

    /**
     * Shows a confirm dialog. Yes clears the booking through CustomerUtils.resetBooking and
     * finishes the host activity; No only dismisses. Any exception while building the dialog is
     * printed and no dialog is shown.
     */
    private void resetBookingDialog() {
        try {
            final Dialog dialog = new Dialog(MainApplication.sLastActivity);
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null) {
                // The title feature must be requested before setContentView, or the window refuses
                // it.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.general_confirm_dialog);
            TextView title = dialog.findViewById(R.id.Title);
            TextView subtitle = dialog.findViewById(R.id.subTitle);
            TextView okBtn = dialog.findViewById(R.id.Yes);
            TextView cancelBtn = dialog.findViewById(R.id.No);
            subtitle.setText(getResources().getString(R.string.change_postcode));
            title.setVisibility(View.VISIBLE);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The booking is reset before the activity finishes, so the next screen sees
                    // the cleared state; the dialog is dismissed last.
                    CustomerUtils.resetBooking();
                    getActivity().finish();
                    dialog.dismiss();
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // A freshly built dialog is not yet showing, so this guard always lets show run here.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the primary address from newBooking into the widgets. Text values pass through
     * decodeRequestObjects, but the coordinates are written as they are. Street number, name,
     * suburb, postcode and state may be empty strings; the unit number is set only when it is not
     * empty.
     */
    private void setFirstBookingAddress(){
        if (CustomerUtils.newBooking.getBookingUnitNumber() != null && CustomerUtils.newBooking.getBookingUnitNumber().length() > 0) {
            ed_booking_unit_no.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingUnitNumber()));
        }
        if (CustomerUtils.newBooking.getBookingStreetNumber() != null) {
            etBookingStrNo.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingStreetNumber()));
        }
        if (CustomerUtils.newBooking.getBookingStreetName() != null) {
            etBookingStrName.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingStreetName()));
        }
        if (CustomerUtils.newBooking.getBookingSubUrb() != null) {
            etBookingSuburb.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingSubUrb()));
        }
        if (CustomerUtils.newBooking.getBookingPostCode() != null) {
            etBookingPostcode.setText(CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingPostCode()));
        }
        if (CustomerUtils.newBooking.getBookingState() != null) {
            // The decoded state is also kept in the state field, so the field and the widget agree
            // after this call.
            state = CustomerUtils.decodeRequestObjects(CustomerUtils.newBooking.getBookingState());
            ed_booking_state.setText(state);
        }
        if (CustomerUtils.newBooking.getBookingLatitude() != null) {
            ed_lat.setText(CustomerUtils.newBooking.getBookingLatitude() + "");
        }
        if (CustomerUtils.newBooking.getBookingLongitude() != null) {
            ed_lon.setText(CustomerUtils.newBooking.getBookingLongitude() + "");
        }
        // A missing or empty country code falls back to Constants.COUNTRY_NAME_CODE.
        if (CustomerUtils.newBooking.getCountryCode() != null && !CustomerUtils.newBooking.getCountryCode().equalsIgnoreCase("")) {
            country_code = CustomerUtils.newBooking.getCountryCode();
        } else {
            country_code = Constants.COUNTRY_NAME_CODE;
        }
        // The summary line comes from setAddressBar, which reads newBooking directly and not the
        // decoded widget text.
        tv_address.setText(setAddressBar());
    }

    /**
     * Loads the saved extra addresses into the second and third blocks. Index 0 is skipped because
     * saveAdditionalAddress always stores the primary address first. Index 1 fills the second
     * block and index 2 the third; later entries are ignored. For example, a list of two entries
     * fills and shows only the second block.
     */
    private void setAdditionalAddress() {
        List<BookingAddress> booking_addresses = CustomerUtils.newBooking.getBookingAddresses();
        if (booking_addresses != null && !booking_addresses.isEmpty()) {
            // The counter i always equals j, so the index alone decides the block.
            int i = 0;
            for (int j = 0; j < booking_addresses.size(); j++) {
                if (i == 1) {
                    secondLlAddress.setVisibility(View.VISIBLE);
                    etSecondMarker_label.setText(booking_addresses.get(j).getMarker_label() != null ? booking_addresses.get(j).getMarker_label() : "");
                    etSecondUnitNo.setText(booking_addresses.get(j).getUnit_lot_number() != null ? booking_addresses.get(j).getUnit_lot_number() : "");
                    etSecondStrNo.setText(booking_addresses.get(j).getStreet_number() != null ? booking_addresses.get(j).getStreet_number() : "");
                    etSecondStrName.setText(booking_addresses.get(j).getStreet_address() != null ? booking_addresses.get(j).getStreet_address() : "");
                    etSecondSuburb.setText(booking_addresses.get(j).getSuburb() != null ? booking_addresses.get(j).getSuburb() : "");
                    etSecondPostCode.setText(booking_addresses.get(j).getPostcode() != null ? booking_addresses.get(j).getPostcode() : "");
                    // The configured label wins over the stored label, as it does in the other
                    // places where the block is filled.
                    if (second_address_label != null && !second_address_label.equalsIgnoreCase("")) {
                        etSecondMarker_label.setText(second_address_label);
                    }
                    ed2_lat.setText(booking_addresses.get(j).getLat() + "");
                    ed2_lon.setText(booking_addresses.get(j).getLon() + "");
                    second_state = booking_addresses.get(j).getState();
                    ed_booking_state2.setText(second_state);
                }
                if (i == 2) {
                    thirdLlAddress.setVisibility(View.VISIBLE);
                    etThirdMarker_label.setText(booking_addresses.get(j).getMarker_label() != null ? booking_addresses.get(j).getMarker_label() : "");
                    etThirdUnitNo.setText(booking_addresses.get(j).getUnit_lot_number() != null ? booking_addresses.get(j).getUnit_lot_number() : "");
                    etThirdStrNo.setText(booking_addresses.get(j).getStreet_number() != null ? booking_addresses.get(j).getStreet_number() : "");
                    etThirdStrName.setText(booking_addresses.get(j).getStreet_address() != null ? booking_addresses.get(j).getStreet_address() : "");
                    etThirdSuburb.setText(booking_addresses.get(j).getSuburb() != null ? booking_addresses.get(j).getSuburb() : "");
                    etThirdPostCode.setText(booking_addresses.get(j).getPostcode() != null ? booking_addresses.get(j).getPostcode() : "");
                    if (third_address_label != null && !third_address_label.equalsIgnoreCase("")) {
                        etThirdMarker_label.setText(third_address_label);
                    }
                    ed3_lat.setText(booking_addresses.get(j).getLat() + "");
                    ed3_lon.setText(booking_addresses.get(j).getLon() + "");
                    third_state = booking_addresses.get(j).getState();
                    ed_booking_state3.setText(third_state);
                }
                i++;
            }
        }
    }

    /**
     * Fetches property types on a new thread and then builds the spinner on the UI thread. When
     * offline it only shows the no-connection message. A null response leaves the spinner
     * unchanged.
     */
    private void preparePropertyTypes() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        MsgWrapper.showRingProgress(pb_spinner, spPropertyType);
                        SharedPreferences sharedPreferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                        String access_code = sharedPreferences.getString("access_code", "");
                        GetAllPropertyTypeResponse allPropertyTypeResponse;
                        // A logged-in booking sends the stored customer_id (default -1) with true;
                        // otherwise -1 and false are sent. Both use the stored access_code.
                        if (MakeBookingActivity.isLogin) {
                            allPropertyTypeResponse = RequestWrapper.getCustomerPropertyTypes(access_code, sharedPreferences.getInt("customer_id", -1), true);
                        } else {
                            allPropertyTypeResponse = RequestWrapper.getCustomerPropertyTypes(access_code, -1, false);
                        }
                        // Skips the update when no activity is on record, because the UI work
                        // below needs MainApplication.sLastActivity to post to the UI thread.
                        if (MainApplication.sLastActivity != null) {
                            if (allPropertyTypeResponse != null) {
                                final ArrayList<AllPropertyType> allPropertyTypes = allPropertyTypeResponse.getAllPropertyTypes();
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A placeholder with id -1 and the select_booking_type
                                            // text is put at index 0, which is the row that the
                                            // adapter disables and greys.
                                            AllPropertyType propertyType = new AllPropertyType();
                                            propertyType.setId(-1);
                                            propertyType.setPropertyType(MainApplication.sLastActivity.getString(R.string.select_booking_type));
                                            if (allPropertyTypes != null) {
                                                allPropertyTypes.add(0, propertyType);
                                            }
                                            // The shared cache becomes the fetched list with the
                                            // placeholder in front, or only the placeholder when
                                            // the list is null, so the array always has at least
                                            // one entry.
                                            MakeBookingActivity.propertyValues = allPropertyTypes != null ? allPropertyTypes.toArray(new AllPropertyType[allPropertyTypes.size()]) : new AllPropertyType[]{propertyType};
                                            selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();
                                            ArrayAdapter<AllPropertyType> adapter = new ArrayAdapter<AllPropertyType>(MainApplication.sLastActivity, R.layout.spinner_item, MakeBookingActivity.propertyValues) {
                                                @Override
                                                public boolean isEnabled(int position) {
                                                    if (position == 0) {
                                                        return false;
                                                    } else {
                                                        return true;
                                                    }
                                                }

                                                @Override
                                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                                    View mView = super.getDropDownView(position, convertView, parent);
                                                    TextView mTextView = (TextView) mView;
                                                    if (position == 0) {
                                                        mTextView.setTextColor(Color.parseColor("#999999"));
                                                    } else {
                                                        mTextView.setTextColor(Color.parseColor("#333333"));
                                                    }
                                                    return mView;
                                                }
                                            };
                                            // Index 0 is always the placeholder here, so after
                                            // each fetch selectedPropertyID is reset to -1 until
                                            // the user picks a type.
                                            if (MakeBookingActivity.propertyValues.length > 0) {
                                                selectedPropertyID = MakeBookingActivity.propertyValues[0].getId();
                                            }
                                            adapter.setDropDownViewResource(R.layout.spinner_item);
                                            spPropertyType.setAdapter(adapter);
                                            spPropertyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    selectedPropertyID = MakeBookingActivity.propertyValues[position].getId();
                                                    if (view != null) {
                                                        if (position != 0) {
                                                            ((TextView) view).setTextColor(Color.BLACK);
                                                        } else {
                                                            ((TextView) view).setTextColor(Color.parseColor("#cccccc"));
                                                        }
                                                    }
                                                }
                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {
                                                }
                                            });
                                            // Hides the progress spinner only after the adapter
                                            // and listener are in place; an exception thrown
                                            // before this line leaves the progress showing.
                                            MsgWrapper.dismissRingProgress(pb_spinner, spPropertyType);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Offline, no request is made and the spinner keeps whatever adapter it
                        // had.
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        th.start();
    }

    /**
     * Rebuilds newBooking's address list from the screen: the primary address first, read from
     * newBooking's own fields, then the second and third blocks if they are visible. Callers must
     * write the primary edit texts into newBooking before calling this, as onNextClick and
     * onPrevClick do.
     */
    private void saveAdditionalAddress() {
        String marker_label2 = etSecondMarker_label.getText().toString();
        String unit_lot_number2 = etSecondUnitNo.getText().toString();
        String street_number2 = etSecondStrNo.getText().toString();
        String street_address2 = etSecondStrName.getText().toString();
        String suburb2 = etSecondSuburb.getText().toString();
        String postcode2 = etSecondPostCode.getText().toString();
        String lat2 = ed2_lat.getText().toString();
        String lon2 = ed2_lon.getText().toString();
        String marker_label3 = etThirdMarker_label.getText().toString();
        String unit_lot_number3 = etThirdUnitNo.getText().toString();
        String street_number3 = etThirdStrNo.getText().toString();
        String street_address3 = etThirdStrName.getText().toString();
        String suburb3 = etThirdSuburb.getText().toString();
        String postcode3 = etThirdPostCode.getText().toString();
        String lat3 = ed3_lat.getText().toString();
        String lon3 = ed3_lon.getText().toString();
        // The old list is replaced with an empty one first and with the new list at the end, so
        // nothing from earlier calls is kept.
        CustomerUtils.newBooking.setBookingAddresses(new ArrayList<BookingAddress>());
        List<BookingAddress> BookingAddress = new ArrayList<>();
        ///First Booking Address///
        BookingAddress bookingAddress1 = new BookingAddress();
        // The primary entry's label always comes from a string resource, not from any user input.
        bookingAddress1.setMarker_label(getString(R.string.customerLocationFragment_booking_address));
        bookingAddress1.setState(CustomerUtils.newBooking.getBookingState());
        bookingAddress1.setUnit_lot_number(CustomerUtils.newBooking.getBookingUnitNumber());
        bookingAddress1.setStreet_number(CustomerUtils.newBooking.getBookingStreetNumber());
        bookingAddress1.setStreet_address(CustomerUtils.newBooking.getBookingStreetName());
        bookingAddress1.setSuburb(CustomerUtils.newBooking.getBookingSubUrb());
        bookingAddress1.setPostcode(CustomerUtils.newBooking.getBookingPostCode());
        bookingAddress1.setLat(CustomerUtils.newBooking.getBookingLatitude());
        bookingAddress1.setLon(CustomerUtils.newBooking.getBookingLongitude());
        // A null or empty property type id becomes 0, which saveBookingDataByCustomer treats as no
        // type and leaves out of the JSON. A non-numeric id throws from parseInt.
        bookingAddress1.setProperty_type_id(CustomerUtils.newBooking.getBookingPropertyTypeId() != null && !CustomerUtils.newBooking.getBookingPropertyTypeId().isEmpty() ? Integer.parseInt(CustomerUtils.newBooking.getBookingPropertyTypeId()) : 0);
        BookingAddress.add(bookingAddress1);
        // Visibility alone decides inclusion. For example, with the second block hidden and the
        // third visible, the list has two entries and the third block's address sits at index 1,
        // which setAdditionalAddress later loads into the second block.
        if (secondLlAddress.getVisibility() == View.VISIBLE) {
            //***********Second Booking Address*************//
            BookingAddress bookingAddress2 = new BookingAddress();
            // The state comes from second_state, not from ed_booking_state2, because the picker
            // and the loaders set both but only this field is read here.
            bookingAddress2.setState(second_state);
            bookingAddress2.setMarker_label(marker_label2);
            bookingAddress2.setUnit_lot_number(unit_lot_number2);
            bookingAddress2.setStreet_number(street_number2);
            bookingAddress2.setStreet_address(street_address2);
            bookingAddress2.setSuburb(suburb2);
            bookingAddress2.setPostcode(postcode2);
            bookingAddress2.setLat(CustomerUtils.ParseDouble(lat2));
            bookingAddress2.setLon(CustomerUtils.ParseDouble(lon2));
            BookingAddress.add(bookingAddress2);
        }
        if (thirdLlAddress.getVisibility() == View.VISIBLE) {
            //***********Third Booking Address*************//
            BookingAddress bookingAddress3 = new BookingAddress();
            // The third entry follows the same rules: state from third_state and coordinates
            // parsed from the text fields.
            bookingAddress3.setState(third_state);
            bookingAddress3.setMarker_label(marker_label3);
            bookingAddress3.setUnit_lot_number(unit_lot_number3);
            bookingAddress3.setStreet_number(street_number3);
            bookingAddress3.setStreet_address(street_address3);
            bookingAddress3.setSuburb(suburb3);
            bookingAddress3.setPostcode(postcode3);
            bookingAddress3.setLat(CustomerUtils.ParseDouble(lat3));
            bookingAddress3.setLon(CustomerUtils.ParseDouble(lon3));
            BookingAddress.add(bookingAddress3);
        }
        CustomerUtils.newBooking.setBookingAddresses(BookingAddress);
    }

    @Override
    public boolean onNextClick() {
        if (validateAddress()) {
            // The -1 sentinel, also the placeholder's id, is stored as an empty id.
            if (selectedPropertyID != -1) {
                CustomerUtils.newBooking.setBookingPropertyTypeId(String.valueOf(selectedPropertyID));
            }else {
                CustomerUtils.newBooking.setBookingPropertyTypeId("");
            }
            CustomerUtils.newBooking.setPropertyTypeID("");
            String bookingUnitNumberStr = ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "";
            // The unit number is written only when newBooking already has a non-null value that
            // differs, ignoring case. A null stored value is never replaced, and a change of case
            // alone, such as "a" to "A", is not saved.
            if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().equalsIgnoreCase(bookingUnitNumberStr)) {
                String bookingUnitNumber2 = ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "";
                CustomerUtils.newBooking.setBookingUnitNumber(bookingUnitNumber2);
            }

            // With the panel open, the edit texts are the source. With it closed, the static
            // values copied in setData are used, so edits made while the panel was hidden are not
            // read. Each field follows the same non-null, case-insensitive rule as the unit
            // number.
            if (rlBookingAddress.getVisibility() == View.VISIBLE) {
                if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().equalsIgnoreCase(etBookingStrName.getText().toString())) {
                    CustomerUtils.newBooking.setBookingStreetName(etBookingStrName.getText().toString());
                }
                if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().equalsIgnoreCase(etBookingStrNo.getText().toString())) {
                    CustomerUtils.newBooking.setBookingStreetNumber(etBookingStrNo.getText().toString());
                }
                if (CustomerUtils.newBooking.getBookingSubUrb() != null && !CustomerUtils.newBooking.getBookingSubUrb().equalsIgnoreCase(etBookingSuburb.getText().toString())) {
                    CustomerUtils.newBooking.setBookingSubUrb(etBookingSuburb.getText().toString());
                }
                if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().equalsIgnoreCase(etBookingPostcode.getText().toString())) {
                    CustomerUtils.newBooking.setBookingPostCode(etBookingPostcode.getText().toString());
                }
            } else {
                if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().equalsIgnoreCase(MakeBookingActivity.strName)) {
                    CustomerUtils.newBooking.setBookingStreetName(MakeBookingActivity.strName);
                }
                if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().equalsIgnoreCase(MakeBookingActivity.strNo)) {
                    CustomerUtils.newBooking.setBookingStreetNumber(MakeBookingActivity.strNo);
                }
                if (CustomerUtils.newBooking.getBookingSubUrb() != null && !CustomerUtils.newBooking.getBookingSubUrb().equalsIgnoreCase(MakeBookingActivity.suburb)) {
                    CustomerUtils.newBooking.setBookingSubUrb(MakeBookingActivity.suburb);
                }
                if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().equalsIgnoreCase(MakeBookingActivity.postCode)) {
                    CustomerUtils.newBooking.setBookingPostCode(MakeBookingActivity.postCode);
                }
            }
            // saveBookingDataByCustomer calls saveAdditionalAddress first, so it must run after
            // the primary fields above have been synced.
            return saveBookingDataByCustomer();
        }else{
            return false;
        }
    }

    /**
     * Always rebuilds the address list. When MakeBookingActivity.isAddEdit is 2 it returns true
     * without sending anything. Otherwise it starts a background save, or shows a please-wait
     * snackbar if a save is already running, and returns false; in that case, on success, the
     * worker moves the pager itself.
     */
    private boolean saveBookingDataByCustomer(){
        saveAdditionalAddress();
        if (MakeBookingActivity.isAddEdit != 2) {
            // isSaving blocks a second save while one is in flight. It is set before the worker
            // starts and cleared on the worker thread, and a repeated tap only shows the
            // please-wait snackbar.
            if (!isSaving) {
                isSaving = true;
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Shows the progress layer; showProgress posts to the UI thread
                            // because this runs on the worker thread.
                            showProgress();
                            isSaving = true;
                            // Serializes every entry of the rebuilt list, the primary address
                            // included, into a JSON array of address objects.
                            JSONArray booking_address_array = new JSONArray();
                            List<BookingAddress> bookingAddressesList = CustomerUtils.newBooking.getBookingAddresses();
                            if (bookingAddressesList != null && !bookingAddressesList.isEmpty()) {
                                for (int i = 0; i < bookingAddressesList.size(); i++) {
                                    JSONObject booking_address = new JSONObject();
                                    booking_address.put("marker_label", bookingAddressesList.get(i).getMarker_label());
                                    // Appending "" turns a null street address into the text
                                    // "null". The other values are passed as they are, and
                                    // org.json drops a key whose value is null.
                                    booking_address.put("street_address", bookingAddressesList.get(i).getStreet_address() + "");
                                    booking_address.put("street_number", bookingAddressesList.get(i).getStreet_number());
                                    booking_address.put("suburb", bookingAddressesList.get(i).getSuburb());
                                    booking_address.put("unit_lot_number", bookingAddressesList.get(i).getUnit_lot_number());
                                    booking_address.put("postcode", bookingAddressesList.get(i).getPostcode());
                                    booking_address.put("po_box", bookingAddressesList.get(i).getPo_box());
                                    booking_address.put("lat", bookingAddressesList.get(i).getLat());
                                    booking_address.put("lon", bookingAddressesList.get(i).getLon());
                                    booking_address.put("state", bookingAddressesList.get(i).getState());
                                    // Only entries with a nonzero id send property_type_id. In
                                    // this fragment, saveAdditionalAddress sets it only on the
                                    // primary entry.
                                    if(bookingAddressesList.get(i).getProperty_type_id() !=0) {
                                        booking_address.put("property_type_id", bookingAddressesList.get(i).getProperty_type_id() + "");
                                    }
                                    booking_address_array.put(booking_address);
                                }
                            }
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            // The form carries the opcode, the booking id taken from the estimate
                            // id, and the JSON array as a string.
                            formBuilder.add("opcode", "6").add("booking_id", CustomerUtils.newBooking.getEstimate_id() + "").add("booking_address_array", booking_address_array.toString());
                            NewBookingResponse response = RequestWrapper.saveBookingDataByCustomer(formBuilder);
                            if (response != null) {
                                // Error shows a server message; success also moves the activity's
                                // pager to the position returned for CustomerContactsFragment. Any
                                // other type does nothing inside the switch.
                                switch (response.getType()) {
                                    case error:
                                        dismissProgress();
                                        MsgWrapper.MsgWrongFromServer();
                                        isSaving = false;
                                        break;
                                    case success:
                                        dismissProgress();
                                        isSaving = false;
                                        // Pager changes must happen on the UI thread. getActivity
                                        // is checked because the fragment may be detached by the
                                        // time the request returns.
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (getActivity() != null) {
                                                        if (getActivity() instanceof MakeBookingActivity) {
                                                            ((MakeBookingActivity) getActivity()).view_pager.setCurrentItem(((MakeBookingActivity) getActivity()).getFragmentPosition("CustomerContactsFragment"));
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        break;
                                }
                            }
                            // Runs after the switch on every path that does not throw, including a
                            // null response, so the progress layer is hidden and the flag is
                            // cleared even with no response. Hiding twice after error or success
                            // does no harm.
                            dismissProgress();
                            isSaving = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                th.start();
            } else {
                // A repeated tap while the save is running only shows the please-wait snackbar.
                Snackbar.make(view, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
            }
            // False keeps the caller from moving the page; navigation happens only from the
            // worker, and only on success.
            return false;
        }else{
            return true;
        }
    }

    /**
     * Public entry point for reloading the page. When isAddEdit is 2 it copies the booking again,
     * then runs setData with true, which may also fetch property types.
     */
    public void refresh() {
        if (MakeBookingActivity.isAddEdit == 2) {
            setNewBookingRequiredDataFromBookingObj();
        }
        setData(true);
    }

    @Override
    public boolean onPrevClick() {
        CustomerUtils.newBooking.setBookingPropertyTypeId(String.valueOf(selectedPropertyID));
        CustomerUtils.newBooking.setPropertyTypeID("");
        String bookingUnitNumberStr = ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "";
        if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().equalsIgnoreCase(bookingUnitNumberStr)) {
            String bookingUnitNumber2 = ed_booking_unit_no.getText().toString().length() > 0 ? ed_booking_unit_no.getText().toString() : "";
            CustomerUtils.newBooking.setBookingUnitNumber(bookingUnitNumber2);
        }
        if (rlBookingAddress.getVisibility() == View.VISIBLE) {
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().equalsIgnoreCase(etBookingStrName.getText().toString())) {
                // A blank or whitespace-only edit text falls back to the static value from
                // MakeBookingActivity, so clearing a field and going back keeps the earlier value.
                // The outer check uses the same non-null, case-insensitive rule as onNextClick.
                String bookingStreetName = etBookingStrName.getText().toString().trim().length() > 0 ? etBookingStrName.getText().toString() : MakeBookingActivity.strName;
                CustomerUtils.newBooking.setBookingStreetName(bookingStreetName);
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().equalsIgnoreCase(etBookingStrNo.getText().toString())) {
                String bookingStreetNo = etBookingStrNo.getText().toString().trim().length() > 0 ? etBookingStrNo.getText().toString() : MakeBookingActivity.strNo;
                CustomerUtils.newBooking.setBookingStreetNumber(bookingStreetNo);
            }
            if (CustomerUtils.newBooking.getBookingSubUrb() != null && !CustomerUtils.newBooking.getBookingSubUrb().equalsIgnoreCase(etBookingSuburb.getText().toString())) {
                String bookingSuburb = etBookingSuburb.getText().toString().trim().length() > 0 ? etBookingSuburb.getText().toString() : MakeBookingActivity.suburb;
                CustomerUtils.newBooking.setBookingSubUrb(bookingSuburb);
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().equalsIgnoreCase(etBookingPostcode.getText().toString())) {
                String bookingPostcode = etBookingPostcode.getText().toString().trim().length() > 0 ? etBookingPostcode.getText().toString() : MakeBookingActivity.postCode;
                CustomerUtils.newBooking.setBookingPostCode(bookingPostcode);
            }
        } else {
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().equalsIgnoreCase(MakeBookingActivity.strName)) {
                CustomerUtils.newBooking.setBookingStreetName(MakeBookingActivity.strName);
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().equalsIgnoreCase(MakeBookingActivity.strNo)) {
                CustomerUtils.newBooking.setBookingStreetNumber(MakeBookingActivity.strNo);
            }
            if (CustomerUtils.newBooking.getBookingSubUrb() != null && !CustomerUtils.newBooking.getBookingSubUrb().equalsIgnoreCase(MakeBookingActivity.suburb)) {
                CustomerUtils.newBooking.setBookingSubUrb(MakeBookingActivity.suburb);
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().equalsIgnoreCase(MakeBookingActivity.postCode)) {
                CustomerUtils.newBooking.setBookingPostCode(MakeBookingActivity.postCode);
            }
        }
        // The extra addresses are saved locally only; going back never posts to the server.
        saveAdditionalAddress();
        return true;
    }

    /**
     * Returns true only when at least one of street number and street name is filled and both
     * coordinates parse to a nonzero value. All four error states are cleared first, so errors
     * from an earlier call do not stay.
     */
    private boolean validateAddress() {
        boolean isAllValid = false;
        til_str_no.setErrorEnabled(false);
        til_str_name.setErrorEnabled(false);
        til_lat.setErrorEnabled(false);
        til_lon.setErrorEnabled(false);
        // An error shows only when both street fields are empty; one filled field is enough. This
        // step alone sets isAllValid to true, and the coordinate checks below can only turn it
        // back to false.
        if (etBookingStrNo.getText().toString().isEmpty() && etBookingStrName.getText().toString().isEmpty()) {
            til_str_no.setError(MainApplication.sLastActivity.getString(R.string.required));
            til_str_name.setError(MainApplication.sLastActivity.getString(R.string.required));
        } else {
            til_str_no.setErrorEnabled(false);
            til_str_name.setErrorEnabled(false);
            isAllValid = true;
        }
        // An empty latitude or one that parses to 0 fails. For example, the text "0" or "0.0"
        // fails, while "-33.8" passes.
        if (ed_lat.getText().toString().isEmpty() || Utils.ParseDouble(ed_lat.getText().toString()) == 0) {
            til_lat.setError(MainApplication.sLastActivity.getString(R.string.required));
            isAllValid = false;
        } else {
            til_lat.setErrorEnabled(false);
        }
        if (ed_lon.getText().toString().isEmpty() || Utils.ParseDouble(ed_lon.getText().toString()) == 0) {
            til_lon.setError(MainApplication.sLastActivity.getString(R.string.required));
            isAllValid = false;
        } else {
            til_lon.setErrorEnabled(false);
        }
        if (!isAllValid) {
            // On failure, opens the address panel and scrolls down so the error messages are
            // visible.
            tvTapToEdit.performClick();
        }
        return isAllValid;
    }

    /**
     * Copies the address, customer contact fields and property type from CustomerUtils.booking
     * into newBooking. A value is copied only when it is not null, so values already in newBooking
     * stay. The contact fields are skipped when the booking has no customer.
     */
    private void setNewBookingRequiredDataFromBookingObj() {
        if (CustomerUtils.booking.getStreet_number() != null) {
            CustomerUtils.newBooking.setBookingStreetNumber(CustomerUtils.booking.getStreet_number());
        }
        if (CustomerUtils.booking.getStreet_address() != null) {
            CustomerUtils.newBooking.setBookingStreetName(CustomerUtils.booking.getStreet_address());
        }
        if (CustomerUtils.booking.getSuburb() != null) {
            CustomerUtils.newBooking.setBookingSubUrb(CustomerUtils.booking.getSuburb());
        }
        if (CustomerUtils.booking.getPostcode() != null) {
            CustomerUtils.newBooking.setBookingPostCode(CustomerUtils.booking.getPostcode());
        }
        if (CustomerUtils.booking.getUnit_lot_number() != null) {
            CustomerUtils.newBooking.setBookingUnitNumber(CustomerUtils.booking.getUnit_lot_number());
        }
        ///Contact Details///
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getStreet_number() != null) {
            CustomerUtils.newBooking.setStreetNumber(CustomerUtils.booking.getCustomer().getStreet_number());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getStreet_address() != null) {
            CustomerUtils.newBooking.setStreetName(CustomerUtils.booking.getCustomer().getStreet_address());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getSuburb() != null) {
            CustomerUtils.newBooking.setSubUrb(CustomerUtils.booking.getCustomer().getSuburb());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getPostcode() != null) {
            CustomerUtils.newBooking.setPostCode(CustomerUtils.booking.getCustomer().getPostcode());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getUnit_lot_number() != null) {
            CustomerUtils.newBooking.setUnitNumber(CustomerUtils.booking.getCustomer().getUnit_lot_number());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getCustomer_type() != null) {
            CustomerUtils.newBooking.setContactType(CustomerUtils.booking.getCustomer().getCustomer_type());
        }
        if (CustomerUtils.booking.getCustomer() != null && CustomerUtils.booking.getCustomer().getCountry() != null) {
            CustomerUtils.newBooking.setCountryName(CustomerUtils.booking.getCustomer().getCountry());
        }
        //***Property Type***//
        if (CustomerUtils.booking.getProperty_type() != null) {
            // The property type name is copied, and its id is found by a case-insensitive name
            // match in the cached types. The loop does not break, so the last match wins, and with
            // an empty cache no id is set.
            CustomerUtils.newBooking.setPropertyType(CustomerUtils.booking.getProperty_type());
            for (int i = 0; i < MakeBookingActivity.propertyValues.length; i++) {
                if (CustomerUtils.booking.getProperty_type().equalsIgnoreCase(MakeBookingActivity.propertyValues[i].getPropertyType())) {
                    CustomerUtils.newBooking.setBookingPropertyTypeId(String.valueOf(MakeBookingActivity.propertyValues[i].getId()));
                }
            }
        }
    }

    /**
     * Both progress helpers post to the UI thread, so the save worker can call them. Neither does
     * anything when no activity is on record.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the progress layer on the UI thread; calling it when the layer is already hidden
     * changes nothing.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_progress != null) {
                            ll_progress.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Empty overload required by the interface; the no-argument onPrevClick holds this fragment's
     * behavior.
     */
    @Override
    public void onPrevClick(MakeBookingActivity makeBookingActivity) {

    }

    /**
     * Empty overload required by the interface; the no-argument onNextClick holds this fragment's
     * behavior.
     */
    @Override
    public void onNextClick(MakeBookingActivity makeBookingActivity) {

    }

    /**
     * Joins the unit number, street number, street name, state and postcode of newBooking,
     * skipping any that are null or blank. The suburb is not included. For example, unit "3",
     * number "12", name "King St", state "NSW" and postcode "2000" give "3, 12 King St NSW 2000 ",
     * with a trailing space.
     */
    public String setAddressBar() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            if (CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().trim().equalsIgnoreCase("")) {
                stringBuilder.append(CustomerUtils.newBooking.getBookingUnitNumber());
                stringBuilder.append(", ");
            }
            if (CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().trim().equalsIgnoreCase("")) {
                stringBuilder.append(CustomerUtils.newBooking.getBookingStreetNumber());
                stringBuilder.append(" ");
            }
            if (CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().trim().equalsIgnoreCase("")) {
                stringBuilder.append(CustomerUtils.newBooking.getBookingStreetName());
                stringBuilder.append(" ");
            }
            if (CustomerUtils.newBooking.getBookingState() != null && !CustomerUtils.newBooking.getBookingState().trim().equalsIgnoreCase("")) {
                stringBuilder.append(CustomerUtils.newBooking.getBookingState());
                stringBuilder.append(" ");
            }
            if (CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().trim().equalsIgnoreCase("")) {
                stringBuilder.append(CustomerUtils.newBooking.getBookingPostCode());
                stringBuilder.append(" ");
            }
           // Returns the joined text as built, trailing separator included; an exception gives the
           // empty string.
           return stringBuilder.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public void onMapReady(GoogleMap mGoogleMap) {
        mGoogleMap.clear();
        this.mGoogleMap = mGoogleMap;
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        // With scroll and zoom gestures off, the map stays centered on the marker, and a tap is
        // left free to open the picker.
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
        mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Intent intent = new Intent(getActivity(), SearchAddressOnMapActivity.class);
                // Sends the primary address's coordinates from newBooking, not from the lat and
                // lon edit texts, so unsaved coordinate edits are not used as the picker's start
                // point.
                intent.putExtra("latitude", CustomerUtils.newBooking.getBookingLatitude());
                intent.putExtra("longitude", CustomerUtils.newBooking.getBookingLongitude());
                intent.putExtra("isFromSearch", true);
                intent.putExtra("place_type", "make_booking_location_page_first_address");
                startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
            }
        });
        addMarker(mGoogleMap,CustomerUtils.newBooking.getBookingLatitude(), CustomerUtils.newBooking.getBookingLongitude());
    }

    /**
     * Initializes the maps library, then asks for the map. An initialization failure is recorded,
     * but getMapAsync still runs.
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
     * Draws one marker, titled with setAddressBar, after removing the markers recorded in the map
     * field, then animates the camera to it at zoom 15. A null map does nothing, and an exception
     * in any step is printed and stops the rest.
     */
    private void addMarker(GoogleMap googleMap, double latitude, double longitude) {
        if (googleMap != null) {
            try {
                LatLng latLng = new LatLng(latitude, longitude);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title(setAddressBar());
                markerOptions.position(latLng);
                // The icon is a bitmap drawn by Utils.getMarkerBitmapFromView in the app's primary
                // color.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
                //remove previous markers
                try {
                    // Goes through the recorded markers and removes each from the map; a failure
                    // here is printed and the new marker is still added.
                    if (map != null && !map.isEmpty()) {
                        for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                            final Marker mMarker = map.get(entry.getKey());
                            if (mMarker != null) {
                                mMarker.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The marker-click listener and the info window adapter are set again on every
                // call, so each marker uses onMarkerClick and WindowInfoMarkerAdapter.
                googleMap.setOnMarkerClickListener(this);
                Marker mMarker = googleMap.addMarker(markerOptions);
                map.put(latLng, mMarker);
                //Add infoWindow on marker
                googleMap.setInfoWindowAdapter(new WindowInfoMarkerAdapter());
                CameraPosition cp = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(15).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            return true;
        } else {
            marker.showInfoWindow();
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null && isMapCreated) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null && isMapCreated) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null && isMapCreated) {
            mMapView.onDestroy();
            isMapCreated = false;
        }
        super.onDestroyView();
    }
}
