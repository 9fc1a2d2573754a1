// Stand-in for Play services location's LocationCallback (Play services location is not available here).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
