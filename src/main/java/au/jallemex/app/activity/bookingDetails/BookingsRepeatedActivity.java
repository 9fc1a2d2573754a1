/*
 * Lists locally stored bookings, earliest start first: either the repeats of one booking or all
 * bookings of one customer. Tapping a row opens that booking's details. onCreate runs one database
 * query, turns each booking into a text row, and keeps the booking list so that a tapped row's
 * position maps back to its booking.
 */
package au.jallemex.app.activity.bookingDetails;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

/**
 * Stored bookings repeated from one booking (extra parent_id) or of one customer (extra
 * customer_id), by start; a tap opens the booking.
 */
public class BookingsRepeatedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_booking_details_tab);
        // A parent_id of 0, or none given, switches the query to customer_id. For example,
        // parent_id 57 lists the bookings whose parent_id is 57 and shows the repeated-bookings
        // heading.
        int parentId = getIntent().getIntExtra("parent_id", 0);
        List<Booking> bookings = new ArrayList<>();
        // The query runs on the UI thread. If it fails, the error is logged and the list stays
        // empty.
        try {
            bookings = MainApplication.bookingDao.queryBuilder().orderBy("booking_start", true).where()
                    .eq(parentId != 0 ? "parent_id" : "customer_id", parentId != 0 ? parentId : getIntent().getIntExtra("customer_id", 0)).query();
        } catch (SQLException e) {
            Log.e("BookingsRepeatedActivity", "query", e);
        }
        ArrayList<String> rows = new ArrayList<>();
        for (Booking booking : bookings) {
            // Each row shows the booking number, status and start, with the start left blank when
            // it is null.
            rows.add(booking.getBooking_num() + "  " + booking.getStatus() + "  " + (booking.getBooking_start() != null ? booking.getBooking_start() : ""));
        }
        ((TextView) findViewById(R.id.tv_info)).setText(parentId != 0 ? R.string.repeated_bookings : R.string.related_bookings);
        ListView list = findViewById(R.id.lv_items);
        list.setVisibility(View.VISIBLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // Rows and bookings share the same order, so a row's position indexes its booking. The
        // copy is needed because bookings is reassigned and a lambda can only capture effectively
        // final locals.
        List<Booking> finalBookings = bookings;
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, BookingDetailesActivityNew.class);
            intent.putExtra("bookingID", finalBookings.get(position).getId());
            startActivity(intent);
        });
    }
}
