/*
 * Routes user-facing messages onto the main thread and into the current screen. Most dialog
 * helpers resolve their texts through the application context and hand them to showDialog, which
 * shows them on MainApplication.sLastActivity unless the caller passes an activity. The
 * showAlertDialog family keeps the dialog it opened in a static field, so dismissDialog can close
 * it later. The crouton methods find or create one tagged bar inside the activity's content frame.
 * Calls aimed at a null activity are dropped without any message.
 */
package au.jallemex.app.Utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.UpdateAction;

/**
 * Messages shown to the user: dialogs and snackbars on the last resumed activity, the ring
 * progress that stands in for a button while it works, and the connectivity bar ("crouton") at
 * the top of the screen. Every method may be called from any thread.
 */
public class MsgWrapper {

    /**
     * The tag is how showCrouton and hideCrouton find the single bar again inside the content
     * frame, so both must use the same value.
     */
    private static final String CROUTON_TAG = "connectivity_crouton";
    /**
     * Orange marks the no-internet bar and red marks the no-network bar.
     */
    private static final int CROUTON_ORANGE = Color.parseColor("#FF9800");
    private static final int CROUTON_RED = Color.parseColor("#F44336");

    /**
     * The alert dialog shown last by showAlertDialog, closed by dismissDialog.
     */
    private static AlertDialog alertDialog;

    /**
     * Runs the runnable on the activity's UI thread, at once when already there and posted
     * otherwise; with a null activity, such as before any screen resumed, nothing runs and nothing
     * is reported.
     */
    private static void onUi(Activity activity, Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Reads a string through the application context, so texts can be resolved on any thread and
     * without an activity.
     */
    private static String text(int resId) {
        return MainApplication.getContext().getString(resId);
    }

    // ---- dialogs ----

    private static void showDialog(final String title, final String message) {
        showDialog(MainApplication.sLastActivity, title, message);
    }

    private static void showDialog(final Activity activity, final String title, final String message) {
        onUi(activity, () -> {
            // A finishing activity has no screen left to show the dialog on, so the message is
            // dropped.
            if (activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_, (dialog, which) -> dialog.dismiss())
                    .show();
        });
    }

    /**
     * The error, check-out and blocked variants below all show the caller's own title and text
     * with one OK button; only the wording passed in differs.
     */
    public static void MsgshowErrorDialog(String title, String message) {
        showDialog(title, message);
    }

    public static void MsgshowSuccessDialog(String message) {
        showDialog(text(R.string.Success), message);
    }

    public static void MsgShowValidationDialog(String message) {
        showDialog(text(R.string.Alert), message);
    }

    public static void MsgshowCheckOutDialog(String title, String message) {
        showDialog(title, message);
    }

    public static void MsgshowBlockedDialog(String title, String subtitle) {
        showDialog(title, subtitle);
    }

    public static void MsgNoInternetConnection() {
        showDialog(text(R.string.Alert), text(R.string.No_Internet_Connection));
    }

    public static void MsgWrongFromServer() {
        showDialog(text(R.string.Error), text(R.string.msg_wrong_from_server));
    }

    public static void MsgServerErrors() {
        showDialog(text(R.string.Error), text(R.string.msg_server_errors));
    }

    /**
     * Unlike its neighbours, this uses the passed activity instead of the last resumed one.
     */
    public static void MsgInternetIsOfflineBookingStatus(Activity activity) {
        showDialog(activity, text(R.string.Alert), text(R.string.msg_offline_booking_status));
    }

    public static void MsgInternetIsOfflineRequestAccess() {
        showDialog(text(R.string.Alert), text(R.string.msg_offline_request_access));
    }

    public static void MsgInternetIsOfflineBookingService() {
        showDialog(text(R.string.Alert), text(R.string.msg_offline_booking_service));
    }

    public static void MsgDeviceNotSupportCall() {
        showDialog(text(R.string.Alert), text(R.string.msg_device_not_support_call));
    }

    /**
     * The account is not verified: the message and a button that opens the verification link.
     */
    public static void showNotVerifiedUserDialog(final Activity activity, final String title, final String message,
                                                 final String link, final String linkText) {
        onUi(activity, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.ok_, (dialog, which) -> dialog.dismiss());
            // Without a non-blank link, only the OK button shows. A blank link text falls back to
            // the address itself as the button label.
            if (link != null && !link.trim().isEmpty()) {
                builder.setPositiveButton(linkText != null && !linkText.trim().isEmpty() ? linkText : link, (dialog, which) -> {
                    dialog.dismiss();
                    // Hands the address to whatever app handles ACTION_VIEW for it.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                });
            }
            builder.show();
        });
    }

    /**
     * Shows an alert with one button that closes it, and returns that button. Must be called on
     * the main thread.
     */
    public static View showAlertDialog(String title, String message, Activity activity) {
        // Passes an empty cancel text, so this overload and the next show only the OK button.
        return showAlertDialog(title, message, activity.getString(R.string.ok_), "", activity);
    }

    public static View showAlertDialog(String title, String message, String okText, Activity activity) {
        return showAlertDialog(title, message, okText, "", activity);
    }

    /**
     * Shows an alert and returns its OK button. A listener the caller sets on the button replaces
     * the default one that closes the dialog; the caller then closes it with dismissDialog. An
     * empty cancel text shows no cancel button. Must be called on the main thread.
     */
    public static View showAlertDialog(String title, String message, String okText, String cancelText, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okText, (dialog, which) -> dialog.dismiss());
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        if (cancelText != null && !cancelText.isEmpty()) {
            builder.setNegativeButton(cancelText, (dialog, which) -> dialog.dismiss());
        }
        // Only the latest dialog is kept. A second call overwrites the reference, so dismissDialog
        // then closes just the second dialog.
        alertDialog = builder.show();
        // The button exists only after show(), which is why it is fetched here and not from the
        // builder.
        Button ok = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A listener set on the button itself overrides the dialog's own click handling, so the
        // builder's listener no longer runs; dismissDialog closes the dialog and clears the field.
        ok.setOnClickListener(v -> dismissDialog());
        return ok;
    }

    /**
     * Does nothing when no tracked dialog is open; clearing the field makes a second call
     * harmless.
     */
    public static void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * The booking needs its status updated: the Update button runs the given action.
     */
    public static void updateRequiredDialog(final UpdateAction updateAction) {
        final Activity activity = MainApplication.sLastActivity;
        // The activity is read once, when the call is made. The dialog can't be cancelled, so the
        // Update button is the only way out; it passes the dialog to the action, and like other
        // builder buttons it closes the dialog after the click.
        onUi(activity, () -> new AlertDialog.Builder(activity)
                .setTitle(R.string.update_required)
                .setMessage(R.string.update_required_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.update, (dialog, which) -> updateAction.onUpdate(dialog))
                .show());
    }

    // ---- snackbar ----

    public static void showSnackBar(final View view, final String message) {
        // view.post runs on the view's UI thread, so the snackbar can be requested from any
        // thread; a null view drops the message.
        if (view != null) {
            view.post(() -> Snackbar.make(view, message, Snackbar.LENGTH_LONG).show());
        }
    }

    // ---- ring progress ----

    /**
     * The progress ring takes the place of the view (usually a button) while work runs.
     */
    public static void showRingProgress(ProgressBar progressBar, View view) {
        // Off the main thread, the call re-posts itself to the main looper and returns, so the
        // visibility changes always happen on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> showRingProgress(progressBar, view));
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (view != null) {
            // INVISIBLE keeps the view's space, so the layout doesn't shift while the ring shows
            // in its place.
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void dismissRingProgress(ProgressBar progressBar, View view) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> dismissRingProgress(progressBar, view));
            return;
        }
        if (progressBar != null) {
            // GONE frees the ring's space once the view is back.
            progressBar.setVisibility(View.GONE);
        }
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These overloads go through onUi instead, so they drop the call when the activity is null.
     */
    public static void showRingProgress(final ProgressBar progressBar, final View view, Activity activity) {
        onUi(activity, () -> showRingProgress(progressBar, view));
    }

    public static void dismissRingProgress(final ProgressBar progressBar, final View view, Activity activity) {
        onUi(activity, () -> dismissRingProgress(progressBar, view));
    }

    // ---- connectivity bar ----

    public static void showNoInternetCrouton() {
        showCrouton(text(R.string.crouton_no_internet), CROUTON_ORANGE);
    }

    public static void showNoNetworkCrouton() {
        showCrouton(text(R.string.crouton_no_network), CROUTON_RED);
    }

    public static void hideCrouton() {
        final Activity activity = MainApplication.sLastActivity;
        // Removes only the tagged bar; with no content frame or no bar, nothing happens.
        onUi(activity, () -> {
            FrameLayout content = activity.findViewById(android.R.id.content);
            if (content != null) {
                View bar = content.findViewWithTag(CROUTON_TAG);
                if (bar != null) {
                    content.removeView(bar);
                }
            }
        });
    }

    /**
     * A coloured bar with the message across the top of the last activity's content. Showing one
     * replaces the bar already there.
     */
    private static void showCrouton(final String message, final int color) {
        final Activity activity = MainApplication.sLastActivity;
        onUi(activity, () -> {
            FrameLayout content = activity.findViewById(android.R.id.content);
            // Without a content frame there is nowhere to attach the bar.
            if (content == null) {
                return;
            }
            // Reuses an existing bar. For example, showNoInternetCrouton followed by
            // showNoNetworkCrouton leaves one bar, now red with the no-network text.
            TextView bar = content.findViewWithTag(CROUTON_TAG);
            if (bar == null) {
                bar = new TextView(activity);
                bar.setTag(CROUTON_TAG);
                bar.setGravity(Gravity.CENTER);
                bar.setTextColor(Color.WHITE);
                // Six dp of padding on each side, converted to pixels for the screen's density.
                int padding = Utils.dp2pxInt(6);
                bar.setPadding(padding, padding, padding, padding);
                // Spans the full width at the top of the frame, with a height that follows the
                // text.
                content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
            bar.setText(message);
            bar.setBackgroundColor(color);
            // Moves the bar to the end of the frame's children, so it draws above views added
            // after it.
            bar.bringToFront();
        });
    }
}
