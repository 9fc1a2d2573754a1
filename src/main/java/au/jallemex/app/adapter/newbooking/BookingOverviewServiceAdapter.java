/*
 * Lists the services of a booking as numbered rows with their price, each able to expand into a
 * nested list of the attribute values and products that apply to it. Prices and the expander are
 * set only when the logged-in user may see billing information. Tapping the expander builds the
 * nested list on demand: it sorts the service's attributes by order, filters them through
 * removeAttributesWithNoValues and hands the result to a QuoteEstimateAdapter; a second tap
 * collapses the panel.
 */
package au.jallemex.app.adapter.newbooking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.CustomerBookingOverviewFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookingOverviewServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<NewBookingServices> mDataSet;
    private CustomerBookingOverviewFragment fragment;

    public BookingOverviewServiceAdapter(ArrayList<NewBookingServices> mDataSet, CustomerBookingOverviewFragment fragment) {
        this.mDataSet = mDataSet;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_booking_overview_service, parent, false);
        return new BookingOverviewServiceItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BookingOverviewServiceItemHolder mHolder = (BookingOverviewServiceItemHolder) holder;
        // The holder's adapter position drives every lookup and is also captured by the click
        // listener below; numbering is one-based, so the first row reads "1. " followed by the
        // service name.
        int adapterPosition = mHolder.getAbsoluteAdapterPosition();
        mHolder.tv_service_name.setText(adapterPosition + 1 + ". " + mDataSet.get(adapterPosition).getServiceName());

        // Without a logged-in user allowed to see billing info only the price is cleared; the
        // divider, panel state and click listener stay as a reused row had them.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            // The price shown is the one before discount, prefixed by the fragment's currency
            // symbol decoded from HTML and formatted with Utils.precision; free services show no
            // price.
            String price = Utils.fromHtml(fragment.getCurrency_symbol()) + Utils.precision.format(mDataSet.get(adapterPosition).getPrice_before_discount());
            if (!mDataSet.get(adapterPosition).getIs_free()) {
                mHolder.tv_price.setText(price);
            } else {
                mHolder.tv_price.setText("");
            }
            // The last row has no divider below it.
            if (mDataSet.size() - 1 == adapterPosition)
                mHolder.vw_line.setVisibility(View.GONE);
            else
                mHolder.vw_line.setVisibility(View.VISIBLE);
            // A reused row starts collapsed.
            mHolder.ll_service_attributes_details.setVisibility(View.GONE);
            mHolder.tv_show_more_less.setText(mHolder.itemView.getContext().getString(R.string.show_more));
            mHolder.tv_show_more_less.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isShown is true only when the panel and all its ancestors are visible, so it
                    // reflects the collapsed state set at bind time or by the last tap.
                    if (!mHolder.ll_service_attributes_details.isShown()) {
                        try {
                            // The nested list is rebuilt on every expand; a service with no
                            // attributes keeps whatever adapter the nested list already had, and
                            // an exception here is printed while the panel still expands.
                            if (mDataSet.get(adapterPosition).getServiceAttributeList() != null && !mDataSet.get(adapterPosition).getServiceAttributeList().isEmpty()) {
                                mHolder.rv_service_attributes_details.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                                // The sort works on the service's own list, so the stored order of
                                // its attributes changes as well.
                                List<ContractorAttribute> serviceAttributeList = sortedAttributes(mDataSet.get(adapterPosition).getServiceAttributeList());
                                ArrayList<Serializable> serviceAttributeItems = new ArrayList<>();
                                removeAttributesWithNoValues(serviceAttributeList, mDataSet.get(adapterPosition), serviceAttributeItems);
                                QuoteEstimateAdapter quoteEstimateAdapter = new QuoteEstimateAdapter(serviceAttributeItems, mDataSet.get(adapterPosition), null);
                                mHolder.rv_service_attributes_details.setAdapter(quoteEstimateAdapter);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mHolder.tv_show_more_less.setText(MainApplication.sLastActivity.getString(R.string.show_less));
                        Utils.expand(mHolder.ll_service_attributes_details);
                    } else {
                        mHolder.tv_show_more_less.setText(MainApplication.sLastActivity.getString(R.string.show_more));
                        Utils.collapse(mHolder.ll_service_attributes_details);
                    }
                }
            });
        } else {
            mHolder.tv_price.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Sorts in place by ascending getOrder; Collections.sort is stable, so attributes with equal
     * order keep their relative order. The list returned is the same one passed in.
     */
    private List<ContractorAttribute> sortedAttributes(List<ContractorAttribute> array) {
        Collections.sort(array, new Comparator<ContractorAttribute>() {
            @Override
            public int compare(ContractorAttribute o1, ContractorAttribute o2) {
                if (o1.getOrder() < o2.getOrder())
                    return -1;
                if (o1.getOrder() > o2.getOrder())
                    return 1;
                return 0;
            }
        });
        return array;
    }

    /**
     * Fills serializableList with, in order, the quantity attribute, the price attribute, the kept
     * attributes in the order of list, then the service's products. removeAttributesList holds the
     * attributes that are kept. Example: kept Colour and Notes, a qualifying quantity and price
     * and one product X give [quantity, price, Colour, Notes, X].
     */
    private void removeAttributesWithNoValues(List<ContractorAttribute> list, NewBookingServices service, List<Serializable> serializableList) {
        List<ContractorAttribute> removeAttributesList = new ArrayList<>();
        ContractorAttribute quantity = null, price = null;
        for (int i = 0; i < list.size(); i++) {
            ContractorAttribute contractorAttribute = list.get(i);
            String variableName = contractorAttribute.getContractor_attribute_variable_name();

            // Quantity and price are matched by variable name, ignoring case, and handled after
            // the switch instead of through it.
            if (!variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity)) && !variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {

                // Other attributes are considered only when the service lists their attribute id
                // among those shown in the estimate.
                if (service.getShowInEstimateAttributeIds().contains(contractorAttribute.getAttribute_id())) {

                    switch (contractorAttribute.getContractor_attribute_type()) {
                        case unknown:
                        case date:
                        case time:
                        case checkbox:
                            // For these types any non-empty default value counts as a value.
                            if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().isEmpty()) {
                                continue;
                            }
                            break;
                        case text_input:
                        case long_text:
                        case textView:
                            // A text value of 0, 0.0 or 0.00 counts as empty; other spellings such
                            // as 0.000 are kept.
                            if (contractorAttribute.getContractor_attribute_default_value() == null || contractorAttribute.getContractor_attribute_default_value().isEmpty()
                                    || contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("0")
                                    || contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("0.0")
                                    || contractorAttribute.getContractor_attribute_default_value().equalsIgnoreCase("0.00"))
                                continue;
                            break;
                        case Enum:
                        case dropdown:
                        case set:
                        case multiselect:
                            if (contractorAttribute.getContractorAttributeListValue() == null || contractorAttribute.getContractorAttributeListValue().isEmpty())
                                continue;
                            else {
                                // discount type attributes are never listed
                                boolean isContinue = true;
                                // A list attribute is kept when at least one of its list values is
                                // non-empty, unless its variable name is one of the two discount
                                // type names, in which case it is never kept.
                                for (ContractorAttributeListValue contractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                    if (!contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.discount_type_variable_name))
                                            && !contractorAttribute.getContractor_attribute_variable_name().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))
                                            && contractorAttributeListValue.getAttribute_value() != null && !contractorAttributeListValue.getAttribute_value().isEmpty()) {
                                        isContinue = false;
                                        break;
                                    }
                                }
                                if (isContinue)
                                    continue;
                            }
                            break;
                        // Attribute types not named above are never listed.
                        default:
                            continue;
                    }
                    // Reached only when no case skipped the attribute; each continue inside the
                    // switch moves the for loop straight to the next attribute.
                    removeAttributesList.add(contractorAttribute);
                }
            }

            // If several attributes carry the quantity or price name, the last qualifying one
            // wins.
            if (variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_quantity))) {
                // Quantity is shown for any charge type other than one_off, and for one_off only
                // when the service object has at least one rate.
                if (service.getChargeBY() != ContractorServices.ChargeBY.one_off) {
                    quantity = contractorAttribute;
                } else if (service.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                    ArrayList<ServiceRates> rateArrayList = (ArrayList<ServiceRates>) service.getServicesObject().getServiceRates();
                    if (rateArrayList != null && !rateArrayList.isEmpty()) {
                        quantity = contractorAttribute;
                    }
                }
            } else if (variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_price))) {
                // Price is shown only when the service price is not zero.
                if (service.getPrice() != 0) {
                    price = contractorAttribute;
                }
            }
        }
        // Price is inserted at index 0 before quantity is, so quantity ends up first and price
        // second.
        if (price != null) {
            serializableList.add(0, price);
        }
        if (quantity != null) {
            serializableList.add(0, quantity);
        }
        serializableList.addAll(removeAttributesList);
        if (service != null) {
            if (service.getBookingServiceProducts() != null && service.getBookingServiceProducts().size() > 0) {
                serializableList.addAll(service.getBookingServiceProducts());
            }
        }
    }

    private class BookingOverviewServiceItemHolder extends RecyclerView.ViewHolder {
        TextView tv_service_name, tv_price, tv_service_details, tv_show_more_less;
        View vw_line;
        RecyclerView rv_service_attributes_details;
        ViewGroup ll_service_attributes_details;

        private BookingOverviewServiceItemHolder(View itemView) {
            super(itemView);

            tv_service_name = itemView.findViewById(R.id.tv_service_name);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_service_details = itemView.findViewById(R.id.tv_service_details);
            vw_line = itemView.findViewById(R.id.vw_line);
            rv_service_attributes_details = itemView.findViewById(R.id.rv_service_attributes_details);
            tv_show_more_less = itemView.findViewById(R.id.tv_show_more_less);
            ll_service_attributes_details = itemView.findViewById(R.id.ll_service_attributes_details);
        }
    }
}
