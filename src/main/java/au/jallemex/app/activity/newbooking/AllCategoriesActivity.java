/*
 * Fetches the services the worker offers and lists them by name. Tapping one opens
 * GetQuoteActivity with that service object as an extra. Opening this screen clears the static
 * MakeBookingActivity.bookingServices, so each new booking starts with no services.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ContractorServicesResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorServices;

import java.util.ArrayList;

/**
 * The services the field worker offers, to pick the one to quote for the new booking; the
 * booking's address is already in Utils.newBooking.
 */
public class AllCategoriesActivity extends BaseActivity {
    private ListView lv_categories;
    private ProgressBar pb_categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_categories);
        // a new booking starts here, its address just given
        MakeBookingActivity.bookingServices.clear();
        lv_categories = findViewById(R.id.lv_categories);
        pb_categories = findViewById(R.id.pb_categories);
        loadServices();
    }

    private void loadServices() {
        // When offline, no request is made and the list stays empty; this screen offers no retry.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        // Progress is shown in place of the list until the response has been handled.
        MsgWrapper.showRingProgress(pb_categories, lv_categories, this);
        new Thread(() -> {
            ContractorServicesResponse response = RequestWrapper.getContractorServices();
            // A null response or a null result is treated as no services, which gives an empty
            // list.
            ArrayList<ContractorServices> services = response != null && response.getResult() != null ? response.getResult() : new ArrayList<>();
            // Names are built on the worker thread in the same order as services, so a row's
            // position indexes its service.
            ArrayList<String> names = new ArrayList<>();
            for (ContractorServices service : services) {
                names.add(service.getService_name());
            }
            runOnUiThread(() -> {
                MsgWrapper.dismissRingProgress(pb_categories, lv_categories, this);
                lv_categories.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
                // The click listener is only set once data exists. The tapped service object
                // itself goes in the Intent.
                lv_categories.setOnItemClickListener((parent, view, position, id) ->
                        startActivity(new Intent(this, GetQuoteActivity.class).putExtra("service", services.get(position))));
            });
        }).start();
    }
}
