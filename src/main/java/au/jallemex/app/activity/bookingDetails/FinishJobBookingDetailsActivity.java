/*
 * Runs the check-out flow for one booking visit in up to three steps: finish time, services and
 * products, then after-photos and check-out questions. The tvNext handler moves through the steps
 * using isFinishTime, and the chosen Status (changeable from the toolbar spinner) sets colors,
 * questions and the status that is saved. Finishing runs a fixed chain: doneProcess checks
 * permission, GPS and required answers, may ask for fees or a note, and may offer to align a
 * time-charged service quantity with the time actually spent. saveToDatabase then updates the
 * visit and booking locally with the current location, and checkOutAndFinishJob either posts the
 * booking, check-out and job status to the server or stores them for offline use. The isSaving
 * flag is shared by the back handlers and sendToServer so nothing is resent while a save runs.
 */
package au.jallemex.app.activity.bookingDetails;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingAttendanceResultResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditNoteDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FailedJobBookingDetailsDialog;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.fragment.bookingdetials.finishJob.FinishTimeBookingDetailsFragment;
import au.jallemex.app.fragment.bookingdetials.finishJob.ServicesBookingDetailsFragment;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;
import au.jallemex.app.interfaces.FinishJobCallBack;
import au.jallemex.app.interfaces.GeneralCallbackString;
import au.jallemex.app.models.ImageRequestObject;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.app.service.UploadImageService;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that finishes a booking visit. As a FinishJobCallBack it opens EditServiceActivity for a
 * chosen service and merges the edited service back into the services step when that activity
 * returns.
 */
public class FinishJobBookingDetailsActivity extends BaseActivity implements FinishJobCallBack {


    private static final String TAG = "FinishJobActivity";
    /**
     * Request code passed to startActivityForResult in openEditServices and matched in
     * onActivityResult to merge the edited service back into the list.
     */
    private static final int EDIT_SERVICE_REQUEST_CODE = 3001;
    Toolbar my_toolbar;
    /**
     * Public so other classes can reach the footer buttons; tvNext drives the steps and tv_done
     * forwards its clicks to tvNext, so both labels are always changed together.
     */
    public TextView tvNext, tv_save, tv_calculate, tv_done;
    String selectedStatusFromDialog;
    RelativeLayout llBack, ll_back_add_service;
    private LinearLayout action_bar_finish_job_add_service;
    private ViewGroup action_bar_finish_job;
    private Calendar finishTime;
    GPSTracker gps;

    /**
     * Booking status currently chosen. It starts from the "Status" extra and is replaced on each
     * spinner selection; it filters the questions, picks the toolbar color and is written to the
     * booking in uppercase when saving.
     */
    String Status = "";
    View view_three, v_show_tool_bar;
    /**
     * VAT value captured from the services step when leaving it, written to the booking by
     * saveToDatabase and handed back to the services step on back navigation.
     */
    private float gst;
    /**
     * Whether the user changed the GST on the services step; kept beside gst so both can be
     * restored together.
     */
    private boolean isGSTUpdated;
    private ServicesBookingDetailsFragment servicesFragment;
    private FinishTimeBookingDetailsFragment finishTimeFragment;
    private BeforePhotoBookingDetailsFragment afterPhotoFragment;
    /**
     * Note text read from the finish time step, or entered in the note dialog; saved as the
     * booking's "why" field.
     */
    private String note;
    ProgressBar pb_add_save ,pb_save, pb_done;
    /*
     * use it to delete flag deleted service only if user update booking
     * */
    private ArrayList<BookingService> bookingServiceDeletedArrayList = new ArrayList<>();
    private TextView tv_step_three, tv_step_two, tv_step_one;
    /**
     * End of the follow-up visit created when an In Progress booking has no future visits; read
     * from the finish time step.
     */
    private Calendar endCalendar;
    /**
     * Start of that follow-up visit; when null, saveToDatabase builds a default start of tomorrow
     * at the current time.
     */
    private Calendar startCalendar;
    /**
     * Identifies the booking to finish; defaults to -1 when the extra is absent, in which case the
     * lookup finds no booking and the activity finishes.
     */
    int booking_id;
    /**
     * Identifies the visit being finished; -1 when absent. Passed to the fragments, used to load
     * the visit and stored on the check-out record.
     */
    int booking_multi_id;
    /**
     * Whether the visit is the booking's base visit; needed by the visit lookup and decides
     * whether the booking itself is also marked visited on save.
     */
    boolean is_base;
    /**
     * The visit being finished, loaded only when the booking exists. Its service id and clone
     * select the service for time checks, distance quantity and question filtering.
     */
    private BookingMultipleDays bookingMultipleDays;
    private Booking booking;
    /**
     * When false, checkTotalServiceVisitsTimeWithActualVisitTime skips the actual-versus-reserved
     * time dialog and saves directly.
     */
    boolean showDiffrentTimePopUp;
    Spinner statusSpinner;
    /**
     * Spinner position of the starting status; a rejected status choice resets the spinner to it.
     */
    int index;
    FrameLayout snackbar;
    /**
     * True from the start of a save until dismissProgress; while set, back presses only show a
     * wait message and sendToServer returns at once.
     */
    boolean isSaving = false;
    /**
     * When false the user may not leave from the first step; back shows a message that all steps
     * are required.
     */
    boolean cancelable = true;


    /**
     * Step identifiers stored in isFinishTime; the tvNext and onBackPressed switches branch on
     * them.
     */
    final int FINISH_TIME_FRAGMENT = 0x01;
    final int SERVICE_PRODUCT_FRAGMENT = 0x02;
    final int ADD_SERVICE_FRAGMENT = 0x03;
    final int EDIT_SERVICE_FRAGMENT = 0x04;
    final int UPLOAD_PHOTO_FRAGMENT = 0x05;

    /**
     * Current step. Set only by the open*Fragment methods, so it always matches the step last
     * opened through them.
     */
    private int isFinishTime = FINISH_TIME_FRAGMENT;

    /**
     * Check-out questions for the current Status and visit service. The field is replaced, not
     * cleared, each time prepareFormsWithQuestions finishes on its worker thread.
     */
    public ArrayList<UpdateBookingQuestions> mQuestions = new ArrayList<>();
    /**
     * Saved answers keyed by question id, so a later answer for the same question replaces an
     * earlier one.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    /**
     * Ids, as strings, of mandatory questions; together with requirePhotos, any entry here makes
     * doneProcess show the required-fields message instead of saving.
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>();
    public ArrayList<String> requirePhotos = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before afterInject and afterViews because afterViews colors and wires
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_job);
        my_toolbar = findViewById(R.id.my_toolbar);
        v_show_tool_bar = findViewById(R.id.v_show_tool_bar);
        pb_save = findViewById(R.id.pb_save);
        snackbar = findViewById(R.id.snakbar);
        llBack = findViewById(R.id.ll_back);
        ll_back_add_service = findViewById(R.id.ll_back_add_service);
        action_bar_finish_job_add_service = findViewById(R.id.action_bar_finish_job_add_service);
        action_bar_finish_job = findViewById(R.id.action_bar_finish_job);
        tvNext = findViewById(R.id.tv_next);
        tv_save = findViewById(R.id.tv_save);
        tv_calculate = findViewById(R.id.tv_calculate);
        pb_add_save = findViewById(R.id.pb_add_save);
        tv_step_one = findViewById(R.id.tv_step_one);
        tv_step_two = findViewById(R.id.tv_step_two);
        tv_step_three = findViewById(R.id.tv_step_three);
        view_three = findViewById(R.id.view_three);
        tv_done = findViewById(R.id.tv_done);
        pb_done = findViewById(R.id.pb_done);
        setSupportActionBar(my_toolbar);
        Utils.setHardwareAcceleratedON(getWindow());

        // Must run before afterViews, which reads booking and bookingMultipleDays to build the
        // fragment arguments.
        afterInject();
        afterViews();
    }


    /**
     * reads the intent extras and loads the booking and its visit
     */
    public void afterInject() {
        // Every failure here is caught and only printed, so afterViews runs even when loading
        // fails.
        try {
            if (getIntent() != null) {
                Status = getIntent().getStringExtra("Status");
                selectedStatusFromDialog = Status;
                // -1 is the fallback id when the extra is missing; Booking.getByID is then
                // expected to find nothing.
                booking_id = getIntent().getIntExtra("booking_id", -1);
                booking_multi_id = getIntent().getIntExtra("booking_multi_id", -1);
                is_base = getIntent().getBooleanExtra("is_base", false);
                showDiffrentTimePopUp = getIntent().getBooleanExtra("showDiffrentTimePopUp", false);
                cancelable = getIntent().getBooleanExtra("cancelable", true);
            }

            booking = Booking.getByID(booking_id);

            if (booking != null) {
                // The visit is looked up only for an existing booking; it stays null otherwise,
                // and later code checks it for null where the service id is needed.
                bookingMultipleDays = BookingMultipleDays.getByID(booking_multi_id, is_base, booking_id);
            }

            // finish() only schedules the close; onCreate still goes on to afterViews.
            if (booking == null) {
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colors the toolbar for the starting Status, fills the spinner, starts loading the questions,
     * prepares the step fragments and wires the back, next and done buttons.
     */
    public void afterViews() {


        //set background

        int color = AllowedBookingStatus.getColorByStatus(Status);
        // The color is looked up once from the starting Status; spinner changes recolor later
        // through prepareDataAndViewsAccordingToSelectedStatus.
        try {
            my_toolbar.setBackgroundColor(color);
            setStatusBarCustomColor(Utils.changeStatusBarColor(color));
            setStatusSpinner();
            action_bar_finish_job_add_service.setVisibility(View.GONE);
            action_bar_finish_job.setVisibility(View.VISIBLE);
            action_bar_finish_job.setBackgroundColor(color);

        } catch (Exception e) {
            e.printStackTrace();
        }

        //fetch forms
        prepareFormsWithQuestions(null);

        //prepare fragments
        finishTimeFragment = new FinishTimeBookingDetailsFragment();
        // The finish time step gets the status, booking id and visit id; the services fragment is
        // created separately in openFinishTimeFragment.
        Bundle argument = new Bundle();
        argument.putString("Status", Status);
        argument.putInt("booking_id", booking.getId());
        argument.putInt("visit_id", booking_multi_id);
        finishTimeFragment.setArguments(argument);

        // The photo step exists only when check-out photos are enabled or there are questions.
        // mQuestions is filled on a worker thread, so it may still be empty here;
        // openAfterPhotoFragment creates the fragment if it is missing.
        if (MainApplication.getLoginUser().isUpload_photos_check_out() || !mQuestions.isEmpty()) {
            afterPhotoFragment = new BeforePhotoBookingDetailsFragment();
            Bundle bundleAfterPhoto = new Bundle();
            bundleAfterPhoto.putInt("booking_id", booking.getId());
            bundleAfterPhoto.putString("status", Status);
            bundleAfterPhoto.putBoolean("is_before", false);
            // Service id 0 is passed when no visit was loaded, so the photo step gets no
            // service-specific questions.
            bundleAfterPhoto.putInt("service_id", bookingMultipleDays != null ? bookingMultipleDays.getService_id() : 0);
            afterPhotoFragment.setArguments(bundleAfterPhoto);
        }

        // Hides or shows step three now from the login setting and the question list at hand;
        // false means the fragment is not switched or updated.
        checkPhotoQuestionPage(mQuestions, false);
        // The flow always starts on the finish time step.
        openFinishTimeFragment();

        //check situation of back press
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                // No leaving while a save is running; the message tells the user to wait.
                if (isSaving) {
                    com.google.android.material.snackbar.Snackbar.make(my_toolbar, getString(R.string.please_wait), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
                } else {
                    if (cancelable) {
                        confirmExit();
                    } else {
                        com.google.android.material.snackbar.Snackbar.make(my_toolbar, getString(R.string.all_steps_required), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Returns from the add-service bar to the services step and shows the normal toolbar
        // again.
        ll_back_add_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v_show_tool_bar.setVisibility(View.VISIBLE);
                Utils.hideMyKeyboard(view);
                openServicesFragment();
            }
        });

        // Only resets both footer labels to "next"; it saves nothing.
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvNext != null) {
                    tvNext.setText(getString(R.string.next));
                    tv_done.setText(getString(R.string.next));
                }
            }
        });

        // Step controller: each click stores what the current step collected and opens the next
        // step, or starts the finishing chain from the last step.
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                // The finish time is read on every click, whatever the step.
                finishTime = finishTimeFragment.saveFinishTime();
                switch (isFinishTime) {
                    // Leaving step one keeps the note and the new visit start and end for
                    // saveToDatabase.
                    case FINISH_TIME_FRAGMENT:
                        note = finishTimeFragment.saveNote();
                        startCalendar = finishTimeFragment.saveNewStartTime();
                        endCalendar = finishTimeFragment.saveNewEndTime();
                        openServicesFragment();
                        break;

                    // Leaving step two keeps the GST values; the photo step follows only when
                    // photos are enabled or questions exist, otherwise this step finishes the job.
                    case SERVICE_PRODUCT_FRAGMENT:
                        gst = servicesFragment.getGSTValue();
                        isGSTUpdated = servicesFragment.isGSTUpdated();
                        // Same condition as the creation of afterPhotoFragment and the step three
                        // visibility, so the flow and the step markers agree.
                        if (MainApplication.getLoginUser().isUpload_photos_check_out() || !mQuestions.isEmpty()) {
                            openAfterPhotoFragment();
                        } else {
                            doneProcess();
                        }
                        break;

                    // The photo step is the last one, so next starts the finishing chain.
                    case UPLOAD_PHOTO_FRAGMENT:
                        doneProcess();
                        break;
                }

            }
        });

        // The done button shares all behavior with tvNext through performClick.
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvNext.performClick();
            }
        });

    }

    /**
     * Marks the given step label as the only enabled one so the step indicator shows one active
     * step.
     */
    private void selectSteps(TextView view) {
        try {
            tv_step_one.setEnabled(false);
            tv_step_two.setEnabled(false);
            tv_step_three.setEnabled(false);
            view.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread because it is called from the question loader's worker thread. With no
     * photos required and no questions, step three is hidden; when called from the spinner this
     * also moves back to step one.
     */
    private void checkPhotoQuestionPage(ArrayList<UpdateBookingQuestions> question, boolean isFromSpinner) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The check uses the question list passed in, not the field, so a spinner
                    // change is judged on the freshly loaded questions.
                    if (!MainApplication.getLoginUser().isUpload_photos_check_out() && question.isEmpty()) {
                        view_three.setVisibility(View.GONE);
                        tv_step_three.setVisibility(View.GONE);
                        if (isFromSpinner) {
                            openFinishTimeFragment();
                        }
                    } else {
                        view_three.setVisibility(View.VISIBLE);
                        tv_step_three.setVisibility(View.VISIBLE);
                        // After a spinner change the existing photo step gets the new question
                        // list.
                        if (isFromSpinner && afterPhotoFragment != null)
                            afterPhotoFragment.setQuestion(question);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Start of the finishing chain. It needs location permission and GPS on, then no unanswered
     * mandatory or photo questions, and then branches on Status before
     * checkUploadPhotosAndTotalServiceVisitsTime or checkTotalServiceVisitsTimeWithActualVisitTime
     * continues.
     */
    private void doneProcess() {
        try {
            // Without permission this only asks for it; onRequestPermissionsResult calls
            // doneProcess again when it is granted.
            if (CheckAndRequestPermission.hasTrackingLocationPermission() == false) {
                // request code 3: tracking location permission
                CheckAndRequestPermission.requestTrackingLocationPermission(FinishJobBookingDetailsActivity.this, 3);
            } else {
                gps = new GPSTracker(FinishJobBookingDetailsActivity.this);

                // If GPS is not enabled nothing further happens here.
                if (gps.enablingGPS() != true) {
                } else {
                    // Any entry in either list stops the save and shows the required-fields
                    // message.
                    if (mandatoryQuestions.isEmpty() && requirePhotos.isEmpty()) {
                        // A Completed status is refused while the booking has future visits that
                        // are neither declined nor attended.
                        if (Status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                            ArrayList<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getFutureDatesForCompletedVisitIsDeclinedOrAttended(booking.getId());
                            if (bookingMultipleDays.isEmpty()) {
                                checkUploadPhotosAndTotalServiceVisitsTime();
                            } else {
                                try {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                    alertDialogBuilder.setTitle(getString(R.string.edit_denied));

                                    alertDialogBuilder.setMessage(getString(R.string.completed_job_must_not_have_future_visit));

                                    alertDialogBuilder.setCancelable(true);
                                    alertDialogBuilder.setPositiveButton(R.string.ok_,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    AlertDialog alert11 = alertDialogBuilder.create();

                                    alert11.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }

                        } else if (MainApplication.getLoginUser().getCallOutFee() != 0 && Status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_failed))) {
                            try {
                                // For Failed with a non-zero call-out fee, the fee dialog collects
                                // both fees, stores them on the booking and then goes straight to
                                // the time check, skipping the photo check.
                                FailedJobBookingDetailsDialog failedDialog = FailedJobBookingDetailsDialog.getInstance(getString(R.string.booking_stauts_captial_letters_failed), new FailedJobBookingDetailsDialog.OnSaveCallback() {
                                    @Override
                                    public void setFee(double call_out_fee, double cancellation_fee) {
                                        booking.setCall_out_fee(call_out_fee);
                                        booking.setCancellation_fee(cancellation_fee);
                                        checkTotalServiceVisitsTimeWithActualVisitTime();
                                    }
                                });
                                // The dialog is added only while the last activity is not
                                // finishing; commitAllowingStateLoss lets the commit happen even
                                // after state is saved.
                                if (!MainApplication.sLastActivity.isFinishing()) {
                                    FragmentTransaction failed = getSupportFragmentManager().beginTransaction();
                                    failed.add(failedDialog, getClass().getSimpleName());
                                    failed.commitAllowingStateLoss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                        } else if (MainApplication.getLoginUser().getCancellation_fee() != 0 && Status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_cancelled))) {
                            // Cancelled with a non-zero cancellation fee uses the same fee dialog
                            // and continues the same way.
                            try {
                                FailedJobBookingDetailsDialog cancelledDialog = FailedJobBookingDetailsDialog.getInstance(getString(R.string.booking_stauts_captial_letters_cancelled), new FailedJobBookingDetailsDialog.OnSaveCallback() {
                                    @Override
                                    public void setFee(double call_out_fee, double cancellation_fee) {
                                        booking.setCall_out_fee(call_out_fee);
                                        booking.setCancellation_fee(cancellation_fee);
                                        checkTotalServiceVisitsTimeWithActualVisitTime();
                                    }
                                });
                                if (!MainApplication.sLastActivity.isFinishing()) {
                                    FragmentTransaction cancelled = getSupportFragmentManager().beginTransaction();
                                    cancelled.add(cancelledDialog, getClass().getSimpleName());
                                    cancelled.commitAllowingStateLoss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        } else if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker") && finishTimeFragment.saveNote().equalsIgnoreCase("")) {
                            // Users who are not subworkers get a note dialog when the note is
                            // empty. Saving or closing it both continue the chain; only a saved
                            // note is stored and shown in the finish time step.
                            try {
                                AddEditNoteDialog.getInstance(booking, new GeneralCallbackString() {
                                    @Override
                                    public void onSuccess(String data) {
                                        note = data;
                                        finishTimeFragment.setNote(data);
                                        checkUploadPhotosAndTotalServiceVisitsTime();
                                    }

                                    @Override
                                    public void onFail() {
                                        checkUploadPhotosAndTotalServiceVisitsTime();
                                    }
                                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddNote");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        } else {
                            checkUploadPhotosAndTotalServiceVisitsTime();
                        }
                    } else {
                        // Refreshing the question adapter lets the photo step show which answers
                        // are still required.
                        if (afterPhotoFragment != null && afterPhotoFragment.updateBookingQuestionsAdapter != null)
                            afterPhotoFragment.updateBookingQuestionsAdapter.notifyDataSetChanged();
                        Snackbar.make(my_toolbar, getResources().getString(R.string.required_fields), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the check-out questions and existing answers on a new thread, rebuilds the mandatory
     * and photo lists, then calls the callback on that same thread with the loaded list. A null
     * callback is allowed.
     */
    public void prepareFormsWithQuestions(final OnQuestionFinish onQuestionFinish) {


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Only the current visit's service id is used; with no visit the list stays
                    // empty.
                    ArrayList<Integer> serviceIds = new ArrayList<>();
                    if (bookingMultipleDays != null) {
                        serviceIds.add(bookingMultipleDays.getService_id());
                    }
                    // Questions are filtered by the "Check out" stage, the current Status and the
                    // service ids.
                    mQuestions = new ArrayList<>(QuestionForms.getFilteredQuestions("Check out", Status, serviceIds));

                    if (booking != null && booking.getUpdateBookingAnswers() != null && !booking.getUpdateBookingAnswers().isEmpty()) {
                        for (UpdateBookingAnswer updateBookingAnswer : booking.getUpdateBookingAnswers()) {
                            if (updateBookingAnswer != null) {
                                // The answer text is copied into the answers field; text starting
                                // with "http" is also kept as the signature URL.
                                updateBookingAnswer.setAnswers(updateBookingAnswer.getAnswer_text());
                                if (updateBookingAnswer.getAnswer_text() != null && updateBookingAnswer.getAnswer_text().startsWith("http"))
                                    updateBookingAnswer.setSignature_url(updateBookingAnswer.getAnswer_text());
                                // Keyed by question id, so for answers to questions 7, 7 and 9 the
                                // map keeps two entries, with the later answer for 7.
                                updateBookingAnswerHashMap.put(updateBookingAnswer.getQuestion_id(), updateBookingAnswer);
                                // The list is rebuilt from the map after each answer, so it always
                                // holds one answer per question id.
                                updateBookingAnswerList.clear();
                                updateBookingAnswerList.addAll(updateBookingAnswerHashMap.values());
                            }
                        }
                    }

                    // Runs after mQuestions is replaced so the required lists match the new
                    // questions.
                    checkMandatoryQuestionsAndRequirePhotos();

                    // The callback runs on this worker thread; receivers that touch views must
                    // switch to the UI thread, as checkPhotoQuestionPage does.
                    if (onQuestionFinish != null)
                        onQuestionFinish.onQuestionFinish(mQuestions);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    /**
     * Both lists are cleared first and refilled from mQuestions, so a status change never keeps
     * ids from earlier questions. A question can appear in both lists.
     */
    private void checkMandatoryQuestionsAndRequirePhotos() {
        try {
            mandatoryQuestions.clear();
            requirePhotos.clear();

            if (mQuestions != null && !mQuestions.isEmpty()) {
                for (int i = 0; i < mQuestions.size(); i++) {
                    UpdateBookingQuestions updateBookingQuestions = mQuestions.get(i);
                    if (updateBookingQuestions.getMandatory()) {
                        mandatoryQuestions.add(updateBookingQuestions.getId() + "");
                    }
                    if (updateBookingQuestions.getRequire_photos()) {
                        requirePhotos.add(updateBookingQuestions.getId() + "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Photo rule before the time check: when check-out photos are enabled and mandatory and none
     * were added, the chain stops with a message. When they are enabled, the after-photo fragment
     * must save its images before the chain goes on.
     */
    private void checkUploadPhotosAndTotalServiceVisitsTime() {
        try {

            // The image list is a static field of BeforePhotoBookingDetailsFragment, so it holds
            // whatever that fragment class last collected.
            if (MainApplication.getLoginUser().isUpload_photos_check_out() && MainApplication.getLoginUser().isType_upload_photos_check_out() && isImageEmpty(BeforePhotoBookingDetailsFragment.imgList)) {
                Snackbar.make(my_toolbar, getResources().getString(R.string.photo_add_mandatory), Snackbar.LENGTH_LONG).show();
            } else if (MainApplication.getLoginUser().isUpload_photos_check_out()) {
                // With photos enabled but no photo fragment, or when saveImages returns false, the
                // chain stops here.
                if (afterPhotoFragment != null) {
                    if (afterPhotoFragment.saveImages()) {
                        checkTotalServiceVisitsTimeWithActualVisitTime();
                    }
                }
            } else {
                checkTotalServiceVisitsTimeWithActualVisitTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for a list of size zero; a null list throws, which the caller catches.
     */
    private boolean isImageEmpty(ArrayList<ImageRequestObject> arrImages) {
        //return true if empty, else false
        return arrImages.size() <= 0;
    }

    /**
     * Shows step one. A new services fragment is built each time, so the services step is
     * recreated from its arguments when opened again.
     */
    public void openFinishTimeFragment() {
        try {
            servicesFragment = new ServicesBookingDetailsFragment();
            Bundle argument = new Bundle();
            argument.putInt("booking_id", booking_id);
            argument.putInt("booking_multi_id", booking_multi_id);
            argument.putBoolean("is_base", is_base);
            argument.putString("Status", Status);
            servicesFragment.setArguments(argument);

            //replace fragment

            selectSteps(tv_step_one);
            tvNext.setText(getString(R.string.next));
            tv_done.setText(getString(R.string.next));
            // Set before the fragment switch so tvNext reads this step from here on.
            isFinishTime = FINISH_TIME_FRAGMENT;
            // If a finish time fragment is already on the back stack, replaceFragment pops back to
            // it and removes the later steps.
            replaceFragment(finishTimeFragment);
            finishTimeFragment.setColors(Status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows step two and recolors the toolbar for the current Status. The footer reads "done" when
     * there is no third step, since next then finishes the job.
     */
    public void openServicesFragment() {

        try {
            int color = AllowedBookingStatus.getColorByStatus(Status);
            my_toolbar.setBackgroundColor(color);
            setStatusBarCustomColor(Utils.changeStatusBarColor(color));

            selectSteps(tv_step_two);
            // Same rule as the step three visibility: no check-out photos and no questions means
            // step two is the last.
            if (!MainApplication.getLoginUser().isUpload_photos_check_out() && mQuestions.isEmpty()) {
                tvNext.setText(getString(R.string.done));
                tv_done.setText(getString(R.string.done));
            } else {
                tvNext.setText(getString(R.string.next));
                tv_done.setText(getString(R.string.next));
            }
            // Set before the fragment switch so back and next treat the services step as current.
            isFinishTime = SERVICE_PRODUCT_FRAGMENT;

            v_show_tool_bar.setVisibility(View.VISIBLE);
            action_bar_finish_job_add_service.setVisibility(View.GONE);
            action_bar_finish_job.setVisibility(View.VISIBLE);

            //replace fragment
            replaceFragment(servicesFragment);
            servicesFragment.setColor(Status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows step three, creating the photo fragment with the same arguments as in afterViews when
     * it was not made there.
     */
    public void openAfterPhotoFragment() {
        try {
            //replace fragment
            selectSteps(tv_step_three);
            tvNext.setText(getString(R.string.done));
            tv_done.setText(getString(R.string.done));
            isFinishTime = UPLOAD_PHOTO_FRAGMENT;
            // The fragment may be missing when the questions loaded after afterViews decided there
            // was no photo step.
            if (afterPhotoFragment == null) {
                afterPhotoFragment = new BeforePhotoBookingDetailsFragment();
                Bundle bundleAfterPhoto = new Bundle();
                bundleAfterPhoto.putInt("booking_id", booking.getId());
                bundleAfterPhoto.putString("status", Status);
                bundleAfterPhoto.putBoolean("is_before", false);
                bundleAfterPhoto.putInt("service_id", bookingMultipleDays != null ? bookingMultipleDays.getService_id() : 0);
                afterPhotoFragment.setArguments(bundleAfterPhoto);
            }
            replaceFragment(afterPhotoFragment);
            afterPhotoFragment.setColors(Status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a step fragment in the frame, using the fragment's class name as tag and back stack
     * name. All errors are caught and printed.
     */
    public void replaceFragment(Fragment fragment) {
        try {
            String tag = fragment.getClass().getName();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // popBackStackImmediate(tag, 0) pops back to an existing entry with that tag and
            // leaves it on top, removing entries above it. A new transaction is made only when no
            // such entry and no fragment with that tag exist, so an instance of the same class
            // already present is reshown instead of the one passed in.
            if ((!fragmentManager.popBackStackImmediate(tag, 0)) && fragmentManager.findFragmentByTag(tag) == null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_finish_job, fragment, tag);

                transaction.addToBackStack(tag);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces system back completely: super is not called, so the fragment back stack is not
     * popped directly. The step in isFinishTime decides which step to show.
     */
    @Override
    public void onBackPressed() {

        try {
            if (!isSaving) {
                switch (isFinishTime) {
                    case FINISH_TIME_FRAGMENT:
                        if (cancelable) {
                            confirmExit();
                        } else {
                            com.google.android.material.snackbar.Snackbar.make(my_toolbar, getString(R.string.all_steps_required), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
                        }
                        break;

                    // From step two, the finish time step gets its note back and the services
                    // fragment keeps its GST values before step one is shown.
                    case SERVICE_PRODUCT_FRAGMENT:
                        finishTimeFragment.setOnBackPress();
                        finishTimeFragment.setNote(note);
                        gst = servicesFragment.getGSTValue();
                        isGSTUpdated = servicesFragment.isGSTUpdated();
                        servicesFragment.setDataServicesAndProductsAndGST(gst, isGSTUpdated);
                        openFinishTimeFragment();
                        break;

                    // The add, edit and photo steps all return to the services step with the saved
                    // GST values.
                    case ADD_SERVICE_FRAGMENT:
                    case EDIT_SERVICE_FRAGMENT:
                    case UPLOAD_PHOTO_FRAGMENT:
                        servicesFragment.setDataServicesAndProductsAndGST(gst, isGSTUpdated);
                        openServicesFragment();
                        break;
                }
            } else {
                com.google.android.material.snackbar.Snackbar.make(my_toolbar, getString(R.string.please_wait), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // tracking location permission
            case 3:

                // A result with no grant entries counts as denied.
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doneProcess();
                    TrackingServiceNew.runService(FinishJobBookingDetailsActivity.this);
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, FinishJobBookingDetailsActivity.this))
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(FinishJobBookingDetailsActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));                }
                break;

            // camera and storage permissions for attachments
            case 8:

                // Request code 8 only offers the settings dialog when a permission was denied with
                // never ask again; granting does nothing here.
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, MainApplication.sLastActivity))
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(MainApplication.sLastActivity, CheckAndRequestPermission.getGrantMsgCameraAndStoragePermissions());
                }
                break;
        }
    }


    @Override
    public void openEditServices(BookingService model, List<BookingService> list) {
        try {
            if (list != null) {
                servicesFragment.bookingServices.clear();
                servicesFragment.bookingServices.addAll(list);
            }

            Intent intent = new Intent(FinishJobBookingDetailsActivity.this, EditServiceActivity.class);
            intent.putExtra("bookingID", booking_id);
            intent.putExtra("bookingServiceID", model.getId());
            intent.putExtra("isFromTodayProcess", true);
            startActivityForResult(intent, EDIT_SERVICE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the finished visit once a single location fix arrives. Subworkers only check out
     * online; other users have deleted services removed, the visit and booking marked visited, an
     * optional follow-up visit created, the booking saved, and then the check-out sent.
     */
    public void saveToDatabase(final BookingService bookingService) {

        // All saving waits for the location, whose latitude and longitude go on the visit and the
        // check-out record.
        gps.requestLocationOnce(location -> {
            try {
                // Subworkers change no local booking data here; without a connection they only get
                // the no-internet message and nothing is saved.
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                    if (MainApplication.isConnected) {
                        finishJobBySubworker(location);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } else {

                    // Services queued in bookingServiceDeletedArrayList are removed from the
                    // database before the current list is attached to the booking.
                    for (int i = 0; i < bookingServiceDeletedArrayList.size(); i++) {
                        BookingService.delete(bookingServiceDeletedArrayList.get(i));
                    }

                    //add new booking services
                    if (servicesFragment.bookingServices != null && !servicesFragment.bookingServices.isEmpty()) {
                        // The booking's services are replaced only when the services step holds at
                        // least one service.
                        booking.setBookingServices(servicesFragment.bookingServices);
                    }

                    //save booking
                    Date now = Calendar.getInstance().getTime();
                    // Both branches mark the visit visited with job status 5, the same time and
                    // the location; only the base-visit branch also copies these onto the booking.
                    if (!bookingMultipleDays.is_base()) {
                        bookingMultipleDays.setOnsite_client_name("");
                        bookingMultipleDays.setIs_visited(1);
                        bookingMultipleDays.setScheduled_visit_job_status(5);
                        bookingMultipleDays.setJob_status_time(now);
                        bookingMultipleDays.setVisit_latitude(location.getLatitude());
                        bookingMultipleDays.setVisit_longitude(location.getLongitude());
                        bookingMultipleDays.setJob_finish_time(now);
                        BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

                    } else {

                        bookingMultipleDays.setOnsite_client_name("");
                        bookingMultipleDays.setIs_visited(1);
                        bookingMultipleDays.setScheduled_visit_job_status(5);
                        bookingMultipleDays.setJob_status_time(now);
                        bookingMultipleDays.setJob_finish_time(now);
                        bookingMultipleDays.setVisit_latitude(location.getLatitude());
                        bookingMultipleDays.setVisit_longitude(location.getLongitude());
                        BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

                        booking.setIs_visited(1);
                        booking.setScheduled_visit_job_status(5);
                        booking.setJob_status_time(now);
                        booking.setJob_finish_time(now);
                    }


                    // An In Progress booking with no future visit gets a new follow-up visit so it
                    // keeps a scheduled date.
                    if (checkHaveFutureVisits() == false && Status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_in_progress))) {
                        // Default follow-up: tomorrow at the current time, lasting three hours.
                        // From 10:15 on the 5th, start is 10:15 on the 6th and end 13:15 on the
                        // 6th.
                        if (startCalendar == null) {
                            startCalendar = Calendar.getInstance();
                            startCalendar.add(Calendar.DATE, 1);
                            endCalendar.setTime(startCalendar.getTime());
                            endCalendar.add(Calendar.HOUR_OF_DAY, 3);

                            // If the end hour is earlier than the start hour on the same date, the
                            // end is moved one day on: start 22:00 and end 01:00 on the 5th
                            // becomes end 01:00 on the 6th.
                            if (endCalendar.get(Calendar.HOUR_OF_DAY) < startCalendar.get(Calendar.HOUR_OF_DAY) && endCalendar.get(Calendar.DATE) == startCalendar.get(Calendar.DATE)) {
                                endCalendar.add(Calendar.DATE, 1);
                            }

                        } else {
                            if (endCalendar.get(Calendar.HOUR_OF_DAY) < startCalendar.get(Calendar.HOUR_OF_DAY) && endCalendar.get(Calendar.DATE) == startCalendar.get(Calendar.DATE)) {
                                endCalendar.add(Calendar.DATE, 1);
                            }
                        }
                        // Masking with 0xfffffffL keeps the low 28 bits of the clock, so the cast
                        // gives a non-negative int used as the new visit's local id.
                        int m_id = (int) (System.currentTimeMillis() & 0xfffffffL);
                        // This local variable shadows the field, so the qualified
                        // FinishJobBookingDetailsActivity.this.bookingMultipleDays below is the
                        // visit being finished.
                        BookingMultipleDays bookingMultipleDays = new BookingMultipleDays();
                        bookingMultipleDays.setBooking(booking);
                        bookingMultipleDays.setId(m_id);
                        bookingMultipleDays.setDateStart(startCalendar.getTime());
                        bookingMultipleDays.setDateEnd(endCalendar.getTime());
                        // The new visit starts with is_visited 2, job status 0, not confirmed and
                        // flagged as new and added offline.
                        bookingMultipleDays.setIs_visited(2);
                        bookingMultipleDays.setScheduled_visit_job_status(0);
                        bookingMultipleDays.setis_new(true);
                        bookingMultipleDays.setOnsite_client_name("");
                        bookingMultipleDays.setExtra_comments("");
                        // The follow-up copies the finished visit's service id and clone, or 0
                        // when there is no visit.
                        bookingMultipleDays.setService_id(FinishJobBookingDetailsActivity.this.bookingMultipleDays != null ? FinishJobBookingDetailsActivity.this.bookingMultipleDays.getService_id() : 0);
                        bookingMultipleDays.setClone(FinishJobBookingDetailsActivity.this.bookingMultipleDays != null ? FinishJobBookingDetailsActivity.this.bookingMultipleDays.getClone() : 0);
                        bookingMultipleDays.setContractor_id(MainApplication.getLoginUser() != null ? MainApplication.getLoginUser().getUser_id() : 0);
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                            bookingMultipleDays.setSubworker_id(MainApplication.getLoginUser() != null ? MainApplication.getLoginUser().getUser_id() : 0);
                        }
                        bookingMultipleDays.setVisit_confirmed(false);
                        bookingMultipleDays.setNotify_admins("0");
                        bookingMultipleDays.setIs_added_offline(true);
                        bookingMultipleDays.setTimezone(FinishJobBookingDetailsActivity.this.booking.getTimezone());
                        BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
                    }

                    // The booking takes the GST, note and status from this screen just before it
                    // is updated; the status is stored in uppercase.
                    booking.setVat_percentage(gst);
                    booking.setWhy(note);
                    booking.setStatus(Status.toUpperCase());
                    // Tax grouping is recomputed on the booking before updateBooking writes it.
                    EditServiceActivity.groupTax(booking, booking.getId());
                    booking.updateBooking();

                    // A service is passed only when the time dialog ran, so its possibly changed
                    // quantity is written as well.
                    if (bookingService != null) {
                        bookingService.update();
                    }

                    // An Awaiting Update booking shows a check-out dialog instead of checking out;
                    // every other status goes on to checkOutAndFinishJob.
                    if (booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_awaiting_update))) {
                        MsgWrapper.MsgshowCheckOutDialog(getString(R.string.Alert), getString(R.string.msgshowCheckOutDialog));
                    } else {
                        checkOutAndFinishJob(location);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * True when the booking has at least one visit returned by the future-visits query.
     */
    private boolean checkHaveFutureVisits() {
        ArrayList<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getFutureVisitsByDateTime(booking.getId());
        if (!bookingMultipleDays.isEmpty()) {
            return true;
        }
        return false;
    }


    /**
     * here we collect data about booking and convert to json object and send to server
     */
    public void sendToServer(final Location location) {
        // The call is ignored while a save is running. The flag is set here before the worker
        // thread starts, and only dismissProgress clears it.
        if (isSaving) {
            return;
        }
        // The flag is set on the calling thread so a second call made before the worker starts is
        // already refused.
        isSaving = true;

        // Network and database work run on a new thread; the result goes to
        // onPostExecuteFromServer, which switches to the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Also sets isSaving; every error path below ends in dismissProgress, which
                    // clears it.
                    showProgress();
                    // The check-out is posted before the booking, so its result can change a
                    // distance-based service quantity first.
                    checkOut(location);
                    // This local booking shadows the field; it is read again with its unsynced
                    // data and is the source of every JSON value below.
                    Booking booking = Booking.getBookingsNotSync(MainApplication.getLoginUser(), booking_id);
                    // A missing booking or customer stops the send with a server error message.
                    if (booking == null || booking.getCustomer() == null) {
                        MsgWrapper.MsgWrongFromServer();
                        dismissProgress();
                        return;
                    }
                    JSONArray array_services;
                    JSONArray array_attrs;
                    JSONArray array_products;
                    JSONObject obj;
                    JSONObject obj_2_array;
                    JSONObject obj_date;
                    array_services = new JSONArray();
                    obj = new JSONObject();

                    obj.put("business_type", booking.getBusiness_type());
                    obj.put("street_address", Utils.fixRequestObjects(booking.getStreet_address()));
                    obj.put("street_number", booking.getStreet_number());
                    obj.put("suburb", Utils.fixRequestObjects(booking.getSuburb()));
                    obj.put("unit_lot_number", booking.getUnit_lot_number());


                    obj.put("accept_status", booking.getAccept_status());
                    obj.put("booking_address", booking.getBooking_address());
                    obj.put("booking_distance", booking.getBooking_distance());
                    obj.put("booking_num", booking.getBooking_num());

                    obj.put("convert_status", booking.getConvert_status());
                    obj.put("created", booking.getCreated());
                    obj.put("customer_id", booking.getCustomer().getId());
                    obj.put("description", Utils.fixRequestObjects(booking.getDescription()));
                    obj.put("gst", booking.getGst());

                    obj.put("id", booking.getId());
                    obj.put("is_change", booking.getIs_change());

                    obj.put("call_out_fee", booking.getCall_out_fee());
                    obj.put("cancellation_fee", booking.getCancellation_fee());

                    obj.put("service_id", booking.getServiceId());
                    obj.put("clone", booking.getClone());

                    // Dates are formatted with the shared Utils formatters; virtual bookings are
                    // formatted again below in the booking's own time zone.
                    String booking_start = Utils.sdfDateTime24hours.format(booking.getBooking_start());
                    String booking_end = Utils.sdfDateTime24hours.format(booking.getBooking_end());

                    String job_start_time = null;
                    String job_finish_time = null;
                    // A job time whose year is 1970 is sent as null, as is a missing one.
                    if (booking.getJob_start_time() != null && Utils.getYear(booking.getJob_start_time()) != 1970) {
                        job_start_time = Utils.sdfDateTimeToSend.format(booking.getJob_start_time());
                    }

                    if (booking.getJob_finish_time() != null && Utils.getYear(booking.getJob_finish_time()) != 1970) {
                        job_finish_time = Utils.sdfDateTimeToSend.format(booking.getJob_finish_time());
                    }

                    // For virtual bookings the booking start and end use the local formatter set
                    // to the booking zone, and the job times use the local send formatter.
                    if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        Utils.sdfDateTime24hoursLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        booking_start = Utils.sdfDateTime24hoursLocal.format(booking.getBooking_start());
                        booking_end = Utils.sdfDateTime24hoursLocal.format(booking.getBooking_end());

                        if (booking.getJob_start_time() != null && Utils.getYear(booking.getJob_start_time()) != 1970) {
                            job_start_time = Utils.sdfDateTimeToSendLocal.format(booking.getJob_start_time());
                        }
                        if (booking.getJob_finish_time() != null && Utils.getYear(booking.getJob_finish_time()) != 1970) {
                            job_finish_time = Utils.sdfDateTimeToSendLocal.format(booking.getJob_finish_time());
                        }
                    }

                    obj.put("booking_start", booking_start);
                    obj.put("booking_end", booking_end);
                    obj.put("timezone", booking.getTimezone());


                    obj.put("job_start_time", job_start_time);
                    obj.put("job_finish_time", job_finish_time);
                    obj.put("estimate_time_to_arrive", booking.getEstimate_time_to_arrive());
                    obj.put("estimate_time_to_finish", booking.getEstimate_time_to_finish());
                    obj.put("gst_percentage", booking.getVat_percentage());

                    // Free-text fields are trimmed when present and passed through
                    // Utils.fixRequestObjects before being put in the JSON.
                    String onsite_client_name = booking.getOnsite_client_name();
                    if (booking.getOnsite_client_name() != null) {
                        onsite_client_name = booking.getOnsite_client_name().trim();
                    }
                    obj.put("onsite_client_name", Utils.fixRequestObjects(onsite_client_name));

                    String extra_comment = booking.getJob_extra_comments();
                    if (booking.getJob_extra_comments() != null) {
                        extra_comment = booking.getJob_extra_comments().trim();
                    }
                    obj.put("extra_comment", Utils.fixRequestObjects(extra_comment));

                    obj.put("is_visited", booking.getIs_visited());

                    // Booking-level products are always sent empty; products are sent per service
                    // inside "services".
                    obj.put("products", new JSONArray());
                    obj.put("original_booking_id", booking.getId());
                    obj.put("po_box", booking.getPo_box());
                    obj.put("postcode", booking.getPostcode());
                    obj.put("qoute", booking.getQoute());
                    obj.put("state", booking.getState());
                    obj.put("satisfactionc", "");

                    // Property type and status names are sent as the ids returned by the database
                    // lookups.
                    obj.put("property_type", Utils.fixRequestObjects(getPropertyTypeID(booking.getProperty_type())));
                    obj.put("status", getStatusID(booking.getStatus()));

                    obj.put("sub_total", booking.getSub_total());
                    obj.put("total_discount", booking.getTotal_discount());

                    String why = booking.getWhy();
                    if (booking.getWhy() != null) {
                        why = booking.getWhy().trim();
                    }
                    obj.put("why", Utils.fixRequestObjects(why));


                    // Each visit that is not the base visit becomes an entry in "BookingDates";
                    // the base visit's data travels in the booking fields.
                    Collection<BookingMultipleDays> bookingDates = booking.getBookingMultipleDays();
                    JSONArray BookingDates = new JSONArray();
                    if (bookingDates != null && bookingDates.size() > 0) {
                        for (Iterator<BookingMultipleDays> iterator = bookingDates.iterator(); iterator.hasNext(); ) {
                            // Get element
                            BookingMultipleDays item = iterator.next();
                            // Per-visit dates follow the same rules as the booking: 1970 times are
                            // sent as null, and virtual bookings are formatted in the booking
                            // zone.
                            if (!item.is_base()) {
                                obj_date = new JSONObject();

                                obj_date.put("id", item.getId());
                                obj_date.put("booking_id", item.getBooking().getId());
                                obj_date.put("is_deleted", item.is_deleted());

                                booking_start = Utils.sdfDateTime24hours.format(item.getDateStart());
                                booking_end = Utils.sdfDateTime24hours.format(item.getDateEnd());

                                job_start_time = null;
                                job_finish_time = null;
                                if (item.getJob_start_time() != null && Utils.getYear(item.getJob_start_time()) != 1970) {
                                    job_start_time = Utils.sdfDateTimeToSend.format(item.getJob_start_time());
                                }
                                if (item.getJob_finish_time() != null && Utils.getYear(item.getJob_finish_time()) != 1970) {
                                    job_finish_time = Utils.sdfDateTimeToSend.format(item.getJob_finish_time());
                                }

                                if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                                    Utils.sdfDateTime24hoursLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                                    Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                                    booking_start = Utils.sdfDateTime24hoursLocal.format(item.getDateStart());
                                    booking_end = Utils.sdfDateTime24hoursLocal.format(item.getDateEnd());

                                    if (item.getJob_start_time() != null && Utils.getYear(item.getJob_start_time()) != 1970) {
                                        job_start_time = Utils.sdfDateTimeToSendLocal.format(item.getJob_start_time());
                                    }
                                    if (item.getJob_finish_time() != null && Utils.getYear(item.getJob_finish_time()) != 1970) {
                                        job_finish_time = Utils.sdfDateTimeToSendLocal.format(item.getJob_finish_time());
                                    }
                                }

                                obj_date.put("booking_start", booking_start);
                                obj_date.put("booking_end", booking_end);
                                obj_date.put("timezone", booking.getTimezone());
                                obj_date.put("is_visited", item.getIs_visited());

                                obj_date.put("service_id", item.getService_id());
                                obj_date.put("clone", item.getClone());

                                String onsiteClientName = item.getOnsite_client_name();
                                if (item.getOnsite_client_name() != null) {
                                    onsiteClientName = item.getOnsite_client_name().trim();
                                }

                                obj_date.put("onsite_client_name", Utils.fixRequestObjects(onsiteClientName));

                                obj_date.put("job_start_time", job_start_time);
                                obj_date.put("job_finish_time", job_finish_time);
                                obj_date.put("estimate_time_to_arrive", item.getEstimate_time_to_arrive());
                                obj_date.put("estimate_time_to_finish", item.getEstimate_time_to_finish());
                                String extraComments = item.getExtra_comments();
                                if (item.getExtra_comments() != null) {
                                    extraComments = item.getExtra_comments().trim();
                                }
                                obj_date.put("extra_comments", Utils.fixRequestObjects(extraComments));
                                obj_date.put("is_new", item.is_new());

                                obj_date.put("products", new JSONArray());
                                BookingDates.put(obj_date);
                            }
                        }
                    }
                    obj.put("BookingDates", BookingDates);


                    // A booking must have at least one service to be sent; otherwise the send
                    // stops with an error.
                    Collection<BookingService> services = booking.getBookingService();
                    if (services != null && !services.isEmpty()) {
                        //send changes
                        boolean is_free = true;
                        for (Iterator<BookingService> iterator = services.iterator(); iterator.hasNext(); ) {
                            // Get element
                            BookingService record = iterator.next();


                            // is_free stays true only when every service is free; a single paid
                            // service makes it false.
                            if (record.getIs_free() == false) {
                                is_free = false;
                            }

                            obj_2_array = new JSONObject();
                            obj_2_array.put("booking_id", record.getBooking().getId());
                            obj_2_array.put("service_id", record.getServiceID());
                            // The recorded service time is sent when above zero; otherwise the
                            // estimated hours are sent instead.
                            if (record.getService_time() > 0) {
                                obj_2_array.put("service_time", Utils.fixRequestObjects("" + record.getService_time()));
                            } else {
                                obj_2_array.put("service_time", Utils.fixRequestObjects("" + record.getEstimate_hours()));
                            }
                            obj_2_array.put("clone", record.getClone());
                            obj_2_array.put("id", record.getId());
                            obj_2_array.put("min_price", record.getMin_price());
                            obj_2_array.put("original_booking_id", record.getBooking().getId());
                            obj_2_array.put("original_contractor_service_booking_id", record.getId());
                            obj_2_array.put("price_equassion", "");
                            obj_2_array.put("quantity", record.getQuantity());
                            obj_2_array.put("service_rate", record.getServiceRateID());
                            obj_2_array.put("total", record.getTotal());
                            obj_2_array.put("unit_price", record.getUnit_price());
                            obj_2_array.put("consider_min_price", record.getConsider_min_price());
                            obj_2_array.put("tax_rate_id", record.getTax_rate_id());
                            obj_2_array.put("tax_value", record.getTax_rate_value());

                            // Attributes are serialized in one of four shapes chosen by the view
                            // type ordinal; ordinals with no case add nothing.
                            Collection<ServiceAttribute> attributes = record.getServiceAttributes();
                            array_attrs = new JSONArray();
                            if (attributes != null && attributes.size() > 0) {
                                for (Iterator<ServiceAttribute> attribute = attributes.iterator(); attribute.hasNext(); ) {
                                    // Get element
                                    ServiceAttribute attr = attribute.next();
                                    JSONObject obj_attr = new JSONObject();
                                    String sAttributeName = attr.getServiceAttrubuteName();
                                    String attrubuteValueId = attr.getId();
                                    int attrubuteID = attr.getAttributeID();

                                    // view types are matched by their position in the contractor view type enum
                                    switch (attr.getViewTypeContractor().ordinal()) {
                                        // For these types the stored value is a JSON array of
                                        // objects with value_id and optional cost, split into
                                        // parallel value_id and cost arrays.
                                        case 0:
                                        case 8:
                                        case 7:
                                            obj_attr.put("attribute_id", attrubuteID);
                                            // A null or empty stored value sends empty value_id
                                            // and cost arrays.
                                            String value_ids = getAttribueValue(attrubuteValueId);
                                            JSONArray valueIds = new JSONArray();
                                            if (value_ids != null && !value_ids.equalsIgnoreCase("")) {
                                                try {
                                                    // A parse failure is caught and reported; the
                                                    // attribute is then still added with only its
                                                    // attribute_id.
                                                    JSONArray array = new JSONArray(value_ids);
                                                    JSONArray value_id = new JSONArray();
                                                    JSONArray cost = new JSONArray();
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject object = array.getJSONObject(j);
                                                        if (object != null) {
                                                            String id = object.getString("value_id");
                                                            if (id != null && !id.equalsIgnoreCase("")) {
                                                                value_id.put(Integer.parseInt(id));
                                                                // A missing or null cost becomes "0", so both arrays
                                                                // keep the same length: for two values with costs
                                                                // "5" and none, cost is ["5","0"].
                                                                if (object.has("cost") && !object.isNull("cost")) {
                                                                    cost.put(object.getString("cost"));
                                                                } else {
                                                                    cost.put("0");
                                                                }
                                                            }
                                                        }
                                                    }
                                                    obj_attr.put("value_id", value_id);
                                                    obj_attr.put("cost", cost);
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                obj_attr.put("value_id", valueIds);
                                                obj_attr.put("cost", valueIds);
                                            }

                                            array_attrs.put(obj_attr);
                                            break;

                                        // These types send the stored value and its cost as single
                                        // strings.
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 2:
                                            obj_attr.put("attribute_id", attrubuteID);
                                            obj_attr.put("value_id", Utils.fixRequestObjects(getAttribueValue(attrubuteValueId)));
                                            obj_attr.put("cost", Utils.fixRequestObjects(getAttributeValueCost(attrubuteValueId)));

                                            array_attrs.put(obj_attr);
                                            break;

                                        // These types send the value's id instead of its value,
                                        // plus its cost.
                                        case 9:
                                        case 3:
                                            obj_attr.put("attribute_id", attrubuteID);
                                            obj_attr.put("value_id", Utils.fixRequestObjects(getAttribueValueID(attrubuteValueId)));
                                            obj_attr.put("cost", Utils.fixRequestObjects(getAttributeValueCost(attrubuteValueId)));
                                            array_attrs.put(obj_attr);
                                            break;

                                        // Price and quantity attributes are left out for this
                                        // type; any other name is sent like the single-value
                                        // types.
                                        case 1:
                                            if (!sAttributeName.equalsIgnoreCase(getString(R.string.untranslatable_price)) && !sAttributeName.equalsIgnoreCase(getString(R.string.untranslatable_quantity))) {
                                                obj_attr.put("attribute_id", attrubuteID);
                                                obj_attr.put("value_id", Utils.fixRequestObjects(getAttribueValue(attrubuteValueId)));
                                                obj_attr.put("cost", Utils.fixRequestObjects(getAttributeValueCost(attrubuteValueId)));
                                                array_attrs.put(obj_attr);

                                            }
                                            break;

                                    }
                                }
                            }

                            // Custom products (is_custom 1) send their product name; catalogue
                            // products (0) send id, quantity as ltr, and discount. Any other value
                            // sends only the common fields.
                            Collection<BookingServiceProducts> bookingServiceProductsCollection = record.getBookingServiceProducts();
                            array_products = new JSONArray();
                            if (bookingServiceProductsCollection != null && bookingServiceProductsCollection.size() > 0) {
                                for (Iterator<BookingServiceProducts> bookingServiceProducts = bookingServiceProductsCollection.iterator(); bookingServiceProducts.hasNext(); ) {
                                    // Get element
                                    BookingServiceProducts product = bookingServiceProducts.next();
                                    JSONObject obj_product = new JSONObject();

                                    if (product.getIs_custom() == 1) {
                                        obj_product.put("product", product.getProduct());
                                    } else if (product.getIs_custom() == 0) {
                                        obj_product.put("product_id", product.getProductID());
                                        obj_product.put("ltr", product.getQuantity());
                                        obj_product.put("discount", product.getDiscount());
                                        obj_product.put("discount_type", product.getDiscountType());
                                    }

                                    obj_product.put("sub_total", product.getSubTotal());
                                    obj_product.put("sale_price", product.getSale_price());
                                    obj_product.put("is_custom", product.getIs_custom());

                                    obj_product.put("markup", product.getMarkup());
                                    obj_product.put("markup_type", product.getMarkup_type());
                                    obj_product.put("product_cost", product.getProductCost());

                                    // Product tax fields are added only for services marked for
                                    // products.
                                    if (record.isFor_products()) {
                                        obj_product.put("tax_rate_id", product.getTax_rate_id());
                                        obj_product.put("tax_rate", product.getTax_rate_value());
                                    }

                                    array_products.put(obj_product);
                                }
                            }
                            obj_2_array.put("attributes", array_attrs);
                            obj_2_array.put("products", array_products);

                            array_services.put(obj_2_array);
                        }


                        // Sent as the string "true" or "false".
                        obj.put("is_free", is_free + "");
                        obj.put("services", array_services);
                    } else {
                        MsgWrapper.MsgWrongFromServer();
                        dismissProgress();
                        return;
                    }

                    // A blocking post on this worker thread; the response, which may be null, and
                    // the location go to onPostExecuteFromServer.
                    SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.postSaveBookingAndroid(obj, booking.getId());
                    onPostExecuteFromServer(saveBookingOFResponse, location);


                } catch (JSONException e) {
                    e.printStackTrace();
                    MsgWrapper.MsgWrongFromServer();
                    dismissProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                    MsgWrapper.MsgWrongFromServer();
                    dismissProgress();
                }
            }
        });
        thread.start();
    }


    /**
     * Handles the booking save result on the UI thread. Success saves the returned bookings and
     * products, sends the job status and closes the screen. Failure deletes flagged local services
     * and shows the server's errors; a lost connection shows the offline dialog; a null response
     * still sends the job status.
     */
    public void onPostExecuteFromServer(final SaveBookingOFResponse saveBookingOFResponse, final Location location) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (saveBookingOFResponse != null) {
                        SaveBookingOFResponse.Result result = saveBookingOFResponse.getResult();
                        // The connection is checked again after the request, so a connection lost
                        // during the post ends in the offline dialog.
                        if (MainApplication.isConnected) {
                            // A null isSuccess is handled as failure.
                            if (saveBookingOFResponse.getIsSuccess() != null && saveBookingOFResponse.getIsSuccess() == true) {

                                if (result != null) {
                                    ArrayList<Booking> bookings = result.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }

                                // The job status and answers go on their own thread; the success
                                // dialog below does not wait for them.
                                sendDoneTodayScheduledVisitJobStatus(location);

                                if (saveBookingOFResponse.getService_products() != null && !saveBookingOFResponse.getService_products().isEmpty()) {
                                    for (SaveBookingOFResponse.ServiceProductsSaveBooking iterator : saveBookingOFResponse.getService_products()) {
                                        if (iterator.getProducts() != null && !iterator.getProducts().isEmpty()) {
                                            for (ServicesProducts iteratorInner : iterator.getProducts()) {

                                                    // Each returned product is linked to its contractor
                                                    // service and gets a local id of copy id and service
                                                    // id joined by "-", for example "12-4".
                                                    iteratorInner.setContractorServices(ContractorServices.getContractorServiceByServicesId(iterator.getService_id()));
                                                    iteratorInner.setM_id(iteratorInner.getCopy_id() + "-" + iterator.getService_id());
                                                    iteratorInner.setCopy_product_id(iteratorInner.getCopy_id());
                                                    iteratorInner.save();
                                            }
                                        }
                                    }
                                }
                                openSuccessDialog();
                            } else {
                                //delete local data
                                BookingService.deleteServicesByFlagAndBookingID(booking.getId());

                                // Returned bookings are saved on failure too, so local data
                                // follows the server.
                                if (result != null) {
                                    ArrayList<Booking> bookings = result.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }

                                // Each key and value of the message object becomes one line
                                // "-key:value"; a read error keeps the lines built so far.
                                if (saveBookingOFResponse.getMsgObject() != null) {
                                    JSONObject jsonObj = saveBookingOFResponse.getMsgObject();
                                    Iterator<?> keys = jsonObj.keys();
                                    StringBuilder error = new StringBuilder();
                                    try {
                                        while (keys.hasNext()) {
                                            String key = (String) keys.next();
                                            String value = jsonObj.getString(key);
                                            error.append("-").append(key).append(":").append(value).append("\n");
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Unsuccessful), error.toString());
                                }
                                dismissProgress();
                            }
                        } else {
                            // Offline dialog: nothing is shown when the activity is finishing or a
                            // dialog tagged "checkout" is already added.
                            try {
                                dismissProgress();
                                Bundle b = new Bundle();
                                b.putBoolean("isOffline", true);
                                b.putBoolean("isBooking", true);
                                b.putString("type", getString(R.string.Offline_mode_title));
                                b.putString("message", getString(R.string.Offline_mode));
                                General_dialog general_dialog = new General_dialog();
                                if (!isFinishing()) {
                                    FragmentManager manager = getSupportFragmentManager();
                                    Fragment prev = manager.findFragmentByTag("checkout");
                                    if (prev != null && prev.isAdded()) {
                                        return;
                                    }
                                    if (prev == null && !general_dialog.isAdded() && !general_dialog.isVisible()) {
                                        manager.executePendingTransactions();
                                        general_dialog.setArguments(b);
                                        general_dialog.show(manager, "checkout");
                                    }
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A null response still sends the job status, clears progress, deletes
                        // flagged services and shows a generic server error.
                        sendDoneTodayScheduledVisitJobStatus(location);
                        dismissProgress();
                        //delete local data
                        BookingService.deleteServicesByFlagAndBookingID(booking.getId());
                        try {
                            // The error message is posted to the view's queue so it shows after
                            // the current UI work.
                            tvNext.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MsgWrapper.MsgServerErrors();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            sendDoneTodayScheduledVisitJobStatus(location);
                            dismissProgress();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a toast that depends on whether the saved status is Completed, returns RESULT_OK with
     * the booking id and closes the screen; it is posted to a view so it works when called from a
     * worker thread.
     */
    private void openSuccessDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                v_show_tool_bar.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String msg = booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed)) ? getString(R.string.successfully_completed_job) : getString(R.string.successfully_update_job);
                            Toast.makeText(FinishJobBookingDetailsActivity.this, msg, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            intent.putExtra("booking_id", booking_id);
                            // When hosted inside a parent activity, the result is set on the
                            // parent.
                            if (getParent() == null) {
                                setResult(RESULT_OK, intent);
                            } else {
                                getParent().setResult(RESULT_OK, intent);
                            }
                            dismissProgress();
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgress();
                        }
                    }
                });

            }
        });
    }

    /**
     * Returns the attribute value's id from its stored record id; used for the id-based attribute
     * types.
     */
    private String getAttribueValueID(String id) {
        String ids = ServiceAttributeValue.getServiceAtrributeValueID(id);
        Log.i(TAG, "ServiceAttribute Value id is " + ids);
        return ids;
    }

    /**
     * Returns the stored value for an attribute record id; multi-value types hold a JSON array
     * string here.
     */
    private String getAttribueValue(String id) {
        String value = ServiceAttributeValue.getServiceAtrributeID(id);
        Log.i(TAG, "ServiceAttribute id is " + value);
        return value;
    }

    /**
     * Returns the cost stored for the attribute record id.
     */
    private String getAttributeValueCost(String id) {
        String value = ServiceAttributeValue.getServiceAttributeValueCostByAttributeId(id);
        Log.i(TAG, "ServiceAttribute id is " + value);
        return value;
    }

    /**
     * Maps the booking's property type name to the id sent to the server.
     */
    private String getPropertyTypeID(String type) {
        String typeId = AllPropertyType.getPropertyTypeID(type);
        Log.i(TAG, "PropertyTypeID id is " + typeId);
        return typeId;
    }

    /**
     * Maps a status name to the id the server expects.
     */
    private String getStatusID(String status) {
        return BookingStatus.getStatusID(status);
    }

    /**
     * Clears isSaving and restores both footer buttons; it touches views, and callers invoke it
     * from worker threads too.
     */
    private void dismissProgress() {
        isSaving = false;
        MsgWrapper.dismissRingProgress(pb_save, tvNext);
        MsgWrapper.dismissRingProgress(pb_done, tv_done);
    }

    /**
     * Sets isSaving and swaps both footer buttons for progress rings.
     */
    private void showProgress() {
        isSaving = true;
        MsgWrapper.showRingProgress(pb_save, tvNext);
        MsgWrapper.showRingProgress(pb_done, tv_done);
    }

    /**
     * The check-out runs on a thread started here, and the job status is sent after it.
     */
    private void finishJobBySubworker(final Location location) {
        // Progress and tracking stop happen on the calling thread before the network work starts.
        showProgress();
        stopTrackingAndAlarm();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkOut(location);
                sendDoneTodayScheduledVisitJobStatus(location);
            }
        });
        thread.start();

    }


    /**
     * Records a check-out for the booking with the given location and the distance to the booking
     * address. Online it posts the record and may set a distance-based service quantity from the
     * reply; offline it stores the record locally with is_synced 0. Errors are only printed.
     */
    private void checkOut(Location location) {
        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // Distance between the device location and the booking's own coordinates.
            double checkOutDistance = BookingAttendancee.getDistance(latitude, longitude, booking.getLat(), booking.getLon());
            Date checkOutTime = Calendar.getInstance().getTime();

            BookingAttendancee bookingAttendance = new BookingAttendancee();
            bookingAttendance.setBooking(booking.getId());
            bookingAttendance.setUser(MainApplication.getLoginUser().getUser_id());
            bookingAttendance.setCheckCase(BookingAttendancee.CHECK_OUT);
            bookingAttendance.setCheck_out_time(checkOutTime);
            bookingAttendance.setCheck_out_lat(latitude);
            bookingAttendance.setCheck_out_lon(longitude);
            bookingAttendance.setCheck_out_distance(checkOutDistance);
            bookingAttendance.setIs_auto_checkin_checkout(0);
            bookingAttendance.setIs_base(bookingMultipleDays.is_base());
            bookingAttendance.setVisit_id(booking_multi_id);
            // Online the record is posted and not saved locally.
            if (MainApplication.isConnected) {
                bookingAttendance.setIs_synced(1);
                String dateAndTime = Utils.sdfDateTimeToSend.format(bookingAttendance.getCheck_out_time());
                Log.i("mmmm", "check_out_time " + dateAndTime);
                // Virtual bookings send the check-out time in the booking zone; the shared
                // formatter's zone is set first because it is a static object whose zone persists
                // between calls.
                if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                    Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                    dateAndTime = Utils.sdfDateTimeToSendLocal.format(bookingAttendance.getCheck_out_time());
                    Log.i("mmmm", "converted check_out_time " + dateAndTime);
                }
                BookingAttendanceResultResponse ob = RequestWrapper.postCheckOut(bookingAttendance, dateAndTime);

                //set auto distance
                if (ob != null && ob.getResultObject() != null) {
                    // A zero visit distance from the server changes nothing.
                    double distance = ob.getResultObject().getVisit_distance();
                    // The quantity changes only when the visit's service exists and is marked as a
                    // distance service.
                    if (distance != 0) {
                        BookingService bookingService = BookingService.getServiceByServiceIDAndClone(booking.getId() , bookingMultipleDays.getService_id(), bookingMultipleDays.getClone());
                        if (bookingService != null && bookingService.isIs_distance()) {
                            BookingService.updateQuantity(distance, booking_id, bookingMultipleDays.getService_id(), bookingMultipleDays.getClone());
                        }
                    }
                }
            } else {
                // The offline record is stored with is_synced 0.
                bookingAttendance.setIs_synced(0);
                bookingAttendance.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops location tracking only when no visit today still has an action, and always stops this
     * booking's finish alarm and notification.
     */
    private void stopTrackingAndAlarm() {
        //stop tracking when no visit today still has an action
        List<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getTodayDatesWithAction();
        if (bookingMultipleDays == null || bookingMultipleDays.isEmpty()) {
            TrackingServiceNew.stopService(this);
        }
        FinishJobAlarmReceiver.stopAlarmAndNotification(this, booking_id);
    }

    /**
     * Final step of the chain: online it posts everything through sendToServer; offline it records
     * the check-out, job status and answers locally and shows the offline booking dialog.
     */
    private void checkOutAndFinishJob(final Location location) {
        try {
            stopTrackingAndAlarm();
            // Read when this runs, so a connection that drops right after still goes down the
            // online path.
            if (MainApplication.isConnected) {
                sendToServer(location);
            } else {
                checkOut(location);
                // The offline job status is stored with the same status code and flags that
                // sendDoneTodayScheduledVisitJobStatus posts online, with the current time and
                // location.
                BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(5, bookingMultipleDays.is_base(), bookingMultipleDays.getId(), booking_id, new Date(), location.getLatitude(), location.getLongitude(), null, null, 1);
                if (afterPhotoFragment != null) {
                    afterPhotoFragment.saveAnswerOffline();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = new Bundle();
                            b.putBoolean("isOffline", true);
                            b.putBoolean("isBooking", true);
                            b.putString("type", getString(R.string.Offline_mode_title));
                            b.putString("message", getString(R.string.Offline_mode_booking));
                            General_dialog general_dialog = new General_dialog();
                            if (!isFinishing()) {
                                FragmentManager manager = getSupportFragmentManager();
                                Fragment prev = manager.findFragmentByTag("checkout");
                                if (prev != null && prev.isAdded()) {
                                    return;
                                }
                                if (prev == null && !general_dialog.isAdded() && !general_dialog.isVisible()) {
                                    manager.executePendingTransactions();
                                    general_dialog.setArguments(b);
                                    general_dialog.show(manager, "checkout");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Routes results: an edited service replaces its copy in the services list, and file, camera
     * or picker results go to the photo fragment. super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful edit is merged; a cancelled edit does nothing.
        if (requestCode == EDIT_SERVICE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                int bookingServiceId = data.getIntExtra("bookingServiceId", 0);
                BookingService bookingService = BookingService.getBookingServiceByID(bookingServiceId);
                // The edited service is reloaded by id and put back at the same position, so the
                // list order stays the same.
                if (servicesFragment.bookingServices != null && !servicesFragment.bookingServices.isEmpty()) {
                    for (int i = 0; i < servicesFragment.bookingServices.size(); i++) {
                        if (servicesFragment.bookingServices.get(i).getId() == bookingServiceId) {
                            servicesFragment.bookingServices.remove(i);
                            servicesFragment.bookingServices.add(i, bookingService);
                            break;
                        }
                    }
                }
            }
            // The services step is redrawn with the kept GST values after the merge.
            servicesFragment.setDataServicesAndProductsAndGST(gst, isGSTUpdated);
            servicesFragment.afterViews();
        } else if (resultCode == 999 || (resultCode == RESULT_OK && data != null && data.getBooleanExtra("fromMultiselect", false))) {
            // picked files are handed to the photo fragment as a file pick result
            afterPhotoFragment.onActivityResult(368, RESULT_OK, data);
        } else if (requestCode == 200 || requestCode == 6666) {
            // These request codes are forwarded unchanged to the photo fragment.
            afterPhotoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tints the spinner arrow white, fills the spinner with the statuses allowed for this booking,
     * selects the starting status and validates each later choice. Subworkers see it disabled.
     */
    public void setStatusSpinner() {
        statusSpinner = findViewById(R.id.sp_status);
        try {
            Drawable buttonDrawable;
            // A copy made from the background's constant state is tinted white with SRC_ATOP;
            // without a constant state the background is cleared.
            if (statusSpinner.getBackground() != null && statusSpinner.getBackground().getConstantState() != null) {
                buttonDrawable = statusSpinner.getBackground().getConstantState().newDrawable();
                buttonDrawable.setColorFilter(ContextCompat.getColor(this, R.color.color_white), PorterDuff.Mode.SRC_ATOP);
            } else {
                buttonDrawable = null;
            }
            statusSpinner.setBackground(buttonDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (booking != null && booking.getStatus() != null) {
                // The allowed statuses depend on the invoice convert status, the booking's current
                // status and its id.
                List<BookingStatus> bookingStatuses = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());
                // Falls back to the first entry when no status matches Status without regard to
                // case.
                index = 0;
                for (int i = 0; i < bookingStatuses.size(); i++) {
                    if (bookingStatuses.get(i).getBookingStatus().equalsIgnoreCase(Status)) {
                        index = i;
                        break;
                    }
                }
                ArrayAdapter<BookingStatus> adapter = new ArrayAdapter<BookingStatus>(this, R.layout.row_status_spinner, R.id.tv_title, bookingStatuses);
                adapter.setDropDownViewResource(R.layout.row_status_spinner_dropdown);

                statusSpinner.setAdapter(adapter);
                statusSpinner.setSelection(index);
                // Status is updated here before validation; later code reads the field for colors,
                // questions and the status that is saved.
                statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Status = bookingStatuses.get(position).getBookingStatus();
                        checkValidationAndSave(Status);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Subworkers cannot change the status from here.
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                    statusSpinner.setEnabled(false);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the visit's job status, the question answers and the location on a new thread. On
     * success it either closes the screen (subworkers) or updates the local job status and
     * answers, and it queues answer images for upload.
     */
    private void sendDoneTodayScheduledVisitJobStatus(final Location location) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Answers come from the photo fragment when it exists; otherwise an empty
                    // array is sent.
                    JSONArray answers = new JSONArray();
                    if (afterPhotoFragment != null) {
                        answers = afterPhotoFragment.sendAnswerOnline();
                    }

                    Date date = new Date();

                    String job_status_time = Utils.sdfDateTimeToSend.format(date);
                    Log.i("mmmm", "getTodayScheduledVisitJobStatus: job_status_time " + job_status_time);
                    String location_time_zone = "";
                    // Virtual bookings send the time in the booking zone together with the zone
                    // name; other bookings send an empty zone.
                    if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        location_time_zone = booking.getTimezone();
                        Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(location_time_zone));
                        job_status_time = Utils.sdfDateTimeToSendLocal.format(date);
                        Log.i("mmmm", "getTodayScheduledVisitJobStatus:converted job_status_time " + job_status_time);
                    }


                    // Job status 5 is the same code saveToDatabase writes locally for the finished
                    // visit.
                    MsgTypeResponse msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(5, bookingMultipleDays.is_base(), bookingMultipleDays.getId(), booking_id, job_status_time, location.getLatitude(), location.getLongitude(), answers, null, null, 1, location_time_zone, "");
                    // A null response or an error type only shows a try-again message, posted to
                    // the last activity's UI thread.
                    if (msgTypeResponse == null) {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        com.google.android.material.snackbar.Snackbar.make(my_toolbar, getString(R.string.please_try_again_later), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    } else {
                        switch (msgTypeResponse.getType()) {

                            case error:
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                com.google.android.material.snackbar.Snackbar.make(my_toolbar, getString(R.string.please_try_again_later), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                break;

                            case success:

                                // update local db with date and job status as done
                                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                                    // For subworkers the success dialog closes the screen, and the
                                    // returned bookings are saved on this thread afterwards.
                                    openSuccessDialog();
                                    ArrayList<Booking> bookings = msgTypeResponse.getBooking().getResult();
                                    Booking.saveBookings(bookings);
                                } else {
                                    // The booking row is updated only for the base visit; the
                                    // visit row is updated in every case.
                                    if (bookingMultipleDays.is_base()) {
                                        Booking.updateTodayScheduledVisitJobStatus(5, booking_id, date);
                                    }
                                    BookingMultipleDays.updateTodayScheduledVisitJobStatus(5, bookingMultipleDays.getId(), date, booking_id, bookingMultipleDays.is_base());
                                    saveAnswer(msgTypeResponse);
                                }
                                // Images are queued after any success, for every role.
                                sendQuestionImages();
                                break;
                        }
                    }

                    // Runs after each response branch; an exception skips it and leaves isSaving
                    // set.
                    dismissProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Replaces the booking's stored answers with those in the first returned booking, numbering
     * them 0, 1, 2 in the collection's order.
     */
    private void saveAnswer(MsgTypeResponse msgTypeResponse) {
        try {
            if (msgTypeResponse.getBooking() != null && msgTypeResponse.getBooking().getResult() != null && !msgTypeResponse.getBooking().getResult().isEmpty()) {
                if (msgTypeResponse.getBooking().getResult().get(0).getUpdateBookingAnswers() != null) {
                    // Old answers are deleted only when the returned booking has an answers
                    // collection; an empty collection deletes them and saves none.
                    UpdateBookingAnswer.delete(booking_id);
                    Collection<UpdateBookingAnswer> arrQuestions = msgTypeResponse.getBooking().getResult().get(0).getUpdateBookingAnswers();
                    if (arrQuestions != null && !arrQuestions.isEmpty()) {
                        int answerPosition = 0;
                        for (UpdateBookingAnswer answer : arrQuestions) {
                            answer.setBooking(booking);
                            answer.setOrder_answer(answerPosition);
                            answer.save();
                            answerPosition++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every answer attachment of the loaded questions into upload entries with the
     * booking and question ids and starts the upload service as a foreground service. Nothing
     * starts when there are no questions or no attachments.
     */
    private void sendQuestionImages() {
        try {
            if (mQuestions == null || mQuestions.isEmpty()) {
                //no questions
                return;
            }

            ArrayList<ImageRequestObjectBookingDetails> photoList = new ArrayList<>();

            for (int i = 0; i < mQuestions.size(); i++) {
                UpdateBookingQuestions question = mQuestions.get(i);
                if (question != null && question.getAnswer_attachment() != null && !question.getAnswer_attachment().isEmpty()) {
                    for (int j = 0; j < question.getAnswer_attachment().size(); j++) {
                        ImageRequestObjectBookingDetails imageRequestObject = new ImageRequestObjectBookingDetails();
                        imageRequestObject.setBookingId(String.valueOf(booking_id));
                        imageRequestObject.setQuestion_id(String.valueOf(question.getId()));
                        imageRequestObject.setImageFile(question.getAnswer_attachment().get(j).getCompressed_file());
                        photoList.add(imageRequestObject);
                    }
                }
            }

            // The booking id extra is taken from the first entry; every entry carries the same
            // booking_id.
            if (!photoList.isEmpty()) {
                Intent msgIntent = new Intent(this, UploadImageService.class);
                msgIntent.putExtra("imgList", photoList);
                msgIntent.putExtra("bookingID", Utils.ParseInteger(photoList.get(0).getBookingId()));
                msgIntent.putExtra("UploadImageLocation", 10);
                ContextCompat.startForegroundService(MainApplication.sLastActivity, msgIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * compare the actual time spent on the attended visits of a time-charged service with
     * the total reserved time of these visits, and offer to update the service quantity
     * */
    public void checkTotalServiceVisitsTimeWithActualVisitTime() {
        // Exits with no save when no visit was loaded.
        try {
            if (bookingMultipleDays == null) {
                return;
            }
            // The visit's service is found by booking id, service id and clone.
            final BookingService bookingService = BookingService.getServiceByServiceIDAndClone(booking_id, bookingMultipleDays.getService_id(), bookingMultipleDays.getClone());
            // Without the popup flag, a matching service or time-based charging, saving goes ahead
            // with no service to update.
            if (!showDiffrentTimePopUp || bookingService == null || bookingService.getChargeBY() != ContractorServices.ChargeBY.time) {
                saveToDatabase(null);
                return;
            }

            try {

                long totalServiceVisitsTimeMillis = 0;
                long actualVisitTimeMillis = 0;

                // All visits of the same service and clone take part, so the comparison covers the
                // whole service, not only this visit.
                List<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getMultipleDaysForService(booking_id, this.bookingMultipleDays.getService_id(), this.bookingMultipleDays.getClone() );

                if (bookingMultipleDays != null && bookingMultipleDays.size() > 0) {
                    for (Iterator<BookingMultipleDays> iterator = bookingMultipleDays.iterator(); iterator.hasNext(); ) {
                        // Get bookingDate element
                        BookingMultipleDays bookingMultipleDay = iterator.next();
                        // job status 4: visit currently in progress
                        if (bookingMultipleDay != null && bookingMultipleDay.getScheduled_visit_job_status() == 4) {
                            // For a visit that is in progress, actual time runs from its job
                            // start, or its status time when start is missing, up to now; reserved
                            // time is its scheduled end minus start.
                            Date jobStartTime = bookingMultipleDay.getJob_start_time() != null ? bookingMultipleDay.getJob_start_time() : bookingMultipleDay.getJob_status_time();
                            long currentTime = Calendar.getInstance().getTimeInMillis();

                            long actualVisitDurationInMillis = currentTime - jobStartTime.getTime();
                            actualVisitTimeMillis += actualVisitDurationInMillis;

                            long visitEndDateTime = bookingMultipleDay.getDateEnd().getTime();
                            long visitStartDateTime = bookingMultipleDay.getDateStart().getTime();

                            long reservedTimePerVisit = visitEndDateTime - visitStartDateTime;

                            totalServiceVisitsTimeMillis += reservedTimePerVisit;
                        } else if (bookingMultipleDay != null && bookingMultipleDay.getIs_visited() == 1) {

                            // Visited entries with no job start are skipped and add neither actual
                            // nor reserved time.
                            if (bookingMultipleDay.getJob_start_time() == null) {
                                continue;
                            }

                            Date jobFinishTime = bookingMultipleDay.getJob_finish_time() != null ? bookingMultipleDay.getJob_finish_time() : bookingMultipleDay.getDateEnd();
                            Date jobStartTime = bookingMultipleDay.getJob_start_time() != null ? bookingMultipleDay.getJob_start_time() : bookingMultipleDay.getDateStart();

                            long actualVisitDurationInMillis = jobFinishTime.getTime() - jobStartTime.getTime();
                            actualVisitTimeMillis += actualVisitDurationInMillis;

                            long visitEndDateTime = bookingMultipleDay.getDateEnd().getTime();
                            long visitStartDateTime = bookingMultipleDay.getDateStart().getTime();


                            long reservedTimePerVisit = visitEndDateTime - visitStartDateTime;


                            totalServiceVisitsTimeMillis += reservedTimePerVisit;

                        }
                    }
                }
                // Integer division truncates to whole minutes: 5,430,000 ms gives 90 minutes.
                long totalServiceVisitsTimeMin = totalServiceVisitsTimeMillis / (60 * 1000);
                long actualVisitTimeMin = actualVisitTimeMillis / (60 * 1000);

                // Turns actual minutes into price units of the service's unit_price attribute.
                double totalActualHoursTime = getTotalActualTime(bookingService, actualVisitTimeMin);
                // With no known unit the divisor is zero, giving NaN or infinity; the dialog is
                // skipped and saving goes ahead unchanged.
                if (Double.isNaN(totalActualHoursTime) || Double.isInfinite(totalActualHoursTime)) {
                    saveToDatabase(null);
                    return;
                }

                // Split for display: 90 minutes gives hours 1 and minutes 30, shown as 1:30.
                long actualVisitsTimeMinutes = (actualVisitTimeMillis / (60 * 1000)) % 60;
                long totalServicesVisitsTimeMinutes = (totalServiceVisitsTimeMillis / (60 * 1000)) % 60;

                long actualVisitsTimeHours = actualVisitTimeMillis / (60 * 60 * 1000);
                long totalServicesVisitsTimeHours = totalServiceVisitsTimeMillis / (60 * 60 * 1000);

                // Equal minute totals skip both dialogs and save directly.
                if (actualVisitTimeMin < totalServiceVisitsTimeMin) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                    alertDialogBuilder.setTitle(getString(R.string.service_visit_time));

                    alertDialogBuilder.setMessage(getString(R.string.total_actual_time_spent_on_attended_service_visits) + " " + actualVisitsTimeHours + ":" + Utils.decimalFormatTwoDigit.format(actualVisitsTimeMinutes) + " " + getUnit(actualVisitsTimeHours) + " " + getString(R.string.which_is_less_than_the_total_reserved_time_for_these_visits_which_is) + " (" + totalServicesVisitsTimeHours + ":" + Utils.decimalFormatTwoDigit.format(totalServicesVisitsTimeMinutes) + " " + getUnit(totalServicesVisitsTimeHours) + ")" + getString(R.string.do_you_want_to_change_it));

                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes sets the service quantity to the actual time in price
                                    // units: 90 minutes on an "Hour" unit gives 1.5.
                                    bookingService.setQuantity(Utils.precision5.format(totalActualHoursTime));
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // Both buttons dismiss the dialog, so saveToDatabase always follows; the
                    // service is passed so a changed quantity is written.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            saveToDatabase(bookingService);
                        }
                    });
                    alertDialog.setCancelable(false);

                    if (!isFinishing())
                        alertDialog.show();

                } else if (actualVisitTimeMin > totalServiceVisitsTimeMin) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                    alertDialogBuilder.setTitle(getString(R.string.service_visit_time));

                    alertDialogBuilder.setMessage(getString(R.string.total_actual_time_spent_on_attended_service_visits) + " " + actualVisitsTimeHours + ":" + Utils.decimalFormatTwoDigit.format(actualVisitsTimeMinutes) + " " + getUnit(actualVisitsTimeHours) + " " + getString(R.string.which_is_more_than_the_total_reserved_time_for_these_visits_which_is) + " (" + totalServicesVisitsTimeHours + ":" + Utils.decimalFormatTwoDigit.format(totalServicesVisitsTimeMinutes) + " " + getUnit(totalServicesVisitsTimeHours) + ")" + getString(R.string.do_you_want_to_change_it));

                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    bookingService.setQuantity(Utils.precision5.format(totalActualHoursTime));
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            saveToDatabase(bookingService);
                        }
                    });
                    alertDialog.setCancelable(false);

                    if (!isFinishing())
                        alertDialog.show();
                } else {
                    saveToDatabase(null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns actual minutes divided by the unit length in minutes: 90 minutes with "15 Min" gives
     * 90 / 15 = 6. An empty or unknown unit leaves the length 0, and the result is NaN or
     * infinity.
     */
    private double getTotalActualTime(BookingService bookingService, long actualVisitTimeMin) {
        String servicePriceUnitPriceAttribute = ServiceAttributeValue.getServiceAttributeIDByName("unit_price", bookingService.getId());
        double totalActualTime = 0;
        // length of one price unit in hours
        double price_unit_hours = 0;
        // The unit name is compared without regard to case against a fixed list; the first match
        // sets the length in hours.
        if (!servicePriceUnitPriceAttribute.equalsIgnoreCase("")) {

            if (servicePriceUnitPriceAttribute.equalsIgnoreCase("Min")) {
                price_unit_hours = 0.016666666666666666;
            } else if (servicePriceUnitPriceAttribute.equalsIgnoreCase("15 Min")) {
                price_unit_hours = 0.25;
            } else if (servicePriceUnitPriceAttribute.equalsIgnoreCase("30 Min")) {
                price_unit_hours = 0.5;
            } else if (servicePriceUnitPriceAttribute.equalsIgnoreCase("Hour(s)") || servicePriceUnitPriceAttribute.equalsIgnoreCase("Hour")) {
                price_unit_hours = 1.0;
            } else if (servicePriceUnitPriceAttribute.equalsIgnoreCase("Day")) {
                price_unit_hours = 24.0;
            } else if (servicePriceUnitPriceAttribute.equalsIgnoreCase("Week")) {
                price_unit_hours = 168.0;
            } else if (servicePriceUnitPriceAttribute.equalsIgnoreCase("Fortnight")) {
                price_unit_hours = 336.0;
            } else if (servicePriceUnitPriceAttribute.equalsIgnoreCase("Month")) {
                price_unit_hours = 720.0;
            } else if (servicePriceUnitPriceAttribute.equalsIgnoreCase("Year")) {
                price_unit_hours = 8760.0;
            }
        }
        // Integer minutes are widened to double, so fractions are kept: 45 minutes at "Hour" gives
        // 0.75.
        totalActualTime = actualVisitTimeMin / (price_unit_hours * 60);

        return totalActualTime;
    }

    /**
     * Returns the singular unit for 0 or 1 hour and the plural from 2 hours on.
     */
    private String getUnit(long diffHours) {
        if (diffHours <= 1) {
            return getString(R.string.utils_hour);
        } else {
            return getString(R.string.utils_hours);
        }
    }

    /**
     * this called when we change status spinner
     *
     * @param Status booking status that was chosen
     */
    private void checkValidationAndSave(String Status) {
        // Subworkers skip all checks, and no change is applied for them.
        try {
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                Log.i(TAG, "logged by subworker we didn't need validations");
            } else {
                // The invoice rules apply only when invoices exist and the convert status is
                // invoice; otherwise only the To Do and Completed checks run.
                if (booking.getInvoices() != null && booking.getConvert_status() != null && booking.getConvert_status() == Booking.ConvertStatus.invoice) {
                    if (Status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed))) {
                        //to completed

                        checkValidationForCompletedStatus(Status);

                    } else if (Status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_cancelled))) {
                        //to cancelled
                        prepareDataAndViewsAccordingToSelectedStatus(Status);

                    } else if (Status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_failed))) {
                        //to failed
                        //here if payment added to invoices we must make validation
                        if (booking.getInvoices() != null && booking.getInvoices().getPayments() != null && !booking.getInvoices().getPayments().isEmpty()) {

                            // With payments on the invoices, Failed is refused when the booking is
                            // already Completed or In Progress, and the spinner goes back to the
                            // starting status.
                            if (booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed)) || booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_in_progress))) {
                                statusSpinner.setSelection(index);
                                MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_due_to_payment_on_booking));
                            } else {
                                prepareDataAndViewsAccordingToSelectedStatus(Status);
                            }

                        } else {
                            prepareDataAndViewsAccordingToSelectedStatus(Status);
                        }

                    } else if (Status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_to_do))) {
                        //to todo
                        //here if any visit was attended we prevent the change

                        boolean bookingMultipleDays = BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId());
                        // To Do is refused when any visit has been attended.
                        if (bookingMultipleDays) {
                            statusSpinner.setSelection(index);
                            MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_todo_with_attended_visits));
                        } else {
                            prepareDataAndViewsAccordingToSelectedStatus(Status);
                        }

                    } else {//other statuses

                        //in this case if have invoice we check that if we can change current status to another
                        BookingStatus bookingStatus = BookingStatus.getBookingStatusByName(Status);
                        // Other statuses are allowed only when they can have an invoice; Tentative
                        // and To Schedule also need the user to confirm.
                        if (bookingStatus != null && bookingStatus.isCan_have_invoice()) {
                            //here current status that we need to set it can have invoice so we let user change
                            if (Status.equalsIgnoreCase(getString(R.string.untranslatable_statustabs_tentative)) || Status.equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {

                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                alertDialogBuilder.setMessage(getString(R.string.cannot_convert_to_cancelled_with_valid_invoice));
                                alertDialogBuilder.setCancelable(true);
                                final String finalStatus = Status;
                                alertDialogBuilder.setPositiveButton(Utils.capitalize(getString(R.string.continues)),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                prepareDataAndViewsAccordingToSelectedStatus(finalStatus);
                                            }
                                        });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            } else {
                                prepareDataAndViewsAccordingToSelectedStatus(Status);
                            }
                        } else {
                            // A status that cannot have an invoice is refused and the spinner goes
                            // back.
                            statusSpinner.setSelection(index);
                            MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_to_this_booking_status));
                        }
                    }
                } else {//no invoice

                    // Without an invoice, only To Do and Completed are checked; every other status
                    // is applied directly.
                    if (Status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_to_do))) {
                        //to todo
                        //here if any visit was attended we prevent the change
                        boolean bookingMultipleDays = BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId());
                        if (bookingMultipleDays) {
                            statusSpinner.setSelection(index);
                            MsgWrapper.MsgShowValidationDialog(getString(R.string.cannot_change_todo_with_attended_visits));
                        } else {
                            prepareDataAndViewsAccordingToSelectedStatus(Status);
                        }
                    } else if (Status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed))) {
                        checkValidationForCompletedStatus(Status);
                    } else {

                        prepareDataAndViewsAccordingToSelectedStatus(Status);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param Status to change colors and questions according to status
     */
    private void prepareDataAndViewsAccordingToSelectedStatus(String Status) {
        // Applies an accepted status: recolors the bars and done button, reloads the questions for
        // it (which may hide step three), and passes the status to the fragments that exist.
        try {
            final int color = AllowedBookingStatus.getColorByStatus(Status);
            my_toolbar.setBackgroundColor(color);
            action_bar_finish_job.setBackgroundColor(color);
            setColors(color);
            setStatusBarCustomColor(Utils.changeStatusBarColor(color));

            //prepare forms according to selected status
            prepareFormsWithQuestions(new OnQuestionFinish() {
                // Runs on the question loader's thread; checkPhotoQuestionPage switches to the UI
                // thread itself.
                @Override
                public void onQuestionFinish(ArrayList<UpdateBookingQuestions> mQuestions) {
                    checkPhotoQuestionPage(mQuestions, true);
                }
            });

            // The photo fragment's own Status field is also set so its answers match the new
            // status.
            if (afterPhotoFragment != null) {
                afterPhotoFragment.Status = Status;
                afterPhotoFragment.setColors(Status);
            }
            if (finishTimeFragment != null) {
                finishTimeFragment.setColors(Status);
                // The finish time step is asked to show its add-visit control after every accepted
                // change.
                finishTimeFragment.showAddVisit();
            }
            if (servicesFragment != null) {
                servicesFragment.setColor(Status);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the done button white text on the status color and colors its progress ring background
     * the same.
     */
    private void setColors(int color) {
        try {
            if (tv_done != null) {
                tv_done.setTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.white));
                tv_done.setBackground(Utils.setBackgroundColor(color));
            }
            if (pb_done != null) {
                pb_done.setBackground(Utils.setBackgroundColor(color));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks before closing; only yes finishes the activity, and cancel keeps the user on the
     * current step.
     */
    private void confirmExit() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_exit));
        builder.setPositiveButton(getString(R.string.yes).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel_label).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * here we check completed status ,if user want to choose completed status must be check
     * that all future services are attended or declined
     */
    private void checkValidationForCompletedStatus(String Status) {
        // Completed is accepted only when no future visit is still undecided and at least one
        // visit was attended; otherwise the spinner resets and the matching message is shown.
        try {
            if (!checkFutureVisitIsDeclinedOrAttended()) {
                statusSpinner.setSelection(index);
                MsgWrapper.MsgShowValidationDialog(getString(R.string.completed_status_change_error));
            } else if (!checkHaveAttendantVisit()) {
                statusSpinner.setSelection(index);
                MsgWrapper.MsgShowValidationDialog(getString(R.string.completed_status_change_error_NO_Site_Attendance));
            } else {
                prepareDataAndViewsAccordingToSelectedStatus(Status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when no future visit is left that is neither declined nor attended.
     */
    private boolean checkFutureVisitIsDeclinedOrAttended() {
        ArrayList<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getFutureDatesForCompletedVisitIsDeclinedOrAttended(booking.getId());
        if (bookingMultipleDays.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * True when the booking has an attended visit according to the database check.
     */
    private boolean checkHaveAttendantVisit() {
        boolean bookingMultipleDays = BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId());

        return bookingMultipleDays;
    }

    /**
     * Callback for prepareFormsWithQuestions; it is called on the loader's worker thread with the
     * loaded questions.
     */
    public interface OnQuestionFinish {
        public void onQuestionFinish(ArrayList<UpdateBookingQuestions> questions);
    }

}
