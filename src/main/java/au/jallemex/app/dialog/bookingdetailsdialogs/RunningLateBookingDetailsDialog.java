/*
 * Lets a contractor report that they will be late to a booking visit and pick an estimated arrival
 * time, then records that status online or offline. getInstance calls setData, which loads the
 * booking, the visit day and a GPSTracker before the dialog is built. onCreateDialog then prefills
 * the time picker from a travel estimate or from 30 minutes ahead. Confirm takes one location fix
 * and either posts the status and a customer notice on a background thread, or stores everything
 * locally when there is no connection. Both paths update the local booking and visit rows, report
 * through a snackbar or an SMS prompt, dismiss, and refresh the dashboard, with UI work posted
 * through MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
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
import au.jallemex.app.service.GPSTracker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

import org.json.JSONArray;

public class RunningLateBookingDetailsDialog extends DialogFragment {


    /**
     * Loaded in setData by bookingID. It supplies the destination coordinates, the status color
     * and the id sent with every status record.
     */
    private Booking booking;
    private int bookingID;
    private ProgressBar progressBar2;
    private TextView tv_confirm;
    private TextView tv_cancel;
    /**
     * The visit being reported, which may be the booking's base visit (is_base()) or one of its
     * extra days. Its status decides jobStatus, and its id goes into every request and local
     * update.
     */
    private BookingMultipleDays visitDay;
    private TextView tv_error;
    private ScrollView scrollView;
    private ViewGroup rlProgressBarGetDirection;
    /**
     * Holds the chosen arrival time. Only its hour and minute are read, and they are always
     * applied to today's date when building the estimated time string.
     */
    private TimePicker timePicker;
    private GPSTracker gps;
    /**
     * Passed in by the caller and checked before any location-based travel estimate is tried.
     */
    private boolean isGranted;
    /**
     * Status written to the local booking and visit rows. The default 6 matches the branch
     * onCreateDialog takes when the visit's status is not 2, and it is reassigned there before any
     * save path runs.
     */
    private int jobStatus = 6;
    /**
     * Flag sent with the status record. It is 1 alongside jobStatus 6 and 0 when the visit already
     * has status 2.
     */
    private int changeJobStatusToRunningLate = 1;

    /**
     * Static factory so the fragment is created with its data already loaded by setData.
     */
    public static DialogFragment getInstance(int bookingID, boolean isBase, int VisitDayId, boolean isGranted) {
        RunningLateBookingDetailsDialog dateAndTimeDialog = new RunningLateBookingDetailsDialog();
        dateAndTimeDialog.setData(bookingID, isBase, VisitDayId, isGranted);
        return dateAndTimeDialog;
    }

    /**
     * Must run before the dialog is created, because onCreateDialog reads booking, visitDay and
     * gps. These values live only in fields and are not stored in a Bundle, so a fragment rebuilt
     * by the framework has null booking and visitDay and dismisses itself in onCreateDialog.
     */
    public void setData(int bookingID, boolean isBase, int VisitDayId, boolean isGranted) {
        this.bookingID = bookingID;
        this.isGranted = isGranted;
        booking = Booking.getByID(bookingID);
        visitDay = BookingMultipleDays.getByID(VisitDayId, isBase, bookingID);
        // The tracker is built on the last activity rather than this fragment, since the fragment
        // is not yet attached when setData runs from getInstance.
        gps = new GPSTracker(MainApplication.sLastActivity);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the keyboard and makes the window background transparent, so only the rounded
        // layout from onCreateDialog is visible. The view itself comes from the dialog window, not
        // from this method.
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
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a plain Dialog and sets the leave-now layout directly on its window, so the title
        // and message texts are swapped in here for the running-late case.
        Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.leave_now_layout, null);
        timePicker = view.findViewById(R.id.timePicker);
        TextView tv_refresh = view.findViewById(R.id.tv_refresh);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        progressBar2 = view.findViewById(R.id.progressBar2);
        scrollView = view.findViewById(R.id.leave_now_layout_scrollView);
        rlProgressBarGetDirection = view.findViewById(R.id.rlProgressBarGetDirection);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        tv_error = view.findViewById(R.id.tv_error);
        // Starts with Confirm shown and the progress spinner hidden. Both save paths later swap
        // them while a request is running.
        progressBar2.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.Running_late);
        tv_msg.setText(R.string.running_late_message);
        try {
            // Without both the booking and the visit there is nothing to report, so the dialog
            // dismisses itself at once.
            if (visitDay != null && booking != null) {

                // An arrived visit keeps its status; otherwise it is marked as running late
                if (visitDay.getScheduled_visit_job_status() == 2) {
                    jobStatus = 2;
                    changeJobStatusToRunningLate = 0;
                } else {
                    jobStatus = 6;
                    changeJobStatusToRunningLate = 1;
                }
                if (booking != null) {
                    try {
                        // Tints Confirm and Refresh with the booking status color. Any failure is
                        // only logged, so the dialog still opens with its default colors.
                        int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                        tv_confirm.setTextColor(color);
                        tv_refresh.setTextColor(color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Initial arrival time: a travel estimate from the current location when
                // permission was granted and enablingGPS() returns true, otherwise now plus 30
                // minutes.
                if (isGranted && gps.enablingGPS()) {
                    getDuration();
                } else {
                    add30MinToCurrentTime();
                }
            } else {
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Refresh recomputes the suggested time and overwrites any time the user has already
        // picked.
        tv_refresh.setOnClickListener(v -> {
            if (isGranted)
                getDuration();
            else
                add30MinToCurrentTime();
        });
        tv_cancel.setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });
        // Shows the error text when the picked time, set on today's date, is not later than now.
        // Example: at 14:10:20, picking 14:05 or 14:10 shows the error, because the seconds of the
        // two calendars match, and picking 14:30 hides it.
        timePicker.setOnTimeChangedListener((timePicker1, i, i1) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timePicker1.getHour());
            calendar.set(Calendar.MINUTE, timePicker1.getMinute());
            Calendar current = Calendar.getInstance();
            if (current.before(calendar)) {
                tv_error.setVisibility(View.GONE);
            } else {
                tv_error.setVisibility(View.VISIBLE);
            }
        });
        // Confirm uses its own tracker built from the view context. If enablingGPS() returns false
        // it does nothing, and otherwise it waits for one location fix before saving.
        tv_confirm.setOnClickListener(v -> {
            GPSTracker gps = new GPSTracker(tv_confirm.getContext());
            if (!gps.enablingGPS()) {
                return;
            }
            gps.requestLocationOnce(new GPSTracker.OnLocationListener() {
                @Override
                public void onLocationReceived(Location location) { try {
                    // Online, Cancel is disabled until the background request restores it, so the
                    // dialog cannot be closed mid-request.
                    if (MainApplication.isConnected) {
                        tv_cancel.setEnabled(false);
                        sendContractorLocation(location);
                    } else {
                        // Users with the subworker role cannot save offline; they only get the
                        // no-connection message and the dialog stays open.
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                            MsgWrapper.MsgNoInternetConnection();
                        } else {
                            // Offline path: it queues the status record, updates the visit (and,
                            // for a base visit, the booking itself) with jobStatus, the current
                            // time and the fix, then persists both rows.
                            saveOfflineTodayScheduledVisitJobStatus(location);
                            Calendar calendar = Calendar.getInstance();
                            if (visitDay.is_base()) {
                                booking.setScheduled_visit_job_status(jobStatus);
                                booking.setJob_status_time(calendar.getTime());
                                visitDay.setJob_status_time(calendar.getTime());
                                visitDay.setScheduled_visit_job_status(jobStatus);
                            } else {
                                visitDay.setScheduled_visit_job_status(jobStatus);
                                visitDay.setJob_status_time(calendar.getTime());
                            }
                            visitDay.setVisit_latitude(location.getLatitude());
                            visitDay.setVisit_longitude(location.getLongitude());
                            BookingMultipleDays.createOrupdateDate(visitDay);
                            booking.updateBooking();
                            // The same calendar is moved to the picked hour and minute only after
                            // its current time was copied into the job status times.
                            // Calendar.getTime returns a new Date, so those earlier values are not
                            // affected.
                            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                            calendar.set(Calendar.MINUTE, timePicker.getMinute());
                            String jobTitle = "running late";
                            // Stores the picked arrival time with the running-late title against
                            // the booking and visit, so the customer SMS can be handled once back
                            // online.
                            SmsJobStatus.saveSmsJobStatus(booking.getId(), calendar.getTime(), jobTitle, visitDay.is_base(), visitDay.getId());
                            NotificationUtils.stopLockScreen(true);
                            showSnackBar(getString(R.string.No_Internet_Connection));
                            dismissAllowingStateLoss();
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    refreshTheDashboardView();
                    dismissAllowingStateLoss();
                }
                }
            });

        });

        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Asks for one location fix and estimates the travel time from there to the booking
     * coordinates. The current time plus the whole minutes of travel is then written into the
     * picker. Example: 1,530 seconds gives 25 minutes by truncation, so at 14:50 the picker shows
     * 15:15.
     */
    private void getDuration() {
        gps.requestLocationOnce(new GPSTracker.OnLocationListener() {
            @Override
            public void onLocationReceived(Location location) {
                LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());
                LatLng destination = new LatLng(booking.getLat(), booking.getLon());
                double travelTimeSeconds = Utils.estimateTravelTimeInSeconds(origin, destination);
                int travelTimeMinute = (int) (travelTimeSeconds / 60);
                Log.i("Estimate", "Estimated travel time: " + (int) travelTimeSeconds + " seconds/ " + travelTimeMinute + " minutes");
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, travelTimeMinute);
                // The picker and the visibility changes are posted through runOnUiThread on the
                // last activity.
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.setVisibility(View.VISIBLE);
                        rlProgressBarGetDirection.setVisibility(View.GONE);
                        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                        timePicker.setMinute(calendar.get(Calendar.MINUTE));
                    }
                });
            }
        });
    }


    /**
     * Fallback when no location estimate is used: it reveals the form and sets the picker to 30
     * minutes from now, wrapping past midnight. Example: at 23:45 the picker shows 00:15.
     */
    private void add30MinToCurrentTime() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                rlProgressBarGetDirection.setVisibility(View.GONE);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, 30);
                timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(calendar.get(Calendar.MINUTE));
            }
        });
    }

    /**
     * Offline save of the status record. The status argument is always 6, while
     * changeJobStatusToRunningLate carries the choice made in onCreateDialog. The arrival time is
     * the picked hour and minute formatted by Utils.sdfTime12Hours.
     */
    private void saveOfflineTodayScheduledVisitJobStatus(Location location) {
        // Swaps Confirm for the spinner. The caller dismisses the dialog right after this, so the
        // spinner is never switched back here.
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
        cal.set(Calendar.MINUTE, timePicker.getMinute());
        String estimatedHours = Utils.sdfTime12Hours.format(cal.getTime());
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(6,
                visitDay.is_base(), visitDay.getId(), booking.getId(), Calendar.getInstance().getTime(),
                location.getLatitude(), location.getLongitude(), null, estimatedHours, changeJobStatusToRunningLate);

    }

    /**
     * Online save. The estimated time string is computed on the calling thread from the picker,
     * then two requests run one after the other on a new thread: first the customer notice, then
     * the status record. Only the status response decides success; the notice response only
     * chooses which message is shown.
     */
    private void sendContractorLocation(Location location) {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
        cal.set(Calendar.MINUTE, timePicker.getMinute());
        String estimatedHours = Utils.sdfTime12Hours.format(cal.getTime());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer(booking.getId(),
                        "running late", estimatedHours, 0, visitDay.is_base(), visitDay.getId());

                // The timestamp is sent as text formatted by Utils.sdfDateTimeToSend, with an
                // empty JSON array and empty trailing strings for values this dialog does not
                // supply.
                MsgTypeResponse msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(6,
                        visitDay.is_base(), visitDay.getId(), booking.getId(),
                        Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime()),
                        location.getLatitude(), location.getLongitude(), new JSONArray(), null, estimatedHours, changeJobStatusToRunningLate,"","");

                // A missing response or missing type restores Confirm and Cancel so the user can
                // retry, and also refreshes the dashboard.
                if (msgTypeResponse == null || msgTypeResponse.getType() == null) {
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressBar2.setVisibility(View.GONE);
                                    tv_confirm.setVisibility(View.VISIBLE);
                                    tv_cancel.setEnabled(true);
                                    showSnackBar(getString(R.string.please_try_again_later));
                                    refreshTheDashboardView();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    return;
                }

                switch (msgTypeResponse.getType()) {

                    case success:
                        // On success the local rows are updated on this background thread before
                        // any UI work is posted. A base visit also updates the booking's own
                        // status and estimated arrival time.
                        NotificationUtils.stopLockScreen(true);
                        if (visitDay.is_base()) {

                            // Here the job status time is now, as in the offline path.
                            Booking.updateTodayScheduledVisitJobStatus(jobStatus, booking.getId(), Calendar.getInstance().getTime());
                            Booking.updateTodayScheduledVisitEstimateTimeArrival(booking.getId(), estimatedHours);

                            BookingMultipleDays.updateTodayScheduledVisitJobStatus(jobStatus,
                                    visitDay.getId(), Calendar.getInstance().getTime(), bookingID, visitDay.is_base());

                            BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(),
                                    estimatedHours, booking.getId(), visitDay.is_base());
                        } else {
                            BookingMultipleDays.updateTodayScheduledVisitJobStatus(jobStatus,
                                    visitDay.getId(), Calendar.getInstance().getTime(), bookingID, visitDay.is_base());

                            BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(),
                                    estimatedHours, booking.getId(), visitDay.is_base());
                        }
                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressBar2.setVisibility(View.GONE);
                                        tv_confirm.setVisibility(View.VISIBLE);
                                        tv_cancel.setEnabled(true);
                                        // Message choice from the notice response: null shows a
                                        // failure, "success" confirms, "error" is only logged, and
                                        // any other text offers an SMS prompt when SMS text was
                                        // returned, or otherwise shows a failure.
                                        if (msgResponse == null || msgResponse.getMsg() == null) {
                                            showSnackBar(getString(R.string.failed_notify_customer));
                                        } else if (msgResponse.getMsg().equalsIgnoreCase("success")) {
                                            showSnackBar(getString(R.string.customer_successfully_notified));
                                        } else if (msgResponse.getMsg().equalsIgnoreCase("error")) {
                                            Log.i("sms", "updated, no need for sms end time passed");
                                        } else {
                                            if (msgResponse.getSms() != null) {
                                                showNotifyCustomerDialog(msgResponse.getSms(), msgResponse.getMobile1_formatted());
                                            } else {
                                                showSnackBar(getString(R.string.failed_notify_customer));
                                            }
                                        }
                                        // The dialog is dismissed before the dashboard refresh.
                                        // The SMS prompt is built on the last activity, so it can
                                        // outlive this dialog.
                                        dismissAllowingStateLoss();
                                        refreshTheDashboardView();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                        break;
                    // On a server error nothing is saved locally; the buttons are restored for
                    // another try.
                    case error:
                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressBar2.setVisibility(View.GONE);
                                        tv_confirm.setVisibility(View.VISIBLE);
                                        tv_cancel.setEnabled(true);
                                        showSnackBar(getString(R.string.please_try_again_later));
                                        refreshTheDashboardView();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        break;
                    default:
                }
            }
        });
        thread.start();
    }

    /**
     * Reloads the selected date only when the hosting activity is the contractor dashboard. After
     * the fragment is detached, getActivity() is null and the instanceof check skips the refresh.
     */
    private void refreshTheDashboardView() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() instanceof ContractorDashBoardNew) {
                        ((ContractorDashBoardNew) getActivity()).refreshSelectedDate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The snackbar anchor depends on the host activity: the view pager in booking details or the
     * bottom toolbar in the dashboard. Any other host, or a detached fragment, gets no snackbar.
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
     * Asks whether to text the customer. Send opens the default SMS app through an smsto: URI with
     * the message body prefilled, and the user still sends it there. Failures are recorded to
     * Crashlytics.
     */
    private void showNotifyCustomerDialog(final String msg, final String phoneNumber) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Built on the last activity rather than this fragment, because this
                        // fragment is dismissed right after the prompt is requested.
                        AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.notify_customer_sms))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.notify_customer_sms_msg))
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.send_capital), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                                            intent.putExtra("sms_body", msg);
                                            MainApplication.sLastActivity.startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                }).setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }
}
