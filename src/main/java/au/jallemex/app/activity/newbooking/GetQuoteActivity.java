/*
 * Builds the quote for one service as a paged flow. It fetches the service's attributes, shows
 * them in order in a ViewPager whose last page is the estimate, keeps answers keyed by attribute
 * id, and asks the server for a price through getPrice. The adapter is given this activity. onNext
 * moves forward one page, or on the last page copies the answers and the last total into
 * bookingService, appends it to MakeBookingActivity.bookingServices and opens that screen. Price
 * requests run on a single-thread executor that is shut down in onDestroy.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.newbooking.AttributeServiceAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.ServiceAttributesResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.AttributeEstimateFragment;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Quote for one service (extra "service", a ContractorServices): its attributes page by page, the
 * price following the answers, then the estimate. "Next" on the estimate adds the service to the
 * booking and goes on to MakeBookingActivity.
 */
public class GetQuoteActivity extends BaseActivity {
    /**
     * The service being quoted. It is created in onCreate and given its answers and price in
     * onNext.
     */
    public NewBookingServices bookingService;
    /**
     * The worker's answers, one copy per attribute id.
     */
    public HashMap<Integer, ContractorAttribute> serviceAttributeHashMap = new HashMap<>();
    public HashMap<String, ArrayList<ContractorAttribute>> groupAttributesListHashMap = new HashMap<>();
    /**
     * The answers as priced and saved: a live view of serviceAttributeHashMap.
     */
    public Collection<ContractorAttribute> attributesForSaving = serviceAttributeHashMap.values();
    /**
     * Index of the page last selected, set by the page listener.
     */
    public int position;
    /**
     * The last total the server gave.
     */
    public String tempTotalPrice = "";
    public View fb_next;
    public TextView tv_total_price;
    public ViewPager viewPager;
    private AttributeServiceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_quote);
        fb_next = findViewById(R.id.fb_next);
        tv_total_price = findViewById(R.id.tv_total_price);
        viewPager = findViewById(R.id.vp_attributes);
        findViewById(R.id.fb_prev).setOnClickListener(v -> onBackPressed());
        fb_next.setOnClickListener(v -> onNext());

        // The service extra is required, since its name, charge basis and id are read straight
        // away.
        ContractorServices service = (ContractorServices) getIntent().getSerializableExtra("service");
        bookingService = new NewBookingServices();
        bookingService.setServicesObject(service);
        bookingService.setServiceName(service.getService_name());
        bookingService.setChargeBY(service.getCharge_by());
        ((TextView) findViewById(R.id.tv_service_name)).setText(service.getService_name());
        loadAttributes(service.getId());
    }

    private void loadAttributes(int serviceId) {
        // When offline, attributes are never loaded and adapter stays null, so next does nothing.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        new Thread(() -> {
            ServiceAttributesResponse response = RequestWrapper.getServiceAttributes(serviceId);
            // With no response or no result, the pager gets no adapter and adapter stays null.
            if (response == null || response.getResult() == null) {
                return;
            }
            ArrayList<ContractorAttribute> attributes = response.getResult();
            // Pages follow each attribute's order value, ascending. For example, orders 3, 1, 2
            // are shown as the attributes ordered 1, 2, 3.
            attributes.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
            runOnUiThread(() -> {
                // The adapter is built on the UI thread because it takes the fragment manager and
                // is set on the view pager.
                adapter = new AttributeServiceAdapter(getSupportFragmentManager(), this, new ArrayList<Serializable>(attributes), bookingService);
                // The listener is registered before the adapter is set. Attribute pages run
                // refresh and showHideNextValidation when selected, while the estimate page runs
                // refresh and always shows the next arrow.
                viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int page) {
                        position = page;
                        // For fragments of any other type, neither branch runs.
                        Fragment fragment = adapter.getFragment(page);
                        if (fragment instanceof NewAttributeFragment) {
                            ((NewAttributeFragment) fragment).refresh();
                            ((NewAttributeFragment) fragment).showHideNextValidation();
                        } else if (fragment instanceof AttributeEstimateFragment) {
                            ((AttributeEstimateFragment) fragment).refresh();
                            showNextArrow();
                        }
                    }
                });
                viewPager.setAdapter(adapter);
            });
        }).start();
    }

    private void onNext() {
        // Before attributes arrive there is nothing to move through.
        if (adapter == null) {
            return;
        }
        // Not yet on the last page: with 4 pages, next on page 1 (zero-based) moves to page 2 and
        // saves nothing.
        if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            return;
        }
        // the estimate page: the answers and price go with the service into the booking
        bookingService.getServiceAttributeList().clear();
        // Clearing first means the service's list holds exactly the current answers.
        bookingService.getServiceAttributeList().addAll(attributesForSaving);
        bookingService.getShowInEstimateAttributeIds().clear();
        // Every answered attribute id is marked to show in the estimate.
        bookingService.getShowInEstimateAttributeIds().addAll(serviceAttributeHashMap.keySet());
        // The last total from the server becomes both the price and the price before discount.
        bookingService.setPrice(Utils.ParseDouble(tempTotalPrice));
        bookingService.setPrice_before_discount(Utils.ParseDouble(tempTotalPrice));
        // The service joins the static list that AllCategoriesActivity clears at the start of a
        // booking. This screen then closes, so back from MakeBookingActivity skips it.
        MakeBookingActivity.bookingServices.add(bookingService);
        startActivity(new Intent(this, MakeBookingActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page first, and only leaves the screen from page 0.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    /** Price requests run one after the other, so the last answer given is the price shown. */
    private final ExecutorService priceRequests = Executors.newSingleThreadExecutor();

    @Override
    protected void onDestroy() {
        // Drops queued price requests and interrupts a running one before the screen goes.
        priceRequests.shutdownNow();
        super.onDestroy();
    }

    /**
     * Asks the server for the price of the answers given so far; tempTotalPrice keeps the total.
     * The callback runs on a worker thread.
     */
    public void getPrice(NewBookingServices bookingService, Collection<ContractorAttribute> attributesForSaving, GetPriceValues getPriceValues) {
        // When offline, no request is queued and tempTotalPrice keeps its last value.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        // The answers are copied on the calling thread, so later edits to the live view do not
        // change a request already queued.
        ArrayList<ContractorAttribute> answers = new ArrayList<>(attributesForSaving);
        priceRequests.execute(() -> {
            try {
                // Sends the service id, the selected rate id and the answers as JSON.
                CustomerAttributesPricesResponse response = RequestWrapper.getAttributesPrices(bookingService.getServicesObject().getId(),
                        bookingService.getSelectedServiceRateID(), attributesToJson(answers));
                // A null response leaves tempTotalPrice unchanged and the callback is not called.
                if (response != null) {
                    tempTotalPrice = response.getTotal_price();
                    getPriceValues.getPriceValues(response);
                }
            } catch (Exception e) {
                // Any failure, including building the JSON, is logged and reported to Crashlytics
                // instead of ending the executor's task with an exception.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Each answer as {"attribute_id", "value", "list_values"}.
     */
    public static JSONArray attributesToJson(Collection<ContractorAttribute> attributes) throws Exception {
        JSONArray array = new JSONArray();
        for (ContractorAttribute attribute : attributes) {
            // An attribute with no list values still gets an empty list_values array.
            JSONArray listValues = new JSONArray();
            if (attribute.getContractorAttributeListValue() != null) {
                for (ContractorAttributeListValue value : attribute.getContractorAttributeListValue()) {
                    listValues.put(value.getAttribute_value());
                }
            }
            // The value sent is the default-value field, with null sent as "". For example,
            // attribute 7 with value "2" and no list values gives
            // {"attribute_id":7,"value":"2","list_values":[]}.
            String value = attribute.getContractor_attribute_default_value();
            array.put(new JSONObject().put("attribute_id", attribute.getAttribute_id())
                    .put("value", value != null ? value : "").put("list_values", listValues));
        }
        return array;
    }

    public void showNextArrow() {
        // Posts to the UI thread, so it can be called from any thread, including the price
        // callback.
        runOnUiThread(() -> fb_next.setVisibility(View.VISIBLE));
    }

    public void hideNextArrow() {
        runOnUiThread(() -> fb_next.setVisibility(View.GONE));
    }
}
