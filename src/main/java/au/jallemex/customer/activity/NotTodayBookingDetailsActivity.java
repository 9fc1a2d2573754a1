/*
 * Fills the booking screen's header from the intent, then everything else from the booking held in
 * CustomerUtils.booking, as long as its id matches "booking_id". The booking's visits are linked
 * back to it, sorted by start and handed to MyVisitsAdapter together with the joined service names
 * and the address.
 */
package au.jallemex.customer.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.customer.adapter.MyVisitsAdapter;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

/**
 * A booking as the customer sees it (extras "booking_id", "booking_num", "booking_status"), at
 * one of its visits ("visit_id", 0 for the booking itself): its number, status, services,
 * address, the chosen visit's time and the list of its visits, each of which opens in its place.
 * The booking is the one the customer opened (CustomerUtils.booking).
 */
public class NotTodayBookingDetailsActivity extends CustomerBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_booking_details);
        // Both default to 0 when the extra is missing.
        int bookingId = getIntent().getIntExtra("booking_id", 0);
        int visitId = getIntent().getIntExtra("visit_id", 0);
        ((TextView) findViewById(R.id.tv_title)).setText(getTitleText());
        ((TextView) findViewById(R.id.tv_booking_num)).setText(getIntent().getStringExtra("booking_num"));
        ((TextView) findViewById(R.id.tv_status)).setText(getIntent().getStringExtra("booking_status"));
        findViewById(R.id.ta_back).setOnClickListener(v -> finish());
        Booking booking = CustomerUtils.booking;
        // If the held booking is absent or another one, only the title, number and status are
        // shown; services, address and visits stay empty.
        if (booking == null || booking.getId() != bookingId) {
            return;
        }
        StringBuilder services = new StringBuilder();
        if (booking.getBookingService() != null) {
            for (BookingService service : booking.getBookingService()) {
                // A separator goes before every name but the first, e.g. "Clean", "Mow" gives
                // "Clean, Mow".
                services.append(services.length() > 0 ? ", " : "").append(service.getService_name());
            }
        }
        ((TextView) findViewById(R.id.tv_services)).setText(services);
        ((TextView) findViewById(R.id.tv_address)).setText(booking.getBooking_address());
        List<BookingMultipleDays> visits = new ArrayList<>();
        if (booking.getBookingMultipleDays() != null) {
            for (BookingMultipleDays visit : booking.getBookingMultipleDays()) {
                // Each visit is pointed back at its booking so the visits adapter can reach the
                // booking's data.
                visit.setBooking(booking);
                visits.add(visit);
                // The visit time is filled only when some visit has the requested id and a start;
                // otherwise the field keeps its layout text.
                if (visit.getId() == visitId && visit.getDateStart() != null) {
                    ((TextView) findViewById(R.id.tv_visit)).setText(CustomerUtils.sdfDayDateTime.format(visit.getDateStart()));
                }
            }
        }
        // Earliest start first.
        visits.sort((a, b) -> a.getDateStart().compareTo(b.getDateStart()));
        RecyclerView rvVisits = findViewById(R.id.rv_visits);
        rvVisits.setLayoutManager(new LinearLayoutManager(this));
        rvVisits.setAdapter(new MyVisitsAdapter(visits, this, booking.getBooking_address(), services.toString(), true));
    }

    protected String getTitleText() {
        return getString(R.string.customer_booking_details);
    }
}
