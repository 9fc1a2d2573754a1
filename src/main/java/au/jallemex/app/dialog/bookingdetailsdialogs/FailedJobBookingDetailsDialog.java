/*
 * Asks for the fee charged when a job ends as failed or cancelled. The status passed to
 * getInstance picks the case. A case-insensitive match with the failed-status string chooses the
 * call-out fee; anything else chooses the cancellation fee. The field is prefilled from the
 * logged-in user's matching fee, or with 0 when no user is logged in. Save parses the field,
 * dismisses the dialog and passes the value as one fee and 0 as the other to the callback.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;

/**
 * Asked when a job is finished as failed or cancelled: the fee the company charges for it (call-out
 * fee for a failed job, cancellation fee for a cancelled one), prefilled with the company's default.
 * Save hands both fees to the caller; the other fee is 0.
 */
public class FailedJobBookingDetailsDialog extends DialogFragment {

    public interface OnSaveCallback {
        void setFee(double call_out_fee, double cancellation_fee);
    }

    private String status;
    private OnSaveCallback onSaveCallback;

    public static FailedJobBookingDetailsDialog getInstance(String status, OnSaveCallback onSaveCallback) {
        FailedJobBookingDetailsDialog dialog = new FailedJobBookingDetailsDialog();
        dialog.status = status;
        dialog.onSaveCallback = onSaveCallback;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_failed_job, container, false);
        // Any status that does not equal the failed string, null included, is treated as a
        // cancellation.
        final boolean isFailed = status != null && status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_failed));
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvFeeLabel = view.findViewById(R.id.tv_fee_label);
        final EditText etFee = view.findViewById(R.id.et_fee);
        tvTitle.setText(status);
        tvFeeLabel.setText(isFailed ? R.string.finish_job_call_out_fee : R.string.finish_job_cancellation_fee);
        // This is only the starting value; the saved fee is whatever the field parses to when Save
        // is tapped.
        double fee = MainApplication.getLoginUser() == null ? 0
                : isFailed ? MainApplication.getLoginUser().getCallOutFee() : MainApplication.getLoginUser().getCancellation_fee();
        etFee.setText(Utils.precision.format(fee));

        view.findViewById(R.id.tv_save).setOnClickListener(v -> {
            Utils.hideMyKeyboard(v);
            double value = Utils.ParseDouble(etFee.getText().toString().trim());
            // The field is read before dismiss, and the callback gets the value afterwards; a null
            // callback just closes the dialog.
            dismiss();
            if (onSaveCallback != null) {
                // Example: a failed job with 45 entered gives setFee(45, 0); a cancelled job with
                // 45 entered gives setFee(0, 45).
                onSaveCallback.setFee(isFailed ? value : 0, isFailed ? 0 : value);
            }
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        return view;
    }
}
