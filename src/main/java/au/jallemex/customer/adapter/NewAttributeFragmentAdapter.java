/*
 * Binds a quote page's attributes to recycled rows, each showing one input picked by the
 * attribute's type. Inputs write into the answer object the activity keeps per attribute id, not
 * into the listed attribute; the rate spinner writes to the booking service instead. Choice lists
 * are the one case where the selection is read from the listed attribute and then copied into the
 * answer. Every change, from any input, ends in answered(), which has the fragment re-price the
 * row and re-check the page. Because holders are reused, each bind first hides all inputs and
 * detaches the previous text and check listeners before wiring new ones.
 */
package au.jallemex.customer.adapter;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.customer.activity.GetQuoteActivity;
import au.jallemex.customer.dialog.ExtraInfoDialog;
import au.jallemex.customer.fragment.NewAttributeFragment;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

/**
 * One row per attribute of a quote page, answered by its type: a number (the quantity of a
 * service charged one-off with rates is a choice of rate), a check box, a single or multiple
 * choice of its values, or a text. Each answer goes into the activity's copy of the attribute;
 * then the price is asked again and the page's "next" re-checked.
 */
public class NewAttributeFragmentAdapter extends RecyclerView.Adapter<NewAttributeFragmentAdapter.ItemViewHolder> {
    /**
     * The attributes listed on the page, one row each in this order; the bind position indexes
     * this list, and getItemCount is its size.
     */
    private final ArrayList<ContractorAttribute> attributes;
    /**
     * Rates offered for the booked service, in the same order as the spinner's entries, so a
     * spinner position picks the rate at that index.
     */
    private final ArrayList<ServiceRates> serviceRates;
    private final GetQuoteActivity activity;
    private final NewAttributeFragment fragment;

    public NewAttributeFragmentAdapter(ArrayList<ContractorAttribute> attributes, ArrayList<ServiceRates> serviceRates, GetQuoteActivity activity,
                                       String vatName, double vatValue, NewAttributeFragment fragment) {
        this.attributes = attributes;
        // A null list becomes empty, so the isEmpty check in the number case and the loop in
        // showRates never meet null.
        this.serviceRates = serviceRates != null ? serviceRates : new ArrayList<>();
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_new_attribute, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ContractorAttribute ca = attributes.get(position);
        // The answer is looked up by attribute id, so the map must hold an entry for every listed
        // attribute: check-box and text rows read it while binding, and every listener writes to
        // it.
        ContractorAttribute answer = activity.serviceAttributeHashMap.get(ca.getAttribute_id());
        // A mandatory flag of 1 adds a star, so a name "Rooms" shows as "Rooms *"; any other value
        // shows the bare name.
        holder.tv_attribute_name.setText(ca.getIsMandatory() == 1 ? ca.getContractor_attribute_name() + " *" : ca.getContractor_attribute_name());
        // The info link appears only for non-null, non-empty text, and tapping it opens that text
        // in ExtraInfoDialog.
        boolean hasInfo = ca.getContractor_extra_info() != null && !ca.getContractor_extra_info().isEmpty();
        holder.tv_info.setVisibility(hasInfo ? View.VISIBLE : View.GONE);
        holder.tv_info.setOnClickListener(v -> ExtraInfoDialog.getInstance(ca.getContractor_extra_info())
                .show(activity.getSupportFragmentManager(), "ExtraInfoDialog"));
        // A recycled holder may still show the input of the attribute it held before, so all four
        // are hidden and only the one this type needs is shown again.
        holder.et_value.setVisibility(View.GONE);
        holder.cb_value.setVisibility(View.GONE);
        holder.sp_rates.setVisibility(View.GONE);
        holder.rv_values.setVisibility(View.GONE);
        // The old watcher writes to the previous attribute's answer; if it stayed attached,
        // setText in showText would fire it and put this row's value into that other answer.
        if (holder.watcher != null) {
            holder.et_value.removeTextChangedListener(holder.watcher);
            holder.watcher = null;
        }
        // Cleared for the same reason: setChecked below would otherwise fire the previous row's
        // listener.
        holder.cb_value.setOnCheckedChangeListener(null);
        switch (ca.getContractor_attribute_type()) {
            case Enum:
            case dropdown:
            case set:
            case multiselect:
                // Set and multiselect attributes get the multi-choice list; Enum and dropdown get
                // the single-choice list.
                RecyclerView.Adapter<?> values = ca.getContractor_attribute_type() == ContractorAttribute.ViewTypeContractor.set
                        || ca.getContractor_attribute_type() == ContractorAttribute.ViewTypeContractor.multiselect
                        ? new NewMultiSelectAddEditCustomerCustomAttributesAdapter(ca, null)
                        : new NewDropDownCustomerCustomFieldsAdapter(ca, null);
                // Whenever the values list reports a change to all its data, the attribute's
                // current selection is copied into a new list on the answer, so the answer keeps
                // its own list, and the row is re-priced.
                values.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        answer.setContractorAttributeListValue(new ArrayList<>(ca.getContractorAttributeSelectedListValue()));
                        answered(holder, answer);
                    }
                });
                holder.rv_values.setLayoutManager(new LinearLayoutManager(activity));
                holder.rv_values.setAdapter(values);
                holder.rv_values.setVisibility(View.VISIBLE);
                break;
            case checkbox:
                // The box is checked only when the stored value is exactly "1"; null, "0" or any
                // other text leaves it unchecked.
                holder.cb_value.setChecked("1".equals(answer.getContractor_attribute_default_value()));
                holder.cb_value.setVisibility(View.VISIBLE);
                holder.cb_value.setOnCheckedChangeListener((button, checked) -> {
                    // The answer stores "1" when checked and "0" when unchecked.
                    answer.setContractor_attribute_default_value(checked ? "1" : "0");
                    answered(holder, answer);
                });
                break;
            // A textView attribute shows only its name and info link, with no input.
            case textView:
                break;
            case number:
            case size:
                // The rates spinner replaces the number field only when all three hold: the
                // variable name is "quantity" in any case, the charge is one-off, and there is at
                // least one rate. Otherwise a "Quantity" attribute falls through to the decimal
                // field.
                if ("quantity".equalsIgnoreCase(ca.getContractor_attribute_variable_name())
                        && activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off && !serviceRates.isEmpty()) {
                    showRates(holder, answer);
                    break;
                }
                // Digits with a decimal point, so a value like 2.5 can be typed.
                holder.et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                showText(holder, ca, answer);
                break;
            default:
                // long_text gets a multi-line field; every other type that reaches default gets a
                // single-line one.
                holder.et_value.setInputType(ca.getContractor_attribute_type() == ContractorAttribute.ViewTypeContractor.long_text
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT);
                showText(holder, ca, answer);
                break;
        }
    }

    private void showText(ItemViewHolder holder, ContractorAttribute ca, ContractorAttribute answer) {
        // The text is set before the watcher is attached below, so filling in the stored value
        // does not count as a new answer.
        holder.et_value.setText(answer.getContractor_attribute_default_value());
        // Read-only attributes (any flag other than 0) show their value but cannot be edited.
        holder.et_value.setEnabled(ca.getContractor_is_readonly() == 0);
        holder.et_value.setVisibility(View.VISIBLE);
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The raw text is stored as the answer, even when it is empty.
                answer.setContractor_attribute_default_value(s.toString());
                // A quantity typed by hand also becomes the booking service's size: typing "3"
                // sets the size to 3.0.
                if ("quantity".equalsIgnoreCase(ca.getContractor_attribute_variable_name())) {
                    activity.bookingService.setSize(CustomerUtils.ParseDouble(s.toString()));
                }
                answered(holder, answer);
            }
        };
        // The watcher is kept on the holder so the next bind can remove it.
        holder.et_value.addTextChangedListener(holder.watcher);
    }

    /**
     * The service's rates to choose from; the choice is the booking service's rate.
     */
    private void showRates(ItemViewHolder holder, ContractorAttribute answer) {
        // selected starts at 0, so when no rate id matches the booking service's chosen rate, the
        // spinner shows the first rate. With rate ids 4 and 7 and chosen id 7, position 1 is
        // selected.
        ArrayList<String> names = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < serviceRates.size(); i++) {
            names.add(serviceRates.get(i).getName());
            if (serviceRates.get(i).getId() == activity.bookingService.getSelectedServiceRateID()) {
                selected = i;
            }
        }
        holder.sp_rates.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item, names));
        holder.sp_rates.setSelection(selected);
        holder.sp_rates.setVisibility(View.VISIBLE);
        holder.sp_rates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen rate is stored on the booking service, not on the answer; the answer
                // is passed only so this row is re-priced.
                activity.bookingService.setSelectedServiceRateID(serviceRates.get(position).getId());
                answered(holder, answer);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void answered(ItemViewHolder holder, ContractorAttribute answer) {
        // Hands the fragment the activity's total-price view, this row's price view and the
        // answer, then has the fragment re-check whether the page can move on.
        fragment.setAttributePrice(activity.tv_total_price, holder.tv_price, answer, null);
        fragment.showHideNextValidation();
    }

    @Override
    public int getItemCount() {
        return attributes.size();
    }

    /**
     * Holds a row's views, looked up once when the row is created; watcher is the only field that
     * changes between binds.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView tv_attribute_name, tv_info, tv_price;
        final EditText et_value;
        final CheckBox cb_value;
        final Spinner sp_rates;
        final RecyclerView rv_values;
        TextWatcher watcher;

        ItemViewHolder(View view) {
            super(view);
            tv_attribute_name = view.findViewById(R.id.tv_attribute_name);
            tv_info = view.findViewById(R.id.tv_info);
            tv_price = view.findViewById(R.id.tv_price);
            et_value = view.findViewById(R.id.et_value);
            cb_value = view.findViewById(R.id.cb_value);
            sp_rates = view.findViewById(R.id.sp_rates);
            rv_values = view.findViewById(R.id.rv_values);
        }
    }
}
