/*
 * Shows a dialog where a worker confirms they are leaving for a booking's visit and picks an
 * estimated arrival time. When the dialog opens, the time picker is filled with now plus the
 * estimated travel time from the current location, or with now plus 30 minutes. Confirm takes one
 * location fix. When online, it posts the customer notice and the job status on a background
 * thread, then updates the local booking and visit rows. When the server call fails, or the app is
 * offline and the user is not a subworker, the status is saved locally through
 * leaveNowOfflineErrorAction. Both the online success path and the local save open the navigate
 * dialog, run the caller's callback and dismiss, all through MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

import org.json.JSONArray;

/**
 * The booking, visit, flag and callback reach this fragment only through setData, not through an
 * arguments Bundle. An instance rebuilt by the fragment manager therefore has null booking and
 * visitDay, and onCreateDialog handles that by dismissing.
 */
public class LeaveNowBookingDetailsDialog extends DialogFragment {


    private Booking booking;
    private BookingMultipleDays visitDay;

    private ProgressBar progressBar2;
    private TextView tv_confirm;
    private TextView tv_cancel;

    private ScrollView scrollView;
    private TextView tv_error;

    private TimePicker timePicker;
    private ViewGroup rlProgressBarGetDirection;

    private GeneralCallback generalCallback;

    private GPSTracker gps;

    /**
     * Tells whether location permission was granted. It decides between the travel estimate and
     * the 30 minute default, and startSendLocation reads it. Confirm sets it to true on the online
     * path.
     */
    private boolean isGranted;

    /**
     * Filled only by the location fix taken on confirm and 0 until then. The online request and
     * the local save both send these values.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;

    public static DialogFragment getInstance(Booking booking, BookingMultipleDays visitDay, boolean isGranted, GeneralCallback generalCallback) {
        LeaveNowBookingDetailsDialog dialog = new LeaveNowBookingDetailsDialog();
        dialog.setData(booking, visitDay, isGranted, generalCallback);
        return dialog;
    }

    /**
     * Creates the GPSTracker on MainApplication.sLastActivity, so that activity must be set when
     * this is called.
     */
    public void setData(Booking booking, BookingMultipleDays visitDay, boolean isGranted, GeneralCallback generalCallback) {
        this.booking = booking;
        this.visitDay = visitDay;
        this.generalCallback = generalCallback;
        this.isGranted = isGranted;
        gps = new GPSTracker(MainApplication.sLastActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the soft keyboard and makes the window background transparent, so only the
        // inflated layout's own background shows.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog and its inflater come from MainApplication.sLastActivity rather than
        // getActivity(), so the current foreground activity hosts the views.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.leave_now_layout, null);
        timePicker = view.findViewById(R.id.timePicker);
        TextView tvRefresh = view.findViewById(R.id.tv_refresh);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        progressBar2 = view.findViewById(R.id.progressBar2);
        scrollView = view.findViewById(R.id.leave_now_layout_scrollView);
        rlProgressBarGetDirection = view.findViewById(R.id.rlProgressBarGetDirection);
        tv_error = view.findViewById(R.id.tv_error);

        //reset
        progressBar2.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);

        // dismissAllowingStateLoss does not return from this method, so the dialog is still built
        // and returned. The null check just below keeps the colour step away from a missing
        // booking.
        if (visitDay == null || booking == null) {
            dismissAllowingStateLoss();
        }
        if (booking != null) {
            try {
                // Confirm and refresh take the colour of the booking's status. Any exception is
                // printed and the default text colour stays.
                int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                tv_confirm.setTextColor(color);
                tvRefresh.setTextColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The travel estimate is used only when permission was granted and enablingGPS returns
        // true. Otherwise the picker gets now plus 30 minutes.
        if (isGranted && gps.enablingGPS()) {
            getDuration();
        } else {
            add30MinToCurrentTime();
        }
        // Refresh checks only isGranted, not enablingGPS, before asking for a new estimate.
        tvRefresh.setOnClickListener(v -> {
            if (isGranted) {
                getDuration();
            } else {
                add30MinToCurrentTime();
            }
        });


        tv_cancel.setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });

        // Builds today at the picked hour and minute, keeping the current seconds, and shows the
        // error when that is not after now. At 23:50, picking 00:20 gives today's 00:20, which is
        // before now, so the error shows. Picking the current minute also shows it, because the
        // second getInstance call is later. The error only changes visibility; confirm does not
        // read it.
        timePicker.setOnTimeChangedListener((timePicker, hour, minute) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());

            if (Calendar.getInstance().before(calendar)) {
                tv_error.setVisibility(View.GONE);
            } else {
                tv_error.setVisibility(View.VISIBLE);
            }
        });

        tv_confirm.setOnClickListener(v -> {


            // Without tracking permission, this asks for it with request code 333 and stops. The
            // user has to tap confirm again after granting.
            if (!CheckAndRequestPermission.hasTrackingLocationPermission()) {
                CheckAndRequestPermission.requestTrackingLocationPermission(getActivity(),333); //allow location permission on 'leave now'
                return;
            }

            // When enablingGPS returns false, the tap does nothing more.
            if (!gps.enablingGPS()) return;

            // Takes a single location fix; everything after confirm runs inside this callback,
            // once the fix arrives.
            gps.requestLocationOnce(location -> {
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                // Setting isGranted lets startSendLocation start the tracking service after the
                // request. Cancel stays disabled during the request and is enabled again only in
                // the success branch.
                if (MainApplication.isConnected) {
                    isGranted = true;
                    tv_cancel.setEnabled(false);
                    sendContractorLocation();

                } else {
                    // Offline subworkers only get a no-connection message and nothing is saved.
                    // Other roles save locally with the queueing flag set to true.
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                        MsgWrapper.MsgNoInternetConnection();
                    } else {
                        leaveNowOfflineErrorAction(true);
                    }
                }
            });

        });

        // requestFeature is called before setContentView, because Android rejects window feature
        // requests once content is set. The later getWindow calls do not check for null.
        dialog.setCanceledOnTouchOutside(true);
        if (null != dialog.getWindow()) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Writes job status 2 locally, the same value the online path sends with the text "on the
     * way". True means offline: a queued status record, the arrival alarm, an SMS status row and a
     * no-internet snackbar are also saved. False is used after a failed server call and only saves
     * the booking with Booking.updateBooking.
     */
    private void leaveNowOfflineErrorAction(boolean isSaveTodayScheduledVisitJobStatus) {

        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        // The estimated arrival is today's date at the picked hour and minute. Seconds are left at
        // the current value.
        Calendar current = Calendar.getInstance();
        current.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
        current.set(Calendar.MINUTE, timePicker.getMinute());
        // A base visit also writes status and time onto the booking itself. Other visits change
        // only their own BookingMultipleDays row. Both record the confirm location.
        if (visitDay.is_base()) {

            visitDay.setScheduled_visit_job_status(2);
            booking.setScheduled_visit_job_status(2);

            booking.setJob_status_time(current.getTime());
            visitDay.setJob_status_time(current.getTime());

            visitDay.setVisit_latitude(mLatitude);
            visitDay.setVisit_longitude(mLongitude);

            BookingMultipleDays.createOrupdateDate(visitDay);
        } else {
            visitDay.setScheduled_visit_job_status(2);
            visitDay.setJob_status_time(current.getTime());
            visitDay.setVisit_latitude(mLatitude);
            visitDay.setVisit_longitude(mLongitude);
            BookingMultipleDays.createOrupdateDate(visitDay);
        }
        // Tracking starts only when isGranted is true. On the offline path it still holds the
        // caller's value, because confirm sets it only when online.
        startSendLocation();
        if (isSaveTodayScheduledVisitJobStatus) {
            // The queued record uses the current time as its status time and the picked time, as
            // 12-hour text, as the estimate. The final 1 matches the value the online request
            // sends.
            String estimatedTime = Utils.sdfTime12Hours.format(current.getTime());

            BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(2,
                    visitDay.is_base(), visitDay.getId(), booking.getId(), Calendar.getInstance().getTime(),
                    mLatitude, mLongitude, null, estimatedTime, 1);

            booking.updateBooking();
            // The arrival alarm is set with 0 as its second argument, as in the online success
            // branch.
            new ArrivedJobAlarmReceiver().setAlarm(MainApplication.getContext(), 0, booking.getId(), visitDay);
            SmsJobStatus.saveSmsJobStatus(booking.getId(), current.getTime(), "on the way", visitDay.is_base(), visitDay.getId());

            showSnackBar(getString(R.string.No_Internet_Connection));
        } else {
            Booking.updateBooking(booking);
        }
        // The navigate dialog is posted to the UI thread, and the callback runs before the
        // dismiss. A callback exception is printed and does not stop the dismiss.
        showNavigateDialog();
        try {
            if (generalCallback != null)
                generalCallback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissAllowingStateLoss();
    }

    /**
     * Estimates travel time from one fresh fix to the booking's coordinates and truncates it to
     * whole minutes. For example, 1,530 seconds gives 25 minutes, so at 14:10 the picker shows
     * 14:35. Unlike add30MinToCurrentTime, this does not change the visibility of the scroll view
     * or the direction progress view.
     */
    private void getDuration() {
        gps.requestLocationOnce(location -> {
            LatLng from = new LatLng(location.getLatitude(), location.getLongitude());
            LatLng to = new LatLng(booking.getLat(), booking.getLon());
            double estimatedTravelTimeInSeconds = Utils.estimateTravelTimeInSeconds(from, to);
            int minutes = (int) (estimatedTravelTimeInSeconds / 60);
            Log.i("Estimate", "Estimated travel time: " + (int) estimatedTravelTimeInSeconds + " seconds/ " + minutes + " minutes");
            Log.i("Estimate", "Estimated distanceMeters: " + Utils.getEstimatedRoadDistanceInMeters(from, to) + " meters ");
            Calendar current = Calendar.getInstance();
            current.add(Calendar.MINUTE, minutes);
            timePicker.setHour(current.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(current.get(Calendar.MINUTE));
        });
    }

    /**
     * Runs on the UI thread, shows the form and hides the direction progress view. At 23:45 the
     * Calendar rolls to 00:15 of the next day, but the picker keeps only the hour and minute.
     */
    private void add30MinToCurrentTime() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                rlProgressBarGetDirection.setVisibility(View.GONE);
                Calendar current = Calendar.getInstance();
                current.add(Calendar.MINUTE, 30);
                timePicker.setHour(current.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(current.get(Calendar.MINUTE));
            }
        });
    }

    /**
     * Saves the same queued status-2 record as the offline branch of leaveNowOfflineErrorAction,
     * without changing the booking or visit rows and without restoring the buttons.
     */
    private void saveOfflineTodayScheduledVisitJobStatus() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        Calendar current = Calendar.getInstance();
        current.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
        current.set(Calendar.MINUTE, timePicker.getMinute());
        String estimatedTime = Utils.sdfTime12Hours.format(current.getTime());
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(2,
                visitDay.is_base(), visitDay.getId(), booking.getId(), Calendar.getInstance().getTime(),
                mLatitude, mLongitude, null, estimatedTime, 1);

    }

    /**
     * The picked time and its text are read on the UI thread before the worker thread starts. The
     * thread makes two blocking calls in order: the customer notice, then the job status. Only the
     * second response picks success or failure. The first only decides which message the user
     * sees.
     */
    private void sendContractorLocation() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        Calendar current = Calendar.getInstance();
        current.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
        current.set(Calendar.MINUTE, timePicker.getMinute());
        String estimatedTime = Utils.sdfTime12Hours.format(current.getTime());
        new Thread(new Runnable() {
            @Override
            public void run() {

                MsgResponse response = RequestWrapper.postContractorLocationToCustomer(booking.getId(), "on the way", estimatedTime, 0, visitDay.is_base(), visitDay.getId());
                MsgTypeResponse msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(2, visitDay.is_base(), visitDay.getId(), booking.getId(),
                        Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime()), mLatitude, mLongitude, new JSONArray(), null, estimatedTime, 1, "", "");

                // On success, the local rows are updated from the background thread. A base visit
                // updates both the booking and the visit row, and other visits update only the
                // visit row. Tracking and the arrival alarm start before the UI is touched.
                if (msgTypeResponse != null && msgTypeResponse.getType() != null) {
                    switch (msgTypeResponse.getType()) {
                        case success:

                            if (visitDay.is_base()) {
                                Booking.updateTodayScheduledVisitJobStatus(2, visitDay.getBooking().getId(), current.getTime());
                                Booking.updateTodayScheduledVisitEstimateTimeArrival(visitDay.getBooking().getId(), estimatedTime);

                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(2, visitDay.getId(), current.getTime(), booking.getId(), visitDay.is_base());
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(), estimatedTime, booking.getId(), visitDay.is_base());

                            } else {
                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(2, visitDay.getId(), current.getTime(), booking.getId(), visitDay.is_base());
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(), estimatedTime, booking.getId(), visitDay.is_base());
                            }
                            startSendLocation();
                            new ArrivedJobAlarmReceiver().setAlarm(MainApplication.getContext(), 0, booking.getId(), visitDay);

                            if (MainApplication.sLastActivity != null) {
                                // Restores the buttons and runs the callback, then reads the
                                // notice reply. "success" shows navigation and a notified
                                // snackbar. "error" shows navigation only. Any other message
                                // offers a manual SMS when SMS text is present, otherwise it shows
                                // navigation and a failure snackbar. A null reply also ends in the
                                // failure snackbar.
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            tv_cancel.setEnabled(true);
                                            try {
                                                if (generalCallback != null)
                                                    generalCallback.onSuccess();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (response != null && response.getMsg() != null) {
                                                if (response.getMsg().equalsIgnoreCase("success")) {
                                                    showNavigateDialog();
                                                    showSnackBar(MainApplication.sLastActivity.getString(R.string.customer_successfully_notified));
                                                } else if (response.getMsg().equalsIgnoreCase("error")) {
                                                    showNavigateDialog();
                                                    Log.i("sms", "updated, no need for sms end time passed");
                                                } else {
                                                    if (response.getSms() != null)
                                                        showNotifyCustomerDialog(response.getSms(), response.getMobile1_formatted());
                                                    else {
                                                        showNavigateDialog();
                                                        showSnackBar(MainApplication.sLastActivity.getString(R.string.failed_notify_customer));
                                                    }
                                                }
                                            } else {
                                                showNavigateDialog();
                                                showSnackBar(MainApplication.sLastActivity.getString(R.string.failed_notify_customer));
                                            }
                                            dismissAllowingStateLoss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                        // An error response saves locally without queueing and asks the user to
                        // try again later. Exceptions are sent to Crashlytics.
                        case error:
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            leaveNowOfflineErrorAction(false);
                                            showSnackBar(MainApplication.sLastActivity.getString(R.string.please_try_again_later));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } else {
                    // A null response or null type does the same local save, with no snackbar.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    leaveNowOfflineErrorAction(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * The snackbar is anchored to a view of the host activity. Any other host, or no host after
     * dismissal, shows nothing.
     */
    private void showSnackBar(String msg) {
        ViewGroup viewGroup = null;
        if (getActivity() instanceof BookingDetailesActivityNew) {
            viewGroup = ((BookingDetailesActivityNew) getActivity()).viewPager;
        } else if (getActivity() instanceof ContractorDashBoardNew) {
            viewGroup = ((ContractorDashBoardNew) getActivity()).toolbarBottom;
        }
        if (viewGroup != null) {
            Snackbar.make(viewGroup, msg, Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Posts to the UI thread and adds NavigateBookingDetailsDialog only while the last activity is
     * not finishing. stopLockScreen(true) runs whether or not the dialog was added, and also on an
     * exception.
     */
    private void showNavigateDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (booking != null) {
                            DialogFragment dialog = NavigateBookingDetailsDialog.getInstance(booking, 0);
                            if (!MainApplication.sLastActivity.isFinishing()) {
                                FragmentTransaction ft = MainApplication.sLastActivity.getSupportFragmentManager().beginTransaction();
                                ft.add(dialog, getClass().getSimpleName());
                                ft.commitAllowingStateLoss();
                            }
                            NotificationUtils.stopLockScreen(true);
                        }

                    } catch (Exception e) {
                        NotificationUtils.stopLockScreen(true);
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }

    }

    /**
     * Asks whether to text the customer. Send opens the SMS app on an smsto: URI with the body
     * filled in. Either button then opens the navigate dialog, but if startActivity throws,
     * navigation is not shown.
     */
    private void showNotifyCustomerDialog(String sms, String phone) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainApplication.sLastActivity);
                        alert.setTitle(MainApplication.sLastActivity.getString(R.string.notify_customer_sms));
                        alert.setMessage(MainApplication.sLastActivity.getString(R.string.notify_customer_sms_msg));
                        alert.setPositiveButton(MainApplication.sLastActivity.getString(R.string.send_capital), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                                    smsIntent.putExtra("sms_body", sms);
                                    MainApplication.sLastActivity.startActivity(smsIntent);
                                    showNavigateDialog();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                        alert.setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                showNavigateDialog();
                            }
                        });
                        alert.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }

    }

    /**
     * Starts the tracking service only when isGranted is true. A failure to start it is printed
     * and does not interrupt the caller.
     */
    private void startSendLocation() {
        if (isGranted) {
            try {
                TrackingServiceNew.runService(MainApplication.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
