/*
 * Shows the start and end times of one day's periods and edits them in place. The adapter keeps
 * the caller's own list, so every pick or removal changes that list directly. Binding gives each
 * row tap listeners. A tap calls pickTime, which opens a time picker seeded from the current value
 * and hands the new Date back through OnTime. The row is then refreshed. Removal is refused while
 * only one period remains.
 */
package au.jallemex.app.adapter;

import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.models.WorkingHour;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The periods of one working day in the working hours dialog. A tap on a start or end time picks a
 * new time into the period; a period can be removed while more than one is left. The dialog sends
 * the list as it stands.
 */
public class WorkingHourAdapter extends RecyclerView.Adapter<WorkingHourAdapter.ViewHolder> {

    /**
     * The same list object the constructor received, with no copy made. Whoever holds it sees
     * every edit made here.
     */
    private final ArrayList<WorkingHour> workingHours;

    /**
     * isUpdate tells whether the dialog edits a saved day; the rows behave the same either way.
     */
    public WorkingHourAdapter(boolean isUpdate, ArrayList<WorkingHour> workingHours) {
        this.workingHours = workingHours;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_working_hour_period, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WorkingHour workingHour = workingHours.get(position);
        holder.tvStart.setText(Utils.sdfTime12Hours.format(workingHour.getStart_time()));
        holder.tvEnd.setText(Utils.sdfTime12Hours.format(workingHour.getEnd_time()));
        // The listeners capture the WorkingHour itself, so a picked time lands on the right period
        // even if rows have moved since binding. The position is read only when the callback runs,
        // to refresh that row.
        holder.tvStart.setOnClickListener(v -> pickTime(v, workingHour.getStart_time(), time -> {
            workingHour.setStart_time(time);
            notifyItemChanged(holder.getAbsoluteAdapterPosition());
        }));
        holder.tvEnd.setOnClickListener(v -> pickTime(v, workingHour.getEnd_time(), time -> {
            workingHour.setEnd_time(time);
            notifyItemChanged(holder.getAbsoluteAdapterPosition());
        }));
        holder.tvRemove.setVisibility(workingHours.size() > 1 ? View.VISIBLE : View.GONE);
        holder.tvRemove.setOnClickListener(v -> {
            int at = holder.getAbsoluteAdapterPosition();
            if (at != RecyclerView.NO_POSITION && workingHours.size() > 1) {
                workingHours.remove(at);
                // Every row is rebound, not just the removed one, so the remove buttons follow the
                // new size. For example, going from 2 periods to 1 hides the button on the
                // remaining row.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return workingHours.size();
    }

    private interface OnTime {
        void picked(Date time);
    }

    /**
     * Only hour and minute are replaced; the date, seconds and milliseconds of current are kept.
     * For example, a value of 09:30:15 with 14:05 picked becomes 14:05:15 on the same day. The
     * last argument turns off the 24-hour view, which matches the 12-hour labels.
     */
    private static void pickTime(View view, Date current, OnTime onTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(current);
        new TimePickerDialog(view.getContext(), (picker, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            onTime.picked(calendar.getTime());
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvStart, tvEnd, tvRemove;

        ViewHolder(View itemView) {
            super(itemView);
            tvStart = itemView.findViewById(R.id.list_item_working_hour_period_tvStart);
            tvEnd = itemView.findViewById(R.id.list_item_working_hour_period_tvEnd);
            tvRemove = itemView.findViewById(R.id.list_item_working_hour_period_tvRemove);
        }
    }
}
