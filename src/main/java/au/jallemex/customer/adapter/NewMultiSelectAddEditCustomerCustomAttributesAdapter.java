/*
 * Shows the list values of one ContractorAttribute as toggle chips that allow several selections.
 * A value whose getIs_cancel_others() is 1 is exclusive. Two SparseBooleanArrays hold a selected
 * flag and an enabled flag for each position. The constructor builds both from the attribute's
 * selected list. When an exclusive value is selected it stays the only selection and every other
 * chip is disabled. Taps toggle a chip: picking an exclusive value clears and disables the rest,
 * and any other toggle re-enables all chips. Each change posts a full redraw.
 */
package au.jallemex.customer.adapter;

import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.zenin.app.R;

import java.util.ArrayList;

public class NewMultiSelectAddEditCustomerCustomAttributesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final int ITEM_VIEW = 0;
    private ContractorAttribute contractorAttribute;
    private TextView tv_error;
    private ArrayList<ContractorAttributeListValue> contractorAttributeListValues;
    private ArrayList<ContractorAttributeListValue> selectedContractorAttributeListValues;
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();
    /**
     * Enabled flag per position, passed to the chip container's setEnabled during binding. A
     * disabled view delivers no clicks, so this is what stops taps on the other chips while an
     * exclusive value is chosen.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanIsEnabledArray = new SparseBooleanArray();

    NewMultiSelectAddEditCustomerCustomAttributesAdapter(ContractorAttribute contractorAttribute, TextView tv_error) {
        this.contractorAttribute = contractorAttribute;
        this.contractorAttributeListValues = (ArrayList) contractorAttribute.getContractorAttributeListValue();
        this.selectedContractorAttributeListValues = (ArrayList) contractorAttribute.getContractorAttributeSelectedListValue();
        this.tv_error = tv_error;
        // cancel_id is overwritten by every exclusive value found, so with exclusive values
        // selected at positions 1 and 3, position 3 is the one kept.
        boolean isDisable = false;
        int cancel_id = 0;
        for (int i = 0; i < contractorAttributeListValues.size(); i++) {
            AttributeListValueSparseBooleanArray.put(i, false);
            for (int j = 0; j < selectedContractorAttributeListValues.size(); j++) {
                if (selectedContractorAttributeListValues.contains(contractorAttributeListValues.get(i))) {
                    AttributeListValueSparseBooleanArray.put(i, true);

                    if (contractorAttributeListValues.get(i).getIs_cancel_others() == 1) {
                        isDisable = true;
                        cancel_id = i;
                    }

                    break;
                }
            }
        }
        // An exclusive value keeps only itself selected, so the other values are also removed from
        // the attribute's selected list.
        if (isDisable) {
            // Example: values [A, B, C] with B exclusive and a selected list [A, B] give selected
            // flags false, true, false, enabled flags false, true, false, and a selected list [B].
            for (int i = 0; i < contractorAttributeListValues.size(); i++) {
                if (i != cancel_id) {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                    AttributeListValueSparseBooleanArray.put(i, false);
                    selectedContractorAttributeListValues.remove(contractorAttributeListValues.get(i));
                } else {
                    AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                    AttributeListValueSparseBooleanArray.put(i, true);
                }
            }
        } else {
            // With no exclusive value selected, every chip starts enabled.
            for (int i = 0; i < contractorAttributeListValues.size(); i++) {
                AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.attribute_item_new_multi_check_box, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;
        ContractorAttributeListValue model = (ContractorAttributeListValue) ((ArrayList) contractorAttribute.getContractorAttributeListValue()).get(position);
        viewHolder.tv_attribute_name.setText(model.getAttribute_value());

        viewHolder.ll_container.setEnabled(AttributeListValueSparseBooleanIsEnabledArray.get(position));

        // Colours depend only on the selected flag, so a disabled chip looks the same as an
        // unselected one.
        setChecked(AttributeListValueSparseBooleanArray.get(position), AttributeListValueSparseBooleanIsEnabledArray.get(position), viewHolder);

        viewHolder.ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current selected flag decides whether this tap removes or adds the value.
                if (AttributeListValueSparseBooleanArray.get(position)) {
                    NewMultiSelectAddEditCustomerCustomAttributesAdapter.this.setSelectedIndex(position, false, viewHolder);
                } else {
                    NewMultiSelectAddEditCustomerCustomAttributesAdapter.this.setSelectedIndex(position, true, viewHolder);
                }
            }
        });
    }

    private void setChecked(boolean isSelected, boolean isEnable, ItemViewHolder holder) {
        if (isSelected) {
            holder.ll_container.setBackground(ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.btn_bule_selected));
            holder.tv_attribute_name.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_white));
        } else {
            holder.ll_container.setBackground(ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.btn_gray_border));
            holder.tv_attribute_name.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        }
    }

    private void setSelectedIndex(int position, boolean isAdd, ItemViewHolder viewHolder) {
        if (isAdd) {
            // Exclusive add: the selected list becomes just this value, and the early return skips
            // the re-enable loop so the other chips stay disabled.
            if (((ContractorAttributeListValue) ((ArrayList) contractorAttribute.getContractorAttributeListValue()).get(position)).getIs_cancel_others() == 1) {
                ContractorAttributeListValue model = (ContractorAttributeListValue) ((ArrayList) contractorAttribute.getContractorAttributeListValue()).get(position);
                contractorAttribute.getContractorAttributeSelectedListValue().clear();
                contractorAttribute.getContractorAttributeSelectedListValue().add(model);
                AttributeListValueSparseBooleanArray.put(position, true);

                for (int i = 0; i < contractorAttributeListValues.size(); i++) {
                    if (i != position) {
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, false);
                        AttributeListValueSparseBooleanArray.put(i, false);
                    } else {
                        AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
                        AttributeListValueSparseBooleanArray.put(i, true);
                    }
                }

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        NewMultiSelectAddEditCustomerCustomAttributesAdapter.this.notifyDataSetChanged();
                    }
                });
                return;
            }
            // The contains check keeps a value from being added twice; the flag is set only when
            // the value goes in.
            if (!contractorAttribute.getContractorAttributeSelectedListValue().contains(((ArrayList) contractorAttribute.getContractorAttributeListValue()).get(position))) {
                ContractorAttributeListValue model = (ContractorAttributeListValue) ((ArrayList) contractorAttribute.getContractorAttributeListValue()).get(position);
                contractorAttribute.getContractorAttributeSelectedListValue().add(model);
                AttributeListValueSparseBooleanArray.put(position, true);
            }
        } else {
            // Deselecting removes the value by equals. Deselecting the exclusive value is the only
            // tap possible while it is chosen, and it then falls through to re-enable every chip.
            ContractorAttributeListValue model = (ContractorAttributeListValue) ((ArrayList) contractorAttribute.getContractorAttributeListValue()).get(position);
            contractorAttribute.getContractorAttributeSelectedListValue().remove(model);
            AttributeListValueSparseBooleanArray.put(position, false);
        }
        // Reached after any non-exclusive add or any removal, so every chip becomes tappable
        // again.
        for (int i = 0; i < contractorAttributeListValues.size(); i++) {
            AttributeListValueSparseBooleanIsEnabledArray.put(i, true);
        }
        // The redraw is posted to the current thread's looper, so it runs after the click handler
        // returns and rebinds every chip with the new flags.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                NewMultiSelectAddEditCustomerCustomAttributesAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // The count is read from the attribute on each call, while both flag arrays were sized
        // from the list cached in the constructor.
        return contractorAttribute.getContractorAttributeListValue().size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions.
        return (long) position;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tv_attribute_name;
        ViewGroup ll_container;

        private ItemViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.tv_attribute_name = (TextView) itemView.findViewById(R.id.tv_attribute_name);
            this.ll_container = (ViewGroup) itemView.findViewById(R.id.ll_container);
        }
    }
}
