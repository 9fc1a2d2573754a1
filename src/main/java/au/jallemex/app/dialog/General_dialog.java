package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A message with a title and OK. Arguments: "type" (the title), "message", "isOffline" and
 * "isBooking". A booking saved offline is done with on this screen, so OK then also closes the
 * host screen.
 */
public class General_dialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final boolean closeHost = args.getBoolean("isOffline", false) && args.getBoolean("isBooking", false);
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("type"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (closeHost && getActivity() != null) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}
