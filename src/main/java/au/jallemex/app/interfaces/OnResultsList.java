package au.jallemex.app.interfaces;

import java.util.ArrayList;

import au.jallemex.customer.db.PlaceAutocomplete;

/**
 * Receives the place predictions found for the typed text.
 */
public interface OnResultsList {
    void onAddList(ArrayList<PlaceAutocomplete> resultList);
}
