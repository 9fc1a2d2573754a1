package au.jallemex.app.fragment.bookingdetials.finishJob;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.BookingMultipleDays;

import java.util.Calendar;

/**
 * Step one of finishing a job: the finish time (now unless changed), the note (the reason kept on
 * the booking) and, for a job left in progress with no future visit, the start and end of the next
 * visit. Values live in fields so they survive the step's view being rebuilt.
 */
public class FinishTimeBookingDetailsFragment extends Fragment {

    private final Calendar finishTime = Calendar.getInstance();
    private Calendar newStartTime;
    private Calendar newEndTime;
    private String note = "";
    private String status;
    private int bookingId;

    private TextView tvFinishTime, tvNewStart, tvNewEnd;
    private EditText etNote;
    private View llAddVisit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finish_time_booking_details, container, false);
        if (getArguments() != null) {
            if (status == null) status = getArguments().getString("Status");
            bookingId = getArguments().getInt("booking_id");
        }
        tvFinishTime = view.findViewById(R.id.tv_finish_time);
        etNote = view.findViewById(R.id.et_note);
        llAddVisit = view.findViewById(R.id.ll_add_visit);
        tvNewStart = view.findViewById(R.id.tv_new_start);
        tvNewEnd = view.findViewById(R.id.tv_new_end);

        tvFinishTime.setOnClickListener(v -> new TimePickerDialog(requireContext(), (picker, hour, minute) -> {
            finishTime.set(Calendar.HOUR_OF_DAY, hour);
            finishTime.set(Calendar.MINUTE, minute);
            showValues();
        }, finishTime.get(Calendar.HOUR_OF_DAY), finishTime.get(Calendar.MINUTE), true).show());
        tvNewStart.setOnClickListener(v -> pickDateTime(true));
        tvNewEnd.setOnClickListener(v -> pickDateTime(false));
        etNote.setText(note);
        showValues();
        showAddVisit();
        setColors(status);
        return view;
    }

    /** A date then a time for the new visit; choosing a start moves the end to three hours later. */
    private void pickDateTime(final boolean isStart) {
        final Calendar calendar = Calendar.getInstance();
        Calendar current = isStart ? newStartTime : newEndTime;
        if (current != null) calendar.setTime(current.getTime());
        new DatePickerDialog(requireContext(), (datePicker, year, month, day) -> {
            calendar.set(year, month, day);
            new TimePickerDialog(requireContext(), (timePicker, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                if (isStart) {
                    newStartTime = calendar;
                    newEndTime = (Calendar) calendar.clone();
                    newEndTime.add(Calendar.HOUR_OF_DAY, 3);
                } else {
                    newEndTime = calendar;
                }
                showValues();
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showValues() {
        if (tvFinishTime == null) return;
        tvFinishTime.setText(Utils.sdfDateTime24hours.format(finishTime.getTime()));
        tvNewStart.setText(newStartTime == null ? getString(R.string.finish_job_choose_start) : Utils.sdfDateTime24hours.format(newStartTime.getTime()));
        tvNewEnd.setText(newEndTime == null ? getString(R.string.finish_job_choose_end) : Utils.sdfDateTime24hours.format(newEndTime.getTime()));
    }

    public Calendar saveFinishTime() {
        return finishTime;
    }

    public String saveNote() {
        if (etNote != null) note = etNote.getText().toString().trim();
        return note;
    }

    public void setNote(String note) {
        this.note = note == null ? "" : note;
        if (etNote != null) etNote.setText(this.note);
    }

    /** The chosen start of the next visit, or null when none was chosen. */
    public Calendar saveNewStartTime() {
        return newStartTime;
    }

    /** The chosen end of the next visit; never null, so the caller can place a default visit in it. */
    public Calendar saveNewEndTime() {
        if (newEndTime == null) newEndTime = Calendar.getInstance();
        return newEndTime;
    }

    /** Coming back from step two: the note typed before is kept, not reread from a fresh view. */
    public void setOnBackPress() {
        saveNote();
    }

    public void setColors(String status) {
        this.status = status;
        if (tvFinishTime != null && status != null) {
            tvFinishTime.setTextColor(AllowedBookingStatus.getColorByStatus(status));
        }
    }

    /** The next-visit times are offered only for a job left in progress with no future visit. */
    public void showAddVisit() {
        if (llAddVisit == null) return;
        boolean inProgress = status != null && status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_in_progress));
        llAddVisit.setVisibility(inProgress && BookingMultipleDays.getFutureVisitsByDateTime(bookingId).isEmpty() ? View.VISIBLE : View.GONE);
    }
}
