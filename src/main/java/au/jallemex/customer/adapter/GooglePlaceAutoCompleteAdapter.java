/*
 * Gives the customer package its own name for the field worker's address-suggestion adapter,
 * adding no behaviour of its own.
 */
package au.jallemex.customer.adapter;

import android.content.Context;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.PlacesClient;

import au.jallemex.app.interfaces.OnResultsList;

/**
 * Address suggestions for the customer's address fields: the same as the field worker's
 * (au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter).
 */
public class GooglePlaceAutoCompleteAdapter extends au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter {

    public GooglePlaceAutoCompleteAdapter(Context context, int textViewResourceId, int resource, PlacesClient placesClient,
                                          AutocompleteSessionToken token, RectangularBounds bounds, String countryCode,
                                          OnResultsList onResultsList) {
        // Every argument is handed to the parent unchanged, so the suggestions, bounds and country
        // filter behave exactly as on the worker side.
        super(context, textViewResourceId, resource, placesClient, token, bounds, countryCode, onResultsList);
    }
}
