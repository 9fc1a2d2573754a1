/*
 * Gets the device location from the fused location provider and falls back to the platform network
 * provider. Every path writes the latest fix into the shared location field, with latitude and
 * longitude beside it, which the getters then read. requestLocationOnce answers from that cache,
 * or checks location settings and takes a single fused fix, or falls back to the network.
 * enablingGPS starts continuous fused updates that run until stopLocationUpdates. A settings
 * failure that can be resolved opens the system dialog on MainApplication.sLastActivity with
 * REQUEST_LOCATION, and that activity receives the result.
 */
package au.jallemex.app.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.app.MainApplication;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

public class GPSTracker implements LocationListener {

    private final Context mContext;
    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationRequest mLocationRequest;
    /**
     * Set only by fallbackToNetworkProvider, so the null checks in stopLocationUpdates and
     * onLocationChanged cover the case where the fallback never ran.
     */
    private LocationManager locationManager;

    /**
     * The last fix from any source, or null before the first one. getLatitude and getLongitude
     * read from here, not from the two fields below.
     */
    private Location location;

    private double latitude;

    private double longitude;

    /**
     * 60000 ms, the minimum interval for network-provider updates.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;

    /**
     * Meters of movement needed before the network provider sends another update.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100;

    /**
     * The activity's result handler must compare against this code to recognise the settings
     * dialog result.
     */
    public static final int REQUEST_LOCATION = 199;

    /**
     * The continuous callback used by enablingGPS. It updates the cache without notifying any
     * listener and is removed only by stopLocationUpdates.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location loc = locationResult.getLastLocation();
            if (loc != null) {
                location = loc;
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                Log.d("GPSTracker", "Location updated continuously: " + latitude + ", " + longitude);
            }
        }
    };

    public interface GPSTrackerListener {
        void onLocationAvailable(Location location);
    }

    /** The same callback under the name RunningLateBookingDetailsDialog uses. */
    public interface OnLocationListener extends GPSTrackerListener {
        void onLocationReceived(Location location);

        /**
         * Forwarding to onLocationReceived lets an OnLocationListener be passed anywhere a
         * GPSTrackerListener is expected.
         */
        @Override
        default void onLocationAvailable(Location location) {
            onLocationReceived(location);
        }
    }

    public GPSTracker(Context context) {
        this.mContext = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        settingsClient = LocationServices.getSettingsClient(context);
        mLocationRequest = createLocationRequest();
    }

    /**
     * High accuracy, an update every 30000 ms and at least 100 m of movement. The same request
     * drives both the settings checks and the fused updates.
     */
    private LocationRequest createLocationRequest() {
        return new LocationRequest.Builder(30000) // 30-second updates
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMinUpdateDistanceMeters(100)
                .build();
    }

    @SuppressLint("MissingPermission")
    public void requestLocationOnce(GPSTrackerListener listener) {
        // Any cached fix answers at once, however old it is.
        if (location != null) {
            listener.onLocationAvailable(location);
            return;
        }

        // Without permission the listener is never called.
        if (!CheckAndRequestPermission.hasLocationPermission()) {
            Log.e("GPSTracker", "Location permission not granted.");
            return;
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true);

        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        // The settings check is asynchronous, and updates are delivered on the main looper.
        task.addOnSuccessListener(locationSettingsResponse -> {
            fusedLocationClient.requestLocationUpdates(
                    mLocationRequest,
                    fusedCallbackOnce(listener),
                    Looper.getMainLooper()
            );
        });
        // After the resolution dialog opens, this request does not continue and the listener is
        // not called from this path. A failure that cannot be resolved, or a dialog that cannot be
        // sent, goes to the network provider instead.
        task.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                try {
                    ((ResolvableApiException) e)
                            .startResolutionForResult(MainApplication.sLastActivity, REQUEST_LOCATION);
                } catch (IntentSender.SendIntentException sendEx) {
                    sendEx.printStackTrace();
                    fallbackToNetworkProvider(listener);
                }
            } else {
                fallbackToNetworkProvider(listener);
            }
        });
    }

    /**
     * Each call makes a new callback bound to listener. The first non-null fix is cached, reported
     * once, and the callback removes itself. A null fix starts the network fallback and leaves the
     * fused updates registered.
     */
    private LocationCallback fusedCallbackOnce(GPSTrackerListener listener) {
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location loc = locationResult.getLastLocation();
                if (loc != null) {
                    location = loc;
                    latitude = loc.getLatitude();
                    longitude = loc.getLongitude();
                    Log.d("GPSTracker", "Fused location obtained: " + latitude + ", " + longitude);
                    listener.onLocationAvailable(location);
                    fusedLocationClient.removeLocationUpdates(this);
                } else {
                    fallbackToNetworkProvider(listener);
                }
            }
        };
    }

    /**
     * Registers this object for network updates, then tries the last known network fix. If that
     * fix exists, the listener gets it and the updates are removed. If not, a later fix arrives
     * through onLocationChanged, which caches it but does not call this listener.
     */
    @SuppressLint("MissingPermission")
    public void fallbackToNetworkProvider(GPSTrackerListener listener) {
        Log.d("GPSTracker", "Falling back to NETWORK_PROVIDER...");
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && CheckAndRequestPermission.hasLocationPermission()) {

            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    this
            );

            Location net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (net != null) {
                location = net;
                latitude = net.getLatitude();
                longitude = net.getLongitude();
                Log.d("GPSTracker", "Network location: " + latitude + ", " + longitude);
                listener.onLocationAvailable(location);
                locationManager.removeUpdates(this);
            } else {
                Log.e("GPSTracker", "No immediate last known network location. Waiting for update...");
            }
        } else {
            Log.e("GPSTracker", "Network provider not enabled or no permission.");
        }
    }

    /**
     * Returns true only when the GPS provider is already on, and then starts continuous updates
     * right away. Otherwise it returns false at once, and updates start later only if the settings
     * check succeeds. The listeners are tied to sLastActivity, so they are dropped when that
     * activity stops.
     */
    @SuppressLint("MissingPermission")
    public boolean enablingGPS() {
        if (!CheckAndRequestPermission.hasLocationPermission()) {
            Log.e("GPSTracker", "Location permission not granted. Cannot enable GPS.");
            return false;
        }

        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if (enabled) {
            Log.d("GPSTracker", "GPS is already enabled.");
            // Requesting again with the same callback replaces its earlier request instead of
            // adding a second stream.
            fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
            return true;
        } else {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest)
                    .setAlwaysShow(true);

            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
            task.addOnSuccessListener(MainApplication.sLastActivity, locationSettingsResponse -> {
                fusedLocationClient.requestLocationUpdates(
                        mLocationRequest,
                        locationCallback,
                        Looper.getMainLooper()
                );
            });
            task.addOnFailureListener(MainApplication.sLastActivity, e -> {
                if (e instanceof ResolvableApiException) {
                    try {
                        ((ResolvableApiException) e)
                                .startResolutionForResult(MainApplication.sLastActivity, REQUEST_LOCATION);
                    } catch (IntentSender.SendIntentException sendEx) {
                        sendEx.printStackTrace();
                    }
                }
            });
            return false;
        }
    }

    public Location getLocation() {
        return location;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    public boolean canGetLocation() {
        return (location != null);
    }

    /**
     * The one-shot callbacks made by fusedCallbackOnce are separate objects, so this does not
     * remove them.
     */
    public void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Network updates end after the first one, because this caches the fix and then unregisters
     * itself.
     */
    @Override
    public void onLocationChanged(Location loc) {
        location = loc;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        Log.d("GPSTracker", "onLocationChanged: " + latitude + ", " + longitude);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("GPSTracker", provider + " provider disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("GPSTracker", provider + " provider enabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
