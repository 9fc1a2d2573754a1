package au.jallemex.app.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;

/**
 * Edits the invoice number of the booking. Save hands the text to the host activity
 * (EditInvNumDialogCallback), which sends it and uses progressBar3, tv_save and tv_error.
 */
public class EditInvNumDialog extends DialogFragment {

    public ProgressBar progressBar3;
    public TextView tv_save, tv_error;
    private String invoiceNumber;

    public static EditInvNumDialog getInstance(String invoiceNumber) {
        EditInvNumDialog dialog = new EditInvNumDialog();
        dialog.invoiceNumber = invoiceNumber;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_booking_details_form, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.invoice_number);
        EditText et_input = view.findViewById(R.id.et_input);
        et_input.setVisibility(View.VISIBLE);
        et_input.setText(invoiceNumber);
        progressBar3 = view.findViewById(R.id.pb_load);
        tv_save = view.findViewById(R.id.tv_save);
        tv_error = view.findViewById(R.id.tv_error);
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        tv_save.setOnClickListener(v -> {
            tv_error.setVisibility(View.GONE);
            ((EditInvNumDialogCallback) requireActivity()).returnInvoiceNum(et_input.getText().toString().trim(), this);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return dialog;
    }
}
