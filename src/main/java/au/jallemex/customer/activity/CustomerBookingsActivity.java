/*
 * Shows a customer's bookings in pages, either those with the "to_schedule" status or the repeats
 * of one parent booking, chosen by the "status" extra. onCreate reads the token and customer id
 * from the "CUSTOMER_SETTING" preferences and loads page 1. After that, the scroll listener asks
 * for the next page only when the last page held at least 20 rows. Each load runs on a new thread
 * that shows progress, makes the request, appends rows through setBookings and hides progress,
 * posting all view work to the UI thread.
 */
package au.jallemex.customer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.RepeatBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.IEndlessLastRecyclerView;
import au.jallemex.customer.adapter.CustomerBookingsAdapter;
import au.jallemex.customer.response.CustomerGetAllBookingResponse;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

import java.util.ArrayList;

public class CustomerBookingsActivity extends CustomerBaseActivity {
    RecyclerView rv_bookings;
    CustomerBookingsAdapter bookingsRepeatedAdapter;
    /**
     * Holds only the latest page; it is cleared at the start of each load, so its size is the page
     * size used by the 20-row check.
     */
    ArrayList<Booking> bookingsListTemp = new ArrayList<>();
    /**
     * Accumulated list that the adapter holds directly; new pages are appended here before the
     * adapter is notified.
     */
    ArrayList<Booking> bookings = new ArrayList<>();
    ViewGroup ll_progress;
    ProgressBar pb_load_more;
    String accessToken;
    int customerId;
    /**
     * Set only for "to_schedule", to "178"; the recurring request does not take it, so it stays
     * null there.
     */
    String status_id;
    String status;
    int parent_id;
    TextView tv_title;
    private String brand_app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_bookings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        TextView backView = (TextView) findViewById(R.id.ta_back);
        rv_bookings = (RecyclerView) findViewById(R.id.rv_bookings);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ll_progress = findViewById(R.id.ll_progress);
        pb_load_more = findViewById(R.id.pb_load_more);

        if (getIntent() != null) {
            status = getIntent().getStringExtra("status");
            // Defaults to 0 when no parent id is passed.
            parent_id = getIntent().getIntExtra("parent_id",0);
        }

        // The package name is sent with each request as brand_app.
        brand_app = MainApplication.getContext().getPackageName();

        setSupportActionBar(toolbar);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        SharedPreferences sp = getSharedPreferences("CUSTOMER_SETTING", 0);
        // An empty token and customer id 0 are used when nothing is saved.
        accessToken = sp.getString("access_code", "");
        customerId = sp.getInt("customer_id", 0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(CustomerBookingsActivity.this);
        rv_bookings.setLayoutManager(layoutManager);

        // Any other status leaves the layout's own title and makes getBooking request nothing.
        if (status.equalsIgnoreCase("to_schedule")) {
            status_id = "178";
            tv_title.setText(getString(R.string.untranslatable_statustabs_to_schedule));
        } else if (status.equalsIgnoreCase("view_recurring_bookings")) {
            tv_title.setText(getString(R.string.related_bookings));
        }

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rv_bookings.setNestedScrollingEnabled(false);
        rv_bookings.addOnScrollListener(new IEndlessLastRecyclerView(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView rv_bookings) {
                // A page under 20 rows is treated as the last one; for example, pages of 20, 20
                // and 7 stop after the third. Nothing loads while offline, and one is added to the
                // listener's page before requesting.
                if (MainApplication.isConnected && bookingsListTemp.size() >= 20) {
                    getBooking(page + 1, status_id);
                }
            }
        });

        getBooking(1, status_id);
    }

    /**
     * count is the page number, sent as a string; it also decides the progress style and whether
     * setBookings creates or only updates the adapter.
     */
    private void getBooking(int count, String status_id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showProgress(count);
                    bookingsListTemp.clear();
                    // Taken before new rows arrive, so it is the index of the previous last row;
                    // 20 loaded rows give 19.
                    int lastVisibleItemPosition = bookings.size() - 1;

                    if (status.equalsIgnoreCase("to_schedule")) {
                        CustomerGetAllBookingResponse customerBookingsByStatusResponse = RequestWrapper.getCustomerBookingsByStatus(count + "", accessToken, customerId + "", status_id, brand_app);
                        if ((customerBookingsByStatusResponse != null) && (customerBookingsByStatusResponse.getResult() != null) && (customerBookingsByStatusResponse.getResult().getResult() != null) && (!customerBookingsByStatusResponse.getResult().getResult().isEmpty())) {
                            ArrayList<Booking> bookings = new ArrayList<>(customerBookingsByStatusResponse.getResult().getResult());
                            setBookings(bookings, count, lastVisibleItemPosition);
                        }
                    } else if (status.equalsIgnoreCase("view_recurring_bookings")) {
                        RepeatBookingResponse response = RequestWrapper.getRepeatedBookingsByParentID(parent_id, "customer", accessToken, String.valueOf(count) , brand_app);
                        // An empty or failed response skips setBookings, so bookingsListTemp stays
                        // empty and no further pages are requested.
                        if ((response != null) && (response.getRepeated_bookings() != null) && (!response.getRepeated_bookings().isEmpty())) {
                            setBookings(response.getRepeated_bookings(), count, lastVisibleItemPosition);
                        }
                    }
                    // Runs whether or not any rows came back.
                    dismissProgress(count);
                } catch (Exception e) {
                    // Errors are only printed.
                    e.printStackTrace();
                }
            }
        }).start();
    }



    /**
     * Called on the worker thread; the page list is appended there, and the adapter's list on the UI
     * thread, just before the adapter is told.
     */
    private void setBookings(ArrayList<Booking> responseBookingList, int count, int lastVisibleItemPosition) {
        // Filled before the UI post so the size check in onLoadMore already sees this page.
        bookingsListTemp.addAll(responseBookingList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    bookings.addAll(responseBookingList);
                    if (!bookings.isEmpty()) {
                        // Page 1 creates the adapter over bookings; later pages only notify it,
                        // because it already shares that list.
                        if (count == 1) {
                            bookingsRepeatedAdapter = new CustomerBookingsAdapter(bookings, CustomerBookingsActivity.this);
                            rv_bookings.setAdapter(bookingsRepeatedAdapter);
                        } else if (count > 1) {
                            bookingsRepeatedAdapter.notifyDataSetChanged();
                            if (rv_bookings.getLayoutManager() != null) {
                                // Scrolling back to the previous last row keeps the user's place
                                // after the refresh.
                                rv_bookings.getLayoutManager().scrollToPosition(lastVisibleItemPosition);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Page 1 hides the list behind the full progress view, while later pages show only the small
     * load-more spinner.
     */
    private void showProgress(int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (count == 1) {
                        ll_progress.setVisibility(View.VISIBLE);
                        rv_bookings.setVisibility(View.GONE);
                    } else if (count > 1) {
                        pb_load_more.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirrors showProgress: page 1 reveals the list again and later pages hide the spinner.
     */
    private void dismissProgress(int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (count == 1) {
                        ll_progress.setVisibility(View.GONE);
                        rv_bookings.setVisibility(View.VISIBLE);
                    } else if (count > 1) {
                        pb_load_more.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
