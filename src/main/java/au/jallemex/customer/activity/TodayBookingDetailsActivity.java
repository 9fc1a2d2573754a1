package au.jallemex.customer.activity;

import au.zenin.app.R;

/**
 * A visit of the customer's booking that takes place today; the same screen as
 * NotTodayBookingDetailsActivity under a "today" title.
 */
public class TodayBookingDetailsActivity extends NotTodayBookingDetailsActivity {

    @Override
    protected String getTitleText() {
        return getString(R.string.customer_today_visit);
    }
}
