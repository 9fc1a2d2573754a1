/*
 * Runs the start-of-job step for one visit of a stored booking. The check-in questions and
 * before-job photos are handled in a BeforePhotoBookingDetailsFragment, then a single location fix
 * drives both the check-in and the started job status. onCreate loads the booking and visit,
 * gathers the questions and existing answers, and attaches the fragment. startJob checks required
 * fields, location permission and GPS, and saveStartJob does the saving on a background thread
 * before finishing with RESULT_OK. isSaving blocks a second start and the back button while a save
 * runs.
 */
package au.jallemex.app.activity.bookingDetails;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;
import au.jallemex.app.service.GPSTracker;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Starts the job of one visit: the "Check in" questions and the photos before the job, then (at
 * one location fix) the check-in and job status 4 (started). Offline both are kept to be sent
 * later and the visit is marked started locally.
 */
public class StartJobBookingDetailsActivity extends BaseActivity {

    /**
     * The job status code for a started job. The same value goes to the server, the offline queue,
     * and the local booking and visit rows.
     */
    private static final int JOB_STATUS_STARTED = 4;
    public ArrayList<UpdateBookingQuestions> mQuestions = new ArrayList<>();
    /**
     * Existing answers keyed by question id; if a question id repeats, the last answer wins.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    /**
     * Question ids, as strings, of mandatory questions and of questions that need photos. This
     * class only fills these lists, and startJob goes ahead only once both are empty.
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>();
    public ArrayList<String> requirePhotos = new ArrayList<>();

    private Booking booking;
    private BookingMultipleDays visit;
    /**
     * Read from the cancelable extra, default true. When false, onBackPressed never leaves the
     * screen.
     */
    private boolean cancelable;
    /**
     * Set on the UI thread when a save starts and cleared on the UI thread when it ends. In
     * between, start taps are ignored and back presses get a wait message.
     */
    private boolean isSaving;
    private BeforePhotoBookingDetailsFragment photoFragment;
    private Toolbar myToolbar;
    private TextView tvStart;
    private ProgressBar pbStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_job_booking_details);
        int bookingId = getIntent().getIntExtra("booking_id", -1);
        booking = Booking.getByID(bookingId);
        // The visit is only looked up when the booking exists. If either one is missing, the
        // screen closes before any view is set up.
        if (booking != null) {
            visit = BookingMultipleDays.getByID(getIntent().getIntExtra("booking_multi_id", -1), getIntent().getBooleanExtra("is_base", false), bookingId);
        }
        cancelable = getIntent().getBooleanExtra("cancelable", true);
        if (booking == null || visit == null) {
            finish();
            return;
        }
        myToolbar = findViewById(R.id.my_toolbar);
        tvStart = findViewById(R.id.tv_start);
        pbStart = findViewById(R.id.pb_start);
        setSupportActionBar(myToolbar);
        // The toolbar and status bar take the colour of the booking's status.
        int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
        myToolbar.setBackgroundColor(color);
        setStatusBarCustomColor(Utils.changeStatusBarColor(color));

        ArrayList<Integer> serviceIds = new ArrayList<>();
        serviceIds.add(visit.getService_id());
        // Only "Check in" questions that match the booking's status and this visit's single
        // service are asked.
        mQuestions = new ArrayList<>(QuestionForms.getFilteredQuestions("Check in", booking.getStatus(), serviceIds));
        if (booking.getUpdateBookingAnswers() != null) {
            for (UpdateBookingAnswer answer : booking.getUpdateBookingAnswers()) {
                // Copies answer_text into the answers field before the answer is indexed.
                answer.setAnswers(answer.getAnswer_text());
                updateBookingAnswerHashMap.put(answer.getQuestion_id(), answer);
            }
            // updateBookingAnswerList is only filled when the booking has answers; otherwise it
            // stays empty.
            updateBookingAnswerList.addAll(updateBookingAnswerHashMap.values());
        }
        // A question can land in both lists, for example a mandatory question that also needs
        // photos.
        for (UpdateBookingQuestions question : mQuestions) {
            if (question.getMandatory()) mandatoryQuestions.add(question.getId() + "");
            if (question.getRequire_photos()) requirePhotos.add(question.getId() + "");
        }

        if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.frame_start_job) instanceof BeforePhotoBookingDetailsFragment) {
            // A recreated screen keeps the restored fragment, and with it the photos picked.
            photoFragment = (BeforePhotoBookingDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.frame_start_job);
        } else {
            // On first creation, or when the frame holds some other fragment, a new fragment is
            // built. It gets the booking id, status, service id and the before-photo flag as
            // arguments.
            photoFragment = new BeforePhotoBookingDetailsFragment();
            Bundle args = new Bundle();
            args.putInt("booking_id", booking.getId());
            args.putString("status", booking.getStatus());
            args.putBoolean("is_before", true);
            args.putInt("service_id", visit.getService_id());
            photoFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_start_job, photoFragment).commit();
        }

        // Both back routes go through onBackPressed, so the saving and cancelable checks apply to
        // each.
        findViewById(R.id.ll_back).setOnClickListener(v -> onBackPressed());
        tvStart.setOnClickListener(v -> startJob());
    }

    private void startJob() {
        // Ignores taps while a save is running.
        if (isSaving) return;
        if (!mandatoryQuestions.isEmpty() || !requirePhotos.isEmpty()) {
            // Redraws the question list, then tells the worker that required fields remain.
            if (photoFragment.updateBookingQuestionsAdapter != null) photoFragment.updateBookingQuestionsAdapter.notifyDataSetChanged();
            Snackbar.make(myToolbar, getString(R.string.required_fields), Snackbar.LENGTH_LONG).show();
        } else if (!CheckAndRequestPermission.hasTrackingLocationPermission()) {
            // The answer comes back in onRequestPermissionsResult, which calls startJob again once
            // permission is granted.
            CheckAndRequestPermission.requestTrackingLocationPermission(this, CheckAndRequestPermission.MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
            GPSTracker gps = new GPSTracker(this);
            // When enablingGPS returns false nothing is saved, and the button stays free for
            // another tap.
            if (gps.enablingGPS()) {
                isSaving = true;
                MsgWrapper.showRingProgress(pbStart, tvStart);
                // isSaving and the progress are set before the fix is requested. The save then
                // runs on its own thread, keeping network and database work off the UI thread.
                gps.requestLocationOnce(location -> new Thread(() -> saveStartJob(location)).start());
            }
        }
    }

    private void saveStartJob(Location location) {
        // One timestamp is used for the time text sent, the check-in time, and the local status
        // updates.
        Date now = new Date();
        String time = Utils.sdfDateTimeToSend.format(now);
        String locationTimeZone = "";
        // For virtual bookings, the time is formatted in the booking's own time zone, and that
        // zone is also sent. For other bookings the zone stays empty and the default send format
        // is kept.
        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
            locationTimeZone = booking.getTimezone();
            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(locationTimeZone));
            time = Utils.sdfDateTimeToSendLocal.format(now);
        }
        // Images are saved and answers collected before the online or offline branch, so both
        // paths carry the same answers.
        photoFragment.saveImages();
        JSONArray answers = photoFragment.sendAnswerOnline();

        BookingAttendancee attendance = new BookingAttendancee();
        attendance.setBooking(booking.getId());
        attendance.setUser(MainApplication.getLoginUser().getUser_id());
        attendance.setCheckCase(BookingAttendancee.CHECK_IN);
        attendance.setCheck_in_time(now);
        attendance.setCheck_in_lat(location.getLatitude());
        attendance.setCheck_in_lon(location.getLongitude());
        // Distance between the location fix and the booking's stored coordinates.
        attendance.setCheck_in_distance(BookingAttendancee.getDistance(location.getLatitude(), location.getLongitude(), booking.getLat(), booking.getLon()));
        attendance.setIs_auto_checkin_checkout(0);
        attendance.setIs_base(visit.is_base());
        attendance.setVisit_id(visit.getId());

        // When online, the job status is sent first, and the check-in is posted only after the
        // status succeeds.
        if (MainApplication.isConnected) {
            attendance.setIs_synced(1);
            MsgTypeResponse response = RequestWrapper.getTodayScheduledVisitJobStatus(JOB_STATUS_STARTED, visit.is_base(), visit.getId(), booking.getId(),
                    time, location.getLatitude(), location.getLongitude(), answers, null, null, 1, locationTimeZone, "");
            // On a null or failed status response nothing is stored and the attendance is dropped.
            // The button is freed for another try.
            if (response == null || response.getType() != Utils.MessageType.success) {
                runOnUiThread(() -> {
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pbStart, tvStart);
                    Snackbar.make(myToolbar, getString(R.string.please_try_again_later), Snackbar.LENGTH_LONG).show();
                });
                return;
            }
            // Checked in once the job has started; a check-in the server did not take is kept to
            // be sent later.
            if (RequestWrapper.postCheckIn(attendance, time) == null) {
                attendance.setIs_synced(0);
                attendance.save();
            }
        } else {
            // When offline, the check-in is stored with is_synced 0, the status is queued with the
            // same fix and answers, and the answers are saved offline.
            attendance.setIs_synced(0);
            attendance.save();
            BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(JOB_STATUS_STARTED, visit.is_base(), visit.getId(), booking.getId(),
                    now, location.getLatitude(), location.getLongitude(), answers, null, 1);
            photoFragment.saveAnswerOffline();
        }
        // Both paths reach this point. Base visits also update the booking's own status, and every
        // visit updates its visit row.
        if (visit.is_base()) Booking.updateTodayScheduledVisitJobStatus(JOB_STATUS_STARTED, booking.getId(), now);
        BookingMultipleDays.updateTodayScheduledVisitJobStatus(JOB_STATUS_STARTED, visit.getId(), now, booking.getId(), visit.is_base());
        runOnUiThread(() -> {
            isSaving = false;
            // The caller gets the booking id back with RESULT_OK.
            setResult(RESULT_OK, new Intent().putExtra("booking_id", booking.getId()));
            finish();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted location request restarts startJob; a denial leaves the screen waiting.
        if (requestCode == CheckAndRequestPermission.MY_PERMISSIONS_REQUEST_LOCATION && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startJob();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the photo fragment, whatever its request code.
        photoFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is refused while saving, and also when the screen was opened as not cancelable.
        if (isSaving) {
            Snackbar.make(myToolbar, getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
        } else if (!cancelable) {
            Snackbar.make(myToolbar, getString(R.string.all_steps_required), Snackbar.LENGTH_LONG).show();
        } else {
            finish();
        }
    }
}
