/*
 * Writes the customer's chosen current address into its own private preferences file, one string
 * key per address part, with the coordinates stored as text rather than numbers.
 */
package au.jallemex.customer.utils;

import android.content.Context;

/**
 * The customer's stored settings.
 */
public class CustomerSharedPreferenceConstant {

    private static final String CURRENT_ADDRESS_PREFERENCE = "CUSTOMER_CURRENT_ADDRESS";

    /**
     * Keeps the address the customer picked as "current location".
     */
    public static void setSharedPreferenceCurrentAddress(Context context, String address, String postcode, String state,
                                                         String streetName, String streetNumber, String suburb,
                                                         String countryName, String countryCode, String lat, String lon) {
        // Each call rewrites all ten keys, and a null argument removes its key. apply() updates
        // the in-memory values at once and writes them to disk in the background, so nothing waits
        // on storage.
        context.getSharedPreferences(CURRENT_ADDRESS_PREFERENCE, Context.MODE_PRIVATE).edit()
                .putString("address", address)
                .putString("postcode", postcode)
                .putString("state", state)
                .putString("street_name", streetName)
                .putString("street_number", streetNumber)
                .putString("suburb", suburb)
                .putString("country_name", countryName)
                .putString("country_code", countryCode)
                .putString("lat", lat)
                .putString("lon", lon)
                .apply();
    }
}
