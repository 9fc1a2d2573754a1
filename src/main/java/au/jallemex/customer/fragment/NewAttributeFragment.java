/*
 * Shows one page of the quote flow as a RecyclerView list of contractor attributes, drawn by
 * NewAttributeFragmentAdapter, and works out whether the host GetQuoteActivity may show its next
 * arrow. setData stores the host, the booking service and this page's attributes. It runs from
 * newInstance, or from onCreate when the system rebuilds the fragment from its arguments.
 * onCreateView then syncs those attributes into the activity's shared serviceAttributeHashMap,
 * which holds the current values. The adapter is built in onViewCreated only when the activity's
 * position is 0, and otherwise by refresh. onResume and showHideNextValidation read the shared map
 * to toggle the next arrow, and setAttributePrice and refresh store price totals fetched through
 * activity.getPrice.
 */
package au.jallemex.customer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.adapter.NewAttributeFragmentAdapter;
import au.jallemex.customer.interfaces.GetPriceValues;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Use the {@link NewAttributeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewAttributeFragment extends Fragment implements View.OnTouchListener {
    /**
     * Log tag used by refresh when it logs each attribute name.
     */
    private final String TAG = "NewAttributeFragment";

    /**
     * Root view inflated in onCreateView; lv_new_attribute is found inside it, so setViewWithData
     * only works after onCreateView has run.
     */
    View viewLayout;
    RecyclerView lv_new_attribute;
    private GetQuoteActivity activity;
    /**
     * Stays null until setViewWithData runs, which is why refreshCostInputText checks it before
     * notifying.
     */
    public NewAttributeFragmentAdapter adapter;

    /**
     * Last total price as a string, from a getPrice callback or copied from
     * activity.tempTotalPrice; starts empty and each later assignment replaces it.
     */
    public String price = "";
    /**
     * VAT name and rate read from the CUSTOMER_SETTING preferences in setData and handed unchanged
     * to the adapter.
     */
    private String vatName;
    private double vatValue;
    /**
     * Booking service passed in for this page; refresh reads its attribute list, while
     * onCreateView and the validation read activity.bookingService instead.
     */
    public NewBookingServices bookingService;
    /**
     * Copy of the activity booking service's rates made in onCreateView; it stays null if any link
     * in that chain is null, and is passed to the adapter as is.
     */
    ArrayList<ServiceRates> serviceRates;
    /**
     * Attributes shown on this page; they drive the list contents, the next-arrow checks and
     * refresh.
     */
    ArrayList<ContractorAttribute> groupPages;
    /**
     * Stored by setData and also put into the arguments Bundle, so both values survive when the
     * system recreates the fragment.
     */
    public String groupId;
    public int fragment_position;

    /**
     * List handed to the adapter, filled from groupPages in onCreateView; since it belongs to the
     * instance, a second onCreateView on the same fragment skips entries already present.
     */
    public ArrayList<ContractorAttribute> contractorAttributes = new ArrayList<>();

    public NewAttributeFragment() {
        // Required empty public constructor
    }

    /**
     * Must run before onCreateView, because the list build, the adapter and every later step read
     * the activity field set here. It reads the VAT settings on each call, defaulting to an empty
     * name and a rate of 0 when the keys are missing.
     */
    public void setData(GetQuoteActivity activity, NewBookingServices bookingService, ArrayList<ContractorAttribute> groupPages, String groupId, int fragment_position) {
        this.activity = activity;
        this.bookingService = bookingService;
        this.groupPages = groupPages;
        this.groupId = groupId;
        this.fragment_position = fragment_position;

        SharedPreferences userData = activity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        vatName = userData.getString("vat_name", "");
        // The rate is stored as a float and widened to double, so a stored 0.1f reads back as
        // about 0.10000000149 rather than exactly 0.1.
        vatValue = userData.getFloat("vat_value", 0);
        vatValue = userData.getFloat("vat_value", 0);
    }

    /**
     * Creates the fragment and fills it through setData. The page's data also goes into the
     * arguments Bundle, from which onCreate fills a fragment that the system recreates.
     */
    public static NewAttributeFragment newInstance(GetQuoteActivity activity, NewBookingServices bookingService, ArrayList<ContractorAttribute> groupPages, String groupId, int fragment_position) {
        NewAttributeFragment fragment = new NewAttributeFragment();
        fragment.setData(activity, bookingService, groupPages, groupId, fragment_position);
        // The activity reference can't go into a Bundle, so only the data goes in here; onCreate
        // later takes the activity from requireActivity().
        Bundle args = new Bundle();
        // putSerializable needs the booking service and every ContractorAttribute in the list to
        // serialize when the state is saved.
        args.putSerializable("bookingService", bookingService);
        args.putSerializable("groupPages", groupPages);
        args.putString("groupId", groupId);
        args.putInt("fragment_position", fragment_position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null activity means the system created this instance without setData, since plain
        // fields aren't restored, so the page is rebuilt from the arguments.
        if (activity == null && getArguments() != null) {
            // Casting requireActivity() throws ClassCastException if the host isn't a
            // GetQuoteActivity, and the list cast is unchecked, so a Bundle holding another type
            // only fails when an element is used.
            setData((GetQuoteActivity) requireActivity(), (NewBookingServices) getArguments().getSerializable("bookingService"),
                    (ArrayList<ContractorAttribute>) getArguments().getSerializable("groupPages"), getArguments().getString("groupId"),
                    getArguments().getInt("fragment_position"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (activity != null) {
            // Each link of the chain is checked, and any null leaves serviceRates unchanged, which
            // is null on a first creation.
            if (activity.bookingService != null) {
                if (activity.bookingService.getServicesObject() != null) {
                    if (activity.bookingService.getServicesObject().getServiceRates() != null) {
                        // A new ArrayList is built, so later changes to the adapter's list don't
                        // change the service object's list, although the ServiceRates elements are
                        // shared.
                        serviceRates = new ArrayList<>(activity.bookingService.getServicesObject().getServiceRates());
                    }
                }
            }
            if (groupPages != null) {
                // For each page attribute, every shared-map entry with the same attribute_id takes
                // this page's pager position. This walks all map values once per page attribute.
                for (ContractorAttribute contractorAttribute : groupPages) {
                    for (ContractorAttribute ca : activity.serviceAttributeHashMap.values()) {
                        if (contractorAttribute.getAttribute_id() == ca.getAttribute_id()) {
                            ca.setPosition_in_pager(contractorAttribute.getPosition_in_pager());
                        }
                    }

                    // Only attributes missing from the shared map are added, and they go in as a
                    // copy, so any entry the user has already filled in is kept.
                    if (activity.serviceAttributeHashMap.get(contractorAttribute.getAttribute_id()) == null) {
                        activity.serviceAttributeHashMap.put(contractorAttribute.getAttribute_id(), getInstanceContractorAttribute(contractorAttribute));
                    }
                    // contains compares with equals, so a page attribute already in the list isn't
                    // added twice when the view is rebuilt.
                    if (!contractorAttributes.contains(contractorAttribute)) {
                        contractorAttributes.add(contractorAttribute);
                    }
                }
            }
        }
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        viewLayout = inflater.inflate(R.layout.fragment_new_attribute, container, false);
        lv_new_attribute = viewLayout.findViewById(R.id.lv_new_attribute);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (activity != null) {
            // The adapter is built here only when the activity's position is 0; other pages keep a
            // list with no adapter until refresh calls setViewWithData.
            if (activity.position == 0) {
                setViewWithData();
            }
        }
    }

    /**
     * Each call builds a new adapter from the current contractorAttributes, serviceRates and VAT
     * values, passing this fragment along, and replaces any earlier adapter and its item state.
     */
    private void setViewWithData() {
        adapter = new NewAttributeFragmentAdapter(contractorAttributes, serviceRates, activity, vatName, vatValue, this);
        lv_new_attribute.setLayoutManager(new LinearLayoutManager(activity));
        lv_new_attribute.setAdapter(adapter);
    }

    /**
     * Both onAttach overloads only call super; the activity field is set by setData, not here.
     */
    @Override
    public void onAttach(Context context) {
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
     * Posts notifyDataSetChanged to the UI thread of MainApplication.sLastActivity, so it can be
     * called from any thread; with no adapter yet it does nothing, and failures are reported to
     * Crashlytics.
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
     * Asks the activity for a price using its booking service and attributesForSaving. The
     * callback stores the total in price and shows it in tv_total. When the result lists a price
     * for newContractorAttribute whose view type is Enum, dropdown, set or multiselect, it
     * forwards the whole response to getPriceValuesToAdapter; for other view types nothing is
     * forwarded.
     */
    public void setAttributePrice(TextView tv_total, TextView tv_price, ContractorAttribute newContractorAttribute, GetPriceValues getPriceValuesToAdapter) {
        activity.getPrice(activity.bookingService, activity.attributesForSaving, new GetPriceValues() {
            @Override
            public void getPriceValues(CustomerAttributesPricesResponse customerAttributesPricesResponse) {
                try {
                    // price is set before the UI post, and the Runnable reads the field when it
                    // runs, so it shows whatever total is stored at that moment.
                    price = customerAttributesPricesResponse.getTotal_price();
                    // With no last activity the text isn't updated, but the per-attribute
                    // forwarding below still runs.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tv_total != null) {
                                    tv_total.setText(price);
                                }
                            }
                        });
                    }
                    if (customerAttributesPricesResponse.getResult() != null) {
                        ArrayList<CustomerAttributesPricesResponse.AttributesPricesApp> attributes_prices_app = customerAttributesPricesResponse.getResult().getAttributes_prices_app();

                        if (attributes_prices_app != null && !attributes_prices_app.isEmpty()) {
                            // The loop doesn't stop at the first match, so if the result lists the
                            // same attribute_id twice, getPriceValuesToAdapter is called twice
                            // with the same response.
                            for (int i = 0; i < attributes_prices_app.size(); i++) {
                                if (newContractorAttribute.getAttribute_id() == attributes_prices_app.get(i).getAttribute_id()) {
                                    // Both case groups forward the response in the same way. A
                                    // view type outside these four does nothing, and a null view
                                    // type throws inside the switch and is caught by the outer
                                    // handler.
                                    switch (attributes_prices_app.get(i).getViewTypeContractor()) {
                                        case Enum:
                                        case dropdown:
                                            try {
                                                if (getPriceValuesToAdapter != null) {
                                                    getPriceValuesToAdapter.getPriceValues(customerAttributesPricesResponse);
                                                }
                                            } catch (Exception e) {
                                                // An exception from the adapter callback is reported
                                                // here, so the loop goes on to the remaining
                                                // entries.
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                            break;
                                        case set:
                                        case multiselect:
                                            try {
                                                if (getPriceValuesToAdapter != null) {
                                                    getPriceValuesToAdapter.getPriceValues(customerAttributesPricesResponse);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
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
     * Builds a new ContractorAttribute holding the scalar fields listed below, so editing the copy
     * in the shared map leaves the page's own object unchanged. The contractorServices reference
     * is shared, and the list of ContractorAttributeListValue isn't copied, so the copy holds
     * whatever a new ContractorAttribute holds for it.
     */
    private ContractorAttribute getInstanceContractorAttribute(ContractorAttribute contractorAttributeToCopy) {
        ContractorAttribute instanceContractorAttribute = new ContractorAttribute();

        instanceContractorAttribute.setContractor_attribute_default_value(contractorAttributeToCopy.getContractor_attribute_default_value());
        instanceContractorAttribute.setService_id(contractorAttributeToCopy.getService_id());
        instanceContractorAttribute.setAttribute_id(contractorAttributeToCopy.getAttribute_id());
        instanceContractorAttribute.setId(contractorAttributeToCopy.getId());
        instanceContractorAttribute.setContractor_is_readonly(contractorAttributeToCopy.getContractor_is_readonly());
        instanceContractorAttribute.setContractor_attribute_name(contractorAttributeToCopy.getContractor_attribute_name());
        instanceContractorAttribute.setContractor_attribute_type_id(contractorAttributeToCopy.getContractor_attribute_type_id());
        instanceContractorAttribute.setContractor_attribute_type(contractorAttributeToCopy.getContractor_attribute_type());
        instanceContractorAttribute.setContractor_extra_info(contractorAttributeToCopy.getContractor_extra_info());
        instanceContractorAttribute.setContractor_attribute_variable_name(contractorAttributeToCopy.getContractor_attribute_variable_name());
        instanceContractorAttribute.setContractor_is_price_attribute(contractorAttributeToCopy.getContractor_is_price_attribute());
        instanceContractorAttribute.setContractor_company_id(contractorAttributeToCopy.getContractor_company_id());
        instanceContractorAttribute.setContractor_is_list(contractorAttributeToCopy.getContractor_is_list());
        instanceContractorAttribute.setContractorServices(contractorAttributeToCopy.getContractorServices());
        instanceContractorAttribute.setCost(contractorAttributeToCopy.getCost());
        instanceContractorAttribute.setOrder(contractorAttributeToCopy.getOrder());
        instanceContractorAttribute.setIsMandatory(contractorAttributeToCopy.getIsMandatory());
        instanceContractorAttribute.setNew(contractorAttributeToCopy.isNew());
        instanceContractorAttribute.setMax(contractorAttributeToCopy.getMax());
        instanceContractorAttribute.setMin(contractorAttributeToCopy.getMin());
        instanceContractorAttribute.setTitle(contractorAttributeToCopy.getTitle());
        instanceContractorAttribute.setPosition_in_pager(contractorAttributeToCopy.getPosition_in_pager());

        return instanceContractorAttribute;
    }

    @Override
    public void onResume() {
        // The check runs on every resume, so returning to this page sets the arrow from the values
        // currently held in the shared map.
        super.onResume();
        try {
            // The next arrow stays visible only while every mandatory attribute of this page has a value
            boolean show_hide_next = true;
            if (groupPages != null) {

                for (ContractorAttribute ca : groupPages) {
                    try {
                        // The shared-map entry holds the user's current values, while ca from
                        // groupPages supplies the type and the option list; a missing entry is
                        // added as a copy first.
                        ContractorAttribute contractorAttribute = activity.serviceAttributeHashMap.get(ca.getAttribute_id());
                        if (contractorAttribute == null) {
                            activity.serviceAttributeHashMap.put(ca.getAttribute_id(), getInstanceContractorAttribute(ca));
                            contractorAttribute = activity.serviceAttributeHashMap.get(ca.getAttribute_id());
                        }
                        // A null type makes the switch throw; the inner catch reports it and the
                        // attribute counts as passing.
                        switch (ca.getContractor_attribute_type()) {
                            case Enum:
                            case dropdown:
                                // The check runs only when the page's option list is null or
                                // non-empty, so an attribute with an empty option list never hides
                                // the arrow.
                                if (ca.getContractorAttributeListValue() == null || (ca.getContractorAttributeListValue() != null && !ca.getContractorAttributeListValue().isEmpty())) {
                                    if (contractorAttribute != null && contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                        List<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                                        // Only the first stored value is tested. For example, a
                                        // mandatory dropdown whose first value is "" hides the
                                        // arrow, and one whose first value is "Large" leaves it
                                        // shown.
                                        ContractorAttributeListValue attribute = contractorAttributeListValues.get(0);
                                        if ((attribute.getAttribute_value() == null || attribute.getAttribute_value() != null && attribute.getAttribute_value().equalsIgnoreCase("")) && contractorAttribute.getIsMandatory() == 1) {
                                            show_hide_next = false;
                                        }
                                    } else if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                        show_hide_next = false;
                                    }
                                }
                                break;
                            case set:
                            case multiselect:
                                if (ca.getContractorAttributeListValue() == null || (ca.getContractorAttributeListValue() != null && !ca.getContractorAttributeListValue().isEmpty())) {
                                    // Index i is the option's position in the page's option list,
                                    // and it is marked true when any stored value equals that
                                    // option's value, ignoring case.
                                    SparseBooleanArray selected_sparseArray = new SparseBooleanArray();
                                    List<ContractorAttributeListValue> contractorAttributeListValues = ca.getContractorAttributeListValue() != null ? new ArrayList<ContractorAttributeListValue>(ca.getContractorAttributeListValue()) : new ArrayList<ContractorAttributeListValue>();
                                    if (contractorAttribute != null && contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                        // Example: with options A, B, C and stored values [b], the
                                        // array becomes 0 false, 1 true, 2 false, so isSelected
                                        // ends true.
                                        for (int i = 0; i < contractorAttributeListValues.size(); i++) {
                                            if (contractorAttribute.getContractorAttributeListValue() != null) {
                                                boolean is_ = false;
                                                ArrayList<ContractorAttributeListValue> contractorAttributeListValues_2 = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                                                for (int i2 = 0; i2 < contractorAttributeListValues_2.size(); i2++) {
                                                    ContractorAttributeListValue attribute = contractorAttributeListValues_2.get(i2);
                                                    // equalsIgnoreCase returns false for a null
                                                    // argument, so an option with a null value never
                                                    // counts as selected.
                                                    if (attribute.getAttribute_value() != null && attribute.getAttribute_value().equalsIgnoreCase(contractorAttributeListValues.get(i).getAttribute_value())) {
                                                        selected_sparseArray.put(i, true);
                                                        is_ = true;
                                                        break;
                                                    }
                                                }
                                                if (!is_) {
                                                    selected_sparseArray.put(i, false);
                                                }
                                            } else {
                                                selected_sparseArray.put(i, false);
                                            }
                                        }
                                        boolean isSelected = false;
                                        // Every key from 0 to size minus 1 was put above, so
                                        // reading by key i here covers each option exactly once.
                                        for (int i = 0; i < selected_sparseArray.size(); i++) {
                                            if (selected_sparseArray.get(i)) {
                                                isSelected = true;
                                                break;
                                            }
                                        }
                                        // Stored values that match none of the options count as no
                                        // selection; for example, a stored "D" against options A,
                                        // B, C hides the arrow on a mandatory attribute.
                                        if (contractorAttribute.getIsMandatory() == 1 && !isSelected) {
                                            show_hide_next = false;
                                        }
                                    } else if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                        show_hide_next = false;
                                    }
                                }
                                break;
                            case number:
                                // A null variable name throws here and is caught below, so the
                                // attribute counts as passing.
                                if (ca.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                    // For one_off charging, the quantity passes only if the
                                    // booking's selected rate id equals the id of one of the
                                    // service's rates, whether or not the attribute is mandatory;
                                    // a null rate list hides the arrow.
                                    if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                        // The cast throws ClassCastException if getServiceRates
                                        // returns a List that isn't an ArrayList; the inner catch
                                        // then treats the attribute as passing.
                                        ArrayList<ServiceRates> serviceRates = (ArrayList<ServiceRates>) activity.bookingService.getServicesObject().getServiceRates();
                                        show_hide_next = false;
                                        if (serviceRates != null) {
                                            for (int i = 0; i < serviceRates.size(); i++) {
                                                if (activity.bookingService.getSelectedServiceRateID() == serviceRates.get(i).getId()) {
                                                    show_hide_next = true;
                                                }
                                            }
                                        }
                                    } else {
                                        // For other charge types the quantity is checked only
                                        // while the booking size is 0; any other size passes.
                                        if (activity.bookingService.getSize() == 0) {
                                            if (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                                double default_value = 0;
                                                try {
                                                    // Commas are removed before parsing, so "1,500"
                                                    // reads as 1500 and passes, while "0" or a value
                                                    // that fails to parse leaves 0 and hides the arrow
                                                    // when mandatory.
                                                    default_value = CustomerUtils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value().replace(",",""));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if (default_value == 0) {
                                                    if (contractorAttribute.getIsMandatory() == 1) {
                                                        show_hide_next = false;
                                                    }
                                                }
                                            } else if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                                show_hide_next = false;
                                            }
                                        }
                                    }
                                } else {
                                    // Other number attributes fail only when mandatory and their
                                    // default value is null or empty.
                                    if (contractorAttribute == null || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() == null) || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase(""))) {
                                        if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                            show_hide_next = false;
                                        }
                                    }
                                }
                                break;
                            case checkbox:
                                // Any non-empty default passes, so "0" counts as filled just as
                                // "1" does.
                                if (contractorAttribute == null || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() == null) || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase(""))) {
                                    if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                        show_hide_next = false;
                                    }
                                }
                                break;
                            default:
                                if (contractorAttribute == null || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() == null) || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase(""))) {
                                    if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                        show_hide_next = false;
                                    }
                                }
                                break;
                        }

                        // The first failing attribute ends the loop, so later attributes are
                        // neither checked nor added to the shared map.
                        if (!show_hide_next) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            // The result goes to the activity; an exception before this point leaves the arrow as
            // it was and is reported by the outer catch.
            if (show_hide_next) {
                activity.showNextArrow();
            } else {
                activity.hideNextArrow();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Sets price attribute by attribute, then rebuilds the adapter. A filled attribute requests a
     * total from getPrice, and an empty one copies activity.tempTotalPrice. Each attribute
     * overwrites price, so the last attribute's branch wins unless a getPrice callback arrives
     * later. For example, a filled first attribute and an empty second leave tempTotalPrice in
     * place until that callback runs.
     */
    public void refresh() {
        try {
            // A null groupPages throws here and is caught below, so setViewWithData is skipped.
            for (ContractorAttribute ca : groupPages) {
                Log.i(TAG, "refresh " + ca.getContractor_attribute_name());

                switch (ca.getContractor_attribute_type()) {
                    case Enum:
                    case dropdown:
                    case set:
                    case multiselect:
                        // The list types look the attribute up in the booking service's own
                        // attribute list, not the shared map, and request a price only when that
                        // entry holds stored values.
                        for (ContractorAttribute contractorAttribute : bookingService.getServiceAttributeList()) {
                            if (contractorAttribute.getAttribute_id() == ca.getAttribute_id()) {
                                if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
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
                        // A checkbox counts as ticked only when the page attribute's own default
                        // is "1", ignoring case; the shared-map value isn't read here.
                        if (ca.getContractor_attribute_default_value() != null && ca.getContractor_attribute_default_value().equalsIgnoreCase("1")) {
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
                        // Any other type counts as filled when the page attribute's default value
                        // is non-empty.
                        if (ca.getContractor_attribute_default_value() != null && !ca.getContractor_attribute_default_value().isEmpty()) {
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
            // This is how pages other than position 0 get their adapter; it runs even when the
            // activity's position is 0, replacing the adapter built in onViewCreated.
            setViewWithData();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Long-press state that onTouch reads and resets when the finger is released.
     */
    public boolean isLongPressed;
    public Timer timer;
    public boolean isPriceAttribute;

    /**
     * Passes the event to the view's own onTouchEvent first, so normal press and click handling
     * still run, then returns true to consume it. On release or cancel after a long press it
     * clicks the activity's next button if a price attribute was pressed, then clears the flags
     * and stops any pending task and timer.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        view.onTouchEvent(event);
        if ((event.getAction() == MotionEvent.ACTION_UP) || event.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.i("NewAttribute", "onTouch OnLongClickListener isLongPressed " + isLongPressed + " isPriceAttribute" + isPriceAttribute);

            if (isLongPressed) {
                if (isPriceAttribute) {
                    // performClick runs fb_next's click listener as if the user had tapped it.
                    activity.fb_next.performClick();
                }
                isLongPressed = false;
                isPriceAttribute = false;
                try {
                    if (task != null) {
                        // The task and the timer are both cancelled and set to null, so a later
                        // long press starts with no scheduled work left over.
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
     * Scheduled work for the long press, cancelled and cleared by onTouch on release.
     */
    public TimerTask task;

    /**
     * Runs the same mandatory-field check as onResume, for calls made while the page is on screen.
     * There is no checkbox case, but default applies the same empty-default test, so the results
     * match. With no outer try, an exception from showNextArrow or hideNextArrow reaches the
     * caller.
     */
    public void showHideNextValidation() {
        // The next arrow stays visible only while every mandatory attribute of this page has a value
        boolean show_hide_next = true;
        if (groupPages != null) {
            for (ContractorAttribute ca : groupPages) {
                try {
                    // A missing shared-map entry is added as a copy of the page attribute, as in
                    // onResume, so later checks and the adapter find one.
                    ContractorAttribute contractorAttribute = activity.serviceAttributeHashMap.get(ca.getAttribute_id());
                    if (contractorAttribute == null) {
                        activity.serviceAttributeHashMap.put(ca.getAttribute_id(), getInstanceContractorAttribute(ca));
                        contractorAttribute = activity.serviceAttributeHashMap.get(ca.getAttribute_id());
                    }
                    switch (ca.getContractor_attribute_type()) {
                        case Enum:
                        case dropdown:
                            // The check runs when the page's option list is null or non-empty; an
                            // empty option list skips it, so that attribute never hides the arrow.
                            if (ca == null || (ca != null && ca.getContractorAttributeListValue() == null) || (ca != null && ca.getContractorAttributeListValue() != null && !ca.getContractorAttributeListValue().isEmpty())) {
                                if (contractorAttribute != null && contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                    List<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                                    // As in onResume, only the first stored value decides whether
                                    // a mandatory dropdown counts as filled.
                                    ContractorAttributeListValue attribute = contractorAttributeListValues.get(0);
                                    if ((attribute.getAttribute_value() == null || attribute.getAttribute_value() != null && attribute.getAttribute_value().equalsIgnoreCase("")) && contractorAttribute.getIsMandatory() == 1) {
                                        show_hide_next = false;
                                    }
                                } else if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                    show_hide_next = false;
                                }
                            }
                            break;
                        case set:
                        case multiselect:
                            if (ca == null || (ca != null && ca.getContractorAttributeListValue() == null) || (ca != null && ca.getContractorAttributeListValue() != null && !ca.getContractorAttributeListValue().isEmpty())) {
                                SparseBooleanArray selected_sparseArray = new SparseBooleanArray();
                                List<ContractorAttributeListValue> contractorAttributeListValues = ca.getContractorAttributeListValue() != null ? new ArrayList<ContractorAttributeListValue>(ca.getContractorAttributeListValue()) : new ArrayList<ContractorAttributeListValue>();
                                if (contractorAttribute != null && contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                                    // Marks option i true when any stored value matches its value,
                                    // ignoring case; options A, B, C with stored [c] give only
                                    // index 2 true.
                                    for (int i = 0; i < contractorAttributeListValues.size(); i++) {
                                        if (contractorAttribute.getContractorAttributeListValue() != null) {
                                            boolean is_ = false;
                                            ArrayList<ContractorAttributeListValue> contractorAttributeListValues_2 = new ArrayList<>(contractorAttribute.getContractorAttributeListValue());
                                            for (int i2 = 0; i2 < contractorAttributeListValues_2.size(); i2++) {
                                                ContractorAttributeListValue attribute = contractorAttributeListValues_2.get(i2);
                                                if (attribute.getAttribute_value() != null && attribute.getAttribute_value().equalsIgnoreCase(contractorAttributeListValues.get(i).getAttribute_value())) {
                                                    selected_sparseArray.put(i, true);
                                                    is_ = true;
                                                    break;
                                                }
                                            }
                                            if (!is_) {
                                                selected_sparseArray.put(i, false);
                                            }
                                        } else {
                                            selected_sparseArray.put(i, false);
                                        }
                                    }
                                    boolean isSelected = false;
                                    for (int i = 0; i < selected_sparseArray.size(); i++) {
                                        if (selected_sparseArray.get(i)) {
                                            isSelected = true;
                                            break;
                                        }
                                    }
                                    // Stored values that match none of the options leave
                                    // isSelected false, which hides the arrow on a mandatory
                                    // attribute.
                                    if (contractorAttribute.getIsMandatory() == 1 && !isSelected) {
                                        show_hide_next = false;
                                    }
                                } else if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                    show_hide_next = false;
                                }
                            }
                            break;
                        case number:
                            if (ca.getContractor_attribute_variable_name().equalsIgnoreCase("quantity")) {
                                // For one_off charging the arrow shows only if the selected rate
                                // id is among the service's rates; a null rate list hides it.
                                if (activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                                    ArrayList<ServiceRates> serviceRates = (ArrayList<ServiceRates>) activity.bookingService.getServicesObject().getServiceRates();
                                    show_hide_next = false;
                                    if (serviceRates != null) {
                                        for (int i = 0; i < serviceRates.size(); i++) {
                                            if (activity.bookingService.getSelectedServiceRateID() == serviceRates.get(i).getId()) {
                                                show_hide_next = true;
                                            }
                                        }
                                    }
                                } else {
                                    // A nonzero booking size passes; at size 0 a default that
                                    // parses to 0 or fails to parse hides the arrow when
                                    // mandatory.
                                    if (activity.bookingService.getSize() == 0) {
                                        if (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() != null && !contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("")) {
                                            double default_value = 0;
                                            try {
                                                default_value = CustomerUtils.tokenizeNumber(contractorAttribute.getContractor_attribute_default_value().replace(",", ""));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (default_value == 0) {
                                                if (contractorAttribute.getIsMandatory() == 1) {
                                                    show_hide_next = false;
                                                }
                                            }
                                        } else if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                            show_hide_next = false;
                                        }
                                    }
                                }
                            } else {
                                // Other number attributes fail only when mandatory and their
                                // default value is null or empty.
                                if (contractorAttribute == null || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() == null) || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase(""))) {
                                    if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                        show_hide_next = false;
                                    }
                                }
                            }
                            break;
                        default:
                            // Checkboxes also land here, so any non-empty default, "0" included,
                            // counts as filled.
                            if (contractorAttribute == null || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() == null) || (contractorAttribute != null && contractorAttribute.getContractor_attribute_default_value() != null && contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase(""))) {
                                if (contractorAttribute != null && contractorAttribute.getIsMandatory() == 1) {
                                    show_hide_next = false;
                                }
                            }
                            break;
                    }

                    // The first failing attribute stops the loop; an exception caught below counts
                    // that attribute as passing.
                    if (!show_hide_next) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        // Unlike onResume, this runs outside any try, so a null activity throws here to the
        // caller.
        if (show_hide_next) {
            activity.showNextArrow();
        } else {
            activity.hideNextArrow();
        }
    }
}
