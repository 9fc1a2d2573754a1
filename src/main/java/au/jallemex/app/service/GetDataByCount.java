/*
 * Runs as a foreground data-sync service that downloads bookings batch by batch into local
 * storage, resuming from a batch number kept under "count" in the "COUNT" preferences.
 * onStartCommand starts a worker thread that first runs twelve save calls in parallel, skipping
 * each whose "SYNCED" flag is true. It then requests batches three at a time on a three-thread
 * pool until a response marks the last batch or stop() sets IS_DESTROY. Failed or timed-out
 * batches go into an in-memory set and the "FAILED_BATCHES" preferences and are retried in the
 * same round. Any batch still stored is loaded again on the next start. Reaching the last batch
 * with nothing left failed calls stop(true), which marks the download finished so runService and
 * onCreate no longer start it.
 */
package au.jallemex.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.customer.activity.LoginActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GetDataByCount extends Service {

    private static final String TAG = "GetDataByCount";
    /**
     * Seconds each future.get waits for a batch result; on timeout the batch is recorded as failed
     * and its task is cancelled with interruption.
     */
    private static final int BATCH_TIMEOUT_SECONDS = 60;
    private static final int NOTIFICATION_ID = 555;
    /**
     * Preference file holding failed batch numbers as a string set under "batches"; it outlives
     * the service, so failures carry over to the next run.
     */
    private static final String FAILED_BATCHES_PREF = "FAILED_BATCHES";
    /**
     * Attempts per failed batch in one retry pass, so a batch gets at most three calls per round:
     * the first try plus two retries.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Set only by stop(); once true the paging loop exits at its next check and no further round
     * starts.
     */
    boolean IS_DESTROY = false;
    /**
     * Volatile because pool threads set it in getBookingsInBackground while the worker thread
     * reads it in the loop condition; the worker seeds it from the stored "last_request" value.
     */
    volatile boolean IS_LAST_REQUEST = false;
    /**
     * Three threads so the three batches of a round run at once; after stop() shuts it down it
     * accepts no new tasks, so it serves a single run of this service instance.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);

    @Override
    public void onCreate() {
        try {
            Log.i(TAG, "onCreate: ");
            super.onCreate();

            // "0" is the default for "count", but an empty preference file has "last_request" false,
            // so it still counts as a pending download.
            SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("COUNT", 0);
            String loop = sharedPreferences.getString("count", "0");

            // A stored count of "0" with last_request true is exactly the state stop(true) leaves,
            // so a finished download ends the service at once without posting the notification.
            if (loop.equals("0") && sharedPreferences.getBoolean("last_request", false)) {
                stopForeground(true);
                stopSelf();
            } else {
                PendingIntent pendingIntent;
                // Tapping the notification opens MainActivityNew when the package name equals the
                // hard-coded one, otherwise LoginActivity; FLAG_IMMUTABLE is needed because
                // Android 12 and later reject PendingIntents without a mutability flag.
                if (getPackageName().trim().equals("au.octopuspro.app")) {
                    Intent notificationIntent = new Intent(this, MainActivityNew.class);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    Intent notificationIntent = new Intent(this, LoginActivity.class);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                }

                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);

                Notification notification = new NotificationCompat.Builder(this, createNotificationChannel())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(icon)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getString(R.string.getDataByCount_downloading))
                        .setContentIntent(pendingIntent)
                        .build();

                // Android 10 and later go through ForegroundCompat to pass the data-sync type;
                // older versions use the untyped two-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ForegroundCompat.startForeground(this, NOTIFICATION_ID, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            }

        } catch (Exception e) {
            // Failures here are printed and swallowed, so the service is still created and
            // onStartCommand still runs.
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every getString in this service, including the notification texts, resolves through the
        // context LocaleManager.setLocale returns.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Creates the channel only when none with this ID exists, so an existing channel and the
     * user's settings for it are left as they are; the ID is returned either way for the builder.
     */
    private String createNotificationChannel() {
        String channelId = "tile_cleaners_downloading_notification_channel_id";
        String channelName = "Downloading Your Data";

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: ");
        MainApplication.sContext = this;

        // Network work runs on this thread because onStartCommand runs on the main thread;
        // START_STICKY lets the system recreate the service after killing it, and each
        // onStartCommand starts a fresh thread.
        Thread thread = new Thread(() -> {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                HelloActivity.saveFlags();

                SharedPreferences synced = getSharedPreferences("SYNCED", 0);

                // invokeAll blocks until all twelve tasks finish, four at a time; exceptions stay
                // inside the unread futures, so one failed save stops neither the others nor the
                // batch loop that follows.
                ExecutorService executor = Executors.newFixedThreadPool(4);
                executor.invokeAll(Arrays.asList(
                        () -> {
                            if (!synced.getBoolean("booking-status", false)) {
                                HelloActivity.saveBookingStatus();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("allowed-booking-status", false)) {
                                HelloActivity.saveAllowedBookingStatus();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("update-booking-questions", false)) {
                                HelloActivity.saveUpdateBookingQuestion();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("all-property-type", false)) {
                                HelloActivity.saveAllPropertyType();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("payment-type", false)) {
                                HelloActivity.savePaymentsTypes();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("complaint-types", false)) {
                                HelloActivity.saveComplaintType();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("all-reject-questions", false)) {
                                HelloActivity.saveRejectQuestions();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("contractor_services", false)) {
                                HelloActivity.saveContractorServices();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("image-tags", false)) {
                                RequestWrapper.saveImageTags();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("Notification", false)) {
                                HelloActivity.saveNotification();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("Unavailable", false)) {
                                HelloActivity.saveUnavailable();
                            }
                            return null;
                        },
                        () -> {
                            if (!synced.getBoolean("ServiceAvailabilityData", false)) {
                                HelloActivity.saveServiceAvailabilityData();
                            }
                            return null;
                        }
                ));
                // shutdown only refuses new tasks; every task has already finished because
                // invokeAll returned.
                executor.shutdown();

                SharedPreferences sharedPreferences = getSharedPreferences("COUNT", 0);
                IS_LAST_REQUEST = sharedPreferences.getBoolean("last_request", false);
                // Here a missing count defaults to "2", unlike the "0" default in onCreate and
                // runService, so a first run requests batches 2, 3 and 4 in its first round.
                int count = Integer.parseInt(sharedPreferences.getString("count", "2"));
                // Batches left failed by an earlier run are loaded so they are retried after the
                // first round.
                Set<Integer> failedBatches = new HashSet<>(getStoredFailedBatches());

                while (!IS_LAST_REQUEST && !IS_DESTROY) {
                    List<Callable<Integer>> tasks = new ArrayList<>();

                    // Each round covers three consecutive batches; with count 5 the tasks request
                    // 5, 6 and 7, and count moves on to 8 at the end of the round.
                    for (int i = 0; i < 3; i++) {
                        final int current = count + i;
                        final String countStr = String.valueOf(current);

                        tasks.add(() -> {
                            long start = System.currentTimeMillis();
                            boolean success = getBookingsInBackground(countStr);
                            long end = System.currentTimeMillis();

                            if (success) {
                                Log.i(TAG, "Batch " + current + " completed in " + (end - start) / 1000.0 + "s");
                                // A success stores current + 1 as the batch to resume from on the
                                // next start; for current 6 it writes "7".
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("count", String.valueOf(current + 1));
                                editor.apply();
                                return null;
                            } else {
                                Log.e(TAG, "Batch " + current + " failed in " + (end - start) / 1000.0 + "s");
                                // A failed batch calls stop(false), which sets IS_DESTROY and
                                // interrupts the other running tasks through shutdownNow, so no
                                // further round begins; the batch number is returned as the
                                // failure marker.
                                stop(false);
                                return current;
                            }
                        });
                    }

                    // invokeAll waits for all three tasks and returns their futures in task order,
                    // which lets the timeout handler recover the batch as count + i.
                    List<Future<Integer>> results = executorService.invokeAll(tasks);

                    for (int i = 0; i < results.size(); i++) {
                        try {
                            Future<Integer> future = results.get(i);
                            // A non-null result is a failed batch number; null means success.
                            Integer result = future.get(BATCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                            if (result != null) {
                                failedBatches.add(result);
                                saveFailedBatch(result);
                            }
                        } catch (TimeoutException e) {
                            // Future i belongs to batch count + i; with count 5 a timeout on the
                            // third future records batch 7.
                            int failedCurrent = count + i;
                            Log.e(TAG, "Timeout on batch count=" + failedCurrent, e);
                            results.get(i).cancel(true);
                            failedBatches.add(failedCurrent);
                            saveFailedBatch(failedCurrent);
                        }
                    }

                    // Every failed batch, including those loaded from the previous run, gets its
                    // own retry task on the same pool.
                    if (!failedBatches.isEmpty()) {
                        List<Callable<Integer>> retryTasks = new ArrayList<>();

                        for (Integer failedCount : failedBatches) {
                            String countStr = String.valueOf(failedCount);

                            retryTasks.add(() -> {
                                int retryCount = Integer.parseInt(countStr);
                                long startTime = System.currentTimeMillis();
                                boolean success = false;
                                int attempts = 0;

                                // Stops at the first success or after MAX_RETRIES attempts; an
                                // exception counts as a failed attempt rather than ending the
                                // task.
                                while (attempts < MAX_RETRIES && !success) {
                                    attempts++;
                                    try {
                                        success = getBookingsInBackground(countStr);
                                    } catch (Exception e) {
                                        Log.w(TAG, "Retry " + attempts + " failed again for count=" + countStr);
                                    }
                                }

                                long endTime = System.currentTimeMillis();
                                Log.i(TAG, "Retry Batch " + retryCount + " completed in " + (endTime - startTime) / 1000.0 + "s (Attempts: " + attempts + ")");

                                if (success) {
                                    // Only a successful retry removes the batch from the stored
                                    // set; one that fails again stays stored and is loaded at the
                                    // next start.
                                    removeFailedBatch(retryCount);
                                }

                                return success ? null : failedCount;
                            });
                        }

                        List<Future<Integer>> retryResults = executorService.invokeAll(retryTasks);

                        // The in-memory set is emptied whatever the retry outcome, so within one
                        // run each failure is retried in a single pass and remaining failures live
                        // on only in preferences.
                        failedBatches.clear();
                        for (Future<Integer> future : retryResults) {
                            try {
                                Integer result = future.get(BATCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                                if (result != null) {
                                    Log.e(TAG, "Final failure on batch count=" + result);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception during retry", e);
                            }
                        }
                    }

                    // Advances to the next three batches whether or not this round had failures,
                    // since failed batches are tracked separately.
                    count += 3;
                    if (IS_LAST_REQUEST && failedBatches.isEmpty()) break;
                }

                // stop(true) runs only after a response flagged the last batch; if the loop ended
                // through IS_DESTROY instead, the stored count keeps its last value so the next
                // start resumes there.
                if (IS_LAST_REQUEST && failedBatches.isEmpty()) {
                    stop(true);
                }

            } catch (Exception e) {
                // An exception escaping the loop, such as one thrown from a future, ends the
                // service without marking the download finished.
                stop(false);
                e.printStackTrace();
            }
        });

        thread.start();
        return START_STICKY;
    }


    // Save failed batch to SharedPreferences
    private synchronized void saveFailedBatch(int count) {
        // Synchronized because pool threads record failures concurrently; the stored set is copied
        // before adding, since a set returned by getStringSet must not be modified in place.
        SharedPreferences prefs = getSharedPreferences(FAILED_BATCHES_PREF, 0);
        Set<String> failed = new HashSet<>(prefs.getStringSet("batches", new HashSet<>()));
        failed.add(String.valueOf(count));
        prefs.edit().putStringSet("batches", failed).apply();
    }

    // Remove from failed list
    private synchronized void removeFailedBatch(int count) {
        // Synchronized on the same instance as saveFailedBatch, so a removal and a concurrent add
        // cannot each overwrite the other's copied set.
        SharedPreferences prefs = getSharedPreferences(FAILED_BATCHES_PREF, 0);
        Set<String> failed = new HashSet<>(prefs.getStringSet("batches", new HashSet<>()));
        failed.remove(String.valueOf(count));
        prefs.edit().putStringSet("batches", failed).apply();
    }

    // Load failed batches (for retry on next run)
    private Set<Integer> getStoredFailedBatches() {
        // Called once on the worker thread before any batch task starts; entries that do not parse
        // as integers are dropped.
        SharedPreferences prefs = getSharedPreferences(FAILED_BATCHES_PREF, 0);
        Set<String> failed = prefs.getStringSet("batches", new HashSet<>());
        Set<Integer> result = new HashSet<>();
        for (String s : failed) {
            try {
                result.add(Integer.parseInt(s));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true for any authorised response with a result object, even one with no bookings,
     * and false when offline, unauthorised, missing a result or on any exception; for example
     * batch "9" returning an empty list with is_last_request true returns true and ends the loop
     * after this round.
     */
    public boolean getBookingsInBackground(String count) {
        if (!MainApplication.isConnected)
            return false;

        try {
            String response = RequestWrapper.getBookingsByCount(count);
            GetAllBookingResponse bookingResponse = MainApplication.gson.fromJson(response, GetAllBookingResponse.class);

            if (bookingResponse != null && bookingResponse.getAuthrezed()) {
                GetAllBookingResponse.ResultAllBookingObject bookingsObject = bookingResponse.getResultAllBookingObject();
                if (bookingsObject == null)
                    return false;

                ArrayList<Booking> bookings = bookingsObject.getBookings();
                // Bookings are saved locally before postUpdateSync is sent for them; an empty
                // batch skips both calls.
                if (bookings != null && !bookings.isEmpty()) {
                    Booking.saveBookings(bookings);
                    RequestWrapper.postUpdateSync(bookings);
                }

                // Only ever sets the flag to true, so a batch from the same round finishing later
                // cannot clear it.
                if (bookingResponse.getIs_last_request()) {
                    IS_LAST_REQUEST = true;
                }

                return true;
            }

            return false;
        } catch (Exception e) {
            // Exceptions are reported to Crashlytics and turned into false, so the caller treats
            // them as a failed batch.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * May run from a pool thread, the worker thread or onDestroy. With success true it writes
     * count "0" and last_request true, the state in which onCreate stops at once and runService
     * skips the start, then calls ContractorDashBoardNew.prepareAcceptDeclineAlarm.
     */
    private void stop(boolean success) {
        IS_DESTROY = true;

        if (success) {
            IS_LAST_REQUEST = true;
            SharedPreferences sharedPreferences = getSharedPreferences("COUNT", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("count", "0");
            editor.putBoolean("last_request", true);
            editor.apply();
            ContractorDashBoardNew.prepareAcceptDeclineAlarm();
        }

        // shutdownNow interrupts batch tasks still running; the pool accepts no new tasks
        // afterwards.
        executorService.shutdownNow();
        // Passing true also removes the download notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        try {
            Log.i(TAG, "onDestroy: GetDataByCount");
            super.onDestroy();
            // Ends the paging loop and interrupts pool threads even when the service is stopped
            // from outside, while leaving the stored count as the resume point.
            stop(false);

            // Broadcasts "stop" under the downloading_bar_receiver action from resources so
            // receivers learn the download service has stopped.
            Intent intent = new Intent();
            intent.setAction(getString(R.string.downloading_bar_receiver));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("my_action", "stop");
            sendBroadcast(intent);

            new SendOfflineAsyncTask().execute();
        } catch (Exception e) {
            stop(false);
            e.printStackTrace();
        }
    }

    /**
     * Starts the service only when online, not already running and not finished, where finished
     * means last_request true with count "0"; a first install has last_request false so it starts,
     * while after stop(true) this does nothing.
     */
    public static void runService(final Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("COUNT", 0);
            boolean IS_LAST_REQUEST = sharedPreferences.getBoolean("last_request", false);
            String loop = sharedPreferences.getString("count", "0");

            if (MainApplication.isConnected && !Utils.isMyServiceRunning(GetDataByCount.class)) {
                if (!IS_LAST_REQUEST || !loop.equalsIgnoreCase("0")) {
                    Intent intent = new Intent(context.getApplicationContext(), GetDataByCount.class);
                    intent.putExtra("count", loop);
                    // startForegroundService requires onCreate to call startForeground within the
                    // system's time limit, which the pending branch of onCreate does.
                    ContextCompat.startForegroundService(context, intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping triggers onDestroy, which ends the paging loop but keeps the stored resume point.
     */
    public static void stopService(Context context) {
        Intent intent = new Intent(context, GetDataByCount.class);
        context.stopService(intent);
    }
}
