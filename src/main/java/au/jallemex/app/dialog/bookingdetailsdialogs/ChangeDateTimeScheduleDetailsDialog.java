/*
 * Lets the user set a new start and end for one visit of a booking. bind looks the visit up by
 * visit id, base flag and booking id, and fills the two inputs with its current start and end.
 * When no callback was passed in, bind falls back to the host activity if it implements the
 * callback interface. onSave reads both inputs and sends them in one request; on a good reply it
 * writes them into the loaded visit, clears its all-day flag and hands the visit with the booking
 * to refreshSchedule. bind must run before onSave, since onSave works on the visit that bind
 * loads.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import androidx.fragment.app.DialogFragment;

import java.util.Date;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;

/**
 * Changes the start and end of one visit (an all-day visit gets its times here). The change is
 * sent, then the visit is stored through the callback (the host activity when none is given).
 */
public class ChangeDateTimeScheduleDetailsDialog extends BookingDetailsFormDialog {

    private int visitId;
    private boolean isBase;
    private int bookingId;
    private BookingDetailsAddEditActionsCallBack callBack;
    /**
     * Loaded in bind; stays null when no stored row matches, and then onSave returns without
     * sending anything.
     */
    private BookingMultipleDays visit;

    public static DialogFragment newInstance(int visitId, boolean isBase, int bookingId, BookingDetailsAddEditActionsCallBack callBack) {
        ChangeDateTimeScheduleDetailsDialog dialog = new ChangeDateTimeScheduleDetailsDialog();
        dialog.visitId = visitId;
        dialog.isBase = isBase;
        dialog.bookingId = bookingId;
        dialog.callBack = callBack;
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.change_date_time);
        visit = BookingMultipleDays.getByID(visitId, isBase, bookingId);
        // A missing visit or a missing start leaves the input empty, because null is passed to
        // show instead of a formatted date.
        show(et_input, visit != null && visit.getDateStart() != null ? DATE_TIME.format(visit.getDateStart()) : null);
        show(et_input2, visit != null && visit.getDateEnd() != null ? DATE_TIME.format(visit.getDateEnd()) : null);
        // A callback passed to newInstance takes precedence; the activity is used only when none
        // was given.
        if (callBack == null && getActivity() instanceof BookingDetailsAddEditActionsCallBack) {
            callBack = (BookingDetailsAddEditActionsCallBack) getActivity();
        }
    }

    @Override
    protected void onSave() {
        // The end is read only when the start parsed, so one bad field stops the save before any
        // request is made.
        Date start = readDate(et_input), end = start == null ? null : readDate(et_input2);
        if (end == null || visit == null) {
            return;
        }
        send(() -> {
            if (saveReply(RequestWrapper.changeDateTimeSchedule(bookingId, visitId, isBase, DATE_TIME.format(start), DATE_TIME.format(end)))) {
                ui(() -> {
                    MsgWrapper.dismissRingProgress(pb_load, tv_save);
                    visit.setDateStart(start);
                    visit.setDateEnd(end);
                    // The visit now has explicit start and end times, so its all-day flag is
                    // cleared before the refresh.
                    visit.setIs_all_day(false);
                    if (callBack != null) {
                        callBack.refreshSchedule(visit, Booking.getByID(bookingId), true);
                    }
                    dismissAllowingStateLoss();
                });
            } else {
                showError(null);
            }
        });
    }
}
