package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;

/**
 * Shown when the edit rules lock a booking: asks whether to request the office's permission to
 * edit it (arguments booking_id, and is_refund 1 when the edit is a refund), and sends that request.
 */
public class DialogAccessRequestConfirm extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int bookingId = requireArguments().getInt("booking_id");
        final int isRefund = requireArguments().getInt("is_refund", 0);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.access_denied_msg_title)
                .setMessage(isRefund == 1 ? R.string.access_request_refund_question : R.string.access_request_edit_question)
                .setPositiveButton(R.string.access_request_send, (dialog, which) -> new Thread(() -> {
                    MsgTypeResponse response = RequestWrapper.requestAccess(bookingId, isRefund);
                    if (response == null) {
                        MsgWrapper.MsgWrongFromServer();
                    } else if (response.getType() == Utils.MessageType.success) {
                        MsgWrapper.MsgshowSuccessDialog(response.getMsg());
                    } else {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.getContext().getString(R.string.Error), response.getMsg());
                    }
                }).start())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
