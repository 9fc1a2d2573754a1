package au.jallemex.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.db.table.Booking;

/**
 * Discussion screen of a booking (extras type "booking", type_id, Discussion). No API of the app
 * carries discussion messages yet, so it shows which booking the discussion is about.
 */
public class DiscussionBookingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_booking_details_tab);
        Booking booking = Booking.getByID(getIntent().getIntExtra("type_id", 0));
        ((TextView) findViewById(R.id.tv_info)).setText(booking != null ? booking.getBooking_num() : "");
        setResult(RESULT_OK);
    }
}
