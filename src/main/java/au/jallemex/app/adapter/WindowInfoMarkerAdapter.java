package au.jallemex.app.adapter;

import android.view.View;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of a booking-address marker: the marker's title (the address) in the default frame.
 */
public class WindowInfoMarkerAdapter implements GoogleMap.InfoWindowAdapter {

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = View.inflate(MainApplication.sLastActivity, R.layout.window_info_marker, null);
        ((TextView) view.findViewById(R.id.tv_marker_title)).setText(marker.getTitle());
        return view;
    }
}
