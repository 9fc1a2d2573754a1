/*
 * Shows a full-screen dialog for editing the travel charges of one booking visit. Background
 * threads load the current charges from the server into four input fields and a total, and send
 * the edited values back on save. Every edit recomputes the total locally with calculate.
 * Background work reaches the UI by posting to MainApplication.sLastActivity. The booking and
 * visit come from getInstance/setData, or are reloaded from the fragment arguments in onCreate
 * when the system recreates the dialog.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.dialog.ExtraInfoDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

public class UpdateTravelChargesDialog extends DialogFragment {

    /**
     * Booking whose charges are shown; it is sent with both the load and the save requests.
     */
    int booking_id;
    /**
     * Visit being edited; a base visit is sent to the server as visit id 0, and any other visit as
     * its own id.
     */
    BookingMultipleDays bookingMultipleDays;
    TextInputEditText ed_tracked_distance, ed_free_radius, ed_rate_per_unit, ed_maximum_billable_distance, ed_total;
    TextInputLayout til_total;
    TextView tv_save;
    ProgressBar pb_save, progress_bar;
    /**
     * Notified after a successful save; it stays null when the dialog was rebuilt from arguments.
     */
    GeneralCallback generalCallback;

    /**
     * The booking data is kept in fields set by setData, and in the fragment arguments for a
     * dialog that the system recreates; the callback is not kept.
     */
    public static DialogFragment getInstance(int booking_id, BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        UpdateTravelChargesDialog updateTravelChargesDialog = new UpdateTravelChargesDialog();
        updateTravelChargesDialog.setData(booking_id, bookingMultipleDays, generalCallback);
        Bundle args = new Bundle();
        args.putInt("booking_id", booking_id);
        // The visit id, base flag and booking id are the three keys that onCreate passes to
        // BookingMultipleDays.getByID to rebuild the visit.
        args.putInt("visit_id", bookingMultipleDays.getId());
        args.putBoolean("is_base", bookingMultipleDays.is_base());
        updateTravelChargesDialog.setArguments(args);
        return updateTravelChargesDialog;
    }

    public void setData(int booking_id, BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        this.booking_id = booking_id;
        this.bookingMultipleDays = bookingMultipleDays;
        this.generalCallback = generalCallback;
    }


    /**
     * The fragment framework needs this public no-argument constructor to recreate the dialog, so
     * all inputs travel through setData or the arguments.
     */
    public UpdateTravelChargesDialog() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Clears the window background so that only the inflated layout draws the dialog's look.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The content view is installed on the dialog window in onCreateDialog, so nothing is
        // inflated here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The visit is null only when setData was not called, as after recreation; it is then
        // reloaded from the arguments with a null callback, so a save in that dialog notifies no
        // caller.
        if (bookingMultipleDays == null && getArguments() != null) {
            setData(getArguments().getInt("booking_id"), BookingMultipleDays.getByID(getArguments().getInt("visit_id"),
                    getArguments().getBoolean("is_base"), getArguments().getInt("booking_id")), null);
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View view = View.inflate(getActivity(), R.layout.dialog_update_travel_charges, null);
        IconTextView ic_back = view.findViewById(R.id.ic_back);
        TextView tv_tracked_distance_label = view.findViewById(R.id.tv_tracked_distance_label);
        TextView tv_free_radius_label = view.findViewById(R.id.tv_free_radius_label);
        TextView tv_rate_per_unit_label = view.findViewById(R.id.tv_rate_per_unit_label);
        TextView tv_maximum_billable_distance_label = view.findViewById(R.id.tv_maximum_billable_distance_label);

        ed_tracked_distance = view.findViewById(R.id.ed_tracked_distance);
        ed_free_radius = view.findViewById(R.id.ed_free_radius);
        ed_rate_per_unit = view.findViewById(R.id.ed_rate_per_unit);
        ed_maximum_billable_distance = view.findViewById(R.id.ed_maximum_billable_distance);
        ed_total = view.findViewById(R.id.ed_total);
        til_total = view.findViewById(R.id.til_total);
        pb_save = view.findViewById(R.id.pb_save);
        tv_save = view.findViewById(R.id.tv_save);
        progress_bar = view.findViewById(R.id.progress_bar);

        // Each label gets the trimmed distance unit in parentheses so the entered numbers read in
        // the user's unit.
        tv_tracked_distance_label.setText(getString(R.string.tracked_distance) + " (" + Utils.getDistanceUnit().trim() + ")");
        tv_free_radius_label.setText(getString(R.string.free_radius) + " (" + Utils.getDistanceUnit().trim() + ")");
        tv_rate_per_unit_label.setText(getString(R.string.rate_per_unit) + " (" + Utils.getDistanceUnit().trim() + ")");
        tv_maximum_billable_distance_label.setText(getString(R.string.maximum_billable_distance) + " (" + Utils.getDistanceUnit().trim() + ")");

        // The total's hint shows the currency from Utils.setCurrency instead of a distance unit.
        til_total.setHint(getString(R.string.total_) + " (" + Utils.setCurrency() + ")");

        // Only these three labels get the tappable info icon; the tracked distance label stays
        // plain text.
        setTextWithExtraInfoImage(tv_free_radius_label, getString(R.string.free_radius_msg));
        setTextWithExtraInfoImage(tv_rate_per_unit_label, getString(R.string.rate_per_unit_msg));
        setTextWithExtraInfoImage(tv_maximum_billable_distance_label, getString(R.string.maximum_billable_msg));

        // Loads the values on a background thread; the fields are filled later on the UI thread,
        // so this call returns before they are set.
        getTravelCharges();

        // Any change to these four fields, whether typed or set by code, reruns calculate and
        // overwrites the total.
        addTextChanged(ed_tracked_distance);
        addTextChanged(ed_free_radius);
        addTextChanged(ed_rate_per_unit);
        addTextChanged(ed_maximum_billable_distance);

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTravelCharges();
            }
        });

        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // The dialog is built on the last known activity, and back is overridden so the keyboard
        // is hidden before the dialog closes.
        Dialog dialog = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {
                Utils.hideMyKeyboard(view);
                super.onBackPressed();
            }
        };
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // The title feature must be requested before setContentView below, or the window would
            // reserve a title area.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // MATCH_PARENT in both directions makes the dialog fill the screen, with the transparent
        // background showing around the layout.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Runs the network save off the main thread; the four values are read from the fields at save
     * time, not taken from the last calculate.
     */
    private void saveTravelCharges() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!MainApplication.isConnected) {
                        MsgWrapper.MsgNoInternetConnection();
                        // Returning here still runs the finally block, so dismissRingProgress is
                        // called even though the ring was never shown.
                        return;
                    }
                    MsgWrapper.showRingProgress(pb_save, tv_save);

                    double tracked_distance = Utils.tokenizeNumber(ed_tracked_distance.getText().toString());
                    double free_radius = Utils.tokenizeNumber(ed_free_radius.getText().toString());
                    double unit_rate = Utils.tokenizeNumber(ed_rate_per_unit.getText().toString());
                    double max_distance = Utils.tokenizeNumber(ed_maximum_billable_distance.getText().toString());

                    // Sends the raw inputs, not the total; the server's reply carries the updated
                    // booking.
                    MsgTypeResponse msgTypeResponse = RequestWrapper.updateTravelCharges(booking_id, bookingMultipleDays.is_base() ? 0 : bookingMultipleDays.getId(), tracked_distance, free_radius, unit_rate, max_distance);
                    if (msgTypeResponse != null && msgTypeResponse.getType() != null) {
                        // Only success is acted on; any other type falls through to default,
                        // leaving the dialog open with no message.
                        switch (msgTypeResponse.getType()) {
                            case success:

                                // Stores the returned booking locally on this background thread
                                // before any UI work, so the callback below sees saved data.
                                Booking.saveBookings(msgTypeResponse.getBooking().getResult());

                                // Dismissing, the toast and the callback must run on the UI
                                // thread, so they are posted to the last activity.
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dismissAllowingStateLoss();
                                            // A toast appears only when the server sent a
                                            // non-empty message.
                                            if (msgTypeResponse.getMsg() != null && !msgTypeResponse.getMsg().isEmpty()) {
                                                Toast.makeText(MainApplication.getContext(), msgTypeResponse.getMsg(), Toast.LENGTH_LONG).show();
                                            }
                                            if (generalCallback != null) {
                                                generalCallback.onSuccess();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                break;


                            default:
                                break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    // Restores the save button whether the request succeeded, failed or threw.
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                }

            }

        }).start();
    }

    /**
     * Only afterTextChanged does work, so calculate reads the field after the edit has been
     * applied.
     */
    private void addTextChanged(TextInputEditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                calculate();
            }
        });
    }

    /**
     * Fetches the stored charges for this booking and visit; offline, it shows a message and
     * returns before the spinner appears.
     */
    private void getTravelCharges() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!MainApplication.isConnected) {
                        MsgWrapper.MsgNoInternetConnection();
                        return;
                    }

                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_bar.setVisibility(View.VISIBLE);
                        }
                    });

                    // The base visit is addressed as 0, the same mapping the save uses.
                    int multiple_days_id = bookingMultipleDays.is_base() ? 0 : bookingMultipleDays.getId();
                    MsgTypeResponse msgTypeResponse = RequestWrapper.getTravelCharge(booking_id, multiple_days_id);
                    // Fields are filled only when the response holds a travel charges object;
                    // otherwise they keep their current text.
                    if (msgTypeResponse != null && msgTypeResponse.getTravel_charges() != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Distances use the precision3 formatter, while the rate and total
                                // use precision5.
                                ed_tracked_distance.setText(Utils.precision3.format(msgTypeResponse.getTravel_charges().getTracked_distance()));
                                ed_free_radius.setText(Utils.precision3.format(msgTypeResponse.getTravel_charges().getFree_radius()));
                                ed_rate_per_unit.setText(Utils.precision5.format(msgTypeResponse.getTravel_charges().getPer_unit_rate()));
                                ed_maximum_billable_distance.setText(Utils.precision3.format(msgTypeResponse.getTravel_charges().getMax_distance()));
                                // The server's charge amount is written last, but the watchers
                                // added in onCreateDialog may already have replaced the total from
                                // the earlier setText calls.
                                ed_total.setText(Utils.precision5.format(msgTypeResponse.getTravel_charges().getCharge_amount()));
                            }
                        });
                    }

                    // Posted whether or not charges were returned, so the spinner hides after an
                    // empty response too.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_bar.setVisibility(View.GONE);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }

        }).start();
    }

    /**
     * Total is (min(tracked, max) − free radius) × rate, floored at zero; a max of zero or less
     * means no cap. Example: tracked 12, max 10, free 3, rate 1.5 gives distance 10, diff 7 and
     * total 10.5.
     */
    private void calculate() {
        double tracked_distance = Utils.tokenizeNumber(ed_tracked_distance.getText().toString());
        double free_radius = Utils.tokenizeNumber(ed_free_radius.getText().toString());
        double unit_rate = Utils.tokenizeNumber(ed_rate_per_unit.getText().toString());
        double max_distance = Utils.tokenizeNumber(ed_maximum_billable_distance.getText().toString());

        double distance = tracked_distance;
        // With max 0, a tracked distance of 12 stays 12 instead of being cut to 0.
        if (max_distance > 0) {
            distance = Math.min(max_distance, distance);
        }

        // A tracked distance inside the free radius, such as 2 against 3, gives a diff of 0 rather
        // than a negative charge.
        double diff = Math.max(0, distance - free_radius);
        double total = diff * unit_rate;

        ed_total.setText(Utils.precision5.format(total));
    }

    /**
     * Appends an info icon to a label and makes the whole label open ExtraInfoDialog with the
     * given message.
     */
    private void setTextWithExtraInfoImage(TextView tv_tile, String message) {

        try {
            Drawable drawable = ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.ic_info_blue_24dp);
            if (drawable != null) {
                // ImageSpan draws the drawable at its bounds, so a 15dp square sets the icon's
                // size in the line.
                drawable.setBounds(0, 0, Utils.dp2pxInt(15), Utils.dp2pxInt(15));
            }

            // The start index is taken before the four spaces are appended, so it marks the first
            // appended space.
            int startIndexOfLink = tv_tile.getText().length();
            SpannableString spannableString = new SpannableString(tv_tile.getText() + "    ");
            if (drawable != null) {
                ImageSpan imageSpan = new ImageSpan(drawable);
                // The icon covers the second appended space, leaving one space before it. Example:
                // a 20-character label puts the span at index 21 to 22.
                spannableString.setSpan(imageSpan, startIndexOfLink + 1, startIndexOfLink + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tv_tile.setText(spannableString);
            }

            // The click listener is set even when the drawable failed to load, so the label still
            // opens the info dialog without an icon.
            tv_tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        DialogFragment dialogFragment = ExtraInfoDialog.getInstance(message);
                        dialogFragment.show(MainApplication.sLastActivity.getSupportFragmentManager(), "ExtraInfoDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
