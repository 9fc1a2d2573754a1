/*
 * Adapts a list of rate results into rows. Each row shows the same rate twice: as text, and as a
 * RatingBar value.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import au.jallemex.app.R;
import au.jallemex.app.api.respone.ResultRateObject;

/**
 * The customer's rating of a finished booking, one row per rated contractor: the rate as stars
 * and as a number.
 */
public class ContractorBookingRatingAdapter extends RecyclerView.Adapter<ContractorBookingRatingAdapter.Holder> {

    /**
     * Kept by reference, so later changes show only after the owner notifies the adapter.
     */
    private final List<ResultRateObject> rates;
    private final Activity activity;

    public ContractorBookingRatingAdapter(List<ResultRateObject> rates, Activity activity) {
        this.rates = rates;
        this.activity = activity;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.row_contractor_booking_rating, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        double rate = rates.get(position).getRate();
        // String.valueOf prints the double as is, so a rate of 4.5 shows "4.5" and a rate of 4
        // shows "4.0".
        holder.tv_rate.setText(String.valueOf(rate));
        // RatingBar takes a float, so the double is narrowed; how many stars fill depends on the
        // bar's own settings.
        holder.rb_rate.setRating((float) rate);
    }

    @Override
    public int getItemCount() {
        return rates.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tv_rate;
        final RatingBar rb_rate;

        Holder(View view) {
            super(view);
            tv_rate = view.findViewById(R.id.tv_rate);
            rb_rate = view.findViewById(R.id.rb_rate);
        }
    }
}
