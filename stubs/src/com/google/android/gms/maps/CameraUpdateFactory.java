// Stand-in for Google Maps' CameraUpdateFactory (Play services maps is not available here): builds camera changes (Web Mercator zoom levels).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(latLng, c.zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(c.target, Projection.clampZoom(zoom)));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(latLng, Projection.clampZoom(zoom)));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(position.target, Projection.clampZoom(position.zoom)));
    }

    /** Centres the bounds and takes the largest zoom at which they fit in width x height less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((c, w, h, d) -> {
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            double tile = Projection.TILE_DP * d;
            double zoomX = Math.log((width - 2.0 * padding) / (tile * Math.max(east - west, 1e-12))) / Math.log(2);
            double zoomY = Math.log((height - 2.0 * padding) / (tile * Math.max(south - north, 1e-12))) / Math.log(2);
            LatLng centre = Projection.fromWorld((west + east) / 2, (north + south) / 2);
            return new CameraPosition(centre, Projection.clampZoom((float) Math.min(zoomX, zoomY)));
        });
    }
}
