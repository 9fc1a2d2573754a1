/*
 * Runs a one-off foreground sync of updated bookings on a background thread and stops itself when
 * the sync ends. onCreate posts the notification, and each onStartCommand starts its own thread
 * running HelloActivity.saveUpdatedBooking. On success the thread sends an ordered broadcast on
 * the sync_completed_receiver action before stopping. Stopping is tied to the start ID, so
 * overlapping starts keep the service alive until the latest start's thread finishes.
 */
package au.jallemex.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.app.MainApplication;

public class SyncService extends Service {

    /**
     * Differs from the 555 used by GetDataByCount, so both notifications can be shown at the same
     * time.
     */
    private static final int NOTIFICATION_ID = 488960; // Unique ID for the notification

    /**
     * Written on the main thread by each start and copied once by syncBookings into a local before
     * its thread starts.
     */
    private int currentStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification is posted at creation time, as required after startForegroundService.
        getNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        currentStartId = startId;
        syncBookings();
        // START_STICKY lets the system recreate the service after killing it, and that
        // onStartCommand runs another sync.
        return START_STICKY;
    }

    private void syncBookings() {
        // Captured in a local so a later onStartCommand changing currentStartId cannot change
        // which start this thread ends.
        final int startId = currentStartId;
        Thread thread = new Thread(() -> {
            try {
                HelloActivity.saveUpdatedBooking();
                Intent intent = new Intent(getString(R.string.sync_completed_receiver));
                sendOrderedBroadcast(intent, null);
                // stopSelf(startId) stops only if no newer start has arrived; with starts 1 and 2
                // overlapping, thread 1 finishing leaves the service running until thread 2 calls
                // stopSelf(2).
                stopSelf(startId); // Stop the service after sync completion
                Log.d("SyncService", "Booking sync completed!!!!!!!!!!!!!");
            } catch (Exception e) {
                e.printStackTrace();
                // The error path stops the same way but sends no completion broadcast.
                stopSelf(startId); // Stop the service even if an error occurs
            }
        });
        thread.start();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String createNotificationChannel() {
        String channelId = "SyncServiceChannel";
        String channelName = "Sync Service";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creates the channel only when absent, leaving an existing one and its user settings
        // unchanged.
        if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    private void getNotification() {
        Intent notificationIntent = new Intent(SyncService.this, ContractorDashBoardNew.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Notification notification = new NotificationCompat.Builder(this, createNotificationChannel())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Syncing bookings...")
                .setContentIntent(pendingIntent)
                .build();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.startForeground(this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public static void runService(final Context context) {
        try {
            // Checks whether GetDataByCount is running, not this service, so no sync starts during
            // the full download; calls while this service already runs deliver new start IDs to
            // it.
            if (MainApplication.isConnected && !Utils.isMyServiceRunning(GetDataByCount.class)) {
                    ContextCompat.startForegroundService(context, new Intent(context.getApplicationContext(), SyncService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        context.stopService(intent);
    }

    private void stop() {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            stop();
            Log.d("SyncService", "Sync service stopped.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
