package au.jallemex.app.dialog;

import java.util.Date;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.dialog.bookingdetailsdialogs.BookingDetailsFormDialog;
import au.jallemex.app.interfaces.GeneralCallback;

/**
 * The visit is still going past its end: a later end is typed in and sent with the visit's start;
 * onSuccess(visitId) follows the stored update.
 */
public class NeedMoreTimeDialog extends BookingDetailsFormDialog {

    private int bookingId, visitId;
    private String start12h, end12h;
    private boolean isBase;
    private GeneralCallback callback;

    public static NeedMoreTimeDialog getInstance(int bookingId, int visitId, String start12h, String end12h, boolean isBase, GeneralCallback callback) {
        NeedMoreTimeDialog dialog = new NeedMoreTimeDialog();
        dialog.bookingId = bookingId;
        dialog.visitId = visitId;
        dialog.start12h = start12h;
        dialog.end12h = end12h;
        dialog.isBase = isBase;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.extend_end_time);
        show(tv_msg, start12h + " - " + end12h);
        show(et_input, null);
        et_input.setHint(getString(R.string.end_date_time, DATE_TIME.toPattern()));
    }

    @Override
    protected void onSave() {
        Date end = readDate(et_input);
        if (end == null) {
            return;
        }
        send(() -> {
            try {
                String start = DATE_TIME.format(Utils.sdfDateTime12hours.parse(start12h));
                if (saveReply(RequestWrapper.changeDateTimeSchedule(bookingId, visitId, isBase, start, DATE_TIME.format(end)))) {
                    ui(() -> {
                        MsgWrapper.dismissRingProgress(pb_load, tv_save);
                        callback.onSuccess(visitId);
                        dismissAllowingStateLoss();
                    });
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showError(null);
        });
    }
}
