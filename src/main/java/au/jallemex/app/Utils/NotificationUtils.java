/*
 * Posts and cancels high-priority job reminders on one notification channel. Each reminder kind is
 * told apart by its tag, with start using none, so one booking id can carry a start, an arrived
 * and a finish notification at once. Start ids are also recorded in a shared set, which
 * stopLockScreen walks to cancel them all. Every access to that set holds the set's own lock.
 */
package au.jallemex.app.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

/**
 * The "confirm the start of your job" reminders. They show on the lock screen, one per visit,
 * with the visit id as the notification id.
 */
public class NotificationUtils {

    private static final String START_JOB_CHANNEL_ID = "start_job_channel";
    /**
     * Holds the ids of start reminders posted and not yet stopped through this class. It lives in
     * memory only, so it starts empty in each process, and duplicate ids are stored once.
     */
    private static final Set<Integer> shownStartJobIds = new HashSet<>();

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void sendJobStartBookingNotification(Context context, int id, String message) {
        post(context, null, id, message);
        // The id is recorded after posting. A tap that auto-cancels the notification leaves the id
        // here, and cancelling it later is harmless.
        synchronized (shownStartJobIds) {
            shownStartJobIds.add(id);
        }
    }

    /** The arrive and finish reminders use their own tags, so they don't replace the start one. */
    public static void sendJobArrivedBookingNotification(Context context, int bookingId, String message) {
        post(context, "arrived", bookingId, message);
    }

    public static void stopArrivedJobNotifications(int bookingId) {
        manager(MainApplication.getContext()).cancel("arrived", bookingId);
    }

    public static void sendJobFinishBookingNotification(Context context, int bookingId, String message) {
        post(context, "finish", bookingId, message);
    }

    public static void stopFinishJobNotifications(int bookingId) {
        manager(MainApplication.getContext()).cancel("finish", bookingId);
    }

    /**
     * All kinds share one channel; a null tag marks the start reminder.
     */
    private static void post(Context context, String tag, int id, String message) {
        NotificationManager notificationManager = manager(context);
        // Creates the channel the first time only; later calls reuse the stored one, whose
        // settings the user may have changed.
        if (notificationManager.getNotificationChannel(START_JOB_CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(START_JOB_CHANNEL_ID,
                    context.getString(R.string.start_job_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Using the id as request code keeps one visit's tap intent apart from another's. With no
        // launch intent, the notification still posts but a tap opens nothing.
        PendingIntent contentIntent = launch == null ? null
                : PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, START_JOB_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(tag, id, notification);
    }

    public static void stopStartJobNotifications(int id) {
        // cancel(id) uses a null tag, so it removes only the start reminder, not the arrived or
        // finish ones with the same id.
        manager(MainApplication.getContext()).cancel(id);
        synchronized (shownStartJobIds) {
            shownStartJobIds.remove(id);
        }
    }

    /**
     * Takes the start-job reminders off the lock screen once the worker acted on the visit; with
     * cancelAll false nothing changes.
     */
    public static void stopLockScreen(boolean cancelAll) {
        if (!cancelAll) {
            return;
        }
        NotificationManager notificationManager = manager(MainApplication.getContext());
        synchronized (shownStartJobIds) {
            // Cancelling while holding the lock keeps other callers from changing the set
            // mid-loop; ids whose notification is already gone are cancelled harmlessly.
            for (int id : shownStartJobIds) {
                notificationManager.cancel(id);
            }
            shownStartJobIds.clear();
        }
    }
}
