/*
 * Reports a tapped place suggestion as the whole result list plus the tapped index.
 */
package au.jallemex.app.interfaces;

import java.util.ArrayList;

import au.jallemex.customer.db.PlaceAutocomplete;

public interface IAutoCompletePlaceClickedListener {
    void onPlaceClick(ArrayList<PlaceAutocomplete> mResultList, int position);
}
