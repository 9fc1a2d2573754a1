/*
 * Reminds the logged-in contractor to start a scheduled visit by posting a notification every few
 * minutes until the job no longer qualifies. Each time the alarm fires, onReceive reloads the
 * visit and its booking. If the job is still unstarted, has not ended and may run the today
 * process, it posts a notification with the booking number, address and scheduled start, then
 * calls setAlarm to arm the next one-shot alarm. Otherwise stopAlarmAndNotification clears both.
 * One alarm exists per booking, because the booking id is the PendingIntent request code and the
 * action and class are fixed. The intent extras carry the booking id, visit id and is_base flag
 * from setAlarm back into onReceive.
 */
package au.jallemex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;

import java.util.Calendar;

public class StartJobAlarmReceiver extends BroadcastReceiver {
    final static String TAG = StartJobAlarmReceiver.class.getCanonicalName();
    /**
     * Minutes between reminders. It is a mutable instance field, and each receiver instance passes
     * it to setAlarm.
     */
    public int DEFAULT_REMIND_PERIOD = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive ");

        // Missing extras become -1. The booking id is reused as the notification id and as the
        // alarm request code.
        int alarm_id_visit_id = intent.getIntExtra("start_job_alarm_booking_id", -1);
        int visitID = intent.getIntExtra("visit_id", -1);
        boolean is_base = intent.getBooleanExtra("is_base", false);
        try {

            // A null visit falls to the outer else branch, which stops the reminders for this
            // booking.
            BookingMultipleDays visit = BookingMultipleDays.getByID(visitID, is_base,alarm_id_visit_id);

            // 3: the visit job hasn't been started yet
            if (visit != null && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_today_process() && visit.getScheduled_visit_job_status() == 3 &&
                    visit.getIs_visited() != 1 && visit.getIs_visited() != 4 && visit.getIs_visited() != 3 && visit.getDateEnd().after(Calendar.getInstance().getTime())) {
                // If this lookup returns null, the dereference below throws and the catch only
                // prints it, so no reminder is posted and no next alarm is armed.
                Booking booking = Booking.getByID(alarm_id_visit_id);

                // The booking must have business_address 0 and a status that BookingStatus allows
                // for the today process. Otherwise the alarm and notification are cleared.
                if (booking.getBusiness_address() == 0 && BookingStatus.canRunTodayProcess(booking.getStatus(), visit.getNeed_visit_location())) {
                    // Example: booking number B12, unit 5, street number 12, street High St,
                    // suburb Town, postcode 3000 and state VIC give "<confirm text> B12, 5, 12
                    // High St Town 3000 VIC, <scheduled text> <start>". Each blank part is dropped
                    // together with its separator.
                    StringBuilder message = new StringBuilder();
                    message.append(context.getString(R.string.please_confirm_start_time_for));
                    message.append(" ");
                    message.append(booking.getBooking_num());
                    message.append(", ");
                    // Trimming first means a value of only spaces counts as empty.
                    if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                        message.append(booking.getUnit_lot_number());
                        message.append(", ");
                    }
                    if (booking.getStreet_number() != null && !booking.getStreet_number().trim().equalsIgnoreCase("")) {
                        message.append(booking.getStreet_number());
                        message.append(" ");
                    }
                    if (booking.getStreet_address() != null && !booking.getStreet_address().trim().equalsIgnoreCase("")) {
                        message.append(booking.getStreet_address());
                        message.append(" ");
                    }
                    if (booking.getSuburb() != null && !booking.getSuburb().trim().equalsIgnoreCase("")) {
                        message.append(booking.getSuburb());
                        message.append(" ");
                    }
                    if (booking.getPostcode() != null && !booking.getPostcode().trim().equalsIgnoreCase("")) {
                        message.append(booking.getPostcode());
                        message.append(" ");
                    }
                    if (booking.getState() != null && !booking.getState().trim().equalsIgnoreCase("")) {
                        message.append(booking.getState());
                    }

                    // When the state is absent, the space after the previous part stays before
                    // this comma.
                    message.append(", ");

                    message.append(context.getString(R.string.scheduled_for));

                    message.append(" ");
                    message.append(Utils.getDateTimeFormat().format(visit.getDateStart()));

                    // The notification id is the booking id, so stopStartJobNotifications with the
                    // same id removes it.
                    NotificationUtils.sendJobStartBookingNotification(context, alarm_id_visit_id, message.toString());

                    // schedule for send notification to contractor every 5 minute
                    setAlarm(MainApplication.getContext(), DEFAULT_REMIND_PERIOD, alarm_id_visit_id, visit);
                } else {
                    stopAlarmAndNotification(context, alarm_id_visit_id);
                }
            } else {

                // This is reached when there is no visit or login user, the today process is off,
                // the job status is not 3, is_visited is 1, 3 or 4, or the visit end time has
                // passed.
                stopAlarmAndNotification(context, alarm_id_visit_id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one exact alarm remind_period_in_minute minutes from now. It does not repeat on
     * its own; onReceive re-arms it on each delivery.
     */
    public void setAlarm(Context context, int remind_period_in_minute, int booking_id, BookingMultipleDays visit) {
        try {

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent myIntent = new Intent(MainApplication.getContext().getResources().getString(R.string.start_job_notification_action));
            myIntent.putExtra("start_job_alarm_booking_id", booking_id);
            myIntent.putExtra("visit_id", visit.getId());
            myIntent.putExtra("is_base", visit.is_base());
            myIntent.setClass(context, StartJobAlarmReceiver.class);


            // Example: called at 10:00 with 5, the alarm fires at 10:05 wall-clock time.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, remind_period_in_minute);

            PendingIntent alarmIntent;

            // Android 14 and later also get FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT. With
            // FLAG_UPDATE_CURRENT and the same request code, the existing PendingIntent for this
            // booking is reused with fresh extras. setExact on it then replaces the earlier alarm
            // instead of adding another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                alarmIntent = PendingIntent.getBroadcast(context, booking_id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT);
            } else {
                alarmIntent = PendingIntent.getBroadcast(context, booking_id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            }

            // Nothing is scheduled unless this check returns true, and in that case the reminder
            // chain stops quietly.
            if (ContractorDashBoardNew.checkAndRequestExactAlarmPermission(manager)) {
                if (manager != null) {
                    // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the
                    // broadcast.
                    manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                }
            }
            Log.i(TAG, "setAlarm ");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Static so callers can clear a booking's reminder without an instance. It removes the
     * notification first, then cancels the alarm.
     */
    public static void stopAlarmAndNotification(Context context, int alarm_id_visit_id) {
        NotificationUtils.stopStartJobNotifications(alarm_id_visit_id);
        stopAlarm(context, alarm_id_visit_id);
        Log.i(TAG, "stopAlarmAndNotification alarm_id_visit_id " + alarm_id_visit_id + " isStop stop ");
    }

    /**
     * alarm_id_visit_id must equal the booking id given to setAlarm, or a different PendingIntent
     * is built and the pending alarm stays.
     */
    public static void stopAlarm(Context context, int alarm_id_visit_id) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Log.i(TAG, "stopAlarm manager alarm_id_visit_id " + alarm_id_visit_id + " isStop stop ");
            Intent myIntent = new Intent(MainApplication.getContext().getResources().getString(R.string.start_job_notification_action));
            // No extras are set here, because PendingIntent matching ignores extras.
            myIntent.setClass(context, StartJobAlarmReceiver.class);
            PendingIntent pendingIntent;

            // The intent names the same class as the one setAlarm sets, so it matches that alarm.
            // FLAG_CANCEL_CURRENT cancels any existing matching
            // PendingIntent before the new one is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                pendingIntent = PendingIntent.getBroadcast(context, alarm_id_visit_id, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, alarm_id_visit_id, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

            }

            if (manager != null) {
                manager.cancel(pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
