package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.models.TimeInterval;

/**
 * After declining, the contractor suggests times that would suit: the booking's suggestions so
 * far are listed and one more start/end can be typed in. Save sends the whole list.
 */
public class AddSuggestedAppointmentsDialog extends BookingDetailsFormDialog {

    public interface onSave {
        void onSuccess(ArrayList<TimeInterval> timeIntervals);
    }

    private Booking booking;
    private ArrayList<TimeInterval> timeIntervals;
    private onSave onSave;

    public static DialogFragment newInstance(Booking booking, ArrayList<TimeInterval> timeIntervals, onSave onSave) {
        AddSuggestedAppointmentsDialog dialog = new AddSuggestedAppointmentsDialog();
        dialog.booking = booking;
        dialog.timeIntervals = timeIntervals != null ? timeIntervals : new ArrayList<>();
        dialog.onSave = onSave;
        // Kept for a dialog that the system recreates; the callback is not.
        Bundle args = new Bundle();
        args.putInt("booking_id", booking.getId());
        args.putSerializable("timeIntervals", dialog.timeIntervals);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (booking == null && getArguments() != null) {
            booking = Booking.getByID(getArguments().getInt("booking_id"));
            timeIntervals = (ArrayList<TimeInterval>) getArguments().getSerializable("timeIntervals");
        }
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.suggest_appointments);
        ArrayList<String> rows = new ArrayList<>();
        for (TimeInterval interval : timeIntervals) {
            rows.add(DATE_TIME.format(interval.getStart_time()) + " - " + DATE_TIME.format(interval.getEnd_time()));
        }
        lv_items.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, rows));
        show(lv_items, null);
        show(et_input, null);
        show(et_input2, null);
        et_input.setHint(getString(R.string.start_date_time, DATE_TIME.toPattern()));
        et_input2.setHint(getString(R.string.end_date_time, DATE_TIME.toPattern()));
    }

    @Override
    protected void onSave() {
        ArrayList<TimeInterval> intervals = new ArrayList<>(timeIntervals);
        if (et_input.length() > 0 || et_input2.length() > 0) {
            Date start = readDate(et_input), end = start == null ? null : readDate(et_input2);
            if (end == null) {
                return;
            }
            intervals.add(new TimeInterval(start, end));
        }
        JSONArray suggestions = new JSONArray();
        try {
            for (TimeInterval interval : intervals) {
                suggestions.put(new JSONObject().put("start_time", DATE_TIME.format(interval.getStart_time()))
                        .put("end_time", DATE_TIME.format(interval.getEnd_time())));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(() -> {
            if (saveReply(RequestWrapper.addSuggestedAppointments(booking.getId(), suggestions))) {
                ui(() -> {
                    MsgWrapper.dismissRingProgress(pb_load, tv_save);
                    if (onSave != null) {
                        onSave.onSuccess(intervals);
                    }
                    dismissAllowingStateLoss();
                });
            } else {
                showError(null);
            }
        });
    }
}
