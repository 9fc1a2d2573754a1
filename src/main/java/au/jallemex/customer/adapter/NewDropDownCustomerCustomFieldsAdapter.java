/*
 * Shows the list values of one ContractorAttribute as chips and lets a tap select a single value.
 * Initial highlights come from the attribute's selected list. Per-position flags in a
 * SparseBooleanArray then decide each chip's colours. A tap clears the attribute's selected list,
 * adds only the tapped value, updates the flags and posts a full redraw. Inflation and colours use
 * MainApplication.sLastActivity rather than the parent's context.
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

public class NewDropDownCustomerCustomFieldsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final int ITEM_VIEW = 0;
    private ContractorAttribute contractorAttribute;
    private TextView tv_error;
    private ArrayList<ContractorAttributeListValue> contractorAttributeListValues;
    private ArrayList<ContractorAttributeListValue> selectedContractorAttributeListValues;
    /**
     * Selected flag per position, kept in step with the attribute's selected list by
     * setSelectedIndex.
     */
    private SparseBooleanArray AttributeListValueSparseBooleanArray = new SparseBooleanArray();

    NewDropDownCustomerCustomFieldsAdapter(ContractorAttribute contractorAttribute, TextView tv_error) {
        this.contractorAttribute = contractorAttribute;
        this.contractorAttributeListValues = (ArrayList) contractorAttribute.getContractorAttributeListValue();
        this.selectedContractorAttributeListValues = (ArrayList) contractorAttribute.getContractorAttributeSelectedListValue();
        this.tv_error = tv_error;
        // A position is marked when contains finds its value, which depends on the list-value
        // type's equals. With an empty selected list the inner loop never runs and every flag
        // stays false.
        for (int i = 0; i < contractorAttributeListValues.size(); i++) {
            AttributeListValueSparseBooleanArray.put(i, false);
            for (int j = 0; j < selectedContractorAttributeListValues.size(); j++) {
                if (selectedContractorAttributeListValues.contains(contractorAttributeListValues.get(i))) {
                    AttributeListValueSparseBooleanArray.put(i, true);
                    break;
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_item_dropdown_custom_fields, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        ContractorAttributeListValue model = (ContractorAttributeListValue) ((ArrayList) contractorAttribute.getContractorAttributeListValue()).get(position);

        itemHolder.title.setText(model.getAttribute_value());
        // SparseBooleanArray.get returns false for a missing key, so a position without a flag
        // draws as unselected.
        setChecked(AttributeListValueSparseBooleanArray.get(position), itemHolder);

        itemHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewDropDownCustomerCustomFieldsAdapter.this.setSelectedIndex(position);
            }
        });
    }

    private void setChecked(boolean isSelected, ItemViewHolder holder) {
        if (isSelected) {
            // Selected chips get the blue background and white text; unselected ones get the grey
            // border and grey text.
            holder.ll_container.setBackground(ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.btn_bule_selected));
            holder.title.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_white));
        } else {
            holder.ll_container.setBackground(ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.btn_gray_border));
            holder.title.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_666));
        }
    }

    private void setSelectedIndex(int position) {
        // Example: values [A, B, C] and a tap on position 1 leave the selected list as [B] and the
        // flags as false, true, false. A second tap on B keeps it selected, so no tap clears the
        // choice.
        contractorAttribute.getContractorAttributeSelectedListValue().clear();
        for (int i = 0; i < contractorAttributeListValues.size(); i++) {
            AttributeListValueSparseBooleanArray.put(i, false);
            if (position == i) {
                contractorAttribute.getContractorAttributeSelectedListValue().add((ContractorAttributeListValue) contractorAttributeListValues.get(position));
                AttributeListValueSparseBooleanArray.put(i, true);
            }
        }
        // The no-argument Handler posts to the current thread's looper, so the redraw runs after
        // the click handler returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                NewDropDownCustomerCustomFieldsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // The count is read from the attribute on each call, while the flags were sized from the
        // list cached in the constructor.
        return contractorAttribute.getContractorAttributeListValue().size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions, so they follow position rather than value.
        return (long) position;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        ViewGroup ll_container;

        private ItemViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.title = (TextView) itemView.findViewById(R.id.tv_attribute_name);
            this.ll_container = (ViewGroup) itemView.findViewById(R.id.ll_container);
        }
    }
}
