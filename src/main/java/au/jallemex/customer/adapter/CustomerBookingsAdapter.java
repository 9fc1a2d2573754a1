/*
 * Binds each booking to a row and wires two taps. A row tap stores the booking in CustomerUtils
 * before opening the details screen, which reads it back from there. The "related bookings" tap
 * reopens the bookings list filtered to the repeat series.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.customer.activity.CustomerBookingsActivity;
import au.jallemex.customer.activity.NotTodayBookingDetailsActivity;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

/**
 * The customer's bookings, one row each: number, services, status, address and start. A tap
 * opens the booking (its visits); "related bookings" lists the bookings of its repeat series.
 */
public class CustomerBookingsAdapter extends RecyclerView.Adapter<CustomerBookingsAdapter.ItemViewHolder> {
    /**
     * The caller's list is kept by reference; changes to it show after the caller notifies the
     * adapter.
     */
    private final ArrayList<Booking> bookings;
    private final Activity activity;

    public CustomerBookingsAdapter(ArrayList<Booking> bookings, Activity activity) {
        this.bookings = bookings;
        this.activity = activity;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_booking, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Booking booking = bookings.get(position);
        holder.tv_booking_num.setText(booking.getBooking_num());
        holder.tv_status.setText(booking.getStatus());
        StringBuilder services = new StringBuilder();
        if (booking.getBookingService() != null) {
            for (BookingService service : booking.getBookingService()) {
                services.append(services.length() > 0 ? ", " : "").append(service.getService_name());
            }
        }
        holder.tv_services.setText(services);
        holder.tv_address.setText(booking.getBooking_address());
        // A booking with no start shows an empty date.
        holder.tv_date.setText(booking.getBooking_start() != null ? CustomerUtils.sdfDayDateTime.format(booking.getBooking_start()) : "");
        holder.itemView.setOnClickListener(v -> {
            // Must come before the start: NotTodayBookingDetailsActivity shows details only when
            // the booking it finds there has the same id as "booking_id".
            CustomerUtils.setBookingWithCustomerData(booking);
            Intent intent = new Intent(activity, NotTodayBookingDetailsActivity.class);
            intent.putExtra("booking_id", booking.getId());
            // Visit id 0 opens the booking as a whole rather than one of its visits.
            intent.putExtra("visit_id", 0);
            intent.putExtra("booking_num", booking.getBooking_num());
            intent.putExtra("booking_status", booking.getStatus());
            activity.startActivity(intent);
        });
        holder.tv_related_bookings.setOnClickListener(v -> {
            Intent intent = new Intent(activity, CustomerBookingsActivity.class);
            intent.putExtra("status", "view_recurring_bookings");
            // The series is keyed by the parent's id when it is positive, otherwise by this
            // booking's own id; e.g. parent 12 gives 12, while a null or 0 parent on booking 40
            // gives 40.
            intent.putExtra("parent_id", booking.getParent_id() != null && booking.getParent_id() > 0 ? booking.getParent_id() : booking.getId());
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return bookings.size();
    }

    /**
     * Looks up the row's text views once, when the row is created.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView tv_booking_num, tv_status, tv_services, tv_address, tv_date, tv_related_bookings;

        ItemViewHolder(View view) {
            super(view);
            tv_booking_num = view.findViewById(R.id.tv_booking_num);
            tv_status = view.findViewById(R.id.tv_status);
            tv_services = view.findViewById(R.id.tv_services);
            tv_address = view.findViewById(R.id.tv_address);
            tv_date = view.findViewById(R.id.tv_date);
            tv_related_bookings = view.findViewById(R.id.tv_related_bookings);
        }
    }
}
