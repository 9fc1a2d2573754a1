/*
 * Shows one point on a MapView that is driven by hand: each lifecycle call of the activity is
 * forwarded to the view, and the marker is added only once the map is ready. The coordinates
 * arrive as text and are parsed to doubles before the point is built.
 */
package au.jallemex.office.activity;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import au.jallemex.app.activity.BaseActivity;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

/**
 * Shows the place of an admin item (extras "type", "item_id", "lat", "lon" as text) on a map
 * with a marker. Back returns to the office screen without a link to load.
 */
public class OfficeMapActivity extends BaseActivity {
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.office_activity_map);
        mapView = findViewById(R.id.mv_office_map);
        // MapView must get onCreate with the saved state before getMapAsync, or the map never
        // appears.
        mapView.onCreate(savedInstanceState);
        LatLng point = new LatLng(CustomerUtils.ParseDouble(getIntent().getStringExtra("lat")),
                CustomerUtils.ParseDouble(getIntent().getStringExtra("lon")));
        String title = getIntent().getStringExtra("type");
        // This callback runs once the map is ready, after onCreate has returned; zoom 15 centres
        // closely on the point.
        mapView.getMapAsync(map -> {
            map.addMarker(new MarkerOptions().position(point).title(title));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        });
        findViewById(R.id.ta_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused and destroyed before the activity, the reverse of onResume, where the
        // activity goes first.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
