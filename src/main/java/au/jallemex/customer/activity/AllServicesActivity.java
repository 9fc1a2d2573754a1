/*
 * Shows the customer's services as a plain list of names. The list is fetched on a background
 * thread using the saved access code and customer id, and tapping a name opens a booking for that
 * service.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ContractorServicesResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorServices;
import au.zenin.app.R;

/**
 * The services a customer can book. Picking one starts a new booking of it (MakeBookingActivity
 * with extra "service").
 */
public class AllServicesActivity extends CustomerBaseActivity {
    /**
     * Whether the "returning or new customer" choice has been offered; leaving the sign-up screen
     * resets it so it is offered again.
     */
    public static boolean isShownReturningOrNewCustomerDialog = false;

    /**
     * Rows are added to the adapter in this list's order, so a tapped row's position indexes this
     * list directly.
     */
    private final ArrayList<ContractorServices> services = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_all_services);
        ListView lvServices = findViewById(R.id.lv_services);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lvServices.setAdapter(adapter);
        lvServices.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, MakeBookingActivity.class);
            intent.putExtra("service", services.get(position));
            startActivity(intent);
        });
        findViewById(R.id.ta_back).setOnClickListener(v -> finish());
        // When offline, only the message shows and the list stays empty. The click listeners are
        // already set above, so the back button still works.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        // Mode 0 is MODE_PRIVATE. With no saved login, the request goes out with an empty code and
        // id 0.
        SharedPreferences sp = getSharedPreferences("CUSTOMER_SETTING", 0);
        String accessToken = sp.getString("access_code", "");
        int customerId = sp.getInt("customer_id", 0);
        new Thread(() -> {
            ContractorServicesResponse response = RequestWrapper.getCustomerServices(accessToken, customerId);
            // A failed request leaves the list empty without showing any message.
            if (response == null || response.getResult() == null) {
                return;
            }
            runOnUiThread(() -> {
                // Both lists are filled together on the UI thread, so no tap can see them out of
                // step.
                services.addAll(response.getResult());
                for (ContractorServices service : services) {
                    adapter.add(service.getService_name());
                }
            });
        }).start();
    }
}
