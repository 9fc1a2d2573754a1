package au.jallemex.app.dialog;

import au.jallemex.app.R;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.bookingdetailsdialogs.BookingDetailsFormDialog;
import au.jallemex.app.interfaces.GeneralCallback;

/**
 * Confirms that the job of this visit cannot be started; the visit is reported failed
 * (is_visited 4) and onSuccess(visitId) follows.
 */
public class UnableToStartJobDialog extends BookingDetailsFormDialog {

    private BookingMultipleDays visit;
    private GeneralCallback callback;

    public static UnableToStartJobDialog getInstance(Booking booking, BookingMultipleDays visit, GeneralCallback callback) {
        UnableToStartJobDialog dialog = new UnableToStartJobDialog();
        dialog.visit = visit;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.unable_start_job);
        show(tv_msg, getString(R.string.confirm_unable_start_job));
        tv_save.setText(R.string.yes);
    }

    @Override
    protected void onSave() {
        sendVisitOutcome(visit, 4, callback);
    }
}
