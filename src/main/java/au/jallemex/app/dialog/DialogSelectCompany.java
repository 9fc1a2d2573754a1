package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.interfaces.OnSelectedCompany;

import java.util.ArrayList;

/**
 * Lists the companies (with the user's role in each) that the user can log in to. The pick is
 * handed to the host's onSelectedCompany on a worker thread, because that call logs in over the
 * network.
 */
public class DialogSelectCompany extends DialogFragment {
    private ArrayList<LoginResponse.CompanyResult> companies = new ArrayList<>();

    public static DialogSelectCompany getInstance(ArrayList<LoginResponse.CompanyResult> companies) {
        DialogSelectCompany dialog = new DialogSelectCompany();
        dialog.companies = companies;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[companies.size()];
        for (int i = 0; i < companies.size(); i++) {
            LoginResponse.CompanyResult company = companies.get(i);
            names[i] = company.getCompany_name() + " (" + company.getRole_name() + ")";
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.select_company_title))
                .setItems(names, (dialog, which) -> {
                    final LoginResponse.CompanyResult company = companies.get(which);
                    if (getActivity() instanceof OnSelectedCompany) {
                        final OnSelectedCompany listener = (OnSelectedCompany) getActivity();
                        new Thread(() -> listener.onSelectedCompany(company.getCompany_id(), company.getRole_name())).start();
                    }
                })
                .create();
    }
}
