/*
 * Runs a three-step password reset inside one dialog. First the user submits an email and the
 * server sends a verification code. Next the code is checked and the server returns a
 * universal_login value. Last the new password, entered twice, is sent with that code and value.
 * The current step is never stored as a number; it is inferred from which input group is visible,
 * and each successful server reply hides one group and shows the next. Every request runs on a
 * fresh background thread and posts its view changes back through activity.runOnUiThread. The
 * fields verification_code and universal_login carry data from step two into step three.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ResetPasswordByVerificationDialog extends DialogFragment {


    TextInputLayout tin_current_email;
    TextView tv_save;
    /**
     * Only used to prefill the email box; the save handler reads the box's text, so an edited
     * address is what gets sent.
     */
    String email;
    Activity activity;
    /**
     * Lives only in this field and is not put in the arguments, so after the fragment is recreated
     * it stays null unless setData is called again; changePassword checks for null before using
     * it.
     */
    ChangePasswordCallback changePasswordCallback;
    ProgressBar pb_loading;
    TextInputLayout tin_verification_code;
    EditText ed_verification_code;
    ViewGroup ll_new_password;
    EditText ed_new_password;
    EditText ed_confirm_new_password;
    TextView tv_error;
    /**
     * Set when step two is submitted and passed unchanged to the change-password request in step
     * three.
     */
    String verification_code;
    /**
     * Holds 0 until a successful checkVerificationCode reply replaces it with the server's value.
     */
    int universal_login;
    TextView tv_message;
    /**
     * Sent with the step-one request so the server can tell which kind of account the email
     * belongs to.
     */
    boolean is_brand;

    /**
     * The email and brand flag are also kept in the fragment arguments so they survive recreation.
     * The activity and callback are kept in plain fields.
     */
    public static DialogFragment getInstance(String email, boolean is_brand, Activity activity, ChangePasswordCallback changePasswordCallback) {
        ResetPasswordByVerificationDialog dialog = new ResetPasswordByVerificationDialog();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putBoolean("is_brand", is_brand);
        dialog.setArguments(args);
        // Also fills the fields at once, so the values exist before onCreate runs; onCreate then
        // reads email and is_brand back from the arguments.
        dialog.setData(email, is_brand, activity, changePasswordCallback);
        return dialog;
    }

    /**
     * If arguments are set, the email and brand flag passed here are replaced in onCreate by the
     * argument values.
     */
    public void setData(String email, boolean is_brand, Activity activity, ChangePasswordCallback changePasswordCallback) {
        this.email = email;
        this.activity = activity;
        this.is_brand = is_brand;
        this.changePasswordCallback = changePasswordCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps the keyboard hidden when the dialog opens, and makes the window background
        // transparent so the layout's own background is what shows. Returning the superclass view
        // leaves the content to onCreateDialog, which sets it directly on the window.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the email and brand flag from the arguments, so a recreated fragment still
        // knows which address to prefill.
        Bundle args = getArguments();
        if (args != null) {
            email = args.getString("email");
            is_brand = args.getBoolean("is_brand");
        }
        // Falls back to the host activity when none was supplied, as after recreation; the worker
        // threads need it to post view changes.
        if (activity == null) {
            activity = getActivity();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // One layout holds the email, code and password groups together, and visibility alone
        // decides which step is on screen.
        View view = View.inflate(getActivity(), R.layout.dialog_reset_password, null);
        tin_current_email = view.findViewById(R.id.tin_current_email);
        EditText ed_current_email = view.findViewById(R.id.ed_current_email);
        tv_save = view.findViewById(R.id.tv_save);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_message = view.findViewById(R.id.tv_message);

        pb_loading = view.findViewById(R.id.pb_loading);

        tin_verification_code = view.findViewById(R.id.tin_verification_code);
        ed_verification_code = view.findViewById(R.id.ed_verification_code);

        ll_new_password = view.findViewById(R.id.ll_new_password);
        ll_new_password = view.findViewById(R.id.ll_new_password);
        ed_new_password = view.findViewById(R.id.ed_new_password);
        ed_confirm_new_password = view.findViewById(R.id.ed_confirm_new_password);


        tv_error = view.findViewById(R.id.tv_error);

        if (email != null) {
            ed_current_email.setText(email);
        }

        // Hides the keyboard before closing; dismissAllowingStateLoss does not throw if the host's
        // state is already saved.
        tv_cancel.setOnClickListener(v -> {
            CustomerUtils.hideMyKeyboard(v);
            dismissAllowingStateLoss();
        });

        // The checks run in a fixed order: email group, then code group, then password group, and
        // the first visible one decides the step. For example, after step one succeeds the email
        // group is gone and the code group is visible, so the next tap goes to checkVerification.
        tv_save.setOnClickListener(v -> {
            try {
                tv_error.setVisibility(View.GONE);
                if (tin_current_email.getVisibility() == View.VISIBLE) {
                    String email = ed_current_email.getText().toString();
                    // Blank input is rejected before the format check. For example, "  " trims to
                    // "" and shows email_is_empty, while "abc" passes this test but fails
                    // isValidEmail and shows invalid_email_address.
                    if (email != null && !email.equalsIgnoreCase("") && !email.trim().equalsIgnoreCase("")) {
                        if (CustomerUtils.isValidEmail(email)) {
                            CustomerUtils.hideMyKeyboard(v);
                            resetPasswordByVerification(email);
                        } else {
                            tv_error.setVisibility(View.VISIBLE);
                            tv_error.setText(MainApplication.getContext().getString(R.string.invalid_email_address));
                        }
                    } else {
                        tv_error.setVisibility(View.VISIBLE);
                        tv_error.setText(MainApplication.getContext().getString(R.string.email_is_empty));
                    }
                } else if (tin_verification_code.getVisibility() == View.VISIBLE) {
                    // The code is neither checked for emptiness nor trimmed; whatever was typed
                    // goes to the server, and the same string is kept for step three.
                    verification_code = ed_verification_code.getText().toString();
                    checkVerification(verification_code);
                } else if (ll_new_password.getVisibility() == View.VISIBLE) {
                    String new_password = ed_new_password.getText().toString();
                    String confirm_password = ed_confirm_new_password.getText().toString();
                    // The two entries must match exactly, case included. No length or strength
                    // rule is applied here; any such rule is left to the server reply.
                    if (new_password.equals(confirm_password)) {
                        changePassword(new_password, verification_code, universal_login);
                    } else {
                        tv_error.setVisibility(View.VISIBLE);
                        tv_error.setText(MainApplication.getContext().getString(R.string.password_dont_match));
                    }
                }
            } catch (Exception e) {
                // Any exception in the handler is only printed, and the dialog stays on its
                // current step.
                e.printStackTrace();
            }
        });

        // A plain Dialog without a title that cannot be closed by touching outside it. Width -1 is
        // MATCH_PARENT and height -2 is WRAP_CONTENT, so the dialog spans the screen width and
        // fits its content in height.
        Dialog dialogBuilder = new Dialog(getActivity());
        dialogBuilder.setCanceledOnTouchOutside(false);
        if (dialogBuilder.getWindow() != null) {
            dialogBuilder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialogBuilder.getWindow().setContentView(view);
        dialogBuilder.getWindow().setLayout(-1, -2);

        return dialogBuilder;
    }

    /**
     * Step one. Offline, no thread is started and only the no-connection message is shown.
     */
    private void resetPasswordByVerification(String email) {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The progress indicator is shown from the worker thread before the
                        // blocking request starts.
                        MsgWrapper.showRingProgress(pb_loading, tv_save);
                        LoginResponse msgTypeResponse = RequestWrapper.resetPasswordByVerification(email, is_brand);
                        // A null reply or a reply without a type only hides the progress; no error
                        // text is shown, and the email step stays in place.
                        if (msgTypeResponse != null && msgTypeResponse.getType() != null) {
                            switch (msgTypeResponse.getType()) {
                                case success:
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Swapping the email group for the code group is
                                                // what sends the next save tap to the second branch
                                                // of the handler.
                                                tv_message.setText(MainApplication.getContext().getString(R.string.enter_verification_code));
                                                tin_verification_code.setVisibility(View.VISIBLE);
                                                tin_current_email.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    break;
                                case error:
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv_error.setVisibility(View.VISIBLE);
                                                // The server's message is shown, and the email group
                                                // stays visible so the user can correct the address
                                                // and try again.
                                                tv_error.setText(msgTypeResponse.getMsg());
                                            }
                                        });
                                    }
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    break;
                            }
                        } else {
                            MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        }
                    } catch (Exception e) {
                        MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Step two. It follows the same thread, progress and null-reply pattern as step one.
     */
    private void checkVerification(String verification_code) {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.showRingProgress(pb_loading, tv_save);
                        MsgTypeResponse msgTypeResponse = RequestWrapper.checkVerificationCode(verification_code);
                        if (msgTypeResponse != null && msgTypeResponse.getType() != null) {
                            switch (msgTypeResponse.getType()) {
                                case success:
                                    // The value is stored before the view switch, and the save
                                    // handler reads the field when the user confirms, so step
                                    // three always sends the value from the latest successful
                                    // check.
                                    universal_login = msgTypeResponse.getUniversal_login();
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // With both the email and code groups now hidden,
                                                    // the password group is the only match left, so the
                                                    // next tap reaches changePassword; the save label
                                                    // changes to confirm to mark the last step.
                                                    ll_new_password.setVisibility(View.VISIBLE);
                                                    tv_message.setVisibility(View.GONE);
                                                    tin_verification_code.setVisibility(View.GONE);
                                                    tv_save.setText(MainApplication.getContext().getString(R.string.confirm));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case error:
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    tv_error.setVisibility(View.VISIBLE);
                                                    // The code group stays visible on error so another
                                                    // code can be typed and checked.
                                                    tv_error.setText(msgTypeResponse.getMsg());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    break;
                            }
                        } else {
                            MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        }
                    } catch (Exception e) {
                        MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }


    /**
     * Step three. The arguments are copied from the fields when save is tapped, not read again
     * while the thread runs.
     */
    private void changePassword(String new_password, String verification_code, int universal_login) {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.showRingProgress(pb_loading, tv_save);
                        LoginResponse msgTypeResponse = RequestWrapper.changePassword(new_password, verification_code, universal_login);
                        if (msgTypeResponse != null && msgTypeResponse.getType() != null) {
                            switch (msgTypeResponse.getType()) {
                                case success:
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);

                                    // On success, the callback gets the server's message first and
                                    // the dialog closes after, both on the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (changePasswordCallback != null) {
                                                changePasswordCallback.onChange(msgTypeResponse.getMsg());
                                            }
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                    break;
                                case error:
                                    // The password group stays visible, so the user can change
                                    // both entries and submit again with the same code and login
                                    // value.
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_error.setVisibility(View.VISIBLE);
                                            tv_error.setText(msgTypeResponse.getMsg());
                                        }
                                    });
                                    break;
                            }
                        } else {
                            MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        }
                    } catch (Exception e) {
                        MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }


    /**
     * Implemented by the opener of the dialog; onChange receives the message text from a
     * successful change-password reply.
     */
    public interface ChangePasswordCallback {
        public void onChange(String msg);
    }

}
