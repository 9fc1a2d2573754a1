// Stand-in for the Places SDK's client (an online Google service, not available here): predictions and places come from Android's Geocoder.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The real PlacesClient is an interface backed by the online service, while this class answers
 * from Android's Geocoder with at most MAX_RESULTS addresses per query.
 */
public class PlacesClient {
    private static final int MAX_RESULTS = 5;
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "places-geocoder");
        t.setDaemon(true);
        return t;
    });

    private final Geocoder geocoder;
    // Addresses this client has predicted, by the place id it gave them.
    private final Map<String, Address> found = new ConcurrentHashMap<>();

    public PlacesClient(Context context) {
        geocoder = new Geocoder(context.getApplicationContext());
    }

    /** Addresses that the Geocoder finds for the query, limited to the request's countries when it names any. */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        String query = request.getQuery();
        if (!Geocoder.isPresent() || query == null || query.trim().isEmpty()) {
            source.setResult(new FindAutocompletePredictionsResponse(new ArrayList<>()));
        } else if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    source.setResult(predictions(request, addresses));
                }

                @Override
                public void onError(String errorMessage) {
                    // Geocoder failures come back as IOException here, while the real client fails
                    // with ApiException.
                    source.setException(new IOException(errorMessage));
                }
            });
        } else {
            WORKER.execute(() -> {
                try {
                    source.setResult(predictions(request, geocoder.getFromLocationName(query, MAX_RESULTS)));
                } catch (IOException e) {
                    source.setException(e);
                }
            });
        }
        return source.getTask();
    }

    private FindAutocompletePredictionsResponse predictions(FindAutocompletePredictionsRequest request, List<Address> addresses) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                if (!request.getCountries().isEmpty() && !containsIgnoreCase(request.getCountries(), address.getCountryCode())) {
                    continue;
                }
                // The id comes from the coordinates, not from Places, so two addresses at the same
                // point share one id and the later one replaces the earlier in found.
                String placeId = "geocoder:" + address.getLatitude() + "," + address.getLongitude();
                found.put(placeId, address);
                String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : request.getQuery();
                String primary = address.getFeatureName() != null ? address.getFeatureName() : line;
                predictions.add(new AutocompletePrediction(placeId, primary, line));
            }
        }
        return new FindAutocompletePredictionsResponse(predictions);
    }

    /** The place of an id that this client predicted; any other id fails as not found. */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        Address address = found.get(request.getPlaceId());
        if (address == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Unknown place id " + request.getPlaceId())));
        }
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        // Every field is filled whatever placeFields asked for, whereas the real client returns
        // only the requested fields.
        Place place = new Place(request.getPlaceId(), address.getFeatureName(),
                new LatLng(address.getLatitude(), address.getLongitude()), line);
        return Tasks.forResult(new FetchPlaceResponse(place));
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
