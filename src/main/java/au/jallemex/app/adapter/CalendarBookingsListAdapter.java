/*
 * Binds a day's mixed calendar items into one list, choosing each row's text and actions from the
 * item's concrete type. Bookings get a tap that opens their details, estimates only show their
 * time and title, and unavailable times get a long press that asks to delete. Deleting goes to the
 * server on a worker thread. Only after success there is the local row removed, and only then is
 * the activity, if it implements OnUpdateUnavailableListener, told to drop the item from the
 * screen.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.interfaces.BookingUnavailable;
import au.jallemex.app.interfaces.OnUpdateUnavailableListener;

import java.util.Date;
import java.util.List;

/**
 * The calendar's rows for one day: bookings (a tap opens the booking), estimates and unavailable
 * times (a long press offers to delete one; the server is told first, then the database and the
 * screen).
 */
public class CalendarBookingsListAdapter extends RecyclerView.Adapter<CalendarBookingsListAdapter.ViewHolder> {

    private final Activity activity;
    private final List<BookingUnavailable> items;

    /**
     * items is kept by reference: the screen edits it and notifies this adapter. day is the day the
     * rows belong to.
     */
    public CalendarBookingsListAdapter(Activity activity, List<BookingUnavailable> items, Date day) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_calendar_booking, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BookingUnavailable item = items.get(position);
        // Holders are reused across positions, so both listeners are cleared first; otherwise a
        // row bound earlier as a booking or unavailable time would keep its old action.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        if (item instanceof BookingDashboard) {
            BookingDashboard row = (BookingDashboard) item;
            holder.tvTime.setText(timeRange(row.getStart_date(), row.getEnd_date()));
            String title = activity.getString(R.string.calendar_booking);
            // Without a booking object the row shows only the generic title and has no tap action.
            if (row.getBooking() != null) {
                // For example, booking number 42 with a named customer gives the generic title,
                // then " #42", two spaces and the name.
                title = title + " #" + row.getBooking().getBooking_num();
                if (row.getBooking().getCustomer() != null && row.getBooking().getCustomer().getName() != null) {
                    title = title + "  " + row.getBooking().getCustomer().getName();
                }
                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, BookingDetailesActivityNew.class);
                    intent.putExtra("bookingID", row.getBooking().getId());
                    activity.startActivity(intent);
                });
            }
            holder.tvTitle.setText(title);
        } else if (item instanceof Estimate) {
            Estimate estimate = (Estimate) item;
            holder.tvTime.setText(timeRange(estimate.getStart_date(), estimate.getEnd_date()));
            holder.tvTitle.setText(R.string.calendar_estimate);
        } else if (item instanceof Unavailable) {
            Unavailable unavailable = (Unavailable) item;
            holder.tvTime.setText(timeRange(unavailable.getStartDate(), unavailable.getEndDate()));
            holder.tvTitle.setText(R.string.dashboard_unavailable);
            holder.itemView.setOnLongClickListener(v -> {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.calendar_delete_unavailable)
                        .setPositiveButton(R.string.yes, (dialog, which) -> deleteUnavailable(unavailable))
                        .setNegativeButton(R.string.no, null)
                        .show();
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String timeRange(Date start, Date end) {
        // A missing start gives "", a missing end gives the start alone, and both present give
        // "start - end" in MainApplication.sdfTimeFormat; with only the end present the result is
        // " - end".
        String text = start == null ? "" : MainApplication.sdfTimeFormat.format(start);
        return end == null ? text : text + " - " + MainApplication.sdfTimeFormat.format(end);
    }

    private void deleteUnavailable(Unavailable unavailable) {
        // Offline nothing is sent and the row stays.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        new Thread(() -> {
            MsgTypeResponse response = RequestWrapper.deleteUnavailable(unavailable.getId());
            boolean deleted = false;
            // The local row is removed only after the server reports success, so the device copy
            // never loses a time the server still has.
            if (response != null && response.getType() == Utils.MessageType.success) {
                try {
                    MainApplication.unavailableDao.deleteById(unavailable.getId());
                    deleted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A final copy is needed for the lambda, because deleted is reassigned above.
            final boolean done = deleted;
            activity.runOnUiThread(() -> {
                // The screen is only updated when both deletes succeeded and the activity can take
                // the update. Otherwise the server's message, if there is one, is shown as a
                // toast.
                if (done && activity instanceof OnUpdateUnavailableListener) {
                    ((OnUpdateUnavailableListener) activity).deleteUnavailable(unavailable);
                } else if (response != null && response.getMsg() != null) {
                    Toast.makeText(activity, response.getMsg(), Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTime;
        final TextView tvTitle;

        ViewHolder(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.item_calendar_booking_tvTime);
            tvTitle = itemView.findViewById(R.id.item_calendar_booking_tvTitle);
        }
    }
}
