/*
 * Shows a service's answered attributes and booked products as rows of one shared two-text layout,
 * choosing each row's content from the runtime class of its item. An attribute's value comes from
 * the first source that applies: its joined list values, then the service's selected rate name
 * when isRateQuantity holds, then its default value. Whether rows take clicks depends on whether a
 * quote-screen activity was passed in; product rows never do.
 */
package au.jallemex.app.adapter.newbooking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A service's answered attributes ("name: value") and products ("product x quantity"). On the
 * quote screen (activity not null) tapping an attribute goes back to its page.
 */
public class QuoteEstimateAdapter extends RecyclerView.Adapter<QuoteEstimateAdapter.Holder> {
    /**
     * The caller's list is kept as given, not copied, so any change to it shows only after the
     * owner calls one of the notify methods.
     */
    private final ArrayList<Serializable> items;
    /**
     * Read only for the rate-quantity case. It may be null, and isRateQuantity tests for that
     * before any use.
     */
    private final NewBookingServices service;
    /**
     * When null, no row gets a click listener.
     */
    private final GetQuoteActivity activity;

    public QuoteEstimateAdapter(ArrayList<Serializable> items, NewBookingServices service, GetQuoteActivity activity) {
        this.items = items;
        this.service = service;
        this.activity = activity;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quote_estimate, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Serializable item = items.get(position);
        if (item instanceof ContractorAttribute) {
            ContractorAttribute attribute = (ContractorAttribute) item;
            StringBuilder value = new StringBuilder();
            if (attribute.getContractorAttributeListValue() != null && !attribute.getContractorAttributeListValue().isEmpty()) {
                for (ContractorAttributeListValue listValue : attribute.getContractorAttributeListValue()) {
                    // The separator is added only once the builder holds text. So values A, B, C
                    // give "A, B, C", while "" followed by B gives just "B".
                    value.append(value.length() > 0 ? ", " : "").append(listValue.getAttribute_value());
                }
            } else if (isRateQuantity(attribute)) {
                // Every rate whose id equals the selected id is appended, with no separator. With
                // rates 4 and 7 and selection 7, the value is rate 7's name; if nothing matches,
                // the value stays empty.
                for (ServiceRates rate : service.getServicesObject().getServiceRates()) {
                    if (rate.getId() == service.getSelectedServiceRateID()) {
                        value.append(rate.getName());
                    }
                }
            } else if (attribute.getContractor_attribute_default_value() != null) {
                value.append(attribute.getContractor_attribute_default_value());
            }
            holder.tv_estimate_name.setText(attribute.getContractor_attribute_name());
            holder.tv_estimate_value.setText(value);
            // The listener is set again on every bind because rows are recycled between attributes
            // and products. A tap moves the pager to the page stored on the attribute.
            holder.itemView.setOnClickListener(activity == null ? null : v -> activity.viewPager.setCurrentItem(attribute.getPosition_in_pager()));
        } else if (item instanceof BookingServiceProducts) {
            BookingServiceProducts product = (BookingServiceProducts) item;
            holder.tv_estimate_name.setText(product.getProduct());
            // The quantity goes through the shared precision3 format and is prefixed with "x ".
            holder.tv_estimate_value.setText("x " + Utils.precision3.format(product.getQuantity()));
            // Cleared so that a recycled attribute row's listener cannot fire on a product row.
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Under one-off charging with rates, the quantity is the chosen rate.
     */
    private boolean isRateQuantity(ContractorAttribute attribute) {
        // The order of the checks matters: the service and its services object are null-tested
        // before getServiceRates is called. The variable-name match ignores case.
        return "quantity".equalsIgnoreCase(attribute.getContractor_attribute_variable_name()) && service != null
                && service.getChargeBY() == ContractorServices.ChargeBY.one_off && service.getServicesObject() != null
                && service.getServicesObject().getServiceRates() != null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tv_estimate_name, tv_estimate_value;

        /**
         * Both text views are looked up once here, so binding does not search the view tree again.
         */
        Holder(View itemView) {
            super(itemView);
            tv_estimate_name = itemView.findViewById(R.id.tv_estimate_name);
            tv_estimate_value = itemView.findViewById(R.id.tv_estimate_value);
        }
    }
}
