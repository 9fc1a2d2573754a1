/*
 * Builds the overview step from state shared through static fields, Utils.newBooking and
 * MakeBookingActivity.bookingServices. When its view is created it registers itself as the
 * activity's Next and Previous listener. It then joins the booking's address parts into one line,
 * lists the chosen services and adds up the prices of the non-free ones into a total. Next is
 * allowed only while the service list has entries, and Previous is never blocked.
 */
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
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.newbooking.BookingOverviewServiceAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.IOnPrevClickListener;

/**
 * Overview step of MakeBookingActivity: the booking address and the chosen services with their
 * prices and the total (prices only for workers who may see billing info).
 */
public class CustomerBookingOverviewFragment extends Fragment implements IOnNextClickListener, IOnPrevClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_booking_overview, container, false);
        ((MakeBookingActivity) getActivity()).setOnNextClickListener(this);
        ((MakeBookingActivity) getActivity()).setOnPrevClickListener(this);

        // Null or blank parts are skipped, and each kept part is decoded and followed by one
        // space, with the last space trimmed. For example, unit null, street number "12" and
        // street name "High St" begin the line as "12 High St", with no stray spaces.
        StringBuilder address = new StringBuilder();
        for (String part : new String[]{Utils.newBooking.getBookingUnitNumber(), Utils.newBooking.getBookingStreetNumber(),
                Utils.newBooking.getBookingStreetName(), Utils.newBooking.getBookingSubUrb(), Utils.newBooking.getBookingState(),
                Utils.newBooking.getBookingPostCode()}) {
            if (part != null && !part.trim().isEmpty()) {
                address.append(Utils.decodeRequestObjects(part)).append(' ');
            }
        }
        ((TextView) view.findViewById(R.id.tv_booking_address)).setText(address.toString().trim());

        RecyclerView rvServices = view.findViewById(R.id.rv_booking_services);
        rvServices.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the same static list that the total and onNextClick read.
        rvServices.setAdapter(new BookingOverviewServiceAdapter(MakeBookingActivity.bookingServices, this));

        // Free services add nothing to the total. For example, a paid 50, a free 20 and a paid 30
        // give 80.
        double total = 0;
        for (NewBookingServices service : MakeBookingActivity.bookingServices) {
            if (!service.getIs_free()) {
                total += service.getPrice();
            }
        }
        // With no logged-in user, or with the billing flag off, the total shows as empty text.
        boolean showPrice = MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker();
        ((TextView) view.findViewById(R.id.tv_total_price)).setText(showPrice ? Utils.fromHtml(getCurrency_symbol()) + Utils.precision.format(total) : "");
        return view;
    }

    /**
     * Returns an empty string when there is no user or no symbol, so the total is then shown
     * without a prefix.
     */
    public String getCurrency_symbol() {
        return MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getCurrency_symbol() != null
                ? MainApplication.getLoginUser().getCurrency_symbol() : "";
    }

    /**
     * A booking needs at least one service.
     */
    @Override
    public boolean onNextClick() {
        return !MakeBookingActivity.bookingServices.isEmpty();
    }

    /**
     * Left empty; this step has no work to do when the activity moves on.
     */
    @Override
    public void onNextClick(MakeBookingActivity activity) {
    }

    /**
     * Going back from the overview is never blocked.
     */
    @Override
    public boolean onPrevClick() {
        return true;
    }

    @Override
    public void onPrevClick(MakeBookingActivity activity) {
    }
}
