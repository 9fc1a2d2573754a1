package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.interfaces.OnSelectAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a user who holds several roles in this company pick the one to log in with. The role
 * "Fieldworker" is shown under the company's own name for its workers when it has one. The pick
 * goes back to the host (OnSelectAccount): selectAccount for a log-in, or
 * selectAccountForResetPassword with the e-mail/user name when the dialog serves a password reset.
 */
public class MultipleRolesInSameCompanyDialog extends DialogFragment {
    private List<String> accountTypes = new ArrayList<>();
    private String workersNameSingular;
    private boolean isForResetPassword;
    private String emailUsername;

    public static MultipleRolesInSameCompanyDialog newInstance(List<String> accountTypes, String workersNameSingular,
                                                               boolean isForResetPassword, String emailUsername) {
        MultipleRolesInSameCompanyDialog dialog = new MultipleRolesInSameCompanyDialog();
        dialog.accountTypes = accountTypes;
        dialog.workersNameSingular = workersNameSingular;
        dialog.isForResetPassword = isForResetPassword;
        dialog.emailUsername = emailUsername;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[accountTypes.size()];
        for (int i = 0; i < accountTypes.size(); i++) {
            String type = accountTypes.get(i);
            labels[i] = type.equalsIgnoreCase("Fieldworker") && workersNameSingular != null
                    && !workersNameSingular.trim().isEmpty() ? workersNameSingular : type;
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.select_account_type_title))
                .setItems(labels, (dialog, which) -> {
                    if (getActivity() instanceof OnSelectAccount) {
                        OnSelectAccount listener = (OnSelectAccount) getActivity();
                        if (isForResetPassword) {
                            listener.selectAccountForResetPassword(emailUsername, accountTypes.get(which));
                        } else {
                            listener.selectAccount(accountTypes.get(which));
                        }
                    }
                })
                .create();
    }
}
