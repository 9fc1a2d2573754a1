/*
 * Supplies address suggestions to an autocomplete text field. Filtering runs the typed text
 * through getPredictions, which asks the Places client for predictions in the given session. It
 * biases them to the bounds and limits them to the country code when those are set, and waits for
 * the reply. publishResults then replaces the adapter's items and passes a non-empty list to
 * OnResultsList. convertResultToString puts a chosen suggestion's description into the field.
 */
package au.jallemex.app.adapter.newbooking;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.customer.db.PlaceAutocomplete;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Address suggestions for an autocomplete field: the typed text is sent to Places (in the given
 * session, limited to the country code when there is one, biased to bounds when given) and the
 * predictions are shown and handed to OnResultsList, whose list the item click indexes.
 */
public class GooglePlaceAutoCompleteAdapter extends ArrayAdapter<PlaceAutocomplete> implements Filterable {

    private final PlacesClient placesClient;
    private final AutocompleteSessionToken token;
    private final RectangularBounds bounds;
    private final String countryCode;
    private final OnResultsList onResultsList;

    public GooglePlaceAutoCompleteAdapter(Context context, int textViewResourceId, int resource, PlacesClient placesClient,
                                          AutocompleteSessionToken token, RectangularBounds bounds, String countryCode,
                                          OnResultsList onResultsList) {
        // ArrayAdapter takes the layout first and the text view id second, which is the reverse of
        // this constructor's parameter order.
        super(context, resource, textViewResourceId);
        this.placesClient = placesClient;
        this.token = token;
        this.bounds = bounds;
        this.countryCode = countryCode;
        this.onResultsList = onResultsList;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint returns an empty result with count 0, which publishResults
                // treats as no suggestions.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> predictions = getPredictions(constraint);
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The old items are always cleared. OnResultsList is told only when there are new
                // predictions; otherwise the views are invalidated.
                clear();
                if (results != null && results.count > 0) {
                    ArrayList<PlaceAutocomplete> predictions = (ArrayList<PlaceAutocomplete>) results.values;
                    addAll(predictions);
                    onResultsList.onAddList(predictions);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a suggestion is picked, the field shows its description and not the
                // object's toString().
                return resultValue instanceof PlaceAutocomplete ? ((PlaceAutocomplete) resultValue).description : super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Runs on the filter's worker thread; an error or timeout gives no suggestions.
     */
    private ArrayList<PlaceAutocomplete> getPredictions(CharSequence query) {
        ArrayList<PlaceAutocomplete> list = new ArrayList<>();
        FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(token)
                .setQuery(query.toString());
        if (bounds != null) {
            builder.setLocationBias(bounds);
        }
        if (countryCode != null) {
            builder.setCountries(countryCode);
        }
        try {
            // Tasks.await blocks the calling thread for up to 60 seconds and cannot be called on
            // the main thread. Predictions are kept in response order, and getFullText(null) gives
            // the text without style spans.
            FindAutocompletePredictionsResponse response = Tasks.await(placesClient.findAutocompletePredictions(builder.build()), 60, TimeUnit.SECONDS);
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                list.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
