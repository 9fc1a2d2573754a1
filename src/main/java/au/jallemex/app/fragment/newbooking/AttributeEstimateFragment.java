package au.jallemex.app.fragment.newbooking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.adapter.newbooking.QuoteEstimateAdapter;
import au.jallemex.app.app.MainApplication;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The quote's last page: the service, the answers given and the total price (shown to workers
 * who may see billing info). Tapping an answer goes back to its page.
 */
public class AttributeEstimateFragment extends Fragment {
    private GetQuoteActivity activity;
    private TextView tv_estimate_price;
    private RecyclerView rv_estimate;

    /**
     * The activity is kept in a field, not in the arguments; a fragment that the system recreates
     * takes it from its host.
     */
    public static AttributeEstimateFragment newInstance(GetQuoteActivity activity) {
        AttributeEstimateFragment fragment = new AttributeEstimateFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            activity = (GetQuoteActivity) requireActivity();
        }
        View view = inflater.inflate(R.layout.fragment_attribute_estimate, container, false);
        ((TextView) view.findViewById(R.id.tv_estimate_service)).setText(activity.bookingService.getServiceName());
        tv_estimate_price = view.findViewById(R.id.tv_estimate_price);
        rv_estimate = view.findViewById(R.id.rv_estimate);
        rv_estimate.setLayoutManager(new LinearLayoutManager(activity));
        return view;
    }

    public void refresh() {
        rv_estimate.setAdapter(new QuoteEstimateAdapter(new ArrayList<Serializable>(activity.attributesForSaving), activity.bookingService, activity));
        activity.getPrice(activity.bookingService, activity.attributesForSaving, response -> activity.runOnUiThread(() -> {
            boolean showPrice = MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker();
            tv_estimate_price.setText(showPrice ? response.getTotal_price() : "");
        }));
    }
}
