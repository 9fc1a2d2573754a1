package au.jallemex.customer.db;

/**
 * One place prediction for typed address text: the place id to fetch and the text shown.
 */
public class PlaceAutocomplete {
    public CharSequence placeId;
    public CharSequence description;

    public PlaceAutocomplete(CharSequence placeId, CharSequence description) {
        this.placeId = placeId;
        this.description = description;
    }

    @Override
    public String toString() {
        return description.toString();
    }
}
