package au.jallemex.app.dialog.bookingdetailsdialogs;

import java.util.Date;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;

/**
 * Offered when a booking has no visit left: the start and end of the next visit are typed in and
 * sent; the stored booking is replaced by the server's and the host's schedule is redrawn.
 */
public class AddNextScheduleVisitDialog extends BookingDetailsFormDialog {

    private Booking booking;

    public static AddNextScheduleVisitDialog newInstance(Booking booking) {
        AddNextScheduleVisitDialog dialog = new AddNextScheduleVisitDialog();
        dialog.booking = booking;
        dialog.setRetainInstance(true);
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.add_next_visit);
        show(et_input, null);
        show(et_input2, null);
        et_input.setHint(getString(R.string.start_date_time, DATE_TIME.toPattern()));
        et_input2.setHint(getString(R.string.end_date_time, DATE_TIME.toPattern()));
    }

    @Override
    protected void onSave() {
        Date start = readDate(et_input), end = start == null ? null : readDate(et_input2);
        if (end == null) {
            return;
        }
        send(() -> {
            if (saveReply(RequestWrapper.addNextScheduleVisit(booking.getId(), DATE_TIME.format(start), DATE_TIME.format(end)))) {
                ui(() -> {
                    MsgWrapper.dismissRingProgress(pb_load, tv_save);
                    if (getActivity() instanceof AddNextScheduleVisitCallBack) {
                        ((AddNextScheduleVisitCallBack) getActivity()).refreshSchedule(Booking.getByID(booking.getId()));
                    }
                    dismissAllowingStateLoss();
                });
            } else {
                showError(null);
            }
        });
    }
}
