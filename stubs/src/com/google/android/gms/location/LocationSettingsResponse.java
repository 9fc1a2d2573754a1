// Stand-in for Play services' LocationSettingsResponse (Play services location is not available here): the settings check passed.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
