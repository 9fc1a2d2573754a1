/*
 * Shows one page of a service's attributes in the quote wizard and decides whether the host
 * activity's next arrow may be shown. The page list arrives through setData, or from the arguments
 * bundle after the system recreates the fragment. It is merged into the activity's shared
 * serviceAttributeHashMap and rendered by NewAttributeFragmentAdapter. Validation reads the user's
 * entered values from that shared map, not from the page's own attribute objects. Price lookups go
 * through the activity's getPrice, and results are written into the public price field and posted
 * to the UI thread.
 */
package au.jallemex.app.fragment.newbooking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.adapter.newbooking.NewAttributeFragmentAdapter;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides being a page, the fragment is a touch listener whose up/cancel handling finishes a long
 * press started elsewhere through the public isLongPressed, isPriceAttribute, timer and task
 * fields.
 */
public class NewAttributeFragment extends Fragment implements View.OnTouchListener {
    private final String TAG = "NewAttributeFragment";
    /**
     * Last total price string received from a price lookup, or the activity's tempTotalPrice
     * fallback set in refresh; starts empty.
     */
    public String price = "";
    public int fragment_position;
    /**
     * Attributes belonging to this page; validation and refresh iterate this list, while the
     * adapter gets the de-duplicated contractorAttributes.
     */
    private ArrayList<ContractorAttribute> groupPages;
    public String groupId;
    public NewAttributeFragmentAdapter adapter;
    public NewBookingServices bookingService;
    private GetQuoteActivity activity;
    private RecyclerView lv_new_attribute;
    private View viewLayout;
    public boolean isLongPressed, isPriceAttribute;
    public Timer timer;
    public TimerTask task;
    /**
     * Page attributes fed to the adapter; filled in onCreateView, skipping entries already present
     * by equals, so a view recreated on the same instance does not list an attribute twice.
     */
    public ArrayList<ContractorAttribute> contractorAttributes = new ArrayList<>();
    /**
     * VAT name and value are read from the logged-in user when setData runs and are passed
     * unchanged to the adapter.
     */
    private String vatName;
    private double vatValue;

    /**
     * Copy of the activity's service rates taken in onCreateView, so the adapter holds its own
     * list object.
     */
    private ArrayList<ServiceRates> serviceRates;


    /**
     * Stores the page context. It is called by newInstance and again by onCreate when the fragment
     * was rebuilt without these fields, so it must not depend on the view existing.
     */
    public void setData(GetQuoteActivity activity, NewBookingServices bookingService, ArrayList<ContractorAttribute> groupPages, String groupId, int fragment_position) {
        this.activity = activity;
        this.bookingService = bookingService;
        this.groupPages = groupPages;
        this.groupId = groupId;
        this.fragment_position = fragment_position;
        // Requires a logged-in user; the user is dereferenced without a null check here.
        this.vatName = MainApplication.getLoginUser().getVatName();
        this.vatValue = MainApplication.getLoginUser().getVatValue();
    }

    /**
     * The page's data also goes into the arguments bundle, from which onCreate fills a fragment
     * that the system recreates through the no-arg constructor.
     */
    public static NewAttributeFragment newInstance(GetQuoteActivity activity, NewBookingServices bookingService, ArrayList<ContractorAttribute> groupPages, String groupId, int fragment_position) {
        NewAttributeFragment frag = new NewAttributeFragment();
        frag.setData(activity, bookingService, groupPages, groupId, fragment_position);
        Bundle args = new Bundle();
        args.putSerializable("bookingService", bookingService);
        args.putSerializable("groupPages", groupPages);
        args.putString("groupId", groupId);
        args.putInt("fragment_position", fragment_position);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The system uses this constructor on recreation; onCreate then restores the fields from the
     * arguments bundle.
     */
    public NewAttributeFragment() {

    }

    /**
     * Restores the page data only when activity is still null, which is the case after recreation
     * through the no-arg constructor; a fragment built by newInstance already has it set. The host
     * activity is cast to GetQuoteActivity, so this fragment can only live in that activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null && getArguments() != null) {
            setData((GetQuoteActivity) requireActivity(), (NewBookingServices) getArguments().getSerializable("bookingService"),
                    (ArrayList<ContractorAttribute>) getArguments().getSerializable("groupPages"), getArguments().getString("groupId"),
                    getArguments().getInt("fragment_position"));
        }
    }

    /**
     * Prepares the data before inflating the layout. For each page attribute, it copies the page's
     * position_in_pager onto every shared-map entry with the same attribute id, scanning all map
     * values. It then inserts a field-by-field copy if the id is missing and appends the attribute
     * to contractorAttributes if it is not already there. Nothing is merged when activity or
     * groupPages is null, and then the adapter later receives an empty list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (activity != null) {
            // Reads rates from the activity's bookingService, not from this fragment's own
            // bookingService field.
            serviceRates = new ArrayList<>(activity.bookingService.getServicesObject().getServiceRates());
        }
        if (activity != null && this.groupPages != null) {
            for (ContractorAttribute contractorAttribute : this.groupPages) {
                for (ContractorAttribute ca : activity.serviceAttributeHashMap.values()) {
                    if (contractorAttribute.getAttribute_id() == ca.getAttribute_id()) {
                        ca.setPosition_in_pager(contractorAttribute.getPosition_in_pager());
                    }
                }
                // Inserting a copy rather than the page object itself keeps the shared map entry,
                // which later holds the user's values, separate from the page list used for
                // rendering.
                ContractorAttribute sa = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                if (sa == null) {
                    activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), getInstanceContractorAttribute(contractorAttribute));
                }
                if (!contractorAttributes.contains(contractorAttribute)) {
                    contractorAttributes.add(contractorAttribute);
                }
            }
        }

        viewLayout = inflater.inflate(R.layout.fragment_new_attribute, container, false);
        lv_new_attribute = viewLayout.findViewById(R.id.lv_new_attribute);
        return viewLayout;
    }

    /**
     * Builds the adapter only when the activity's position is 0. For other positions the
     * RecyclerView stays without an adapter until refresh calls setViewWithData.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (activity != null) {
            if (activity.position == 0) {
                setViewWithData();
            }
        }
    }


    /**
     * Creates a new adapter and layout manager on every call, so calling it again (from refresh)
     * replaces the whole list rather than updating rows in place. It needs the view from
     * onCreateView, because lv_new_attribute is only assigned there.
     */
    private void setViewWithData() {
        this.adapter = new NewAttributeFragmentAdapter(contractorAttributes, serviceRates, activity, vatName, vatValue, NewAttributeFragment.this);
        lv_new_attribute.setLayoutManager(new LinearLayoutManager(activity));
        lv_new_attribute.setAdapter(adapter);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Redraws every row of the current adapter on the UI thread of MainApplication.sLastActivity.
     * The null check covers pages whose adapter has not been built yet; exceptions from the redraw
     * are logged and reported to Crashlytics rather than thrown.
     */
    public void refreshCostInputText() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }


    /**
     * Requests a fresh total price for the booking using the activity's attributesForSaving. When
     * the response arrives, it stores the total in price and shows it in tvTotalPrice. If the
     * response lists a price for this contractorAttribute and that entry's view type is one of the
     * list types, it passes the response on to the caller's getPriceValues. Any exception inside
     * the callback is logged and reported, so a bad response leaves the UI unchanged instead of
     * crashing.
     */
    public void setAttributePrice(TextView tvTotalPrice, TextView tvAttributeTotalPrice, ContractorAttribute contractorAttribute, GetPriceValues getPriceValues) {
        activity.getPrice(activity.bookingService, activity.attributesForSaving, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                try {
                    // Stored before the UI post so that the Runnable, which reads the field, shows
                    // this response's total.
                    price = customerAttributesPricesResponse.getTotal_price();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void run() {
                                if (tvTotalPrice != null) {
                                    // The total is shown only when a login user exists and has
                                    // billing info enabled for field workers; otherwise the text
                                    // view is cleared.
                                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                        tvTotalPrice.setText(price);
                                    } else {
                                        tvTotalPrice.setText("");
                                    }
                                }
                            }
                        });
                    }
                    if (customerAttributesPricesResponse.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributesPricesApps = customerAttributesPricesResponse.getResult().getAttributes_prices_app();
                        if (attributesPricesApps != null && !attributesPricesApps.isEmpty()) {
                            // Checks every entry rather than stopping at the first match, so if
                            // the response lists the same attribute id twice the caller is called
                            // once per matching list-type entry.
                            for (int i = 0; i < attributesPricesApps.size(); i++) {
                                if (contractorAttribute.getAttribute_id() == attributesPricesApps.get(i).getAttribute_id()) {
                                    // Only Enum, dropdown, set and multiselect entries trigger the
                                    // caller's callback; every other view type is ignored.
                                    switch (attributesPricesApps.get(i).getViewTypeContractor()) {
                                        case Enum:
                                        case dropdown:
                                        case set:
                                        case multiselect:
                                            try {
                                                // A null callback is allowed; the total price update
                                                // above still happens.
                                                if (getPriceValues != null) {
                                                    getPriceValues.getPriceValues(customerAttributesPricesResponse);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });


    }

    /**
     * Builds a new ContractorAttribute by copying each scalar field of sa one by one, including
     * position_in_pager. Any field not listed here keeps the new instance's default value, so a
     * field added to ContractorAttribute must also be added here to reach the shared map.
     */
    private ContractorAttribute getInstanceContractorAttribute(ContractorAttribute sa) {
        ContractorAttribute contractorAttribute = new ContractorAttribute();
        contractorAttribute.setContractor_attribute_default_value(sa.getContractor_attribute_default_value());
        contractorAttribute.setService_id(sa.getService_id());
        contractorAttribute.setAttribute_id(sa.getAttribute_id());
        contractorAttribute.setId(sa.getId());
        contractorAttribute.setContractor_is_readonly(sa.getContractor_is_readonly());
        contractorAttribute.setContractor_attribute_name(sa.getContractor_attribute_name());
        contractorAttribute.setContractor_attribute_type_id(sa.getContractor_attribute_type_id());
        contractorAttribute.setContractor_attribute_type(sa.getContractor_attribute_type());

        contractorAttribute.setContractor_extra_info(sa.getContractor_extra_info());
        contractorAttribute.setContractor_attribute_variable_name(sa.getContractor_attribute_variable_name());
        contractorAttribute.setContractor_is_price_attribute(sa.getContractor_is_price_attribute());
        contractorAttribute.setContractor_company_id(sa.getContractor_company_id());
        contractorAttribute.setContractor_is_list(sa.getContractor_is_list());
        contractorAttribute.setContractorServices(sa.getContractorServices());

        contractorAttribute.setCost(sa.getCost());
        contractorAttribute.setOrder(sa.getOrder());
        contractorAttribute.setIsMandatory(sa.getIsMandatory());
        contractorAttribute.setNew(sa.isNew());

        contractorAttribute.setMax(sa.getMax());

        contractorAttribute.setMin(sa.getMin());
        contractorAttribute.setTitle(sa.getTitle());
        contractorAttribute.setPosition_in_pager(sa.getPosition_in_pager());
        return contractorAttribute;
    }

    /**
     * Re-runs validation each time the page resumes, so the next arrow matches this page's current
     * values. Failures are logged and reported rather than crashing the resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            setShowHideNext();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * this method is used to show next based on validations
     */
    private void setShowHideNext() {

        boolean showNext = true;
        if (groupPages != null) {
            for (ContractorAttribute contractorAttribute : groupPages) {
                try {
                    ContractorAttribute serviceAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                    if (serviceAttribute == null) {
                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), getInstanceContractorAttribute(contractorAttribute));
                        serviceAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                    }
                    switch (contractorAttribute.getContractor_attribute_type()) {
                        case number:
                        case size:
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                // For a quantity on a one-off service, the value typed into the
                                // field is not checked. The page passes only if the booking's
                                // selected service rate id equals the id of one of the service's
                                // rates. An empty or null rate list hides the arrow.
                                if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                    ArrayList<ServiceRates> rates = (ArrayList<ServiceRates>) activity.bookingService.getServicesObject().getServiceRates();
                                    boolean isDroPDownServiceRateAvailable = false;
                                    if (rates != null) {
                                        for (int index = 0; index < rates.size(); index++) {
                                            if (activity.bookingService.getSelectedServiceRateID() == rates.get(index).getId()) {
                                                isDroPDownServiceRateAvailable = true;
                                            }
                                        }
                                    }
                                    if (!isDroPDownServiceRateAvailable) {
                                        showNext = false;
                                    }
                                } else if (activity.bookingService.getSize() != 0) {
                                } else if (serviceAttribute != null && serviceAttribute.getContractor_attribute_default_value() != null &&
                                        !serviceAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                    double value = 0;
                                    try {
                                        // Thousands separators are removed before parsing, so
                                        // "1,200" is parsed as "1200". If parsing throws, value
                                        // stays 0 and the attribute then fails only when it is
                                        // mandatory.
                                        value = Utils.tokenizeNumber(serviceAttribute.getContractor_attribute_default_value().replace(",", ""));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // Passes if the parsed number is non-zero or the attribute is
                                    // optional, so a mandatory quantity of "0" hides the arrow.
                                    if (value != 0 || serviceAttribute.getIsMandatory() != 1) {
                                    } else {
                                        showNext = false;
                                    }
                                } else if (serviceAttribute != null && serviceAttribute.getIsMandatory() == 1) {
                                    showNext = false;
                                }
                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                // Because && binds tighter than ||, this passes when the stored
                                // default is non-empty, when there is no shared entry, or when the
                                // attribute is not mandatory. It fails only for a mandatory entry
                                // whose default is null or empty. For example, mandatory 1 with
                                // default "" hides the arrow, and mandatory 0 with default ""
                                // passes.
                                if (serviceAttribute != null && serviceAttribute.getContractor_attribute_default_value() != null &&
                                        !serviceAttribute.getContractor_attribute_default_value().equalsIgnoreCase("") || (serviceAttribute == null || serviceAttribute.getIsMandatory() != 1)) {
                                } else {
                                    showNext = false;
                                }
                            } else {
                                if (serviceAttribute != null && serviceAttribute.getContractor_attribute_default_value() != null &&
                                        !serviceAttribute.getContractor_attribute_default_value().equalsIgnoreCase("") || (serviceAttribute == null || serviceAttribute.getIsMandatory() != 1)) {
                                } else {
                                    showNext = false;
                                }
                            }
                            break;
                        case Enum:
                        case dropdown:
                            // An attribute defined with an empty option list has nothing to
                            // choose, so it always passes. A null option list falls through to the
                            // checks below.
                            if (contractorAttribute.getContractorAttributeListValue() != null &&
                                    contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                            } else {
                                // Only the first selected value is checked. A mandatory dropdown
                                // fails when that first value is null or empty, or when nothing is
                                // selected at all.
                                if (serviceAttribute != null && serviceAttribute.getContractorAttributeListValue() != null && !serviceAttribute.getContractorAttributeListValue().isEmpty()) {
                                    ArrayList<ContractorAttributeListValue> listValue = new ArrayList<>(serviceAttribute.getContractorAttributeListValue());
                                    ContractorAttributeListValue value = listValue.get(0);
                                    if (value.getAttribute_value() != null && !value.getAttribute_value().equalsIgnoreCase("") ||
                                            serviceAttribute.getIsMandatory() != 1) {
                                    } else {
                                        showNext = false;
                                    }
                                } else {
                                    if (serviceAttribute != null && (serviceAttribute.getIsMandatory() == 1)) {
                                        showNext = false;
                                    }
                                }
                            }
                            break;
                        case set:
                        case multiselect:
                            // Records, for each option index of the page attribute, whether the
                            // user's stored selection contains that option's value, compared
                            // ignoring case.
                            SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
                            if (contractorAttribute.getContractorAttributeListValue() != null &&
                                    contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                            } else {
                                ArrayList<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                                for (int index = 0; index < contractorAttributeListValues.size(); index++) {
                                    if (serviceAttribute.getContractorAttributeListValue() != null) {
                                        ArrayList<ContractorAttributeListValue> listValue = new ArrayList<>(serviceAttribute.getContractorAttributeListValue());
                                        boolean isAdded = false;
                                        for (int counter = 0; counter < listValue.size(); counter++) {
                                            ContractorAttributeListValue value = listValue.get(counter);
                                            // Example: options [A, B, C] and a stored selection
                                            // [b] give {0: false, 1: true, 2: false}, so at least
                                            // one option is chosen.
                                            if (value.getAttribute_value() != null && value.getAttribute_value().equalsIgnoreCase(contractorAttributeListValues.get(index).getAttribute_value())) {
                                                isAdded = true;
                                                sparseBooleanArray.put(index, true);
                                                break;
                                            }
                                        }
                                        if (!isAdded) {
                                            sparseBooleanArray.put(index, false);
                                        }
                                    } else {
                                        sparseBooleanArray.put(index, false);
                                    }
                                }
                                boolean isContainValue = false;
                                // Keys are inserted for every index 0 to n-1, so size() equals the
                                // option count and get(index) reads each recorded flag.
                                for (int index = 0; index < sparseBooleanArray.size(); index++) {

                                    if (sparseBooleanArray.get(index)) {
                                        isContainValue = true;
                                        break;
                                    }
                                }
                                // A mandatory set fails only when no option is selected; optional
                                // sets always pass.
                                if (serviceAttribute.getIsMandatory() == 1 && !isContainValue) {
                                    showNext = false;
                                }
                            }
                            break;

                        // Image pickers never block the next arrow here.
                        case imagepicker:
                            break;
                        default:
                            // Other types use the same rule as the price branch: they fail only
                            // when there is a shared entry that is mandatory and its stored
                            // default is null or empty.
                            if (serviceAttribute != null && serviceAttribute.getContractor_attribute_default_value() != null &&
                                    !serviceAttribute.getContractor_attribute_default_value().equalsIgnoreCase("") || (serviceAttribute == null || serviceAttribute.getIsMandatory() != 1)) {
                            } else {
                                showNext = false;
                            }
                            break;
                    }
                    // stop at the first attribute that fails validation
                    if (!showNext) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        }

        // The arrow's visibility is set on every call, including when the loop stopped early.
        if (showNext) {
            activity.showNextArrow();
        } else {
            activity.hideNextArrow();
        }

    }

    /**
     * Updates price for each page attribute and then rebuilds the adapter. An attribute with a
     * value triggers a getPrice request whose callback writes the total into price. An attribute
     * without one copies the activity's tempTotalPrice. Because each attribute overwrites price in
     * turn, the last one to write wins, and a getPrice answer that arrives after this loop can
     * overwrite the fallback. An exception anywhere stops the remaining attributes and skips the
     * rebuild; it is logged and reported.
     */
    public void refresh() {
        try {
            for (ContractorAttribute contractorAttribute : groupPages) {
                Log.i(TAG, "refresh " + contractorAttribute.getContractor_attribute_name());
                switch (contractorAttribute.getContractor_attribute_type()) {
                    case Enum:
                    case dropdown:
                    case set:
                    case multiselect:
                        // List types look the attribute up in the booking service's own attribute
                        // list rather than the shared map. Every entry with a matching id is
                        // handled, so duplicates trigger several requests.
                        for (ContractorAttribute serviceAttribute : bookingService.getServiceAttributeList()) {
                            if (serviceAttribute.getAttribute_id() == contractorAttribute.getAttribute_id()) {
                                if (serviceAttribute.getContractorAttributeListValue() != null && !serviceAttribute.getContractorAttributeListValue().isEmpty()) {
                                    activity.getPrice(bookingService, activity.attributesForSaving, new GetPriceValues() {
                                        @Override
                                        public void getPriceValues(CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                                            price = customerAttributesPricesResponse.getTotal_price();
                                        }
                                    });
                                } else {
                                    price = activity.tempTotalPrice;
                                }
                            }
                        }
                        break;
                    case checkbox:
                        // A checkbox counts as set only when its default value is exactly "1",
                        // ignoring case.
                        if (contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
                            activity.getPrice(bookingService, activity.attributesForSaving, new GetPriceValues() {
                                @Override
                                public void getPriceValues(CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                                    price = customerAttributesPricesResponse.getTotal_price();
                                }
                            });
                        } else {
                            price = activity.tempTotalPrice;
                        }
                        break;
                    default:
                        // Any other type counts as filled when its default value is non-empty; an
                        // empty string uses the fallback total.
                        if (contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                            activity.getPrice(bookingService, activity.attributesForSaving, new GetPriceValues() {
                                @Override
                                public void getPriceValues(CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                                    price = customerAttributesPricesResponse.getTotal_price();
                                }
                            });
                        } else {
                            price = activity.tempTotalPrice;
                        }
                        break;
                }
            }
            // Rebuilding here also gives an adapter to pages that onViewCreated skipped because
            // the activity's position was not 0.
            setViewWithData();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Lets the view handle the touch itself first, then finishes a long press on release or
     * cancel. If that long press was on a price attribute, it clicks the activity's next button.
     * It then clears both flags and stops the repeating task and its timer. Returning true
     * consumes every event, so no other listener sees it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.onTouchEvent(motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // Without a long press in progress, release and cancel only pass through to the view.
            if (isLongPressed) {
                if (isPriceAttribute) {
                    activity.fb_next.performClick();
                }
                isLongPressed = false;
                isPriceAttribute = false;
                try {
                    if (task != null) {
                        // The task is cancelled before the timer and both references are cleared,
                        // so a later long press starts from null fields.
                        task.cancel();
                        task = null;
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Public entry point for the same validation rules as setShowHideNext, shown or hidden through
     * the same activity arrow. It lets other code recheck the page after a value changes without
     * waiting for onResume. It also fills missing shared-map entries, so calling it can add
     * entries to serviceAttributeHashMap.
     */
    public void showHideNextValidation() {
        boolean showNext = true;
        if (groupPages != null) {
            for (ContractorAttribute contractorAttribute : groupPages) {
                try {
                    ContractorAttribute serviceAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                    if (serviceAttribute == null) {
                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), getInstanceContractorAttribute(contractorAttribute));
                        serviceAttribute = activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id());
                    }
                    switch (contractorAttribute.getContractor_attribute_type()) {
                        case number:
                        case size:
                            if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                // Same quantity rule as above: on a one-off service, only the
                                // selected service rate is checked, and it must match the id of
                                // one of the service's rates.
                                if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                    ArrayList<ServiceRates> rates = (ArrayList<ServiceRates>) activity.bookingService.getServicesObject().getServiceRates();
                                    boolean isDroPDownServiceRateAvailable = false;
                                    if (rates != null) {
                                        for (int index = 0; index < rates.size(); index++) {
                                            if (activity.bookingService.getSelectedServiceRateID() == rates.get(index).getId()) {
                                                isDroPDownServiceRateAvailable = true;
                                            }
                                        }
                                    }
                                    if (!isDroPDownServiceRateAvailable) {
                                        showNext = false;
                                    }
                                } else if (activity.bookingService.getSize() != 0) {
                                } else if (serviceAttribute != null && serviceAttribute.getContractor_attribute_default_value() != null &&
                                        !serviceAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                    double value = 0;
                                    try {
                                        // Commas are removed before parsing, and a parse failure
                                        // leaves value at 0, which fails only a mandatory
                                        // attribute.
                                        value = Utils.tokenizeNumber(serviceAttribute.getContractor_attribute_default_value().replace(",", ""));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    if (value != 0 || serviceAttribute.getIsMandatory() != 1) {
                                    } else {
                                        showNext = false;
                                    }
                                } else if (serviceAttribute != null && serviceAttribute.getIsMandatory() == 1) {
                                    showNext = false;
                                }
                            } else if (contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase("price")) {
                                // Passes when the stored default is non-empty, when there is no
                                // shared entry, or when the attribute is not mandatory, because &&
                                // binds tighter than ||.
                                if (serviceAttribute != null && serviceAttribute.getContractor_attribute_default_value() != null &&
                                        !serviceAttribute.getContractor_attribute_default_value().equalsIgnoreCase("") || (serviceAttribute == null || serviceAttribute.getIsMandatory() != 1)) {
                                } else {
                                    showNext = false;
                                }
                            } else {
                                if (serviceAttribute != null && serviceAttribute.getContractor_attribute_default_value() != null &&
                                        !serviceAttribute.getContractor_attribute_default_value().equalsIgnoreCase("") || (serviceAttribute == null || serviceAttribute.getIsMandatory() != 1)) {
                                } else {
                                    showNext = false;
                                }
                            }
                            break;
                        case Enum:
                        case dropdown:
                            // An empty option list always passes; otherwise a mandatory dropdown
                            // needs a non-empty first selected value.
                            if (contractorAttribute != null && contractorAttribute.getContractorAttributeListValue() != null &&
                                    contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                            } else {
                                if (serviceAttribute != null && serviceAttribute.getContractorAttributeListValue() != null && !serviceAttribute.getContractorAttributeListValue().isEmpty()) {
                                    ArrayList<ContractorAttributeListValue> listValue = new ArrayList<>(serviceAttribute.getContractorAttributeListValue());
                                    ContractorAttributeListValue value = listValue.get(0);
                                    if (value.getAttribute_value() != null && !value.getAttribute_value().equalsIgnoreCase("") ||
                                            serviceAttribute.getIsMandatory() != 1) {
                                    } else {
                                        showNext = false;
                                    }
                                } else {
                                    if (serviceAttribute != null && (serviceAttribute.getIsMandatory() == 1)) {
                                        showNext = false;
                                    }
                                }
                            }
                            break;
                        case set:
                        case multiselect:
                            SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
                            if (contractorAttribute != null && contractorAttribute.getContractorAttributeListValue() != null &&
                                    contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                            } else {
                                // Builds the per-option selected flags by matching the stored
                                // selection against the page's options, ignoring case. Example:
                                // options [A, B] with a stored selection [c] gives {0: false, 1:
                                // false}, so a mandatory set fails.
                                ArrayList<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                                for (int index = 0; index < contractorAttributeListValues.size(); index++) {

                                    if (serviceAttribute.getContractorAttributeListValue() != null) {
                                        ArrayList<ContractorAttributeListValue> listValues = new ArrayList<>(serviceAttribute.getContractorAttributeListValue());
                                        boolean isAdded = false;
                                        for (int counter = 0; counter < listValues.size(); counter++) {
                                            ContractorAttributeListValue value = listValues.get(counter);
                                            if (value.getAttribute_value() != null && value.getAttribute_value().equalsIgnoreCase(contractorAttributeListValues.get(index).getAttribute_value())) {
                                                isAdded = true;
                                                sparseBooleanArray.put(index, true);
                                                break;
                                            }
                                        }
                                        if (!isAdded) {
                                            sparseBooleanArray.put(index, false);
                                        }
                                    } else {
                                        sparseBooleanArray.put(index, false);
                                    }
                                }
                                boolean isContainValue = false;
                                for (int index = 0; index < sparseBooleanArray.size(); index++) {

                                    if (sparseBooleanArray.get(index)) {
                                        isContainValue = true;
                                        break;
                                    }
                                }
                                // Only mandatory sets with no matching selection clear showNext.
                                if (serviceAttribute.getIsMandatory() == 1 && !isContainValue) {
                                    showNext = false;
                                }
                            }
                            break;

                        case imagepicker:
                            break;
                        default:
                            // Fallback rule for other types: fail only for a mandatory shared
                            // entry whose default value is null or empty.
                            if (serviceAttribute != null && serviceAttribute.getContractor_attribute_default_value() != null &&
                                    !serviceAttribute.getContractor_attribute_default_value().equalsIgnoreCase("") || (serviceAttribute == null || serviceAttribute.getIsMandatory() != 1)) {
                            } else {
                                showNext = false;
                            }
                            break;
                    }
                    // stop at the first attribute that fails validation
                    if (!showNext) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        // Like setShowHideNext, the arrow is updated on every call regardless of where the loop
        // stopped.
        if (showNext) {
            activity.showNextArrow();
        } else {
            activity.hideNextArrow();
        }
    }
}
