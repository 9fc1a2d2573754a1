package au.jallemex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import java.util.Date;

/**
 * The arrival reminder for a visit the field worker is on the way to (job status 2), set when
 * "leave now" is confirmed. Like StartJobAlarmReceiver it is a chain of one-shot alarms: while
 * the visit is still on the way, each alarm schedules the next one, and once the estimated arrival
 * time has passed it also posts a reminder to confirm the arrival. When the visit stops being on
 * the way (arrived, or over) the notification and the alarm are cleared.
 */
public class ArrivedJobAlarmReceiver extends BroadcastReceiver {
    final static String TAG = ArrivedJobAlarmReceiver.class.getCanonicalName();
    public int DEFAULT_REMIND_PERIOD = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        int bookingId = intent.getIntExtra("arrived_job_alarm_booking_id", -1);
        int visitID = intent.getIntExtra("visit_id", -1);
        boolean is_base = intent.getBooleanExtra("is_base", false);
        try {
            BookingMultipleDays visit = BookingMultipleDays.getByID(visitID, is_base, bookingId);

            // 2: on the way to the visit, not yet arrived
            if (visit != null && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_today_process() && visit.getScheduled_visit_job_status() == 2 &&
                    visit.getIs_visited() != 1 && visit.getIs_visited() != 4 && visit.getIs_visited() != 3 && visit.getDateEnd().after(Calendar.getInstance().getTime())) {
                Booking booking = Booking.getByID(bookingId);

                if (booking.getBusiness_address() == 0 && BookingStatus.canRunTodayProcess(booking.getStatus(), visit.getNeed_visit_location())) {
                    if (isArrivalDue(visit.getEstimate_time_to_arrive())) {
                        String message = context.getString(R.string.please_confirm_arrival_for) + " " + bookingLine(booking) + ", "
                                + context.getString(R.string.expected_arrival_at) + " " + visit.getEstimate_time_to_arrive();
                        NotificationUtils.sendJobArrivedBookingNotification(context, bookingId, message);
                    }
                    setAlarm(MainApplication.getContext(), DEFAULT_REMIND_PERIOD, bookingId, visit);
                } else {
                    stopAlarmAndNotification(context, bookingId);
                }
            } else {
                stopAlarmAndNotification(context, bookingId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The estimate is the 12-hour time of day picked on "leave now" (e.g. "10:30 AM"), taken as
     * today. Without an estimate the arrival counts as due.
     */
    private static boolean isArrivalDue(String estimateTimeToArrive) {
        if (estimateTimeToArrive == null || estimateTimeToArrive.trim().isEmpty()) {
            return true;
        }
        try {
            Calendar estimate = Calendar.getInstance();
            estimate.setTime(Utils.sdfTime12Hours.parse(estimateTimeToArrive));
            Calendar due = Calendar.getInstance();
            due.set(Calendar.HOUR_OF_DAY, estimate.get(Calendar.HOUR_OF_DAY));
            due.set(Calendar.MINUTE, estimate.get(Calendar.MINUTE));
            due.set(Calendar.SECOND, 0);
            return !due.getTime().after(new Date());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Booking number and address as StartJobAlarmReceiver writes them: "B-1, 3, 12 King St
     * Newtown 2042 NSW"; blank parts are skipped with their separator.
     */
    static String bookingLine(Booking booking) {
        StringBuilder message = new StringBuilder();
        message.append(booking.getBooking_num());
        message.append(", ");
        if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().isEmpty()) {
            message.append(booking.getUnit_lot_number()).append(", ");
        }
        String[] parts = {booking.getStreet_number(), booking.getStreet_address(), booking.getSuburb(), booking.getPostcode(), booking.getState()};
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) {
                message.append(part).append(" ");
            }
        }
        return message.toString().trim();
    }

    /**
     * One exact wakeup alarm remind_period_in_minute minutes from now (0: at once). The request
     * code is the booking id, so a new call for the same booking replaces the pending alarm.
     */
    public void setAlarm(Context context, int remind_period_in_minute, int booking_id, BookingMultipleDays visit) {
        schedule(context, ArrivedJobAlarmReceiver.class, "arrived_job_alarm_booking_id", remind_period_in_minute, booking_id, visit);
    }

    /**
     * Clears both the posted reminder and any pending alarm for this booking.
     */
    public static void stopAlarmAndNotification(Context context, int booking_id) {
        NotificationUtils.stopArrivedJobNotifications(booking_id);
        cancel(context, ArrivedJobAlarmReceiver.class, booking_id);
    }

    /** The arrive and finish reminders' alarm, aimed at the given receiver. */
    static void schedule(Context context, Class<?> receiver, String bookingIdKey, int remind_period_in_minute, int booking_id, BookingMultipleDays visit) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent myIntent = new Intent(context, receiver);
            myIntent.putExtra(bookingIdKey, booking_id);
            myIntent.putExtra("visit_id", visit.getId());
            myIntent.putExtra("is_base", visit.is_base());

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, remind_period_in_minute);

            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, booking_id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (ContractorDashBoardNew.checkAndRequestExactAlarmPermission(manager)) {
                if (manager != null) {
                    manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                }
            }
            Log.i(TAG, "setAlarm " + receiver.getSimpleName() + " " + booking_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void cancel(Context context, Class<?> receiver, int booking_id) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, booking_id, new Intent(context, receiver),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (manager != null) {
                manager.cancel(pendingIntent);
            }
            pendingIntent.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "stopAlarmAndNotification " + receiver.getSimpleName() + " " + booking_id);
    }
}
