/*
 * Builds a NewBookingServices for the chosen service, loads the service's attributes from the
 * server and shows them in a ViewPager of NewAttributeFragment pages built around this activity.
 * Price requests from getPrice and the final save run in turn on one single-thread executor. The
 * save therefore reads the total left by the last finished price request. Next and previous step
 * through the pages, previous leaves the screen from the first page, and Next on the last page
 * posts the service with its answers to bookingId.
 */
package au.jallemex.customer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.api.respone.newbooking.ServiceAttributesResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.fragment.NewAttributeFragment;
import au.jallemex.customer.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;
import okhttp3.FormBody;

/**
 * The customer's quote for one service: its attributes page by page (one page per attribute
 * group, one per ungrouped attribute), the price following the answers. "Next" on the last page
 * saves the quoted service to the booking. The service is extra "service" (a new booking), or,
 * when an existing booking is edited (extra "isAddEdit" = 2), the booking service with id
 * "bookingServiceId" of CustomerUtils.booking.
 */
public class GetQuoteActivity extends CustomerBaseActivity {
    /**
     * Built in onCreate from the chosen service and passed to every page, so all pages share this
     * one object.
     */
    public NewBookingServices bookingService;
    /**
     * The customer's answers, one copy per attribute id.
     */
    public HashMap<Integer, ContractorAttribute> serviceAttributeHashMap = new HashMap<>();
    /**
     * The answers as priced and saved: a live view of serviceAttributeHashMap.
     */
    public Collection<ContractorAttribute> attributesForSaving = serviceAttributeHashMap.values();
    /**
     * The page last selected, set by the page-change listener. It stays 0 until the user changes
     * page.
     */
    public int position;
    /**
     * The last total the server gave.
     */
    public String tempTotalPrice = "";
    public View fb_next;
    public TextView tv_total_price;
    private ViewPager viewPager;
    private final ArrayList<NewAttributeFragment> pages = new ArrayList<>();
    private String accessToken;
    /**
     * bookingId is the new booking's estimate id, or the edited booking's id in edit mode.
     */
    private int customerId, bookingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_get_quote);
        SharedPreferences sp = getSharedPreferences("CUSTOMER_SETTING", 0);
        accessToken = sp.getString("access_code", "");
        customerId = sp.getInt("customer_id", 0);
        fb_next = findViewById(R.id.fb_next);
        tv_total_price = findViewById(R.id.tv_total_price);
        viewPager = findViewById(R.id.vp_attributes);
        // Previous goes through onBackPressed, so it steps back one page, or leaves the screen
        // from the first page.
        findViewById(R.id.fb_prev).setOnClickListener(v -> onBackPressed());
        fb_next.setOnClickListener(v -> onNext());

        ContractorServices service = (ContractorServices) getIntent().getSerializableExtra("service");
        // CustomerUtils.newBooking is read even in edit mode, where its id is then replaced, so it
        // must not be null here.
        bookingId = CustomerUtils.newBooking.getEstimate_id();
        if (getIntent().getIntExtra("isAddEdit", 0) == 2 && CustomerUtils.booking != null) {
            bookingId = CustomerUtils.booking.getId();
            int bookingServiceId = getIntent().getIntExtra("bookingServiceId", 0);
            // The loop does not stop at a match, so with duplicate ids the last one wins. With no
            // match, service stays the "service" extra, which may be null.
            for (BookingService bs : CustomerUtils.booking.getBookingService()) {
                if (bs.getId() == bookingServiceId) {
                    service = new ContractorServices();
                    service.setId(bs.getServiceID());
                    service.setService_name(bs.getService_name());
                    service.setCharge_by(bs.getChargeBY());
                }
            }
        }
        // No service came from either source, so the screen closes before any request is sent.
        if (service == null) {
            finish();
            return;
        }
        bookingService = new NewBookingServices();
        bookingService.setServicesObject(service);
        bookingService.setServiceName(service.getService_name());
        bookingService.setChargeBY(service.getCharge_by());
        ((TextView) findViewById(R.id.tv_service_name)).setText(service.getService_name());
        loadAttributes(service.getId());
    }

    private void loadAttributes(int serviceId) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        new Thread(() -> {
            // This runs off the main thread. On failure the Next arrow is hidden and an error
            // toast is shown, so no quote can be saved.
            ServiceAttributesResponse response = RequestWrapper.getCustomerServiceAttributes(accessToken, customerId, serviceId);
            if (response == null || response.getResult() == null) {
                hideNextArrow();
                runOnUiThread(() -> Toast.makeText(this, R.string.Error, Toast.LENGTH_LONG).show());
                return;
            }
            ArrayList<ContractorAttribute> attributes = response.getResult();
            // Sorted by order before grouping, so the pages appear in the order of their first
            // attribute.
            attributes.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
            runOnUiThread(() -> showPages(attributes));
        }).start();
    }

    /**
     * One page per attribute group and one per ungrouped attribute; dependent attributes get none.
     */
    private void showPages(ArrayList<ContractorAttribute> attributes) {
        LinkedHashMap<String, ArrayList<ContractorAttribute>> groups = new LinkedHashMap<>();
        for (ContractorAttribute attribute : attributes) {
            // Dependent attributes get no page of their own and appear in no page's list.
            if (attribute.getIs_dependent() != 0) {
                continue;
            }
            // The prefixes keep the ids apart: ungrouped attribute 7 becomes "a7" and group 7
            // becomes "g7", so they get separate pages.
            String key = attribute.getService_group_id() == 0 ? "a" + attribute.getAttribute_id() : "g" + attribute.getService_group_id();
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<>());
            }
            // The page index is the key's place in insertion order. Keys met as g3, a7, g3 give
            // positions 0, 1, 0.
            attribute.setPosition_in_pager(new ArrayList<>(groups.keySet()).indexOf(key));
            groups.get(key).add(attribute);
        }
        for (String key : groups.keySet()) {
            // pages.size() before each add is the new page's index (0, 1, 2 and so on), which
            // matches position_in_pager.
            pages.add(NewAttributeFragment.newInstance(this, bookingService, groups.get(key), key, pages.size()));
        }
        // Only page changes reach this listener. It records the page, then calls refresh and
        // showHideNextValidation on that page's fragment.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                position = page;
                pages.get(page).refresh();
                pages.get(page).showHideNextValidation();
            }
        });
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed. getItem
        // hands back the prebuilt fragment for each index.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int i) {
                return pages.get(i);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
    }

    private void onNext() {
        // With no pages (every attribute dependent), 0 < -1 is false, so Next saves at once.
        if (viewPager.getCurrentItem() < pages.size() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            saveQuote();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page; only from the first page does it leave the screen.
        if (viewPager != null && viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    /** Price requests run one after the other, so the last answer given is the price shown. */
    private final ExecutorService priceRequests = Executors.newSingleThreadExecutor();

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running request and drops queued ones, so a save still
        // waiting behind a price request is not sent once the screen is destroyed.
        priceRequests.shutdownNow();
        super.onDestroy();
    }

    /**
     * Asks the server for the price of the answers given so far; tempTotalPrice keeps the total.
     * The callback runs on a worker thread.
     */
    public void getPrice(NewBookingServices bookingService, Collection<ContractorAttribute> attributesForSaving, GetPriceValues getPriceValues) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        // The answers are copied on the caller's thread, so later changes to the map do not alter
        // this request.
        ArrayList<ContractorAttribute> answers = new ArrayList<>(attributesForSaving);
        priceRequests.execute(() -> {
            try {
                CustomerAttributesPricesResponse response = RequestWrapper.getCustomerAttributesPrices(accessToken, customerId,
                        bookingService.getServicesObject().getId(), bookingService.getSelectedServiceRateID(),
                        au.jallemex.app.activity.newbooking.GetQuoteActivity.attributesToJson(answers));
                // On a null response the callback is not called and tempTotalPrice keeps its old
                // value.
                if (response != null) {
                    // tempTotalPrice is written on the executor thread, where saveQuote also reads
                    // it. The save therefore sees the total of every price request queued before
                    // it.
                    tempTotalPrice = response.getTotal_price();
                    getPriceValues.getPriceValues(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Saves the quoted service with its answers and price to the booking (opcode 2).
     */
    private void saveQuote() {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        // The button is disabled until the outcome is back, to block a second save. Each path
        // below, the exception path included, enables it again.
        fb_next.setEnabled(false);
        ArrayList<ContractorAttribute> answers = new ArrayList<>(attributesForSaving);
        priceRequests.execute(() -> {
            try {
                // Holds one service entry whose price is tempTotalPrice parsed as a number, so the
                // total the server last gave is saved with the answers.
                JSONArray services = new JSONArray().put(new JSONObject()
                        .put("service_id", bookingService.getServicesObject().getId())
                        .put("service_rate_id", bookingService.getSelectedServiceRateID())
                        .put("size", bookingService.getSize())
                        .put("price", Utils.ParseDouble(tempTotalPrice))
                        .put("attributes", au.jallemex.app.activity.newbooking.GetQuoteActivity.attributesToJson(answers)));
                NewBookingResponse response = RequestWrapper.saveBookingDataByCustomer(new FormBody.Builder()
                        .add("opcode", "2").add("booking_id", bookingId + "").add("services", services.toString()));
                runOnUiThread(() -> {
                    fb_next.setEnabled(true);
                    // With no response the button is enabled again but nothing is shown.
                    if (response == null) {
                        return;
                    }
                    if (response.getType() == Utils.MessageType.success) {
                        // On success the shared booking state is reset before the screen closes.
                        CustomerUtils.resetBooking();
                        Toast.makeText(this, response.getMsg(), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), response.getMsg());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                runOnUiThread(() -> {
                    fb_next.setEnabled(true);
                    Toast.makeText(this, R.string.Error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * showNextArrow and hideNextArrow post to the UI thread, so they may be called from worker
     * threads, as loadAttributes does with hideNextArrow.
     */
    public void showNextArrow() {
        runOnUiThread(() -> fb_next.setVisibility(View.VISIBLE));
    }

    public void hideNextArrow() {
        runOnUiThread(() -> fb_next.setVisibility(View.GONE));
    }
}
