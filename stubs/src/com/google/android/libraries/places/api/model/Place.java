// Stand-in for the Places SDK's Place (Places is not available here): a place found through Android's Geocoder.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field {
        ID, DISPLAY_NAME, LOCATION, FORMATTED_ADDRESS, ADDRESS_COMPONENTS
    }

    private final String id;
    private final String displayName;
    private final LatLng location;
    private final String formattedAddress;

    public Place(String id, String displayName, LatLng location, String formattedAddress) {
        this.id = id;
        this.displayName = displayName;
        this.location = location;
        this.formattedAddress = formattedAddress;
    }

    public LatLng getLocation() {
        return location;
    }
}
