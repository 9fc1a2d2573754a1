/*
 * Runs an Android foreground service that tracks the device while the logged-in user has visits
 * today with action. Every 30 seconds it stores a location fix as TrackingPoint rows, one per
 * booking and visit, and skips pairs that moved 10 m or less. At the user's configured interval it
 * uploads all stored points in one batch and then runs auto check-in and check-out against each
 * booking's coordinates. onStartCommand first goes foreground, then checks permission, user and
 * today's visits, and only then starts the two single-thread schedulers. It shares the
 * MainApplication login user and isConnected flag with the rest of the app.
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
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.SplashScreenActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.RequestWrapperV2;
import au.jallemex.app.api.respone.GeneralResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.TrackingPoint;
import au.jallemex.app.db.table.User;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServiceNew extends Service {
    public static final String TAG = "TrackingServiceNew";
    /**
     * Set in onStartCommand from the application context; both notification helpers read strings
     * through it, so they must only run after onStartCommand has started the schedulers.
     */
    Context context;
    private GPSTracker gps;
    /**
     * Runs saveCurrentLocationToDatabase; null before onStartCommand schedules it and after stop()
     * shuts it down.
     */
    ScheduledExecutorService savePointsExecutor;
    /**
     * Runs the upload and auto check-in/out round at the user's interval; null when not running,
     * like savePointsExecutor.
     */
    ScheduledExecutorService sendPointsExecutor;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup through this service, including the notification texts, goes
        // through the context that LocaleManager returns.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; returning null makes any bind attempt get no interface.
        return null;
    }

    // ===================== FOREGROUND SERVICE =====================
    private void runAsForeground() {
        // Any exception here is printed and swallowed, so onStartCommand goes on with its checks
        // even if startForeground failed.
        try {
            String NOTIFICATION_CHANNEL_ID = createNotificationChannel();
            Bitmap notify_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            Intent notificationIntent = new Intent(this, SplashScreenActivity.class);
            // Tapping the ongoing notification opens the splash screen; FLAG_IMMUTABLE is required
            // for PendingIntents on newer Android versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(notify_icon)
                    .setContentTitle(MainApplication.getContext().getResources().getString(R.string.app_name))
                    .setContentText(MainApplication.getContext().getResources().getString(R.string.tracking_contractor_location_Service))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(MainApplication.getContext().getResources().getString(R.string.tracking_contractor_location_Service)))
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();

            // Masking with 0xFFFFFFF keeps the low 28 bits, so the id is never negative and at
            // most 268435455; each start gets a fresh id taken from the clock.
            int notificationId = (int) (System.currentTimeMillis() & 0xFFFFFFF);

            // From Android Q the location foreground type is passed so the service keeps access to
            // location while the app is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(notificationId, notification);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the app name string as the channel id and returns it even when the notification manager
     * is null, so callers always get an id to build with.
     */
    private String createNotificationChannel() {
        String channelId = getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channel only when it does not exist yet, so the three callers can invoke
        // this on every notification without recreating it.
        if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Tracking Background Service",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setLightColor(Color.BLUE);
            channel.enableLights(true);
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    // ===================== SERVICE LIFECYCLE =====================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // Goes foreground before any check because a service started with
            // startForegroundService must call startForeground soon after it starts, even on the
            // paths that stop it right away.
            runAsForeground();

            context = getApplicationContext();
            gps = new GPSTracker(TrackingServiceNew.this);
            // checkPermission already stops the service on its own failure paths; START_NOT_STICKY
            // tells the system not to recreate the service after this return.
            if (!checkPermission(TrackingServiceNew.this)) {
                stopService(TrackingServiceNew.this);
                return START_NOT_STICKY; // don't start service
            }

            // The user is read from the local database and cached in MainApplication, where the
            // auto check-in/out code and its worker threads read it later.
            User loginUser = User.getUserDataBase();
            if (loginUser == null) {
                stopService(TrackingServiceNew.this);
                return START_NOT_STICKY; // don't start service
            }

            MainApplication.setLoginUser(loginUser);
            // The seconds value becomes the fixed delay of the upload scheduler; a value of 0 or
            // less makes scheduleWithFixedDelay throw IllegalArgumentException, which the catch
            // below records while the save scheduler keeps running.
            int seconds = Utils.convertToSeconds(MainApplication.getLoginUser().getSend_fieldworker_location_every(), MainApplication.getLoginUser().getSend_fieldworker_location_time_unit());

            // Tracking only makes sense when today has visits with action; without them nothing is
            // scheduled.
            List<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getTodayDatesWithAction();
            if (bookingMultipleDays == null || bookingMultipleDays.isEmpty()) {
                stopService(TrackingServiceNew.this);
                return START_NOT_STICKY; // don't start service
            }

            // Save current location every 30 seconds
            savePointsExecutor = Executors.newSingleThreadScheduledExecutor();
            // With an initial delay of 0 the first fix is requested at once, then 30 s after each
            // run returns; the run only starts an async fix, so it returns quickly. An exception
            // escaping run cancels every later run of this task.
            savePointsExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    saveCurrentLocationToDatabase();
                }
            }, 0, 30, TimeUnit.SECONDS);

            // Send saved points at the user's configured interval
            sendPointsExecutor = Executors.newSingleThreadScheduledExecutor();
            // Each round checks permission, uploads, re-checks today's visits and stops when none
            // are left, and only then runs auto check-in/out. The upload therefore happens before
            // any stop in the same round.
            sendPointsExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // checkPermission stops the service when permission or a location provider is
                    // missing; returning skips this round.
                    if (!checkPermission(TrackingServiceNew.this)) {
                        return;
                    }

                    sendSavedTrackingPointsToServer();

                    List<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getTodayDatesWithAction();
                    if (bookingMultipleDays == null || bookingMultipleDays.isEmpty()) {
                        // stopService also uploads the remaining points before asking the system
                        // to stop, which leads to onDestroy and stop().
                        stopService(TrackingServiceNew.this);
                        return;
                    }
                    LocationDetectorAutoCheckOutCheckIn();
                }
            }, 0, seconds, TimeUnit.SECONDS);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // START_REDELIVER_INTENT makes the system restart a killed service and redeliver its
        // intent, which runs all the checks above again; it is also returned after a caught
        // exception.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");

        // shutdown lets a round that is already running finish but starts no further ones.
        stop();
    }

    // ===================== STOP SERVICE =====================

    public static void stopService(Context context) {
        // Final tracking points send
        sendSavedTrackingPointsToServer();

        // Works from any context and whether or not the service is running. The upload before it
        // only starts a network thread, so the stop request does not wait for the upload to
        // finish.
        context.stopService(new Intent(context, TrackingServiceNew.class));
    }

    /**
     * Safe to call twice: the executors are nulled after shutdown, so a second call only repeats
     * stopForeground and stopSelf.
     */
    public void stop() {
        Log.d(TAG, "stop: " + TrackingServiceNew.class.getSimpleName());

        if (savePointsExecutor != null) {
            savePointsExecutor.shutdown();
            savePointsExecutor = null;
        }

        if (sendPointsExecutor != null) {
            sendPointsExecutor.shutdown();
            sendPointsExecutor = null;
        }

        // true removes the ongoing notification together with the foreground state.
        stopForeground(true);
        stopSelf();
    }

    // ===================== START SERVICE =====================

    public static void runService(Context context) {
        try {
            if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
                if (checkPermission(context)) {
                    Intent serviceIntent = new Intent(context.getApplicationContext(), TrackingServiceNew.class);
                    // startForegroundService obliges onStartCommand to call startForeground, which
                    // runAsForeground does first.
                    ContextCompat.startForegroundService(context, serviceIntent);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    // ===================== HELPER METHODS =====================

    public static boolean checkPermission(Context context) {

        // Has side effects: on a missing tracking permission or no available provider it stops the
        // service and returns false. Turned-off location services alone only trigger a request to
        // enable GPS and do not fail the check.
        if (!CheckAndRequestPermission.hasTrackingLocationPermission()) {
            stopService(context);
            return false;
        }
        //request gps
        if (!SmartLocation.with(context).location().state().locationServicesEnabled()) {
            // Uses the application context, since the caller's context may be a short-lived one.
            GPSTracker gpsTracker = new GPSTracker(MainApplication.getContext());
            gpsTracker.enablingGPS();
        }

        //check gps provider is available or not
        if (!(SmartLocation.with(context).location()
                .state().isAnyProviderAvailable())) {
            stopService(context);
            return false;
        }


        return true;
    }

    /**
     * Requests a single fix; the listener runs later, so today's visits are read again inside it
     * rather than taken from onStartCommand.
     */
    private void saveCurrentLocationToDatabase() {
        SmartLocation.with(this)
                .location()
                .oneFix()
                .start(new OnLocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location location) {
                        Log.i(TAG, "onLocationUpdated: ");
                        if (location != null) {
                            Log.i(TAG, "found location : " + location.getLatitude() + "   " + location.getLongitude());
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            List<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getTodayDatesWithAction();
                            if (bookingMultipleDays != null && !bookingMultipleDays.isEmpty()) {
                                for (BookingMultipleDays day : bookingMultipleDays) {
                                    int bookingId = day.getBooking().getId();
                                    // Base days are stored with visit id 0, so all base days of a
                                    // booking share one last-point history.
                                    int visitId = day.is_base() ? 0 : day.getId();
                                    // The 10 m filter is applied per booking and visit pair. The
                                    // first fix for a pair is always saved because it has no last
                                    // point. Example: with the last point 8 m away the fix is
                                    // skipped, at 12 m it is saved.
                                    TrackingPoint lastPoint = TrackingPoint.getLastPointFor(bookingId, visitId);
                                    if (lastPoint != null) {
                                        double lastLat = lastPoint.getLat();
                                        double lastLon = lastPoint.getLon();
                                        double distance = distanceBetween(lastLat, lastLon, latitude, longitude);
                                        if (distance <= 10) {
                                            // Skip saving if user hasn't moved more than 10 meters
                                            Log.i(TAG, "No significant movement detected. Skipping save.");
                                            continue;
                                        }
                                    }
                                    TrackingPoint trackingPoint = new TrackingPoint();
                                    trackingPoint.setLat(latitude);
                                    trackingPoint.setLon(longitude);
                                    trackingPoint.setBooking_id(bookingId);
                                    trackingPoint.setVisit_id(visitId);
                                    trackingPoint.setIs_base(day.is_base());

                                    trackingPoint.save();
                                }
                                // Logged after the loop, even when every pair was skipped.
                                Log.d(TAG, "Location saved to DB: " + latitude + ", " + longitude);
                            }

                        }
                    }
                });
    }


    /**
     * Static so stopService can run a final upload. Does nothing when MainApplication.isConnected
     * is false or nothing is stored, and the points stay stored for a later round.
     */
    private static void sendSavedTrackingPointsToServer() {
        if (MainApplication.isConnected) {
            // pointList is the snapshot that is both sent and deleted on success, so rows saved
            // after this read stay stored.
            List<TrackingPoint> pointList = TrackingPoint.getAll();
            if (pointList.isEmpty()) return;

            JSONArray array = new JSONArray();
            for (TrackingPoint point : pointList) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("lat", point.getLat());
                    object.put("lon", point.getLon());
                    object.put("booking_id", point.getBooking_id());
                    object.put("visit_id", point.getVisit_id());
                    // is_base is sent as the string "1" or "0", not as a JSON boolean.
                    object.put("is_base", point.isIs_base() ? "1" : "0");

                    array.put(object);
                } catch (JSONException e) {
                    // A point whose fields fail to serialise is left out of the array, and the
                    // loop goes on with the rest.
                    e.printStackTrace();
                }
            }

            // The request runs on its own thread, so the caller never blocks on the network.
            new Thread(() -> {
                try {
                    GeneralResponse response = RequestWrapperV2.saveTrackingPoints(array);
                    if (response != null && response.getStatus() != null) {
                        switch (response.getStatus()) {
                            case success:
                                // Only the points sent are removed, after a success status;
                                // points saved meanwhile wait for the next upload. Any other
                                // status, a null response or an exception leaves them all for the
                                // next upload.
                                MainApplication.trackingPointDao.delete(pointList);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0], so the array needs
     * at least one slot; the float result is widened to double.
     */
    private double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0]; // in meters
    }

    /**
     * Works only when the login user has auto check-in/out enabled. For each visit of today it
     * compares one fresh fix with the booking's coordinates against a 500 threshold. It reads the
     * visit's latest attendance record and its flags to decide which of the three cases applies.
     */
    private void LocationDetectorAutoCheckOutCheckIn() {
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isActivate_auto_checkin_checkout()) {
            SmartLocation.with(this)
                    .location()
                    .oneFix()
                    .start(location -> {
                        if (location != null) {
                            try {
                                Log.i("TrackingServiceNew", "found location LocationDetectorAutoCheckOutCheckIn: " + location.getLatitude() + "   " + location.getLongitude());
                                double lat = location.getLatitude();
                                double lon = location.getLongitude();

                                List<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getTodayDatesWithAction();
                                if (bookingMultipleDays == null || bookingMultipleDays.isEmpty())
                                    return;

                                for (BookingMultipleDays day : bookingMultipleDays) {
                                    Booking booking = day.getBooking();
                                    // Looks up the attendance record by visit id, base flag and
                                    // booking id; a new empty record stands in when none exists,
                                    // so the flag reads below have an object to read from.
                                    BookingAttendancee bookingAttendancee = BookingAttendancee.getByVisitID(day.getId(), day.is_base(), booking.getId());
                                    if (bookingAttendancee == null) bookingAttendancee = new BookingAttendancee();

                                    double bookingLat = booking.getLat();
                                    double bookingLon = booking.getLon();
                                    boolean local_auto_checked_in_without_confirmations = bookingAttendancee.isLocal_auto_checked_in_without_confirmations();
                                    // The distance comes from BookingAttendancee.getDistance and
                                    // is compared with the 500 threshold in that method's units.
                                    double distance = BookingAttendancee.getDistance(lat, lon, bookingLat, bookingLon);

                                    Log.i("TrackingServiceNew", "LocationDetectorAutoCheckOutCheckIn distance: " + distance + "  lat " + lat + "  lon " + lon + "  bookingLat " + bookingLat + "  bookingLong " + bookingLon);

                                    // status 4: the visit's job is finished
                                    if (day.getScheduled_visit_job_status() == 4) {
                                        // On a finished visit, moving 500 or more away with no
                                        // auto check-out flag records a check-out, and coming back
                                        // under 500 while flagged records a check-in. Example:
                                        // distance 620 with the flag false checks out; once the
                                        // saved record carries the flag, 620 again matches neither
                                        // branch.
                                        boolean local_auto_checked_out = bookingAttendancee.isLocal_auto_checked_out();
                                        if (distance >= 500 && !local_auto_checked_out) {
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The timestamp is taken when the worker thread
                                                    // runs, not when the fix arrived.
                                                    Calendar cal = Calendar.getInstance();
                                                    cal.setTimeZone(TimeZone.getDefault());
                                                    Date currentDate = cal.getTime();

                                                    // A new record is built instead of updating the one
                                                    // read above; lat, lon, distance, booking and day
                                                    // are captured from the enclosing lambda.
                                                    BookingAttendancee bookingAttendancee = new BookingAttendancee();
                                                    bookingAttendancee.setBooking(booking.getId());
                                                    bookingAttendancee.setUser(MainApplication.getLoginUser().getUser_id());
                                                    bookingAttendancee.setCheckCase(BookingAttendancee.CHECK_OUT);
                                                    bookingAttendancee.setCheck_out_time(currentDate);
                                                    bookingAttendancee.setCheck_out_lat(lat);
                                                    bookingAttendancee.setCheck_out_lon(lon);
                                                    bookingAttendancee.setCheck_out_distance(distance);
                                                    String notes = "auto check out";
                                                    bookingAttendancee.setNotes(notes);
                                                    bookingAttendancee.setIs_auto_checkin_checkout(1);
                                                    bookingAttendancee.setIs_base(day.is_base());
                                                    bookingAttendancee.setVisit_id(day.getId());
                                                    bookingAttendancee.setLocal_auto_checked_out(true);

                                                    // is_synced is 1 when a post was attempted while
                                                    // connected and 0 otherwise; the record is saved
                                                    // after the post call in both cases.
                                                    bookingAttendancee.setIs_synced(0);
                                                    if (MainApplication.isConnected) {
                                                        bookingAttendancee.setIs_synced(1);
                                                        String date = Utils.sdfDateTimeToSend.format(bookingAttendancee.getCheck_out_time());
                                                        RequestWrapper.postCheckOut(bookingAttendancee, date);
                                                    }
                                                    bookingAttendancee.save();

                                                    Log.i("BookingAttendance", "LocationDetectorAutoCheckOutCheckIn auto check out - FINISH_JOB " + bookingAttendancee.getIs_synced());
                                                }
                                            };

                                            // The record is written on its own thread, and the
                                            // check-out notification is posted at once without
                                            // waiting for that save.
                                            new Thread(runnable).start();
                                            sendNotification(booking);
                                        } else if (distance < 500 && local_auto_checked_out) {
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Calendar cal = Calendar.getInstance();
                                                    cal.setTimeZone(TimeZone.getDefault());
                                                    Date currentDate = cal.getTime();

                                                    BookingAttendancee bookingAttendancee = new BookingAttendancee();
                                                    bookingAttendancee.setBooking(booking.getId());
                                                    bookingAttendancee.setUser(MainApplication.getLoginUser().getUser_id());
                                                    bookingAttendancee.setCheckCase(BookingAttendancee.CHECK_IN);
                                                    bookingAttendancee.setCheck_in_time(currentDate);
                                                    bookingAttendancee.setCheck_in_lat(lat);
                                                    bookingAttendancee.setCheck_in_lon(lon);
                                                    bookingAttendancee.setCheck_in_distance(distance);
                                                    String notes = "auto check in without confirmations";
                                                    bookingAttendancee.setNotes(notes);
                                                    bookingAttendancee.setIs_auto_checkin_checkout(1);
                                                    bookingAttendancee.setIs_auto_checkin_without_confirmation(1);
                                                    bookingAttendancee.setIs_base(day.is_base());
                                                    bookingAttendancee.setVisit_id(day.getId());
                                                    // Clearing the check-out flag on the new record lets
                                                    // a later departure of 500 or more trigger another
                                                    // auto check-out.
                                                    bookingAttendancee.setLocal_auto_checked_out(false);
                                                    bookingAttendancee.setLocal_auto_checked_in_without_confirmations(true);
                                                    bookingAttendancee.setIs_synced(0);
                                                    if (MainApplication.isConnected) {
                                                        bookingAttendancee.setIs_synced(1);
                                                        String date = Utils.sdfDateTimeToSend.format(bookingAttendancee.getCheck_in_time());
                                                        RequestWrapper.postCheckIn(bookingAttendancee, date);
                                                    }
                                                    bookingAttendancee.save();
                                                    Log.i("BookingAttendance", "LocationDetectorAutoCheckOutCheckIn auto check in without confirmations auto_checked_out - FINISH_JOB" + bookingAttendancee.getIs_synced());
                                                }

                                            };

                                            new Thread(runnable).start();
                                            // The fix itself is passed so the notification can
                                            // carry the position at the moment of return.
                                            sendNotificationForAutoCheckInWithConfirmation(booking, distance, day.getId(), day.is_base(), location);
                                        }
                                    } else if (distance < 500 && !local_auto_checked_in_without_confirmations) {
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Calendar cal = Calendar.getInstance();
                                                cal.setTimeZone(TimeZone.getDefault());
                                                Date currentDate = cal.getTime();

                                                BookingAttendancee bookingAttendancee = new BookingAttendancee();
                                                bookingAttendancee.setBooking(booking.getId());
                                                bookingAttendancee.setUser(MainApplication.getLoginUser().getUser_id());
                                                bookingAttendancee.setCheckCase(BookingAttendancee.CHECK_IN);
                                                bookingAttendancee.setCheck_in_time(currentDate);
                                                bookingAttendancee.setCheck_in_lat(lat);
                                                bookingAttendancee.setCheck_in_lon(lon);
                                                bookingAttendancee.setCheck_in_distance(distance);
                                                String notes = "auto check in without confirmations";
                                                bookingAttendancee.setNotes(notes);
                                                bookingAttendancee.setIs_auto_checkin_checkout(1);
                                                bookingAttendancee.setIs_auto_checkin_without_confirmation(1);
                                                bookingAttendancee.setIs_base(day.is_base());
                                                bookingAttendancee.setVisit_id(day.getId());
                                                bookingAttendancee.setLocal_auto_checked_in_without_confirmations(true);
                                                bookingAttendancee.setIs_synced(0);
                                                if (MainApplication.isConnected) {
                                                    bookingAttendancee.setIs_synced(1);
                                                    String date = Utils.sdfDateTimeToSend.format(bookingAttendancee.getCheck_in_time());
                                                    RequestWrapper.postCheckIn(bookingAttendancee, date);
                                                }
                                                bookingAttendancee.save();
                                                Log.i("BookingAttendance", "LocationDetectorAutoCheckOutCheckIn auto check in without confirmations isConnected NOT FINISH_JOB " + bookingAttendancee.getIs_synced() + "    " + distance);
                                            }
                                        };
                                        new Thread(runnable).start();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Relies on the context field set in onStartCommand. Notification id and request code are both
     * booking id plus service id, so a new check-out notification for the same booking replaces
     * the earlier one, and tapping it opens the booking details with the booking id.
     */
    private void sendNotification(Booking booking) {
        String notificationChannelId = createNotificationChannel();
        Bitmap notify_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId);
        String bookingMessage = context.getString(R.string.locationDetectorService_left_booking_site) + " " + booking.getBooking_num() + " " + context.getString(R.string.at) + " " + booking.getBooking_address();
        builder.setContentTitle(context.getString(R.string.locationDetectorService_checked_out));
        builder.setContentText(bookingMessage);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bookingMessage));
        builder.setLargeIcon(notify_icon);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(getResources().getString(R.string.app_name));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(false);
        Intent intent = new Intent(this, BookingDetailesActivityNew.class);
        intent.putExtra("bookingIDFromLocationDetector", booking.getId());
        // The request code matches the notification id, so bookings with different sums get
        // separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras when the same code is
        // reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), booking.getId() + booking.getServiceId(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (notificationManager != null) {
            notificationManager.notify(booking.getId() + booking.getServiceId(), builder.build());
        }
    }

    /**
     * Builds the return notification whose intent carries the time, position, distance, visit id
     * and base flag of the return to the booking details screen.
     */
    private void sendNotificationForAutoCheckInWithConfirmation(Booking booking, double distance, int visit_id, boolean is_base, Location location) {
        String notificationChannelId = createNotificationChannel();
        Bitmap notify_icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        // The same moment is sent both as milliseconds in the extras and as formatted time in the
        // message.
        long lastTimeMillis = cal.getTimeInMillis();
        String timeFormat = Utils.getTimeFormat().format(cal.getTime());

        String bookingMessage = context.getString(R.string.locationDetectorService_return_booking_site) +
                " " + booking.getBooking_num() + " (" + booking.getBooking_address() + ") " +
                context.getString(R.string.at) + " " + timeFormat + " " +
                context.getString(R.string.locationDetectorService_check_in_again);
        builder.setContentTitle(context.getString(R.string.check_ins));
        builder.setContentText(bookingMessage);
        builder.setLargeIcon(notify_icon);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(getResources().getString(R.string.app_name));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bookingMessage));
        builder.setAutoCancel(false);
        Intent intent = new Intent(this, BookingDetailesActivityNew.class);
        intent.putExtra("bookingIDFromLocationDetector", booking.getId());
        intent.putExtra("dateFromLocationDetector", lastTimeMillis);
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lon", location.getLongitude());
        intent.putExtra("distance", distance);
        intent.putExtra("visit_id", visit_id);
        intent.putExtra("is_base", is_base);
        // The request code is the negated id plus contractor sum, while the notification id stays
        // positive. For positive sums this keeps these codes apart from sendNotification's
        // positive request codes.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), -(booking.getId() + booking.getContractor_id()), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (notificationManager != null) {
            notificationManager.notify(booking.getId() + booking.getContractor_id(), builder.build());
        }
    }

}
