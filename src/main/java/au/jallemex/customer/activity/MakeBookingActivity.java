package au.jallemex.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.customer.fragment.CustomerLocationFragment;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.interfaces.IOnPrevClickListener;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;
import okhttp3.FormBody;

/**
 * The customer's new booking of one service (extra "service"), or the edit of a booking
 * (extra "isAddEdit" = 2): first the booking's address and property type (its page registers
 * itself as the next/prev listener and saves the address to the booking), then the quote of the
 * service in GetQuoteActivity. A new booking is created on the server when the screen opens, so
 * the address step has a booking to save to.
 */
public class MakeBookingActivity extends CustomerBaseActivity {
    public static int isAddEdit;
    /**
     * The address parts shown by the location page, kept while it is left and re-entered.
     */
    public static String state, strName, strNo, suburb, postCode;
    /**
     * Property types for the location page, the first entry being the "select" hint.
     */
    public static AllPropertyType[] propertyValues;
    /**
     * The property types of the customer's own properties (none are loaded in this flow).
     */
    public static AllPropertyType[] customerPropertyValues = new AllPropertyType[0];
    public static boolean isLogin;

    public ViewPager view_pager;
    private final List<String> pageNames = Arrays.asList("CustomerLocationFragment");
    private final CustomerLocationFragment locationFragment = new CustomerLocationFragment();
    private IOnNextClickListener onNextClickListener;
    private IOnPrevClickListener onPrevClickListener;
    private ContractorServices service;
    private boolean refreshed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_make_booking);
        isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
        service = (ContractorServices) getIntent().getSerializableExtra("service");
        isLogin = !getSharedPreferences("CUSTOMER_SETTING", 0).getString("access_code", "").isEmpty();
        state = CustomerUtils.newBooking.getBookingState();
        postCode = CustomerUtils.newBooking.getBookingPostCode();
        view_pager = findViewById(R.id.view_pager);
        view_pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return locationFragment;
            }

            @Override
            public int getCount() {
                return pageNames.size();
            }
        });
        findViewById(R.id.fb_next).setOnClickListener(v -> {
            if (onNextClickListener == null || onNextClickListener.onNextClick()) {
                openQuote();
            }
        });
        findViewById(R.id.fb_prev).setOnClickListener(v -> onBackPressed());
        // The location page loads the property types itself only when refreshed: it is refreshed
        // once, after its view is made.
        locationFragment.getViewLifecycleOwnerLiveData().observe(this, owner -> {
            if (owner != null && !refreshed) {
                refreshed = true;
                view_pager.post(locationFragment::refresh);
            }
        });
        if (isAddEdit != 2 && CustomerUtils.newBooking.getEstimate_id() == 0 && service != null) {
            createBooking();
        }
    }

    public void setOnNextClickListener(IOnNextClickListener onNextClickListener) {
        this.onNextClickListener = onNextClickListener;
    }

    public void setOnPrevClickListener(IOnPrevClickListener onPrevClickListener) {
        this.onPrevClickListener = onPrevClickListener;
    }

    /**
     * The pager position of the named step. The steps after the address (the booking's contact
     * and the rest) are not pages of this screen: asking for one means the address step is done,
     * so the booking goes on to the quote and the pager stays where it is.
     */
    public int getFragmentPosition(String name) {
        int position = pageNames.indexOf(name);
        if (position < 0) {
            openQuote();
            return view_pager.getCurrentItem();
        }
        return position;
    }

    private void openQuote() {
        Intent intent = new Intent(this, GetQuoteActivity.class);
        intent.putExtra("service", service);
        intent.putExtra("isAddEdit", isAddEdit);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (onPrevClickListener != null) {
            onPrevClickListener.onPrevClick();
        }
        super.onBackPressed();
    }

    /**
     * Creates the booking of the chosen service on the server (opcode 1); its id is the one the
     * address and the quote are saved to.
     */
    private void createBooking() {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        new Thread(() -> {
            try {
                NewBookingResponse response = RequestWrapper.saveBookingDataByCustomer(new FormBody.Builder()
                        .add("opcode", "1").add("booking_id", "0").add("service_id", service.getId() + ""));
                if (response != null && response.getType() == Utils.MessageType.success) {
                    CustomerUtils.newBooking.setEstimate_id(response.getBooking_id());
                } else {
                    MsgWrapper.MsgWrongFromServer();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }).start();
    }
}
