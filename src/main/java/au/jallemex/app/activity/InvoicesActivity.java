package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

/**
 * The invoices of one customer (extras customer_id, customer_name; invoiceType "byCustomerId"):
 * the stored bookings of the customer that have an invoice, with number, total and paid. A tap
 * opens the booking.
 */
public class InvoicesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_booking_details_tab);
        ((TextView) findViewById(R.id.tv_info)).setText(getIntent().getStringExtra("customer_name"));
        ArrayList<Booking> bookings = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        try {
            for (Booking booking : MainApplication.bookingDao.queryBuilder().orderBy("booking_start", false).where()
                    .eq("customer_id", getIntent().getIntExtra("customer_id", 0)).query()) {
                if (booking.getInvoices() != null) {
                    bookings.add(booking);
                    rows.add(String.format(Locale.US, "%s  %s  %.2f / %.2f", booking.getInvoices().getInvoice_number(),
                            booking.getBooking_num(), booking.getPaid_amount(), booking.getQoute()));
                }
            }
        } catch (SQLException e) {
            Log.e("InvoicesActivity", "query", e);
        }
        ListView list = findViewById(R.id.lv_items);
        list.setVisibility(View.VISIBLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, BookingDetailesActivityNew.class).putExtra("bookingID", bookings.get(position).getId())));
    }
}
