/*
 * Sends the typed text to Android's Geocoder on a background thread and shows up to five matches.
 * Only the answer to the latest query is applied, since answers can arrive out of order. A tapped
 * match is sent back to the caller and the screen closes.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import au.zenin.app.R;

/**
 * Finds an address by its text (Android's Geocoder, from the third character typed) for the map
 * picker. A picked address returns result code 66 with "latitude", "longitude", "isFromSearch"
 * and "state"; back returns nothing.
 */
public class SearchAddressActivity extends CustomerBaseActivity {
    public static final int RESULT_CODE_SEARCH_ADDRESS = 66;
    private final List<Address> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Geocoder geocoder;
    /**
     * The text of the most recent search, written and read only on the UI thread; it decides which
     * answer may fill the list.
     */
    private String latestQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_search_address);
        // Matching uses the device's default locale.
        geocoder = new Geocoder(this, Locale.getDefault());
        EditText etSearch = findViewById(R.id.et_search);
        ListView lvResults = findViewById(R.id.lv_results);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lvResults.setAdapter(adapter);
        lvResults.setOnItemClickListener((parent, view, position, id) -> {
            Address address = found.get(position);
            Intent data = new Intent();
            data.putExtra("latitude", address.getLatitude());
            data.putExtra("longitude", address.getLongitude());
            data.putExtra("isFromSearch", true);
            data.putExtra("state", address.getAdminArea());
            setResult(RESULT_CODE_SEARCH_ADDRESS, data);
            finish();
        });
        findViewById(R.id.ta_back).setOnClickListener(v -> finish());
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Under three characters no search starts, and the previous results stay listed.
                if (s.length() >= 3) {
                    search(s.toString());
                }
            }
        });
    }

    private void search(String text) {
        // Set before the thread starts, so any older search that finishes later sees a different
        // text and is dropped.
        latestQuery = text;
        new Thread(() -> {
            try {
                // At most 5 matches are asked for.
                List<Address> addresses = geocoder.getFromLocationName(text, 5);
                runOnUiThread(() -> {
                    // E.g. typing "mai" then "main": if the "mai" answer arrives after the "main"
                    // query began, it is ignored and the "main" results stand.
                    if (!text.equals(latestQuery)) {
                        return;
                    }
                    found.clear();
                    adapter.clear();
                    if (addresses != null) {
                        for (Address address : addresses) {
                            found.add(address);
                            // getMaxAddressLineIndex is -1 when the match has no address lines;
                            // the row then shows the typed text instead.
                            adapter.add(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : text);
                        }
                    }
                });
            } catch (Exception e) {
                // A geocoding failure leaves the earlier results listed and shows nothing to the
                // user.
                e.printStackTrace();
            }
        }).start();
    }
}
