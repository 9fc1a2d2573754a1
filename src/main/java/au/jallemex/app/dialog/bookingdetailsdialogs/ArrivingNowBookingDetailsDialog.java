/*
 * Shows an "arriving now" confirmation for one booking visit and, on confirm, records that the
 * worker has arrived at the job. Confirm checks tracking-location permission, takes one GPS fix
 * and compares it with the booking's coordinates. A fix that is too far logs the blocked attempt
 * and opens PreventArrivingNowDialog instead. A close enough fix sends status 3 to the server on a
 * background thread when MainApplication reports a connection, or saves it locally otherwise, with
 * UI work posted back through MainApplication.sLastActivity. setData must run before the dialog is
 * created, and the fix stored in mLatitude and mLongitude is what every later request and local
 * save uses.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * The booking, visit and callback live only in instance fields set through setData, so the
 * fragment holds no Bundle arguments of its own.
 */
public class ArrivingNowBookingDetailsDialog extends DialogFragment {

    /**
     * The job being marked as arrived; its lat and lon drive the on-site check and its id keys
     * every request, local save and alarm call.
     */
    private Booking booking;
    private TextView tv_cancel, tv_confirm;
    /**
     * The visit being updated; is_base() chooses between sending visit_id 0 or the visit's own id,
     * and whether the booking row's status fields change as well.
     */
    private BookingMultipleDays visitDay;
    /**
     * May be null; onSuccess runs only after a status change is saved, either from a successful
     * server reply or from the local fallback.
     */
    private GeneralCallback generalCallback;
    /**
     * Coordinates of the last fix; they stay 0.0 until requestLocationOnce delivers a non-null
     * location, and the on-site test, the log request and the status saves all read them.
     */
    private double mLatitude = 0.0, mLongitude = 0.0;
    private GPSTracker gps;
    /**
     * Replaces the confirm button while the online request runs, and is hidden again when a reply
     * is handled.
     */
    private ProgressBar progressBar3;

    /**
     * Creates the dialog and hands it its inputs through setData before the caller shows it.
     */
    public static DialogFragment getInstance(Booking booking, BookingMultipleDays visitDay, GeneralCallback generalCallback) {
        ArrivingNowBookingDetailsDialog dialogFragment = new ArrivingNowBookingDetailsDialog();
        dialogFragment.setData(booking, visitDay, generalCallback);
        return dialogFragment;
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog and the click handlers
     * read booking and visitDay.
     */
    public void setData(Booking booking, BookingMultipleDays visitDay, GeneralCallback generalCallback) {
        this.booking = booking;
        this.visitDay = visitDay;
        this.generalCallback = generalCallback;

        gps = new GPSTracker(MainApplication.getContext());
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Keeps the soft keyboard hidden and clears the window background, so only the inflated
     * layout's own drawing is visible.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the dialog on MainApplication.sLastActivity rather than on the fragment's own
     * context, inflates dialog_arriving_now and wires the cancel and confirm actions.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.dialog_arriving_now, null);

        // The confirm action reuses the tv_navigate view of the shared layout, and its text is
        // replaced below.
        tv_confirm = (TextView) view.findViewById(R.id.tv_navigate);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        LinearLayout ll_address = (LinearLayout) view.findViewById(R.id.ll_address);
        progressBar3 = (ProgressBar) view.findViewById(R.id.progressBar3);

        // The address row is not used here, and the spinner stays hidden until changeVisitOnline
        // starts.
        ll_address.setVisibility(View.GONE);
        progressBar3.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);

        if (visitDay == null || booking == null)
            dismissAllowingStateLoss();

        // The confirm text takes the colour of the booking's status; if the lookup throws, the
        // layout's default colour stays.
        try {
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            tv_confirm.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_confirm.setText(MainApplication.sLastActivity.getString(R.string.confirm));
        tv_msg.setText(MainApplication.sLastActivity.getString(R.string.arriving_now_message));
        tv_title.setText(MainApplication.sLastActivity.getString(R.string.arriving_now));

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View view) {
                // Request code 555 is one the host does not act on (its 3 opens on-my-way). The
                // method returns, so the user must tap confirm again after granting.
                if (!CheckAndRequestPermission.hasTrackingLocationPermission()) {
                    CheckAndRequestPermission.requestTrackingLocationPermission(getActivity(), 555);
                    return;
                }

                // A new tracker is built on the view's context; if enablingGPS() returns false,
                // this tap does nothing further.
                GPSTracker gpsTracker = new GPSTracker(tv_confirm.getContext());
                if (gpsTracker.enablingGPS()) {
                    // A single fix is requested, and the callback decides between the off-site
                    // path and the status change.
                    gpsTracker.requestLocationOnce((location) -> {
                        if (location != null) {
                            mLatitude = location.getLatitude();
                            mLongitude = location.getLongitude();
                            Log.d("bbbbbbbbbbbbbbbbbbbb", "ArrivingNowBookingDetailsDialog Location: " + mLatitude + ", " + mLongitude);

                            // Off site: the distance is worked out again here so it can go into
                            // the activity log, then the prevent dialog opens and this one closes.
                            if (!fieldworkerOnSite()) {
                                Log.d("bbbbbbbbbbbbbbbbbbbb", "ArrivingNowBookingDetailsDialog fieldworkerOnSite else Location: " + mLatitude + ", " + mLongitude);

                                double distance = BookingAttendancee.getDistance(mLatitude, mLongitude, booking.getLat(), booking.getLon());
                                savePreventArriveLog(distance);
                                preventArrivingNow();
                                dismissAllowingStateLoss();
                            } else {
                                // On site there are three outcomes: connected sends the change to
                                // the server with cancel disabled so the dialog stays open during
                                // the request; offline for a subworker shows only a no-internet
                                // message and saves nothing; offline for any other role saves
                                // locally and shows a snackbar.
                                if (MainApplication.isConnected) {
                                    tv_cancel.setEnabled(false);
                                    changeVisitOnline();
                                } else if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                                    MsgWrapper.MsgNoInternetConnection();
                                } else {
                                    changeVisitOfflineErrorAction(true);
                                }
                            }
                        } else {
                            // A null fix is only logged; the dialog stays open, so the user can
                            // tap confirm again.
                            Log.e("bbbbbbbbbbbbbbbbbbbb", "ArrivingNowBookingDetailsDialog Location is null");
                        }
                    });
                }
            }
        });

        // Window.requestFeature must come before setContentView, which is why the no-title feature
        // is set first.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setContentView(view);
            // The dialog spans the full width and only the height of its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /**
     * Adds PreventArrivingNowDialog to sLastActivity's fragment manager, tagged with this class's
     * simple name, and skips it if that activity is finishing. commitAllowingStateLoss lets the
     * add go through even after the activity has saved its state, and any exception is reported to
     * Crashlytics.
     */
    private void preventArrivingNow() {
        try {
            DialogFragment dialogFragment = PreventArrivingNowDialog.getInstance(booking, booking.getId());

            if (!MainApplication.sLastActivity.isFinishing()) {
                FragmentTransaction transaction = MainApplication.sLastActivity.getSupportFragmentManager().beginTransaction();
                transaction.add(dialogFragment, this.getClass().getSimpleName());
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends the blocked-arrival record on its own thread, so the location callback does not wait
     * on the request. Failures are only printed and the user is not told.
     */
    private void savePreventArriveLog(double distance) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("user_role", "contractor");
                    formBuilder.add("customer_id", "");
                    // The coordinates and distance are sent as Java's default double text, so a
                    // latitude of -33.87 is sent as "-33.87".
                    formBuilder.add("lat", mLatitude + "");
                    formBuilder.add("lon", mLongitude + "");
                    formBuilder.add("booking_id", booking.getId() + "");
                    // A base visit is sent with visit_id 0, and any other visit with its own id.
                    if (visitDay.is_base())
                        formBuilder.add("visit_id", "0");
                    else
                        formBuilder.add("visit_id", visitDay.getId() + "");

                    formBuilder.add("distance", distance + "");
                    formBuilder.add("action_name", "prevent_arrive_action");

                    RequestWrapper.saveActivityLog(formBuilder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns true when the fix is within 500 of the booking, in whatever unit
     * BookingAttendancee.getDistance uses. For example, 320 passes and 780 fails. If either
     * booking coordinate is 0, no distance is checked and the worker counts as on site.
     */
    private boolean fieldworkerOnSite() {
        if (booking.getLat() != 0 && booking.getLon() != 0) {
            Log.d("bbbbbbbbbbbbbbbbbbbb", "ArrivingNowBookingDetailsDialog fieldworkerOnSite Location: " + mLatitude + ", " + mLongitude);
            return BookingAttendancee.getDistance(mLatitude, mLongitude, booking.getLat(), booking.getLon()) < 500;
        }
        return true;
    }

    /**
     * Saves status 3 locally as a BookingTodayScheduledVisitJobStatus row with the current time,
     * the fix and the 12-hour time text, then stamps the visit. With true, which is the offline
     * path, it saves through booking.updateBooking(), queues an "arrived" SmsJobStatus and shows
     * the no-internet snackbar. With false, used when the server gave no usable reply, it saves
     * through the static Booking.updateBooking with no SMS entry and no message.
     */
    private void changeVisitOfflineErrorAction(boolean showNoInternetMessage) {
        Date datetimeNow = Calendar.getInstance().getTime();
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(3, visitDay.is_base(), visitDay.getId(), booking.getId(), datetimeNow, mLatitude, mLongitude, null, Utils.sdfTime12Hours.format(datetimeNow), 1);

        // Only a base visit also stamps status and time onto the booking itself; other visits
        // change only their own row and coordinates.
        if (visitDay.is_base()) {
            visitDay.setScheduled_visit_job_status(3);
            visitDay.setJob_status_time(new Date());
            booking.setScheduled_visit_job_status(3);
            booking.setJob_status_time(new Date());
            visitDay.setVisit_latitude(mLatitude);
            visitDay.setVisit_longitude(mLongitude);
            BookingMultipleDays.createOrupdateDate(visitDay);
        } else {
            visitDay.setScheduled_visit_job_status(3);
            visitDay.setJob_status_time(new Date());
            visitDay.setVisit_latitude(mLatitude);
            visitDay.setVisit_longitude(mLongitude);
            BookingMultipleDays.createOrupdateDate(visitDay);
        }

        if (showNoInternetMessage) {
            booking.updateBooking();
            SmsJobStatus.saveSmsJobStatus(booking.getId(), Calendar.getInstance().getTime(), "arrived", visitDay.is_base(), visitDay.getId());
            showSnackBar(getString(R.string.No_Internet_Connection));
        } else {
            Booking.updateBooking(booking);
        }
        // Both callers end the same way: the arrived alarm for this booking is stopped and the
        // start-job alarm is prepared again before the callback runs and the dialog closes.
        ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity, booking.getId());
        ContractorDashBoardNew.prepareStartJobAlarm();

        if (generalCallback != null)
            generalCallback.onSuccess();
        dismissAllowingStateLoss();
    }

    /**
     * Starts TrackingServiceNew and swaps confirm for the spinner on the UI thread. On a worker
     * thread it then sends the "arrived" notice to the customer first and the status 3 change
     * second, both stamped with the same moment. The status change carries the time in
     * sdfDateTimeToSend format, the fix and an empty JSON array.
     */
    private void changeVisitOnline() {
        if (MainApplication.sLastActivity != null) {
            TrackingServiceNew.runService(MainApplication.getContext());

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar3.setVisibility(View.VISIBLE);
                    tv_confirm.setVisibility(View.GONE);
                }
            });
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (booking != null && visitDay != null) {
                        Date datetimeNow = Calendar.getInstance().getTime();
                        // The notification reply is kept in msgResponse and is read only later, in
                        // the success branch, to choose the message shown.
                        MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer(booking.getId(), "arrived", Utils.sdfTime12Hours.format(datetimeNow), 0, visitDay.is_base(), visitDay.getId());
                        MsgTypeResponse response = RequestWrapper.getTodayScheduledVisitJobStatus(3, visitDay.is_base(), visitDay.getId(), booking.getId(), Utils.sdfDateTimeToSend.format(datetimeNow), mLatitude, mLongitude, new JSONArray(), null, Utils.sdfTime12Hours.format(datetimeNow), 1, "", "");

                        // A null reply or a reply without a type skips the switch and falls back
                        // to changeVisitOfflineErrorAction(false), so the status is still saved on
                        // the device.
                        if (response != null && response.getType() != null) {
                            switch (response.getType()) {
                                case success:
                                    // On success the server's copy of the bookings is stored, the
                                    // arrived alarm is stopped and the start-job alarm is
                                    // prepared, before any UI work is posted.
                                    Booking.saveBookings(response.getBooking().getResult());
                                    ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity, booking.getId());
                                    ContractorDashBoardNew.prepareStartJobAlarm();

                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    progressBar3.setVisibility(View.GONE);
                                                    tv_confirm.setVisibility(View.VISIBLE);

                                                    if (generalCallback != null)
                                                        generalCallback.onSuccess();

                                                    // The notification reply picks the message.
                                                    // "success" shows a notified snackbar, "error" is
                                                    // only logged, and any other text with an SMS body
                                                    // present offers to send that SMS by hand. A null
                                                    // message, or other text with no SMS body, shows the
                                                    // failure snackbar. For example, a reply of
                                                    // "pending" with an SMS body opens the send-SMS
                                                    // dialog.
                                                    if (msgResponse != null && msgResponse.getMsg() != null) {
                                                        if (msgResponse.getMsg().equalsIgnoreCase("success")) {
                                                            showSnackBar(MainApplication.sLastActivity.getString(R.string.customer_successfully_notified));
                                                        } else if (msgResponse.getMsg().equalsIgnoreCase("error")) {
                                                            Log.i("sms", "updated, no need for sms end time passed");
                                                        } else if (msgResponse.getSms() != null) {
                                                            showNotifyCustomerDialog(msgResponse.getSms(), msgResponse.getMobile1_formatted());
                                                        } else {
                                                            showSnackBar(MainApplication.sLastActivity.getString(R.string.failed_notify_customer));
                                                        }
                                                    } else {
                                                        showSnackBar(MainApplication.sLastActivity.getString(R.string.failed_notify_customer));
                                                    }
                                                    // The dialog closes after the callback and the
                                                    // message, and cancel is enabled again.
                                                    dismissAllowingStateLoss();
                                                    tv_cancel.setEnabled(true);
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                // On a server error the button returns and cancel is enabled
                                // again, but nothing is saved and the dialog stays open, so the
                                // user can retry.
                                case error:
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    progressBar3.setVisibility(View.GONE);
                                                    tv_confirm.setVisibility(View.VISIBLE);
                                                    tv_cancel.setEnabled(true);
                                                    showSnackBar(MainApplication.sLastActivity.getString(R.string.please_try_again_later));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    break;
                            }
                        } else {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tv_cancel.setEnabled(true);
                                            progressBar3.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            changeVisitOfflineErrorAction(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // If booking or visitDay is null, nothing is sent; the dialog closes and
                        // the generic server-error message is shown.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dismissAllowingStateLoss();
                                        MsgWrapper.MsgServerErrors();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // An exception anywhere in the worker thread is only printed, and no UI change
                    // is posted for it.
                    e.printStackTrace();
                }
            }
        }).

                start();
    }

    /**
     * The snackbar is anchored on the viewPager of BookingDetailesActivityNew or the toolbarBottom
     * of ContractorDashBoardNew. With any other host, or when getActivity() is null (instanceof is
     * then false), nothing is shown.
     */
    private void showSnackBar(String msg) {
        ViewGroup viewGroup = null;
        if (getActivity() instanceof BookingDetailesActivityNew)
            viewGroup = ((BookingDetailesActivityNew) getActivity()).viewPager;
        else if (getActivity() instanceof ContractorDashBoardNew)
            viewGroup = ((ContractorDashBoardNew) getActivity()).toolbarBottom;

        if (viewGroup != null)
            Snackbar.make(viewGroup, msg, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Posts an AlertDialog to sLastActivity that lets the worker text the customer; runOnUiThread
     * runs it at once when the caller is already on the UI thread. Send opens the SMS app and does
     * not send anything itself, and Cancel only closes the alert.
     */
    private void showNotifyCustomerDialog(String sms, final String phoneNumber) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.notify_customer_sms))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.notify_customer_sms_msg))
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.send_capital), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // The smsto: address takes the formatted mobile number
                                            // as the recipient, and sms_body fills in the text the
                                            // server returned.
                                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                                            sendIntent.putExtra("sms_body", sms);
                                            MainApplication.sLastActivity.startActivity(sendIntent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                }).setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

}
