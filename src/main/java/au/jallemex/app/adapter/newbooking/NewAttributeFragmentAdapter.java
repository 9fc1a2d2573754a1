/*
 * Builds the input rows for one page of quote attributes. The page's attribute definitions come
 * from the constructor, while each row's answer is the copy in activity.serviceAttributeHashMap
 * with the same attribute id. Binding resets the recycled row, then one bind method per input kind
 * restores the stored answer and attaches listeners afterwards, so restoring never counts as an
 * edit. Every user change writes the answer, or the chosen rate into bookingService. It then calls
 * answered(), which has the fragment check its next button and recompute the total price.
 */
package au.jallemex.app.adapter.newbooking;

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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per attribute of a quote page, its input chosen by the attribute type: a text or number
 * field, a dropdown, checkboxes for set/multiselect, one checkbox, or (quantity of a one-off
 * service with rates) a dropdown of the rates. Each answer goes into the activity's copy of the
 * attribute, then the page's "next" and the total price are worked out again.
 */
public class NewAttributeFragmentAdapter extends RecyclerView.Adapter<NewAttributeFragmentAdapter.Holder> {
    /**
     * These are definitions only. Answers are read and written through the activity's map, which
     * must hold an entry for every attribute of the checkbox, text, dropdown and multiselect
     * kinds, because those paths use the answer without a null check.
     */
    private final ArrayList<ContractorAttribute> attributes;
    private final ArrayList<ServiceRates> serviceRates;
    private final GetQuoteActivity activity;
    private final String vatName;
    private final double vatValue;
    private final NewAttributeFragment fragment;

    public NewAttributeFragmentAdapter(ArrayList<ContractorAttribute> attributes, ArrayList<ServiceRates> serviceRates, GetQuoteActivity activity,
                                       String vatName, double vatValue, NewAttributeFragment fragment) {
        this.attributes = attributes;
        this.serviceRates = serviceRates;
        this.activity = activity;
        this.vatName = vatName;
        this.vatValue = vatValue;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_attribute, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ContractorAttribute attribute = attributes.get(position);
        ContractorAttribute answer = activity.serviceAttributeHashMap.get(attribute.getAttribute_id());
        holder.tv_attribute_name.setText(attribute.getContractor_attribute_name() + (attribute.getIsMandatory() == 1 ? " *" : ""));
        // Holders are recycled across attribute types. Every input is hidden first, and each
        // branch shows only its own.
        holder.et_attribute_value.setVisibility(View.GONE);
        holder.sp_attribute_value.setVisibility(View.GONE);
        holder.ll_attribute_values.setVisibility(View.GONE);
        holder.cb_attribute_value.setVisibility(View.GONE);
        holder.tv_attribute_vat.setVisibility(View.GONE);
        // The previous row's watcher is detached before anything is set. Otherwise the setText in
        // bindText would fire it and write this row's value into another attribute's answer.
        if (holder.watcher != null) {
            holder.et_attribute_value.removeTextChangedListener(holder.watcher);
            holder.watcher = null;
        }
        // Enum and dropdown share the spinner, and set and multiselect share the checkbox list.
        // imagepicker shows no input, and every other type goes to the default branch.
        switch (attribute.getContractor_attribute_type()) {
            case Enum:
            case dropdown:
                bindDropdown(holder, attribute, answer);
                break;
            case set:
            case multiselect:
                bindMultiSelect(holder, attribute, answer);
                break;
            case checkbox:
                holder.cb_attribute_value.setVisibility(View.VISIBLE);
                // The listener is cleared before setChecked, so restoring the stored state is not
                // taken for a change. Only the value "1" shows as checked; any other value,
                // including null, shows unchecked.
                holder.cb_attribute_value.setOnCheckedChangeListener(null);
                holder.cb_attribute_value.setChecked("1".equals(answer.getContractor_attribute_default_value()));
                holder.cb_attribute_value.setOnCheckedChangeListener((button, checked) -> {
                    answer.setContractor_attribute_default_value(checked ? "1" : "0");
                    answered(attribute);
                });
                break;
            case imagepicker:
                break;
            default:
                // The quantity of a one_off service with rates is picked from the rates instead of
                // being typed. The choice is then stored in bookingService and not in the answer.
                if ("quantity".equalsIgnoreCase(attribute.getContractor_attribute_variable_name())
                        && activity.bookingService.getChargeBY() == ContractorServices.ChargeBY.one_off && !serviceRates.isEmpty()) {
                    bindRates(holder, attribute);
                } else {
                    bindText(holder, attribute, answer);
                }
                break;
        }
    }

    private void bindText(Holder holder, ContractorAttribute attribute, ContractorAttribute answer) {
        // The size and number types get a decimal number keyboard; all other types get plain text.
        boolean isNumber = attribute.getContractor_attribute_type() == ContractorAttribute.ViewTypeContractor.size
                || attribute.getContractor_attribute_type() == ContractorAttribute.ViewTypeContractor.number;
        holder.et_attribute_value.setVisibility(View.VISIBLE);
        holder.et_attribute_value.setInputType(isNumber ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
        holder.et_attribute_value.setEnabled(attribute.getContractor_is_readonly() != 1);
        holder.et_attribute_value.setText(answer.getContractor_attribute_default_value());
        // The label is vatName, a space, vatValue formatted by Utils.precision3, and a percent
        // sign. It appears only for the price attribute and only when a VAT name was given.
        if ("price".equalsIgnoreCase(attribute.getContractor_attribute_variable_name()) && vatName != null) {
            holder.tv_attribute_vat.setVisibility(View.VISIBLE);
            holder.tv_attribute_vat.setText(vatName + " " + Utils.precision3.format(vatValue) + "%");
        }
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                answer.setContractor_attribute_default_value(s.toString());
                // Quantity is also copied into bookingService as a number parsed by
                // Utils.ParseDouble.
                if ("quantity".equalsIgnoreCase(attribute.getContractor_attribute_variable_name())) {
                    activity.bookingService.setSize(Utils.ParseDouble(s.toString()));
                }
                answered(attribute);
            }
        };
        holder.et_attribute_value.addTextChangedListener(holder.watcher);
    }

    private void bindDropdown(Holder holder, ContractorAttribute attribute, ContractorAttribute answer) {
        // Position 0 is the "select" placeholder, so value i sits at spinner position i + 1. Only
        // the first stored value is matched. For example, values A, B, C with stored B give
        // [select, A, B, C] and selected 2; with no match, selected stays 0.
        List<ContractorAttributeListValue> values = new ArrayList<>(attribute.getContractorAttributeListValue());
        List<String> names = new ArrayList<>();
        names.add(activity.getString(R.string.new_booking_select));
        int selected = 0;
        for (ContractorAttributeListValue value : values) {
            names.add(value.getAttribute_value());
            if (answer.getContractorAttributeListValue() != null && !answer.getContractorAttributeListValue().isEmpty()
                    && value.getAttribute_value().equals(answer.getContractorAttributeListValue().iterator().next().getAttribute_value())) {
                selected = names.size() - 1;
            }
        }
        setSpinner(holder, names, selected, position -> {
            ArrayList<ContractorAttributeListValue> chosen = new ArrayList<>();
            // Choosing the placeholder stores an empty list, not null.
            if (position > 0) {
                chosen.add(values.get(position - 1));
            }
            answer.setContractorAttributeListValue(chosen);
            answered(attribute);
        });
    }

    private void bindRates(Holder holder, ContractorAttribute attribute) {
        List<String> names = new ArrayList<>();
        names.add(activity.getString(R.string.new_booking_select));
        int selected = 0;
        for (ServiceRates rate : serviceRates) {
            names.add(rate.getName());
            // The current rate is found by id. Choosing the placeholder stores 0 as the rate id.
            if (rate.getId() == activity.bookingService.getSelectedServiceRateID()) {
                selected = names.size() - 1;
            }
        }
        setSpinner(holder, names, selected, position -> {
            activity.bookingService.setSelectedServiceRateID(position > 0 ? serviceRates.get(position - 1).getId() : 0);
            answered(attribute);
        });
    }

    private void setSpinner(Holder holder, List<String> names, int selected, OnChoice onChoice) {
        holder.sp_attribute_value.setVisibility(View.VISIBLE);
        // The listener is detached before the adapter and selection change, so those changes reach
        // no older listener.
        holder.sp_attribute_value.setOnItemSelectedListener(null);
        holder.sp_attribute_value.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item, names));
        holder.sp_attribute_value.setSelection(selected, false);
        holder.sp_attribute_value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // last starts at the shown position, so a callback for that same position is ignored
            // and only a different choice reaches onChoice.
            int last = selected;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != last) {
                    last = position;
                    onChoice.choose(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void bindMultiSelect(Holder holder, ContractorAttribute attribute, ContractorAttribute answer) {
        holder.ll_attribute_values.setVisibility(View.VISIBLE);
        // A recycled holder can still carry another row's boxes, so they are removed before new
        // ones are added.
        holder.ll_attribute_values.removeAllViews();
        List<ContractorAttributeListValue> values = new ArrayList<>(attribute.getContractorAttributeListValue());
        List<CheckBox> boxes = new ArrayList<>();
        for (ContractorAttributeListValue value : values) {
            CheckBox box = new CheckBox(activity);
            box.setText(value.getAttribute_value());
            if (answer.getContractorAttributeListValue() != null) {
                for (ContractorAttributeListValue chosen : answer.getContractorAttributeListValue()) {
                    // A box ends up checked if its value equals any stored value. The OR keeps a
                    // later non-matching value from unchecking it. The listener is attached only
                    // afterwards, so restoring the state does not fire it.
                    box.setChecked(box.isChecked() || value.getAttribute_value().equals(chosen.getAttribute_value()));
                }
            }
            // The whole choice is rebuilt from every box in value order, not changed by one entry.
            // For example, ticking the first and third of A, B, C stores [A, C]. All boxes are in
            // the list by the time a user can click.
            box.setOnCheckedChangeListener((button, checked) -> {
                ArrayList<ContractorAttributeListValue> chosen = new ArrayList<>();
                for (int i = 0; i < boxes.size(); i++) {
                    if (boxes.get(i).isChecked()) {
                        chosen.add(values.get(i));
                    }
                }
                answer.setContractorAttributeListValue(chosen);
                answered(attribute);
            });
            boxes.add(box);
            holder.ll_attribute_values.addView(box);
        }
    }

    /**
     * Runs after every change: the fragment checks its next button again, then writes the
     * recomputed total into activity.tv_total_price.
     */
    private void answered(ContractorAttribute attribute) {
        fragment.showHideNextValidation();
        fragment.setAttributePrice(activity.tv_total_price, null, attribute, null);
    }

    @Override
    public int getItemCount() {
        return attributes.size();
    }

    private interface OnChoice {
        void choose(int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tv_attribute_name, tv_attribute_vat;
        final EditText et_attribute_value;
        final Spinner sp_attribute_value;
        final LinearLayout ll_attribute_values;
        final CheckBox cb_attribute_value;
        /**
         * Kept so the next bind of this holder can detach it before reuse.
         */
        TextWatcher watcher;

        Holder(View itemView) {
            super(itemView);
            tv_attribute_name = itemView.findViewById(R.id.tv_attribute_name);
            tv_attribute_vat = itemView.findViewById(R.id.tv_attribute_vat);
            et_attribute_value = itemView.findViewById(R.id.et_attribute_value);
            sp_attribute_value = itemView.findViewById(R.id.sp_attribute_value);
            ll_attribute_values = itemView.findViewById(R.id.ll_attribute_values);
            cb_attribute_value = itemView.findViewById(R.id.cb_attribute_value);
        }
    }
}
