package au.jallemex.app.dialog;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.dialog.bookingdetailsdialogs.BookingDetailsFormDialog;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.GeneralCallback;

/**
 * Confirms that the contractor will not attend today's visit; the visit is reported missed
 * (is_visited 0) and onSuccess(visitId) follows.
 */
public class TodayProcessNotAttendingDialog extends BookingDetailsFormDialog {

    private BookingMultipleDays visit;
    private GeneralCallback callback;

    public static DialogFragment getInstance(Activity activity, BookingMultipleDays visit, GeneralCallback callback) {
        TodayProcessNotAttendingDialog dialog = new TodayProcessNotAttendingDialog();
        dialog.visit = visit;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.not_attending);
        show(tv_msg, getString(R.string.confirm_missed));
        tv_save.setText(R.string.yes);
    }

    @Override
    protected void onSave() {
        sendVisitOutcome(visit, 0, callback);
    }
}
