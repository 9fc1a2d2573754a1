package au.jallemex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;

import java.util.Calendar;

/**
 * The finish reminder for a visit whose job is running (job status 4). Like
 * StartJobAlarmReceiver it is a chain of one-shot alarms: while the job runs, each alarm schedules
 * the next one, and once the visit's scheduled end has passed it also posts a reminder to finish
 * the job. When the job stops running the notification and the alarm are cleared;
 * FinishJobBookingDetailsActivity clears them when the job is finished.
 */
public class FinishJobAlarmReceiver extends BroadcastReceiver {
    public int DEFAULT_REMIND_PERIOD = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        int bookingId = intent.getIntExtra("finish_job_alarm_booking_id", -1);
        int visitID = intent.getIntExtra("visit_id", -1);
        boolean is_base = intent.getBooleanExtra("is_base", false);
        try {
            BookingMultipleDays visit = BookingMultipleDays.getByID(visitID, is_base, bookingId);

            // 4: the job is running, not yet finished
            if (visit != null && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_today_process() && visit.getScheduled_visit_job_status() == 4 &&
                    visit.getIs_visited() != 1 && visit.getIs_visited() != 4 && visit.getIs_visited() != 3) {
                Booking booking = Booking.getByID(bookingId);

                if (booking.getBusiness_address() == 0 && BookingStatus.canRunTodayProcess(booking.getStatus(), visit.getNeed_visit_location())) {
                    if (!visit.getDateEnd().after(Calendar.getInstance().getTime())) {
                        String message = context.getString(R.string.please_finish_job_for) + " " + ArrivedJobAlarmReceiver.bookingLine(booking) + ", "
                                + context.getString(R.string.scheduled_to_finish_at) + " " + Utils.getDateTimeFormat().format(visit.getDateEnd());
                        NotificationUtils.sendJobFinishBookingNotification(context, bookingId, message);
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
     * One exact wakeup alarm remind_period_in_minute minutes from now (0: at once). The request
     * code is the booking id, so a new call for the same booking replaces the pending alarm.
     */
    public void setAlarm(Context context, int remind_period_in_minute, int booking_id, BookingMultipleDays visit) {
        ArrivedJobAlarmReceiver.schedule(context, FinishJobAlarmReceiver.class, "finish_job_alarm_booking_id", remind_period_in_minute, booking_id, visit);
    }

    /**
     * Clears both the posted reminder and any pending alarm for this booking.
     */
    public static void stopAlarmAndNotification(Context context, int booking_id) {
        NotificationUtils.stopFinishJobNotifications(booking_id);
        ArrivedJobAlarmReceiver.cancel(context, FinishJobAlarmReceiver.class, booking_id);
    }
}
