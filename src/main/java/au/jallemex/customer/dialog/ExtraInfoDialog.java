/*
 * Builds an alert dialog that renders a field's HTML message and closes on OK. The text travels
 * two ways: in a field for the first showing, and in the fragment arguments for re-creation.
 */
package au.jallemex.customer.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

/**
 * Shows the extra information of a field (an HTML text) with an OK button.
 */
public class ExtraInfoDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    private String message;

    public static ExtraInfoDialog getInstance(String message) {
        ExtraInfoDialog dialog = new ExtraInfoDialog();
        dialog.message = message;
        Bundle args = new Bundle();
        // The fragment manager keeps the arguments when it re-creates the dialog, for example
        // after rotation, while the field comes back null.
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On re-creation the field is null, so the message is read back from the arguments; a null
        // message shows as empty text.
        if (message == null && getArguments() != null) {
            message = getArguments().getString(ARG_MESSAGE);
        }
        return new AlertDialog.Builder(requireActivity())
                .setMessage(CustomerUtils.fromHtml(message != null ? message : ""))
                .setPositiveButton(R.string.Ok, (dialog, which) -> dismiss())
                .create();
    }
}
