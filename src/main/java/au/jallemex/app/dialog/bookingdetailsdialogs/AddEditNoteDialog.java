package au.jallemex.app.dialog.bookingdetailsdialogs;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.GeneralCallbackString;

/**
 * Asks for the job note of the booking (its "why" text), starting from the stored one. Save hands
 * the text back; cancel reports onFail. The caller keeps the note.
 */
public class AddEditNoteDialog extends BookingDetailsFormDialog {

    private Booking booking;
    private GeneralCallbackString callback;

    public static DialogFragment getInstance(Booking booking, GeneralCallbackString callback) {
        AddEditNoteDialog dialog = new AddEditNoteDialog();
        dialog.booking = booking;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.add_note);
        show(et_input, booking != null ? booking.getWhy() : null);
    }

    @Override
    protected void onSave() {
        if (callback != null) {
            callback.onSuccess(et_input.getText().toString().trim());
        }
        dismissAllowingStateLoss();
    }

    @Override
    protected void onCancelClicked() {
        if (callback != null) {
            callback.onFail();
        }
        dismissAllowingStateLoss();
    }
}
