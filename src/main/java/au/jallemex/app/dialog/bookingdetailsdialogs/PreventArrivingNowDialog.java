/*
 * Shows a dialog with a message built from the distance between the device's position and the
 * booking's location, plus a map that marks both. getInstance, or onCreate after the system
 * recreates the dialog, feeds the booking in through setData. onCreateDialog then builds the
 * window and asks GPSTracker for a location fix. Each fix goes through setView, which fills in the
 * message and the first address and starts the map view; onMapReady then places the markers and
 * fits the camera. Tapping a marker highlights it and shows its address below the map, confirm
 * opens NavigateBookingDetailsDialog for the same booking before closing, and cancel just closes.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.service.GPSTracker;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as its own map-ready and marker-click listener, so the map callbacks read and write the
 * same fields that the dialog's views use.
 */
public class PreventArrivingNowDialog extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * tv_msg holds the distance message; tv_booking_address_onMap shows the selected marker's
     * address, or the your-location text.
     */
    TextView tv_msg,tv_booking_address_onMap;
    int bookingID;
    Booking booking;
    /**
     * These stay at 0 until a location fix arrives; setView is only called from the fix callbacks,
     * so the distance and markers always use a received position.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;

    /**
     * The Booking object goes in directly, but only its ID is saved in the arguments, which is
     * what onCreate reloads from when the system recreates the dialog.
     */
    public static DialogFragment getInstance(Booking booking, int bookingId) {
        DialogFragment dialog = new PreventArrivingNowDialog();

        ((PreventArrivingNowDialog) dialog).setData(booking, bookingId);
        Bundle args = new Bundle();
        args.putInt("bookingID", bookingId);
        dialog.setArguments(args);
        return dialog;
    }

    public void setData(Booking booking, int bookingId) {
        this.bookingID = bookingId;
        this.booking = booking;
        // Created here, so setData must run before the dialog is created. getInstance does this, and
        // onCreate does it again from the arguments when the system recreates the dialog.
        gps = new GPSTracker(MainApplication.getContext());
        // A null booking is looked up by ID; this is the path onCreate takes after recreation.
        if (this.booking == null) {
            this.booking = Booking.getByID(bookingId);
        }
    }

    /**
     * Non-null once setData has run, which onCreate uses as the sign that data is already set.
     */
    private GPSTracker gps;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only hides the keyboard and clears the window background; the layout itself is installed
        // in onCreateDialog, so the super result is passed through unchanged.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null tracker means the instance was not made through getInstance, so the booking is
        // reloaded from the saved ID.
        if (gps == null && getArguments() != null) {
            setData(null, getArguments().getInt("bookingID"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built on the last activity recorded by MainApplication, and the layout is inflated with
        // that activity's inflater rather than the fragment's own context.
        Dialog builder = new Dialog(MainApplication.sLastActivity);
        LayoutInflater inflater = MainApplication.sLastActivity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_prevent_arriving_now, null);

        tv_msg = dialogView.findViewById(R.id.tv_msg);
        TextView tv_confirm = dialogView.findViewById(R.id.tv_confirm);
        TextView tv_cancel = dialogView.findViewById(R.id.tv_cancel);
        tv_booking_address_onMap = dialogView.findViewById(R.id.tv_booking_address_onMap);

        mMapView = dialogView.findViewById(R.id.mapView);

        // This only requests dismissal; the rest of the method still runs and returns the dialog.
        if (booking == null) {
            dismissAllowingStateLoss();
        }

        // Asks for a single fix; a null result switches to the network provider, whose callback
        // also ends in setView. Either callback may arrive after the dialog has closed, which
        // setView checks for.
        gps.requestLocationOnce(location -> {
            if (location != null) {
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                Log.d("bbbbbbbbbbbbbbbbbbbb", "PreventArrivingNowDialog Location: " + mLatitude + ", " + mLongitude);
                setView();
            } else {
                gps.fallbackToNetworkProvider(loc -> {
                    this.mLatitude = loc.getLatitude();
                    this.mLongitude = loc.getLongitude();
                    setView();
                });
                Log.e("bbbbbbbbbbbbbbbbbbbb", "PreventArrivingNowDialog Location is null");
            }
        });
        // Opens the navigation dialog for the same booking with 0 as its second argument, skipping
        // that when the activity is finishing, then closes this dialog; an exception still closes
        // it.
        tv_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (booking != null) {
                        DialogFragment dialogFragment = NavigateBookingDetailsDialog.getInstance(booking, 0);
                        if (!MainApplication.sLastActivity.isFinishing()) {
                            FragmentTransaction ft = MainApplication.sLastActivity.getSupportFragmentManager().beginTransaction();
                            ft.add(dialogFragment, getClass().getSimpleName());
                            ft.commitAllowingStateLoss();
                        }
                    }
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    dismissAllowingStateLoss();
                    e.printStackTrace();
                }
            }
        });
        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // The title feature has to be requested before setContentView, so this order matters; the
        // window is then centred, fills the screen width and wraps its height.
        builder.setCanceledOnTouchOutside(true);
        if (builder.getWindow() != null) {
            builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        builder.getWindow().setGravity(Gravity.CENTER);
        builder.getWindow().setContentView(dialogView);
        builder.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return builder;
    }

    private void setView() {
        // The dialog is dismissed when there is no booking, or was closed before the fix came;
        // nothing to show
        if (booking == null || !isAdded()) {
            return;
        }
        // Measured from the current fix to the booking's own coordinates rather than its
        // addresses; the message shows the formatted distance followed by the raw latitude and
        // longitude.
        double areaDistanceInMeters = BookingAttendancee.getDistance(mLatitude, mLongitude, booking.getLat(), booking.getLon());

        SpannableString ss = new SpannableString(getString(R.string.unable_to_arrive, Utils.precision.format(areaDistanceInMeters), String.valueOf(mLatitude), String.valueOf(mLongitude)));
        tv_msg.setText(ss.toString());

        try {
            // Copied into a list so the first address is shown before any marker is tapped.
            ArrayList<BookingAddress> bookingAddresses = new ArrayList<>(booking.getAddresses());
            if (!bookingAddresses.isEmpty()) {
                setAddressWithRule(bookingAddresses.get(0));
            }

            // The red icon must exist before setMapView, because addMarker and onMarkerClick reuse
            // it as the normal marker look.
            markIcon = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private void setMapView() {
        try {
            // Nothing here forwards the host's lifecycle to the map view, so it is created and
            // resumed by hand before getMapAsync, which later calls onMapReady on this dialog.
            mMapView.onCreate(null);
            if (mMapView != null) {
                mMapView.onResume();
            }

            MapsInitializer.initialize(MainApplication.getContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null)
            mMapView.getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        // The map resumed by hand above is released with the dialog's views.
        if (mMapView != null) {
            mMapView.onPause();
            mMapView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        // Keeps the map for addMarker and the map-loaded callback; clear removes markers left from
        // any earlier map-ready call.
        googleMap = mMap;
        mMap.clear();
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);

        addMarker();
    }

    private void addMarker() {
        try {

            if (googleMap != null) {
                // Clearing the map and resetting the position map and highlighted marker lets
                // addMarker run again without leaving duplicates.
                googleMap.clear();
                mMarkerDataHashMap = new HashMap<>();
                lastMarker = null;

                LatLngBounds.Builder builderBounds = new LatLngBounds.Builder();
                LatLng latLng = new LatLng(mLatitude, mLongitude);
                MarkerOptions markerCurrentLocation = new MarkerOptions();
                markerCurrentLocation.title(getString(R.string.your_location));
                markerCurrentLocation.position(latLng);
                markerCurrentLocation.icon(markIcon);
                // The current-location marker is added first and opens its info window, so it is
                // the one labelled at the start.
                Marker marker = googleMap.addMarker(markerCurrentLocation);
                if (marker != null) {
                    marker.showInfoWindow();
                    marker.setIcon(markIcon);
                }
                builderBounds.include(latLng);
                addMarkerToHashMap(latLng, marker);

                if (booking != null && !booking.getAddresses().isEmpty()) {
                    ArrayList<BookingAddress> bookingAddresses = new ArrayList<>(booking.getAddresses());
                    if (!bookingAddresses.isEmpty()) {
                        for (int i = 0; i < bookingAddresses.size(); i++) {
                            latLng = new LatLng(bookingAddresses.get(i).getLat(), bookingAddresses.get(i).getLon());
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.title(bookingAddresses.get(i).getBooking_address());
                            markerOptions.snippet(getResources().getString(R.string.app_name));
                            markerOptions.position(latLng);
                            markerOptions.icon(markIcon);

                            try {
                                // Each address moves the camera to zoom 10 around itself with a 1
                                // ms animation, so the last address decides the view until the
                                // bounds update below runs.
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f), 1, null);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            Marker mkr = googleMap.addMarker(markerOptions);

                            builderBounds.include(latLng);
                            // Set once any address is added and never cleared afterwards.
                            isIncludedPoint = true;
                            // With exactly one address, its marker starts as lastMarker, so the
                            // first tap on any marker resets that address to the normal icon.
                            if (bookingAddresses.size() == 1) {
                                lastMarker = mkr;
                            }

                            addMarkerToHashMap(latLng, mkr);
                        }
                    }
                }


                try {
                    googleMap.setOnMarkerClickListener(this);

                    // Fits the camera only when there are at least two distinct positions; an
                    // address at exactly the current location shares one key, which leaves the
                    // zoom-10 view in place.
                    if (isIncludedPoint && mMarkerDataHashMap.size() > 1) {
                        LatLngBounds bounds = builderBounds.build();
                        int width = getResources().getDisplayMetrics().widthPixels;
                        // On a screen 1080 pixels wide the padding is (int)(1080 × 0.19) = 205
                        // pixels, inside a box as wide as the screen and 268 dp tall.
                        int padding = (int) (width * 0.19); // offset from edges of the map, 19% of screen width
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, Utils.dp2pxInt(268), padding);

                        // The bounds animation waits until the map has loaded, then replaces the
                        // per-address zoom.
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                try {
                                    googleMap.animateCamera(cu);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Groups marker titles by exact position, so two markers at the same LatLng add two titles to
     * one entry. A null marker throws inside the try, which leaves its position unrecorded and so
     * not counted for the camera fit.
     */
    private void addMarkerToHashMap(LatLng latLng, Marker mkr) {
        try {
            if (mMarkerDataHashMap.containsKey(latLng)) {
                mMarkerDataHashMap.get(latLng).add(mkr.getTitle());
            } else {
                ArrayList<String> markerData = new ArrayList<>();
                markerData.add(mkr.getTitle());
                mMarkerDataHashMap.put(latLng, markerData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until onMapReady; addMarker does nothing before then.
     */
    private GoogleMap googleMap;
    private BitmapDescriptor markIcon;

    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            // Only one marker is highlighted at a time: the previous one goes back to the red icon
            // before the tapped one takes the primary colour.
            if (lastMarker != null) {
                lastMarker.setIcon(markIcon);
            }
            lastMarker = marker;
            lastMarker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));

            if (booking == null || booking.getAddresses() == null || booking.getAddresses().isEmpty()) {
                return true;
            }

            ArrayList<BookingAddress> bookingAddresses = new ArrayList<>(booking.getAddresses());
            for (int a = 0; a < bookingAddresses.size(); a++) {
                LatLng latLng = new LatLng(bookingAddresses.get(a).getLat(), bookingAddresses.get(a).getLon());
                // Matching uses exact coordinates, so the first address at the tapped position
                // wins; when nothing matches, the current-location marker was tapped and its text
                // is shown below.
                if (latLng.equals(marker.getPosition())) {
                    setAddressWithRule(bookingAddresses.get(a));
                    return true;
                }
            }

            tv_booking_address_onMap.setText(getString(R.string.your_location));

        } catch (Exception ignored) {
            ignored.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ignored );
        }

        return true;
    }

    /**
     * The marker currently drawn in the primary colour, if there is one.
     */
    private Marker lastMarker;

    /**
     * Keys are marker positions and values are the titles at each; its size counts the distinct
     * positions used for the camera fit.
     */
    private HashMap<LatLng, ArrayList<String>> mMarkerDataHashMap;
    private boolean isIncludedPoint = false;

    WorkAroundMapView mMapView;

    /**
     * Joins the non-blank parts in a fixed order: unit or lot followed by a comma, then street
     * number, street, suburb, postcode and state, each followed by a space. For unit 3, number 12,
     * street High St, suburb Eastwood, postcode 2000 and state NSW it shows "3, 12 High St
     * Eastwood 2000 NSW " with a trailing space.
     */
    private void setAddressWithRule(BookingAddress bookingAddress) {
        try {
            StringBuilder address = new StringBuilder();

            if (bookingAddress.getUnit_lot_number() != null && !bookingAddress.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                address.append(bookingAddress.getUnit_lot_number()).append(", ");
            }

            if (bookingAddress.getStreet_number() != null && !bookingAddress.getStreet_number().trim().equalsIgnoreCase("")) {
                address.append(bookingAddress.getStreet_number()).append(" ");
            }

            if (bookingAddress.getStreet_address() != null && !bookingAddress.getStreet_address().trim().equalsIgnoreCase("")) {
                address.append(bookingAddress.getStreet_address()).append(" ");
            }

            if (bookingAddress.getSuburb() != null && !bookingAddress.getSuburb().trim().equalsIgnoreCase("")) {
                address.append(bookingAddress.getSuburb()).append(" ");
            }

            if (bookingAddress.getPostcode() != null && !bookingAddress.getPostcode().trim().equalsIgnoreCase("")) {
                address.append(bookingAddress.getPostcode()).append(" ");
            }

            if (bookingAddress.getState() != null && !bookingAddress.getState().trim().equalsIgnoreCase("")) {
                address.append(bookingAddress.getState()).append(" ");
            }

            tv_booking_address_onMap.setText(address.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
