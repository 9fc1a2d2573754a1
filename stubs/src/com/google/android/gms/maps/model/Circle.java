// Stand-in for Google Maps' Circle (Play services maps is not available here): a circle the map keeps until it is cleared.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }
}
