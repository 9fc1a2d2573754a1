/*
 * Shows a confirm-or-cancel dialog for starting or ending a break on one visit day of a booking,
 * and sends the chosen request from a background thread. getInstance and setData store the break
 * case, ids, booking, visit day and callback in fields. onCreateDialog then uses them to pick the
 * start or end texts and wire the buttons. On confirm, after a connectivity check, startBreak or
 * endBreak swaps the confirm button for a progress bar, builds a timestamp, calls
 * RequestWrapperV2, saves any returned break against the visit day, and back on the UI thread
 * restores the button, notifies the callback and dismisses. Every UI update from the worker
 * threads is posted through MainApplication.sLastActivity.runOnUiThread.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapperV2;
import au.jallemex.app.api.respone.bookingDetails.BreakResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysBreaks;
import au.jallemex.app.interfaces.GeneralCallback;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.TimeZone;

public class BreakVisitDialog extends DialogFragment {
    /**
     * Kept as a field, unlike the other texts, because the worker threads in startBreak and
     * endBreak toggle it against progressBar2.
     */
    TextView tv_confirm;

    private BookingMultipleDays visitDay;
    private Booking booking;
    /**
     * The value "start_break", in any letter case, selects the start path; any other value selects
     * the end path, both for the texts and for the request sent.
     */
    private String break_case;
    /**
     * Sent only by endBreak, to name the break being closed; startBreak does not use it.
     */
    private int break_id;
    /**
     * Sent with both requests, and used by setData to load the booking when none is passed in.
     */
    int booking_id;
    /**
     * May be null; each use checks it before calling onSuccess or onFailed.
     */
    private GeneralCallback generalCallback;
    /**
     * Visible only while a request is running, and in place of tv_confirm so the user cannot
     * confirm twice.
     */
    ProgressBar progressBar2;

    /**
     * Builds the fragment and fills its fields directly through setData; the caller is expected to
     * show the returned dialog.
     */
    public static DialogFragment getInstance(String break_case, int break_id, Booking booking, int booking_id, BookingMultipleDays visitDay, GeneralCallback generalCallback) {
        BreakVisitDialog dialog = new BreakVisitDialog();
        dialog.setData(break_case, break_id, booking, booking_id, visitDay,generalCallback);
        return dialog;
    }

    /**
     * Stores the values the dialog and both requests need. When booking is null it is looked up by
     * booking_id. If that lookup also yields null, onCreateDialog dismisses at once.
     */
    public void setData(String break_case, int break_id, Booking booking, int booking_id, BookingMultipleDays visitDay,GeneralCallback generalCallback) {
        this.break_case = break_case;
        this.break_id = break_id;
        this.booking = booking;
        this.visitDay = visitDay;
        this.booking_id = booking_id;
        this.generalCallback=generalCallback;
        if (booking == null) {
            this.booking = Booking.getByID(booking_id);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Keeps the soft keyboard hidden and clears the window background, so only the inflated
     * layout's own drawing is visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog and its layout are built from MainApplication.sLastActivity rather than from
        // the fragment's own context.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View view = MainApplication.sLastActivity.getLayoutInflater()
                .inflate(R.layout.dialog_break_visit, null);
        TextView tv_title, tv_msg, tv_cancel;
        tv_title = view.findViewById(R.id.tv_title);
        tv_msg = view.findViewById(R.id.tv_msg);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        progressBar2 = view.findViewById(R.id.progressBar2);


        // Without a visit day or a booking neither request can be built, so the dialog is
        // dismissed and returned bare, before any listener is attached.
        if (visitDay == null || booking == null) {
            dismissAllowingStateLoss();
            return dialog;
        }
        if (booking != null) {
            try {
                // The confirm text takes the color of the booking's status; any failure in the
                // lookup is caught and leaves the layout's default color.
                int typeColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                tv_confirm.setTextColor(typeColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For example, "Start_Break" gives the start texts, while "end_break" or any other string
        // gives the end texts.
        if (break_case.equalsIgnoreCase("start_break")) {
            tv_title.setText(getString(R.string.start_break) + "?");
            tv_msg.setText(getString(R.string.start_break_msg));
            tv_confirm.setText(getString(R.string.start_break_confirm));
            tv_cancel.setText(getString(R.string.start_break_cancel));


        } else {
            tv_title.setText(getString(R.string.end_break) + "?");
            tv_msg.setText(getString(R.string.end_break_msg));
            tv_confirm.setText(getString(R.string.end_break_confirm));
            tv_cancel.setText(getString(R.string.end_break_cancel));

        }


        // With no connection, a message is shown and the dialog stays open so the user can retry;
        // otherwise the same break_case test as above chooses the request.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                    return;
                }
                if (break_case.equalsIgnoreCase("start_break")) {
                    startBreak();
                } else {
                    endBreak();
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // Tapping outside closes the dialog the same way as the cancel button, with no request and
        // no callback.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // The dialog fills the screen width and is only as tall as its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * The request runs on a new thread because Android forbids network calls on the main thread.
     * Results come back to the UI through the last activity's runOnUiThread.
     */
    private void endBreak() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Views may only be touched on the UI thread, so the progress swap is posted
                    // there before the blocking request starts.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar2.setVisibility(View.VISIBLE);
                            tv_confirm.setVisibility(View.GONE);
                        }
                    });
                    // By default the time is taken from the device clock and formatted with the
                    // shared sdfDateTimeToSend pattern.
                    String sendTime = Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime());

                    // For virtual bookings the time is instead formatted in the booking's own time
                    // zone. The zone set here stays on the shared Utils formatter afterwards, and
                    // an unrecognised zone id makes Java fall back to GMT.
                    if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        String timezone = booking.getTimezone();
                        Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(timezone));
                        sendTime = Utils.sdfDateTimeToSendLocal.format(Calendar.getInstance().getTime());
                    }

                    // The request carries the break to close, the booking, whether the visit day
                    // is the base day, the day id, and the time built above.
                    BreakResponse breakResponse = RequestWrapperV2.endBreak(break_id, booking_id, visitDay.is_base(), visitDay.getId(), sendTime);
                    if (breakResponse != null && breakResponse.getStatus() != null) {
                        switch (breakResponse.getStatus()) {
                            case success:
                                try {
                                    // A returned break is linked to this visit day before saving,
                                    // so it is stored under that day; when the response has no
                                    // break, nothing is saved but success is still reported.
                                    if (breakResponse.getBreaks() != null) {
                                        breakResponse.getBreaks().setBookingMultipleDays(visitDay);
                                        BookingMultipleDaysBreaks.save(breakResponse.getBreaks());
                                    }
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            if (generalCallback!=null)
                                                generalCallback.onSuccess();
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // An error status shows the server's message, or the generic retry
                            // text when it has none, then reports onFailed and closes the dialog.
                            case error:
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The try guards getString, which throws
                                        // IllegalStateException once the fragment is no longer
                                        // attached.
                                        try {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            String msg = getString(R.string.please_try_again_later);
                                            if (breakResponse.getMessage() != null)
                                                msg = breakResponse.getMessage();
                                            showSnackBar(msg);
                                            if (generalCallback!=null)
                                                generalCallback.onFailed();
                                            dismissAllowingStateLoss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                break;
                            // For any other status no UI update is posted from this method.
                            default:
                                break;
                        }
                    } else {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar2.setVisibility(View.GONE);
                                tv_confirm.setVisibility(View.VISIBLE);
                                showSnackBar(MainApplication.sLastActivity.getString(R.string.please_try_again_later));
                                if (generalCallback!=null)
                                    generalCallback.onFailed();
                                dismissAllowingStateLoss();

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Follows the same steps as endBreak, but opens a break. No break id is sent; the server's
     * response supplies the break record that is saved.
     */
    private void startBreak() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar2.setVisibility(View.VISIBLE);
                            tv_confirm.setVisibility(View.GONE);
                        }
                    });

                    String sendTime = Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime());

                    if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        String timezone = booking.getTimezone();
                        Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(timezone));
                        sendTime = Utils.sdfDateTimeToSendLocal.format(Calendar.getInstance().getTime());
                    }

                    // Same arguments as the end request, minus break_id, since the break does not
                    // exist yet.
                    BreakResponse breakResponse = RequestWrapperV2.startBreak(booking_id, visitDay.is_base(), visitDay.getId(), sendTime);
                    if (breakResponse != null && breakResponse.getStatus() != null) {
                        switch (breakResponse.getStatus()) {
                            case success:
                                try {

                                    // As in endBreak, the new break is tied to this visit day
                                    // before it is saved locally, so later reads for the day find
                                    // it.
                                    if (breakResponse.getBreaks() != null) {
                                        breakResponse.getBreaks().setBookingMultipleDays(visitDay);
                                        BookingMultipleDaysBreaks.save(breakResponse.getBreaks());
                                    }
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            if (generalCallback!=null)
                                                generalCallback.onSuccess();
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case error:
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            String msg = getString(R.string.please_try_again_later);
                                            if (breakResponse.getMessage() != null)
                                                msg = breakResponse.getMessage();
                                            showSnackBar(msg);
                                            if (generalCallback!=null)
                                                generalCallback.onFailed();
                                            dismissAllowingStateLoss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    } else {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar2.setVisibility(View.GONE);
                                tv_confirm.setVisibility(View.VISIBLE);
                                showSnackBar(MainApplication.sLastActivity.getString(R.string.please_try_again_later));
                                if (generalCallback!=null)
                                    generalCallback.onFailed();
                                dismissAllowingStateLoss();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The snackbar is anchored to a view of the host activity: the view pager in
     * BookingDetailesActivityNew or the bottom toolbar in ContractorDashBoardNew. Under any other
     * host, or once detached, no message is shown.
     */
    private void showSnackBar(String msg) {
        ViewGroup view = null;
        if (getActivity() instanceof BookingDetailesActivityNew) {
            view = ((BookingDetailesActivityNew) getActivity()).viewPager;
        } else if (getActivity() instanceof ContractorDashBoardNew) {
            view = ((ContractorDashBoardNew) getActivity()).toolbarBottom;
        }
        if (view != null) {
            Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
        }
    }
}
