/*
 * Lists the stored bookings that match the search text as the user types, and opens a booking's
 * details when its row is tapped. Each text change calls search, which scans every stored booking
 * and refills two lists in step: found holds the bookings and adapter holds their display lines.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds stored bookings by number, customer or address; a tap opens the booking.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Kept the same length and order as the adapter's rows, so a tapped row's position indexes its
     * booking here.
     */
    private final List<Booking> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        EditText et_search = findViewById(R.id.et_search);
        ListView lv_results = findViewById(R.id.lv_results);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lv_results.setAdapter(adapter);
        lv_results.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, BookingDetailesActivityNew.class);
            intent.putExtra("bookingID", found.get(position).getId());
            startActivity(intent);
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed and lower-cased with the root locale; search lower-cases
                // each line the same way, so matching ignores case.
                search(s.toString().trim().toLowerCase(Locale.ROOT));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void search(String text) {
        // Both lists are cleared before the empty check, so blank text leaves an empty list rather
        // than the previous matches.
        found.clear();
        adapter.clear();
        if (text.isEmpty()) {
            return;
        }
        try {
            for (Booking booking : MainApplication.bookingDao.queryForAll()) {
                // Joins number, customer name and address with spaces, so a query can span fields:
                // "lee 5" matches "1042 Ann Lee 5 High St".
                String line = booking.getBooking_num() + " " + (booking.getCustomer() == null ? ""
                        : booking.getCustomer().getFirst_name1() + " " + booking.getCustomer().getLast_name1())
                        + " " + booking.getBooking_address();
                if (line.toLowerCase(Locale.ROOT).contains(text)) {
                    found.add(booking);
                    adapter.add(line);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
