/*
 * Records a cash payment against a booking's invoice. bind loads the booking, works out the
 * balance as the quote minus the paid amount, shows it as a message and prefills the amount field
 * with it to two decimals. onSave parses the entered amount and sends it with the invoice id and
 * the method "cash". On success the host activity redraws the reloaded booking, and the dialog is
 * dismissed.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.text.InputType;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;

/**
 * Offered when a booking is completed: shows what is still owed (quote less paid) and records a
 * payment collected on site against the booking's invoice.
 */
public class CollectPaymentBookingDetailsDialog extends BookingDetailsFormDialog {

    private int bookingId;
    private Booking booking;

    public static DialogFragment getInstance(int bookingId) {
        CollectPaymentBookingDetailsDialog dialog = new CollectPaymentBookingDetailsDialog();
        dialog.bookingId = bookingId;
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.collect_payment);
        booking = Booking.getByID(bookingId);
        // For example, a quote of 250 with 100 paid gives 150, shown as 150.00; an overpaid
        // booking gives a negative figure.
        double due = booking.getQoute() - booking.getPaid_amount();
        // Locale.US always yields a dot as the decimal separator, whatever the device locale is.
        show(tv_msg, getString(R.string.balance_due, String.format(java.util.Locale.US, "%.2f", due)));
        show(et_input, String.format(java.util.Locale.US, "%.2f", due));
        et_input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    protected void onSave() {
        // The user may have edited the prefilled balance; the value that is sent is whatever this
        // text parses to.
        double amount = Utils.ParseDouble(et_input.getText().toString().trim());
        send(() -> {
            if (saveReply(RequestWrapper.collectPayment(bookingId, booking.getInvoices().getId(), amount, "cash"))) {
                ui(() -> {
                    MsgWrapper.dismissRingProgress(pb_load, tv_save);
                    if (getActivity() instanceof BookingDetailsAddEditActionsCallBack) {
                        ((BookingDetailsAddEditActionsCallBack) getActivity()).refreshBooking(Booking.getByID(bookingId));
                    }
                    dismissAllowingStateLoss();
                });
            } else {
                showError(null);
            }
        });
    }
}
