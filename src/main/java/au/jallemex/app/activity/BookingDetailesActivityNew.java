/*
 * Shows one booking and lets a fieldworker act on it. The booking id comes from a deep link, an
 * intent extra or a location-detector intent, and the booking is loaded from the local store. The
 * screen has tabs for job, schedule, photos and billing, plus a header with status, visit time,
 * rating box, accept/decline bars and a "today" action bar. refreshBookingDetails is the central
 * re-render and runs on resume, after dialogs and after child activity results. It reloads the
 * booking by bookingID, then runs getVisits before getEditProcess, because getEditProcess reads
 * the visitDay, isToday and isFuture fields that getVisits sets. Network calls run on plain
 * threads and post their UI work back through MainApplication.sLastActivity.runOnUiThread.
 */
package au.jallemex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.BookingsRepeatedActivity;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.adapter.ContractorBookingRatingAdapter;
import au.jallemex.app.adapter.TabPagerFragmentAdapterBookingDetials;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.EditInvoiceNumResposne;
import au.jallemex.app.api.respone.GetBookingRateResponse;
import au.jallemex.app.api.respone.ResultRateObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingJobRequestMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysBreaks;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingTimeSuggestions;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ServiceTechnicians;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.NeedMoreTimeDialog;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AcceptOrDeclineVisitsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddSuggestedAppointmentsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ArrivingNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.BreakVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeDateTimeScheduleDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeStatusBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.CollectPaymentBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.RepeatBookingDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.RunningLateBookingDetailsDialog;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.fragment.bookingdetials.BillingFragment;
import au.jallemex.app.fragment.bookingdetials.JobFragment;
import au.jallemex.app.fragment.bookingdetials.PhotosFragment;
import au.jallemex.app.fragment.bookingdetials.ScheduleFragment;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.AlarmCallback;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.EditBookingCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.ImageBookingDetailsCallBack;
import au.jallemex.app.interfaces.RejectQuestionsCallBack;
import au.jallemex.app.interfaces.UpdateAction;
import au.jallemex.app.models.TimeInterval;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.SendOfflineAsyncTask;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.customer.activity.LoginActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the callback interfaces that the tab fragments and the booking dialogs use to report
 * edits. Almost every callback ends in refreshBookingDetails, so the header, bars, menu and tabs
 * are rebuilt from the stored booking rather than patched in place.
 */
public class BookingDetailesActivityNew extends BaseActivity implements
        BookingDetailsAddEditActionsCallBack,
        ImageBookingDetailsCallBack,
        EditInvNumDialogCallback, RejectQuestionsCallBack, AddNextScheduleVisitCallBack, DialogAction {
    public static final int REQUEST_NEW_JOB_REQUEST = 3002;
    /**
     * Request code for the system file picker started by openSelectFile; onActivityResult hands
     * the chosen URI to UploadImageService.
     */
    public static final int REQUEST_UPLOAD_ATTACHMENTS = 3003;
    /**
     * Request code for StartJobBookingDetailsActivity, started from the start-job button and from
     * the update-needed dialog; its result reloads the booking and re-renders.
     */
    public static final int REQUEST_START_JOB_ACTIVITY = 1;
    /**
     * Request code for the discussion screen; onActivityResult forwards this result to the
     * JobFragment at pager position 0.
     */
    private static final int REQUEST_DISCUSSION = 222;
    /**
     * A RESULT_OK under this code triggers refreshBookingServices, which re-renders the whole
     * screen.
     */
    private static final int EDIT_SERVICE_REQUEST_CODE = 3001;
    private String TAG = "BookingDetailesActivityNew";
    /**
     * Current booking. refreshBookingDetails re-reads it from the local store by bookingID on
     * every refresh, so values assigned by callbacks only last until the next refresh.
     */
    public Booking booking;
    /**
     * Set to true by isAcceptAndReject when any visit of the booking has status "declined";
     * showAcceptAndReject passes it to JobFragment.showAnswerRejectView.
     */
    boolean checkRejected = false;
    /**
     * Recomputed by isAcceptAndReject: it starts true and is cleared when a visit is accepted, or
     * pending for a non-subworker. getEditProcess hides the today bar while it is true.
     */
    boolean checkAllRejected = true;
    /**
     * Guards the update-needed dialog against being built or shown twice. It is set when the
     * dialog is shown, cleared by the dialog's action buttons, by okLister and on any exception in
     * updateNeeded.
     */
    boolean isUpdateNeedDialogShow = false;
    /**
     * Set when a change-status dialog is shown from the menu, and cleared again in that dialog's
     * success and failure callbacks.
     */
    boolean changeStatusDialogShown = false;
    /**
     * Set by okLister so that updateNeeded shows the update dialog even when the user's
     * show_update_needed_in_app setting is off or null.
     */
    boolean backFromChangeStatus = false;
    /**
     * Set after a job request is accepted successfully; onBackPressed then returns RESULT_OK so
     * the caller knows its job-request list changed.
     */
    boolean refreshJobRequestList = false;
    /**
     * Taken from the "alarm_case" extra. The value "arrived" makes onResume click the have-arrived
     * button once and then clear the field.
     */
    String alarm_case = "";
    AppBarLayout booking_detailes_app_bar;
    Toolbar myToolbar;
    CoordinatorLayout cl_parent;
    /**
     * Booking id resolved in afterInject. It stays 0 when no source supplies a usable id, and
     * afterInject then sends the user to the dashboard.
     */
    int bookingID;
    TextCustomeAwesome tv_back;
    TextView tv_bok_num;
    TextView tv_bok_status, booking_start_date, booking_start_time;
    FrameLayout chatContainer;
    LinearLayout rv_top_header, ll_awaiting_approve;
    LinearLayout ll_start_job, ll_finish_job, ll_break, ll_chat, ll_pb_decline, ll_pb_accept;
    RelativeLayout booking_start_end;
    TextView tv_start_job, tv_unable_to_start, tv_chat;
    ViewGroup ll_toolbar_bottom;
    ProgressBar pbGetData;
    TextView tv_accept, tv_decline, tv_finish_job;
    Chronometer chm_break, chm_finish_job_timer;
    LinearLayout llRatingBox, ll_today, ll_accept_reject;
    /**
     * Row holding the on-my-way, running-late and have-arrived buttons; the today-process helpers
     * toggle it together with its child buttons.
     */
    public ViewGroup ll_on_my_way;
    TextView tvRateBoxArrow, tv_on_my_way, tv_break;
    ViewGroup ll_accept_reject_from_assignment_method, ll_pb_decline_from_assignment_method, ll_pb_accept_from_assignment_method;
    TextView tv_decline_from_assignment_method, tv_accept_from_assignment_method;
    TextView tv_not_attending, tv_have_arrived, tv_running_late;
    LinearLayout llRateValueBox;
    TextView tvRateComment;
    RecyclerView rvContractorRate;
    RelativeLayout rlRateCollapse;
    RatingBar rbContractorRating;
    View view_shadow_above;
    TabLayout tabLayout;
    /**
     * Pager for the booking tabs. onActivityResult and the update-needed flow switch it to
     * position 1, and onSuccessAwaitingUpdateChanged switches it to the billing tab.
     */
    public ViewPager viewPager;
    /**
     * Adapter holding the tab fragments. Several callbacks fetch fragments from it by position (0,
     * 1, 2 and 3) and cast them to the fragment types they expect.
     */
    public TabPagerFragmentAdapterBookingDetials tabPagerFragmentAdapterBookingDetials;
    /**
     * Change-status dialog opened from the menu. It is kept so onActivityResult can forward
     * request codes 368 and 6666 to it, updateNeeded can check whether it is showing, and okLister
     * can dismiss it.
     */
    DialogFragment changeStatusDialogFragment;
    /**
     * Update-needed dialog. updateNeeded creates a new one unless the current one is still
     * showing, in which case it leaves it untouched.
     */
    Dialog needUpdateDialog;
    /**
     * Cache of per-item ratings. expandsCollapseRatingBox fetches only while the cache is empty,
     * and setRate replaces it with the server's list, which may be null.
     */
    List<ResultRateObject> contractor_ratings = new ArrayList<>();
    /**
     * From the "isNewBooking" extra. When true, back navigation opens the dashboard instead of
     * returning to the previous screen.
     */
    boolean isNewBooking;
    /**
     * Badge on the chat icon. setChatBadgeView creates it on first use and then reuses it for
     * every later count.
     */
    private BadgeDrawable chatBadgeDrawable;
    /**
     * First past visit that still needs an update, chosen by getVisits. When it is non-null,
     * showEditDialogs can open the update-needed dialog for it.
     */
    private BookingMultipleDays visitLastDay = null;
    /**
     * Visit that drives the header date label and the today bar. getVisits picks it from today's,
     * spanning or future visits, and it is null when none exist.
     */
    private BookingMultipleDays visitDay = null;
    /**
     * Flags from getVisits telling getEditProcess whether visitDay belongs to today or to the
     * future. getNextVisit is true when either one is set.
     */
    private boolean isToday = false, isFuture = false;
    /**
     * Discussion data passed to the discussion screen as the "Discussion" extra. It stays null
     * unless setDiscussionBooking has been called.
     */
    private BookingDiscussionResponse AllDiscussionBookingResponse;

    /**
     * Stores the discussion payload that the chat button later sends to DiscussionBookingActivity;
     * it is not read anywhere else here.
     */
    public void setDiscussionBooking(BookingDiscussionResponse allDiscussionBookingResponse) {
        this.AllDiscussionBookingResponse = allDiscussionBookingResponse;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound first. afterInject then resolves the booking, and afterViews, which
        // reads booking and bookingID, runs last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_detailes_new);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tv_bok_num = (TextView) findViewById(R.id.tv_bok_num);
        tv_bok_status = (TextView) findViewById(R.id.tv_bok_status);
        ll_accept_reject = findViewById(R.id.ll_accept_reject);
        ll_pb_decline = findViewById(R.id.ll_pb_decline);
        ll_pb_accept = findViewById(R.id.ll_pb_accept);
        tv_decline = (TextView) findViewById(R.id.tv_decline);
        tv_accept = (TextView) findViewById(R.id.tv_accept);
        booking_start_end = findViewById(R.id.booking_start_end);
        rv_top_header = findViewById(R.id.rv_top_header);
        ll_today = findViewById(R.id.ll_today);
        tv_on_my_way = findViewById(R.id.tv_on_my_way);
        ll_on_my_way = findViewById(R.id.ll_on_my_way);
        tv_not_attending = findViewById(R.id.tv_not_attending);
        tv_have_arrived = findViewById(R.id.tv_have_arrived);
        tv_running_late = findViewById(R.id.tv_running_late);
        tv_start_job = findViewById(R.id.tv_start_job);
        tv_unable_to_start = findViewById(R.id.tv_unable_to_start);
        ll_start_job = findViewById(R.id.ll_start_job);
        ll_finish_job = findViewById(R.id.ll_finish_job);
        ll_chat = findViewById(R.id.ll_chat);
        tv_finish_job = findViewById(R.id.tv_finish_job);
        chm_finish_job_timer = findViewById(R.id.chm_finish_job_timer);
        ll_awaiting_approve = findViewById(R.id.ll_awaiting_approve);
        booking_start_date = findViewById(R.id.booking_start_date);
        booking_start_time = findViewById(R.id.booking_start_time);
        rvContractorRate = findViewById(R.id.rv_contractor_rate);
        tvRateComment = findViewById(R.id.tv_rate_comment);
        rbContractorRating = findViewById(R.id.rb_contractor_rating);
        llRateValueBox = findViewById(R.id.ll_rate_value_box);
        llRatingBox = findViewById(R.id.ll_rating_box);
        tvRateBoxArrow = findViewById(R.id.tv_rate_box_arrow);
        rlRateCollapse = findViewById(R.id.rl_rate_collapse);
        pbGetData = findViewById(R.id.pb_get_data);
        view_shadow_above = findViewById(R.id.view_shadow_above);
        tv_chat = findViewById(R.id.tv_chat);
        chatContainer = findViewById(R.id.chat_icon_container);
        booking_detailes_app_bar = findViewById(R.id.booking_detailes_app_bar);
        ll_toolbar_bottom = findViewById(R.id.ll_toolbar_bottom);
        cl_parent = findViewById(R.id.cl_parent);

        ll_break = findViewById(R.id.ll_break);
        tv_break = findViewById(R.id.tv_break);
        chm_break = findViewById(R.id.chm_break);

        ll_accept_reject_from_assignment_method = findViewById(R.id.ll_accept_reject_from_assignment_method);
        tv_decline_from_assignment_method = findViewById(R.id.tv_decline_from_assignment_method);
        ll_pb_decline_from_assignment_method = findViewById(R.id.ll_pb_decline_from_assignment_method);
        tv_accept_from_assignment_method = findViewById(R.id.tv_accept_from_assignment_method);
        ll_pb_accept_from_assignment_method = findViewById(R.id.ll_pb_accept_from_assignment_method);
        // Must run before afterViews: it sets bookingID and booking, which the header, the tab
        // list and the rating box depend on.
        afterInject();
        afterViews();
    }

    /**
     * Resolves bookingID from four sources in priority order. First is a deep link containing
     * "webservice/open-app" while a user is logged in. Next come the "bookingID" extra and the
     * "bookingIDFromLocationDetector" extra. Last is any other URI with a numeric last segment,
     * which is forwarded to another screen. It then loads the booking, or redirects to the
     * dashboard when none is found.
     */
    public void afterInject() {
        // Registers this screen as the app's current activity; the progress, message and dialog
        // helpers in this class post their work through that reference.
        MainApplication.sLastActivity = BookingDetailesActivityNew.this;
        Uri dataUri = null;
        if (getIntent() != null) {
            Intent intent = getIntent();
            dataUri = intent.getData();
            isNewBooking = getIntent().getBooleanExtra("isNewBooking", false);
            // May be null when the extra is absent; onResume checks for null before comparing.
            alarm_case = getIntent().getStringExtra("alarm_case");
        }
        // A deep link is honoured here only while a user is logged in; otherwise the later
        // branches are tried.
        if (dataUri != null && dataUri.toString().contains("webservice/open-app") && MainApplication.loginUser != null) {
            String bookingId = dataUri.getLastPathSegment();
            // A last path segment that is not numeric leaves bookingID at 0.
            try {
                bookingID = Integer.valueOf(bookingId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (getIntent().getIntExtra("bookingID", 1) != 1) {
            bookingID = getIntent().getIntExtra("bookingID", 1);
        } else if (getIntent().getIntExtra("bookingIDFromLocationDetector", 1) != 1) {
            bookingID = getIntent().getIntExtra("bookingIDFromLocationDetector", 1);
            long dateFromLocationDetector = getIntent().getLongExtra("dateFromLocationDetector", 1);
            // A date extra is present only for an auto check-in event, and then the user is asked
            // to confirm the check-in.
            if (dateFromLocationDetector != 1) {
                displayConfirmAutoCheckIn(getIntent());
            }
            // The location-detector notification uses the booking id as its notification id, so
            // this clears the notification that opened the screen.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(bookingID);
            }
        } else if (dataUri != null && parseLastPathSegment(dataUri) != null) {
            Intent intent_home;
            // The app's own package name decides whether the main screen or the login screen
            // receives the booking id.
            if (getPackageName().trim().equals("au.octopuspro.app")) {
                intent_home = new Intent(this, MainActivityNew.class);

            } else {
                intent_home = new Intent(this, LoginActivity.class);
            }
            intent_home.putExtra("count", "0");
            intent_home.putExtra("bookingID", Integer.valueOf(dataUri.getLastPathSegment()));
            startActivity(intent_home);
            finish();
            return;
        }

        // Only positive ids are looked up; 0 from a failed parse or a missing extra leaves booking
        // null.
        if (bookingID > 0) {
            booking = Booking.getByID(bookingID);
        }
        if (booking != null) {
            Log.i(TAG, "bookingnot null" + booking.getId());
            try {
                // For normal bookings (not job requests), a fieldworker who is not assigned to
                // this booking gets a restriction alert whose OK button closes the screen. The
                // rest of setup still runs underneath the alert.
                if (!booking.isJob_request() && !ServiceTechnicians.fieldworkerInBooking(bookingID)) {
                    Log.i(TAG, "bookingFieldworker" + "  doesn't assigned in this booking");
                    MsgWrapper.showAlertDialog(getString(R.string.booking_restriction), getString(R.string.booking_restricted_msg), getString(R.string.ok_), "", BookingDetailesActivityNew.this).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MsgWrapper.dismissDialog();
                            BookingDetailesActivityNew.this.finish();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Registers on a shared callback instance, so each new instance of this screen
            // replaces the previous listener and receives later address edits.
            EditBookingCallBack.getInstance().setEditBookingListener(new EditBookingCallBack.EditAddressCallBack() {
                @Override
                public void onSuccessEditAddress(Booking book) {
                    refreshBookingAddress(book);
                }
            });
            // The stored "last booking details" id is cleared and then rewritten, so it always
            // holds the booking currently open.
            SharedPreferenceConstant.clearSPLastBookingDetailsActivityNewBookingID(this);
            SharedPreferenceConstant.setLastBookingDetailsActivityNewBookingID(BookingDetailesActivityNew.this, bookingID);
        } else {
            // No booking could be loaded, so the dashboard is opened and this screen finishes.
            startActivity(new Intent(this, ContractorDashBoardNew.class));
            finish();
        }

    }

    /**
     * Returns null instead of throwing when the last segment is missing or not an integer;
     * afterInject uses it only to test whether a link carries a numeric id.
     */
    private static Integer parseLastPathSegment(Uri uri) {
        try {
            return Integer.valueOf(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sets up the toolbar, back button, header texts, rating box, chat button and tabs, then
     * starts an offline sync. Everything is inside one try, so a failure at any step skips all
     * later steps silently.
     */
    public void afterViews() {
        try {
            setSupportActionBar(myToolbar);
            tv_back = findViewById(R.id.tv_back);
            Utils.setHardwareAcceleratedON(getWindow());
            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            if (booking != null) {
                if (booking.getStatus() != null) {
                    tv_bok_status.setText(booking.getStatus());
                }
            }
            if (booking != null) {
                if (booking.getBooking_num() != null) {
                    tv_bok_num.setText(booking.getBooking_num());
                }
            }
            // The rating box is shown only for bookings with a non-zero rating; the rating list is
            // fetched when the box is first expanded.
            if (booking != null && booking.getBooking_rate() != 0) {
                llRatingBox.setVisibility(View.VISIBLE);
                rvContractorRate.setLayoutManager(new LinearLayoutManager(BookingDetailesActivityNew.this));
                rbContractorRating.setRating(booking.getBooking_rate());
                rlRateCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandsCollapseRatingBox();
                    }
                });
                // Returns false so the touch event still reaches normal click handling; the toggle
                // runs from this touch callback as well as from the collapse row's click listener.
                llRatingBox.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        expandsCollapseRatingBox();
                        return false;
                    }
                });
            } else {
                llRatingBox.setVisibility(View.GONE);
            }
            // Chat needs a connection. The discussion screen is started from sLastActivity with
            // REQUEST_DISCUSSION, so its result goes to whichever activity is registered there.
            ll_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        Intent intentDiscussionBooking = new Intent(MainApplication.sLastActivity, DiscussionBookingActivity.class);
                        intentDiscussionBooking.putExtra("type", "booking");
                        intentDiscussionBooking.putExtra("type_id", booking.getId());
                        intentDiscussionBooking.putExtra("Discussion", AllDiscussionBookingResponse);
                        MainApplication.sLastActivity.startActivityForResult(intentDiscussionBooking, REQUEST_DISCUSSION);
                    } else
                        MsgWrapper.MsgNoInternetConnection();

                }
            });
            viewPager = findViewById(R.id.pager);
            tabLayout = findViewById(R.id.tabs);
            // Tabs are built in a fixed order. Job and Photos are always present; Schedule is
            // added unless convert_status is null or estimate; Billing is added when the user may
            // see billing and the booking is not free. Example: a paid, non-estimate booking with
            // billing visible gives Job, Schedule, Photos, Billing; a free estimate gives Job,
            // Photos.
            ArrayList<String> tabs = new ArrayList<>();
            boolean have3Tabs = false, have4Tabs = false;
            tabs.add(getString(R.string.job_u));
            if (booking != null && booking.getConvert_status() != null) {
                if (!booking.getConvert_status().equals(Booking.ConvertStatus.estimate)) {
                    tabs.add(getString(R.string.schedule));
                    have3Tabs = true;
                }
            }
            tabs.add(getString(R.string.photo));
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker() && !booking.getIs_free()) {
                tabs.add(getString(R.string.billing));
                have4Tabs = true;
            }
            CharSequence[] titles = new CharSequence[tabs.size()];
            titles = tabs.toArray(titles);
            // The adapter receives the titles plus the two flags recording whether the Schedule
            // and Billing tabs were added.
            tabPagerFragmentAdapterBookingDetials = new TabPagerFragmentAdapterBookingDetials(getSupportFragmentManager(), titles, bookingID, have4Tabs, have3Tabs);
            viewPager.setAdapter(tabPagerFragmentAdapterBookingDetials);
            tabLayout.setupWithViewPager(viewPager);
            // Pushes any locally queued offline changes once the screen is set up, provided the
            // device is connected.
            runSendOfflineAsyncTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts through sLastActivity, which may be a different activity than this one, but always
     * changes this screen's progress bar; it is safe to call from background threads.
     */
    public void showProgress() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pbGetData != null)
                            pbGetData.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
    }

    /**
     * Hides the progress bar shown by showProgress, using the same thread hand-off through
     * sLastActivity.
     */
    public void dismissProgress() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pbGetData != null)
                            pbGetData.setVisibility(View.GONE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
    }

    /**
     * Toggles the rating details panel based on whether it is currently shown. On the first
     * expand, while the cache is empty, it starts a fetch; offline, it only shows the
     * no-connection message and leaves the panel as it is.
     */
    private void expandsCollapseRatingBox() {
        if (MainApplication.isConnected) {
            if (!llRateValueBox.isShown()) {
                if (contractor_ratings == null) {
                    contractor_ratings = new ArrayList<>();
                }
                if (contractor_ratings.isEmpty()) {
                    getRate();
                }
                tvRateBoxArrow.setText(R.string.fa_angle_up);
                Utils.expand(llRateValueBox);
            } else {
                tvRateBoxArrow.setText(R.string.fa_angle_down);
                Utils.collapse(llRateValueBox);
            }
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Runs the rating request on a new thread because RequestWrapper blocks. On any exception it
     * hides the progress bar and shows a server-error message; on success setRate handles the UI.
     */
    public void getRate() {
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetBookingRateResponse getBookingRateResponse = RequestWrapper.getRatingDetailsForBooking(booking.getId());
                    setRate(getBookingRateResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgress();
                    MsgWrapper.MsgWrongFromServer();
                }
            }
        }).start();
    }

    /**
     * Applies the rating response on the UI thread. dismissProgress runs first, so a null response
     * that throws later in the block still hides the spinner.
     */
    public void setRate(final GetBookingRateResponse getBookingRateResponse) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissProgress();
                        contractor_ratings = getBookingRateResponse.getResultRateObject();
                        rvContractorRate.stopScroll();
                        // The adapter is set only for a non-empty list, so an empty response
                        // leaves any earlier adapter in place.
                        if (contractor_ratings != null && !contractor_ratings.isEmpty()) {
                            ContractorBookingRatingAdapter adapter = new ContractorBookingRatingAdapter(contractor_ratings, BookingDetailesActivityNew.this);
                            rvContractorRate.setAdapter(adapter);
                        }
                        // Blank or whitespace-only comments hide the comment view instead of
                        // showing an empty line.
                        if (getBookingRateResponse.getRating_comment() != null && !getBookingRateResponse.getRating_comment().trim().equals("")) {
                            tvRateComment.setVisibility(View.VISIBLE);
                            tvRateComment.setText(getBookingRateResponse.getRating_comment());
                        } else {
                            tvRateComment.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


    }

    /**
     * Picks the visit shown in the header and today bar. It clears the previous choice, then
     * checks past visits needing update, today's visits with an action, today's visits and future
     * visits, with later checks taking precedence as the code below shows. Failures are reported
     * to Crashlytics and hide the start-date label.
     */
    private void getVisits() {
        try {
            visitDay = null;
            visitLastDay = null;
            isToday = false;
            isFuture = false;
            ll_accept_reject.setVisibility(View.GONE);
            ll_today.setVisibility(View.GONE);
            // All three lists come from the local store for this booking.
            List<BookingMultipleDays> todayVisits = BookingMultipleDays.getTodayDates(booking);
            List<BookingMultipleDays> todayWithActionVisits = BookingMultipleDays.getTodayDatesWithAction(booking.getId());
            List<BookingMultipleDays> visitsNeedToBeUpdated =
                    BookingMultipleDays.getPastVisitsNeededUpdate(booking.getId());

            if (!visitsNeedToBeUpdated.isEmpty()) {
                // The first past visit still needing an update becomes visitLastDay, whether or
                // not it also counts as today's visit below.
                visitLastDay = visitsNeedToBeUpdated.get(0);
                for (int i = 0; i < visitsNeedToBeUpdated.size(); i++) {
                    BookingMultipleDays bookingMultipleDays = visitsNeedToBeUpdated.get(i);
                    // Only visits whose start and end fall on different days are checked. If now
                    // lies between them, the visit counts as today's. Example: a visit from Monday
                    // 09:00 to Wednesday 17:00 checked on Tuesday sets isToday and becomes
                    // visitDay.
                    if (!Utils.isSameDay(bookingMultipleDays.getDateStart(), bookingMultipleDays.getDateEnd())) {
                        if (Utils.isBetweenDays(new Date(), bookingMultipleDays.getDateStart(), bookingMultipleDays.getDateEnd())) {
                            isToday = true;
                            visitDay = bookingMultipleDays;
                            break;
                        }
                    }
                }

            }
            // A today visit with a pending action replaces any visit chosen above; a plain today
            // visit is used only when there is no such visit.
            if (!todayWithActionVisits.isEmpty()) {
                isToday = true;
                visitDay = todayWithActionVisits.get(0);
            } else if (!todayVisits.isEmpty()) {
                isToday = true;
                visitDay = todayVisits.get(0);
            } else {
                // With no visit on today's date, the first future visit is used and marks
                // isFuture.
                List<BookingMultipleDays> bookingMultipleDays = BookingMultipleDays.getFutureDates(booking.getId());
                if (!bookingMultipleDays.isEmpty()) {
                    isFuture = true;
                    visitDay = bookingMultipleDays.get(0);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            booking_start_date.setVisibility(View.GONE);
        }
    }

    /**
     * Decides the header date label and which action panel shows, using visitDay, isToday and
     * isFuture from getVisits. It must therefore run after getVisits, as refreshBookingDetails
     * orders it. It branches on job request, scheduled_visit_job_status, pending visits and the
     * booking's change flag.
     */
    private void getEditProcess() {
        // Runs first because it recomputes checkAllRejected and sets the base visibility that the
        // branches below then adjust.
        showAcceptAndReject();
        if (isToday) {
            showEditDialogs();
            // The date label is shown only when a visit exists and the status is not failed,
            // cancelled, on hold or "to schedule".
            if (visitDay != null && !booking.getStatus().
                    equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_failed)) &&
                    !booking.getStatus().
                            equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_cancelled)) &&
                    !booking.getStatus().
                            equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_on_hold)) &&
                    !booking.getStatus().
                            equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
                setDateTimeLabel(visitDay, booking_start_date, booking_start_time);
                booking_start_end.setVisibility(View.VISIBLE);
            } else {
                booking_start_end.setVisibility(View.GONE);
            }
            // Job requests always use the separate accept/decline bar for assignment requests.
            if (booking.isJob_request()) {
                ll_accept_reject_from_assignment_method.setVisibility(View.VISIBLE);
                ll_accept_reject.setVisibility(View.GONE);
            } else if (visitDay.getScheduled_visit_job_status() >= 2 &&
                    visitDay.getScheduled_visit_job_status() < 5
                    && !(visitDay.getScheduled_visit_job_status() == 8 && visitDay.getIs_visited() == 4)) {
                ll_accept_reject.setVisibility(View.GONE);
                if (BookingStatus.canRunTodayProcess(booking.getStatus(), visitDay.getNeed_visit_location()) ||
                        (booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed)) &&
                                BookingMultipleDays.checkBookingHasMoreThanOneUser(booking.getId()))) {
                    ll_today.setVisibility(View.VISIBLE);
                    getTodayProcess();
                } else {
                    ll_today.setVisibility(View.GONE);
                }
            } else if (isAcceptAndReject()) {
                // With a pending change, only the awaiting-approval notice shows in the today bar,
                // and every action row is hidden.
                if (booking.getIs_change()) {
                    ll_accept_reject.setVisibility(View.GONE);
                    ll_today.setVisibility(View.VISIBLE);
                    ll_awaiting_approve.setVisibility(View.VISIBLE);
                    ll_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    ll_start_job.setVisibility(View.GONE);
                    ll_finish_job.setVisibility(View.GONE);
                    ll_break.setVisibility(View.GONE);
                } else {
                    ll_accept_reject.setVisibility(View.VISIBLE);
                    ll_today.setVisibility(View.GONE);
                    ll_finish_job.setVisibility(View.GONE);
                    ll_break.setVisibility(View.GONE);
                    // The today bar stays hidden for estimates, for statuses that disallow the
                    // today process, for is_visited 3 or 4, and when every visit was rejected.
                    if (booking.getConvert_status() == Booking.ConvertStatus.estimate
                            || !BookingStatus.canRunTodayProcess(booking.getStatus(), visitDay.getNeed_visit_location())
                            || visitDay.getIs_visited() == 3 || visitDay.getIs_visited() == 4 || checkAllRejected) {
                        ll_today.setVisibility(View.GONE);
                    } else {
                        getTodayProcess();
                    }
                }
            } else {
                if (booking.getConvert_status() == Booking.ConvertStatus.estimate
                        || !BookingStatus.canRunTodayProcess(booking.getStatus(), visitDay.getNeed_visit_location())
                        || visitDay.getIs_visited() == 3 || visitDay.getIs_visited() == 4 || checkAllRejected) {
                    if (booking.getIs_change()) {
                        ll_accept_reject.setVisibility(View.GONE);
                        ll_today.setVisibility(View.VISIBLE);
                        ll_awaiting_approve.setVisibility(View.VISIBLE);
                        ll_on_my_way.setVisibility(View.GONE);
                        tv_not_attending.setVisibility(View.GONE);
                        ll_start_job.setVisibility(View.GONE);
                        ll_finish_job.setVisibility(View.GONE);
                        ll_break.setVisibility(View.GONE);
                    } else {
                        ll_today.setVisibility(View.GONE);
                    }

                } else {
                    ll_accept_reject.setVisibility(View.GONE);
                    ll_today.setVisibility(View.VISIBLE);
                    getTodayProcess();
                }
            }
        } else {
            // A future visit shows its date label unless the status is "to schedule". No today bar
            // is set up here.
            if (isFuture) {
                if (visitDay != null && !booking.getStatus().
                        equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
                    setDateTimeLabel(visitDay, booking_start_date, booking_start_time);
                    booking_start_end.setVisibility(View.VISIBLE);
                } else {
                    booking_start_end.setVisibility(View.GONE);
                }
                showEditDialogs();
            } else {
                // Neither today nor future: there is no date label, but a past visit may still
                // need an update, so showEditDialogs still runs.
                booking_start_end.setVisibility(View.GONE);
                try {
                    showEditDialogs();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Either hides the bottom toolbar or opens the update-needed dialog. The toolbar is hidden for
     * a non-job-request booking in awaiting-update status that has no today action and is viewed
     * by a non-subworker. Otherwise, a past visit needing an update opens the update-needed dialog
     * unless it is already showing.
     */
    private void showEditDialogs() {
        if (!booking.isJob_request() && booking.getStatus().
                equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_awaiting_update))
                && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty() &&
                MainApplication.getLoginUser() != null
                && !MainApplication.getLoginUser().getUser_role()
                .equalsIgnoreCase("subworker")) {
            ll_toolbar_bottom.setVisibility(View.GONE);
            // Removes the bottom margin left for the hidden toolbar; the change-status callbacks
            // restore it to 56dp.
            changeMarginCoordinatorLayout(0);
        } else if (visitLastDay != null && !isUpdateNeedDialogShow) {
            updateNeeded();
        }
    }

    /**
     * Re-registers as sLastActivity, since child screens replace it, and re-renders from the
     * stored booking.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.sLastActivity = BookingDetailesActivityNew.this;
        refreshBookingDetails();
        // The refresh above installs the have-arrived listener through setTodayAction, so the
        // simulated click reaches it. The field is cleared so later resumes do not click again.
        if (alarm_case != null && alarm_case.equalsIgnoreCase("arrived")) {
            tv_have_arrived.performClick();
            alarm_case = "";
        }
    }

    /**
     * The shadow under the header shows when at least one of the date row, accept/reject bar,
     * today bar or rating box is visible. It must run after the methods that set those
     * visibilities.
     */
    public void hideShowShadow() {
        if (booking_start_end.getVisibility() == View.GONE && ll_accept_reject.getVisibility() == View.GONE &&
                ll_today.getVisibility() == View.GONE && llRatingBox.getVisibility() == View.GONE) {
            view_shadow_above.setVisibility(View.GONE);
        } else {
            view_shadow_above.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves a new invoice number on a background thread. On success with returned bookings, it
     * stores them, updates the in-memory invoice and the billing fragment, shows the server
     * message and closes the dialog. A success without bookings, or an error, shows the message
     * inside the dialog and restores its save button.
     */
    public void sendinvoiceNum(final String myString, final int invoiceID, final EditInvNumDialog dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(dialog.progressBar3, dialog.tv_save);
                try {
                    EditInvoiceNumResposne responseObject = RequestWrapper.getEditInvoiceNum(myString, invoiceID);
                    if (responseObject != null && responseObject.getType() != null) {
                        switch (responseObject.getType()) {
                            case success:
                                // The returned bookings are written to the local store, so the
                                // next refreshBookingDetails reads the new invoice number too.
                                ArrayList<Booking> bookings = responseObject.getResultAllBookingObject().getBookings();
                                if (bookings != null && bookings.size() > 0) {
                                    Booking.saveBookings(bookings);
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                booking.getInvoices().setInvoice_number(myString);
                                                // Reads pager position 3 and casts it to
                                                // BillingFragment before passing the new number.
                                                BillingFragment billingFragment = ((BillingFragment) tabPagerFragmentAdapterBookingDetials.getItem(3));
                                                if (billingFragment != null) {
                                                    billingFragment.setBooking(booking);
                                                    billingFragment.setInvoiceNum(myString);
                                                }
                                                Snackbar.make(tv_back, responseObject.getMessage(), Snackbar.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                } else {
                                    MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                                    showMessage(responseObject.getMessage(), dialog);
                                }
                                break;
                            case error:
                                MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                                showMessage(responseObject.getMessage(), dialog);
                                break;
                        }
                    }
                } catch (JsonSyntaxException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                    MsgWrapper.MsgWrongFromServer();

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(dialog.progressBar3, dialog.tv_save);
                    MsgWrapper.MsgWrongFromServer();
                }

            }
        }).start();

    }

    /**
     * Called by the services editor and by onActivityResult for EDIT_SERVICE_REQUEST_CODE; any
     * failure in the refresh is only logged.
     */
    @Override
    public void refreshBookingServices() {
        try {
            refreshBookingDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The passed booking is assigned, but refreshBookingDetails immediately reloads booking by
     * bookingID, so the shown data comes from the local store.
     */
    public void refreshBookingAddress(Booking localBooking) {
        try {
            booking = localBooking;
            refreshBookingDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges an edited contact into the booking's customer. Existing contacts are copied, any
     * entry with the same id is removed and the edited one is appended. Example: contacts 5 and 7
     * with edited contact 7 give 5 and the new 7. Id -1 marks the customer's own entry, built in
     * getCustomerContactSignature, and is not added to the list.
     */
    @Override
    public void refreshBookingContacts(CustomerContact localCustomerContact) {
        try {
            ArrayList<CustomerContact> customerContacts = new ArrayList<>();
            if (booking.getCustomer().getCustomerContacts() != null && localCustomerContact.getId() != -1) {
                customerContacts.addAll(booking.getCustomer().getCustomerContacts());
                for (int i = 0; i < customerContacts.size(); i++) {
                    if (customerContacts.get(i).getId() == localCustomerContact.getId()) {
                        customerContacts.remove(i);
                    }
                }
            }
            if (localCustomerContact.getId() != -1) {
                customerContacts.add(localCustomerContact);
            }
            // The customer object is taken from the edited contact, and the merged list is then
            // attached to it.
            booking.setCustomer(localCustomerContact.getCustomer());
            booking.getCustomer().setCustomerContacts(customerContacts);
            refreshBookingContacts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-renders from the store, then pushes the reloaded booking's contacts into the JobFragment
     * at position 0. onActivityResult also calls it for request code 2.
     */
    public void refreshBookingContacts() {
        refreshBookingDetails();
        JobFragment jobFragment = (JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0);
        if (jobFragment != null)
            jobFragment.refreshBookingCustomerContact(booking);
    }

    /**
     * Re-renders, then refreshes the services on the job, billing and schedule tabs. Billing is
     * touched only when it would have been created: billing visible, booking not free and at least
     * four tabs.
     */
    @Override
    public void refreshBooking(Booking localBooking) {
        try {
            booking = localBooking;
            refreshBookingDetails();
            JobFragment jobFragment = (JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0);
            if (jobFragment != null)
                jobFragment.refreshBookingServices(localBooking);
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker() && !localBooking.getIs_free() && tabPagerFragmentAdapterBookingDetials.getCount() >= 4) {
                BillingFragment billingFragment = (BillingFragment) tabPagerFragmentAdapterBookingDetials.getItem(3);
                if (billingFragment != null)
                    billingFragment.refreshBookingServices(localBooking);
            }
            ScheduleFragment scheduleFragment = (ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1);
            if (scheduleFragment != null)
                scheduleFragment.refreshSchedule(localBooking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves an added or edited visit and its dashboard entry. With update=true, the existing
     * dashboard row for the visit gets new start and end times. With update=false, a new dashboard
     * row is built and saved. The sync flag records whether the device was online at save time.
     */
    @Override
    public void refreshSchedule(BookingMultipleDays visit, Booking localBooking, boolean update) {
        int countVisits = 0;
        try {
            if (update) {
                // Both branches store the visit; a base visit also copies its start and end onto
                // the booking.
                if (!visit.is_base()) {
                    BookingMultipleDays.createOrupdateDate(visit);
                } else {
                    BookingMultipleDays.createOrupdateDate(visit);
                    localBooking.setBooking_start(visit.getDateStart());
                    localBooking.setBooking_end(visit.getDateEnd());
                }
                if (MainApplication.isConnected) {
                    localBooking.setSyncStatus(true);
                } else {
                    localBooking.setSyncStatus(false);
                }
                // Persists the booking with the new sync status before the dashboard row is
                // written.
                localBooking.updateStartJob();
                BookingDashboard bookingDashboard = BookingDashboard.getBookingDashboardByBookingIdAndVisitId(localBooking.getId(), visit.getId());

                if (bookingDashboard != null) {
                    bookingDashboard.setStart_date(visit.getDateStart());
                    bookingDashboard.setEnd_date(visit.getDateEnd());
                    localBooking.saveDashboardDate(bookingDashboard);
                }
            } else {
                BookingMultipleDays.createOrupdateDate(visit);
                if (MainApplication.isConnected) {
                    localBooking.setSyncStatus(true);
                } else {
                    localBooking.setSyncStatus(false);
                }
                localBooking.updateStartJob();
                if (localBooking.getBookingMultipleDays() != null) {
                    countVisits = localBooking.getBookingMultipleDays().size();
                }

                // New dashboard row for an added visit. countVisit is the booking's visit count
                // plus 2, for example 3 existing visits gives 5.
                BookingDashboard bookingDashboard = new BookingDashboard();
                bookingDashboard.setBooking(localBooking);
                bookingDashboard.setEnd_date(visit.getDateEnd());
                bookingDashboard.setStart_date(visit.getDateStart());
                bookingDashboard.setCountVisit(countVisits + 2);
                bookingDashboard.setContractor_id(visit.getContractor_id());
                // Only subworkers get the subworker id on the dashboard row.
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser()
                        .getUser_role().equalsIgnoreCase("subworker")) {
                    bookingDashboard.setSubworker_id(visit.getSubworker_id());
                }
                bookingDashboard.setVisit_status(visit.getVisit_status());
                bookingDashboard.setBookingMultipleDays(visit);
                localBooking.saveDashboardDate(bookingDashboard);
            }
            // The re-render reloads the booking from the store, and the schedule tab then receives
            // the caller's booking object.
            refreshBookingDetails();
            ScheduleFragment scheduleFragment = (ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1);
            if (scheduleFragment != null)
                scheduleFragment.refreshSchedule(localBooking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when the schedule changed but nothing needs saving here; it re-renders and refreshes
     * the schedule tab.
     */
    @Override
    public void refreshSchedule(Booking localBooking) {
        try {
            refreshBookingDetails();
            ScheduleFragment scheduleFragment = (ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1);
            if (scheduleFragment != null)
                scheduleFragment.refreshSchedule(localBooking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the image at the same position from both the job tab's and the photos tab's lists,
     * each only when that position exists in it.
     */
    @Override
    public void deleteImage(int position) {
        try {
            JobFragment jobFragment = (JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0);
            if (jobFragment != null && jobFragment.images != null && jobFragment.images.size() > position) {
                jobFragment.images.remove(position);
                if (jobFragment.adapter != null) {
                    jobFragment.adapter.notifyDataSetChanged();
                }
            }
            PhotosFragment photosFragment = (PhotosFragment) tabPagerFragmentAdapterBookingDetials.getItem(2);
            if (photosFragment != null && photosFragment.images != null && photosFragment.images.size() > position) {
                photosFragment.images.remove(position);
                if (photosFragment.adapter != null) {
                    photosFragment.adapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * New images go to the job tab's list only; the photos tab picks them up when it is refreshed.
     */
    @Override
    public void AddImage(Image image) {
        JobFragment jobFragment = ((JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0));
        if (jobFragment != null) {
            if (jobFragment.images != null) {
                jobFragment.images.add(image);
            }
            if (jobFragment.adapter != null) {
                jobFragment.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saving needs an invoice on the booking; without one the request is not sent and the dialog
     * stays open.
     */
    @Override
    public void returnInvoiceNum(String myString, EditInvNumDialog dialog) {
        if (booking != null && booking.getInvoices() != null) {
            sendinvoiceNum(myString, booking.getInvoices().getId(), dialog);
        }
    }

    /**
     * Shows a server message in the invoice dialog's error line. It runs on the UI thread because
     * sendinvoiceNum calls it from a worker thread.
     */
    public void showMessage(final String myString, final EditInvNumDialog dialog) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        dialog.tv_error.setText(myString);
                        dialog.tv_error.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
    }

    /**
     * Builds the booking menu. Subworkers get none of the nine looked-up items. For others,
     * visibility follows the invoice, the auto-accept setting, completion, billing access and
     * repeated bookings. refreshBookingDetails calls invalidateOptionsMenu, so this reruns after
     * every refresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_actionbar_booking_details, menu);
        MenuItem btn_change_status = menu.findItem(R.id.btn_change_status);
        MenuItem btn_booking_accept = menu.findItem(R.id.btn_booking_accept);
        MenuItem btn_booking_decline = menu.findItem(R.id.btn_booking_decline);
        MenuItem btn_signature = menu.findItem(R.id.btn_signature);
        MenuItem btn_attachment = menu.findItem(R.id.btn_attachment);
        MenuItem btn_repeat_booking = menu.findItem(R.id.btn_repeat_booking);
        MenuItem btn_view_repeat_bookings = menu.findItem(R.id.btn_view_repeat_bookings);
        MenuItem btn_view_booking_by_customer = menu.findItem(R.id.btn_view_booking_by_customer);
        MenuItem btn_customer_billings = menu.findItem(R.id.btn_customer_billings);

        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
            btn_change_status.setVisible(false);
            btn_booking_accept.setVisible(false);
            btn_booking_decline.setVisible(false);
            btn_signature.setVisible(false);
            btn_attachment.setVisible(false);
            btn_repeat_booking.setVisible(false);
            btn_view_repeat_bookings.setVisible(false);
            btn_view_booking_by_customer.setVisible(false);
            btn_customer_billings.setVisible(false);
        } else {
            // The signature item needs an invoice to exist.
            if (booking != null && booking.getInvoices() == null) {
                btn_signature.setVisible(false);
            } else {
                btn_signature.setVisible(true);
            }
            // Users whose services are always accepted never see accept or decline; otherwise
            // accept is hidden only for completed bookings.
            if (MainApplication.getLoginUser() != null
                    && (MainApplication.getLoginUser().isService_always_accepted())) {
                btn_booking_accept.setVisible(false);
                btn_booking_decline.setVisible(false);
            } else {
                if (booking != null &&
                        booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                    btn_booking_accept.setVisible(false);
                } else {
                    btn_booking_accept.setVisible(true);
                }
                btn_booking_decline.setVisible(true);
            }
            if (MainApplication.getLoginUser() != null
                    && !MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                btn_customer_billings.setVisible(false);
            } else {
                btn_customer_billings.setVisible(true);
            }

            // The repeated-bookings list is offered only when the local store holds bookings
            // repeated from this one.
            if (MainApplication.getLoginUser() != null
                    && booking != null
                    && Booking.isHaveRepeatedBookings(booking.getId())) {
                btn_view_repeat_bookings.setVisible(true);
            } else {
                btn_view_repeat_bookings.setVisible(false);
            }
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            // Changing status is refused for job requests and while any of the visits are not yet
            // accepted. If the edit rules deny a direct edit, an access request is offered
            // instead. Offline, it needs locally stored target statuses.
            case R.id.btn_change_status:
                if (!booking.isJob_request()) {
                    if (BookingMultipleDays.canEditBookingIfVisitsIsAccepted(booking.getId())) {
                        if (Utils.editRulesNew(booking)) {
                            List<BookingStatus> bookingStatuses = BookingStatus.getBookingStatusByName(booking.getConvert_status(), booking.getStatus(), booking.getId());
                            if (!MainApplication.isConnected && (bookingStatuses == null || bookingStatuses.isEmpty())) {
                                MsgWrapper.MsgInternetIsOfflineBookingStatus(BookingDetailesActivityNew.this);
                            } else {
                                try {
                                    if (MainApplication.sLastActivity != null) {
                                        // Success runs the awaiting-update success flow. Failure
                                        // restores the bottom toolbar and its 56dp margin that
                                        // showEditDialogs may have removed.
                                        changeStatusDialogFragment = ChangeStatusBookingDetailsDialog.getInstance(booking.getId(), new GeneralCallback() {
                                            @Override
                                            public void onSuccess() {
                                                onSuccessAwaitingUpdateChanged();
                                                changeStatusDialogShown = false;
                                            }

                                            @Override
                                            public void onSuccess(int id) {

                                            }

                                            @Override
                                            public void onFailed() {
                                                changeStatusDialogShown = false;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            ll_toolbar_bottom.setVisibility(View.VISIBLE);
                                                            changeMarginCoordinatorLayout(56);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        changeStatusDialogFragment.show(getSupportFragmentManager(), "ChangeStatusDialog");
                                        changeStatusDialogShown = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        } else {
                            handleAccessRequest(bookingID);
                        }
                    } else {
                        try {
                            Snackbar snackbar = Snackbar
                                    .make(myToolbar, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setMaxLines(3);
                            snackbar.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                    }
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            // Accepting or declining is refused for job requests, and while the booking has a
            // pending change, which must be accepted first.
            case R.id.btn_booking_accept:
                if (!booking.isJob_request()) {
                    if (!booking.getIs_change()) {
                        acceptOrDeclineVisits("accepted");
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.acceptBookingFirst));
                    }
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            case R.id.btn_booking_decline:
                if (!booking.isJob_request()) {
                    if (!booking.getIs_change()) {
                        acceptOrDeclineVisits("declined");
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.acceptBookingFirst));
                    }
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            // Job requests cannot collect signatures; otherwise a customer or contact is chosen
            // for the signature screen.
            case R.id.btn_signature:
                if (!booking.isJob_request()) {

                    getCustomerContactSignature();
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            // The attachments screen needs a connection and receives only the booking id.
            case R.id.btn_attachment:
                if (MainApplication.isConnected) {
                    try {
                        Intent intent = new Intent(this  , FileAttachmentActivity.class);
                        intent.putExtra("booking_id" , bookingID);
                        startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }

                } else {
                    MsgWrapper.MsgInternetIsOfflineRequestAccess();
                }
                return true;
            // Only top-level bookings (parent_id null) can be repeated. A child booking offers to
            // open its parent, and if the parent is no longer stored locally, a notice explains
            // that instead.
            case R.id.btn_repeat_booking:
                if (!booking.isJob_request()) {
                    if (booking.getParent_id() == null) {
                        repeatThisBooking();
                    } else {
                        Booking originalBooking = Booking.getByID(booking.getParent_id());
                        if (originalBooking != null) {
                            MsgWrapper.showAlertDialog("", new SpannableString(getString(R.string.child_booking_validation, originalBooking.getBooking_num())).toString(), getString(R.string.ok_), getString(R.string.cancel), BookingDetailesActivityNew.this).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the parent booking in a new instance of this screen
                                    // and closes this one.
                                    Intent intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                    intent.putExtra("bookingID", booking.getParent_id());
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } else {
                            MsgWrapper.showAlertDialog("", getString(R.string.no_days_selected_original_deleted), getString(R.string.ok_), BookingDetailesActivityNew.this);
                        }
                    }
                } else {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
                return true;
            // Lists bookings repeated from this one, filtered by this booking's id as parent id.
            case R.id.btn_view_repeat_bookings:
                Intent intent = new Intent(BookingDetailesActivityNew.this, BookingsRepeatedActivity.class);
                intent.putExtra("parent_id", booking.getId());
                intent.putExtra("isFromRepeatAction", false);
                startActivity(intent);
                return true;
            // Reuses the repeated-bookings screen to list every booking of this customer.
            case R.id.btn_view_booking_by_customer:
                if (booking != null && booking.getCustomer() != null) {
                    Intent intent1 = new Intent(BookingDetailesActivityNew.this, BookingsRepeatedActivity.class);
                    intent1.putExtra("customer_id", booking.getCustomer().getId());
                    startActivity(intent1);
                }
                return true;
            case R.id.btn_customer_billings:
                try {
                    if (booking != null && booking.getCustomer() != null && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        String customerName;
                        // addressRules decides whether the customer's full name or first name
                        // labels the invoice list.
                        if (Utils.addressRules(booking)) {
                            customerName = booking.getCustomer().getName();
                        } else {
                            customerName = booking.getCustomer().getFirst_name1();
                        }
                        Intent intent2 = new Intent(BookingDetailesActivityNew.this, InvoicesActivity.class);
                        intent2.putExtra("customer_id", booking.getCustomer().getId());
                        intent2.putExtra("customer_name", customerName);
                        intent2.putExtra("invoiceType", "byCustomerId");
                        startActivity(intent2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            // Uploading needs a connection and storage read permission. A request made here
            // returns through onRequestPermissionsResult case 2, which opens the file picker.
            case R.id.btn_upload_attachments:
                if (MainApplication.isConnected) {
                    if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        CheckAndRequestPermission.requestReadExternalStoragePermission(MainApplication.sLastActivity, 2);
                    } else {
                        openSelectFile();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The repeat dialog gets this activity and the current booking; anything it changes comes back
     * through the interface callbacks.
     */
    private void repeatThisBooking() {
        RepeatBookingDialog dialog = RepeatBookingDialog.getInstance(BookingDetailesActivityNew.this, booking);
        dialog.show(getSupportFragmentManager(), "repeatBooking");
    }

    /**
     * Colours the toolbar, header, tabs, status bar and every today-action label from the colour
     * of the booking's status. Any failure leaves the previous colours in place.
     */
    private void setColors() {
        try {
            int color_main = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            int backColor = Utils.changeStatusBarColor(color_main);
            setStatusBarCustomColor(backColor);
            tv_accept.setTextColor(color_main);
            tv_on_my_way.setTextColor(color_main);
            tv_running_late.setTextColor(color_main);
            tv_have_arrived.setTextColor(color_main);
            tv_start_job.setTextColor(color_main);
            tv_unable_to_start.setTextColor(color_main);
            tv_finish_job.setTextColor(color_main);
            tv_break.setTextColor(color_main);
            chm_break.setTextColor(color_main);
            chm_finish_job_timer.setTextColor(color_main);
            tv_not_attending.setTextColor(color_main);
            myToolbar.setBackgroundColor(color_main);
            tabLayout.setBackgroundColor(backColor);
            rv_top_header.setBackgroundColor(color_main);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scans the contractor's visits for this booking. A pending visit, seen only by
     * non-subworkers, marks a decision as needed and clears checkAllRejected; an accepted visit
     * also clears it; a declined visit sets checkRejected. Without a pending visit the answer is
     * false; otherwise getAcceptAndReject decides. Example: visits declined, declined gives false,
     * with checkAllRejected and checkRejected both true.
     */
    private boolean isAcceptAndReject() {
        boolean foundPendingVisit = false;
        checkAllRejected = true;
        List<BookingMultipleDays> list = BookingMultipleDays.getVisitsByBookingAndContractorId(bookingID);
        if (list != null) {
            for (BookingMultipleDays bookingMultipleDays : list) {
                if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser()
                        .getUser_role().equalsIgnoreCase("subworker") && bookingMultipleDays.getVisit_status().equalsIgnoreCase("pending")) {
                    foundPendingVisit = true;
                    checkAllRejected = false;
                }

                if (bookingMultipleDays.getVisit_status().equalsIgnoreCase("accepted")) {
                    checkAllRejected = false;
                }

                if (bookingMultipleDays.getVisit_status().equalsIgnoreCase("declined")) {
                    checkRejected = true;
                }
            }
        }

        if (foundPendingVisit) {
            return BookingMultipleDays.getAcceptAndReject(bookingID);
        } else {
            return false;
        }
    }

    /**
     * Sets the base state of the accept/decline bars. Job requests get the assignment bar with its
     * listeners. Other bookings show the visit accept/reject bar when a decision is needed, or the
     * awaiting-approval notice when a change is pending. The JobFragment is then told whether any
     * visit was declined.
     */
    private void showAcceptAndReject() {
        if (booking.isJob_request()) {
            ll_accept_reject_from_assignment_method.setVisibility(View.VISIBLE);
            ll_accept_reject.setVisibility(View.GONE);
            acceptAndDeclineAssignmentMethodAction();
        } else {
            if (isAcceptAndReject()) {
                if (booking.getIs_change()) {
                    ll_today.setVisibility(View.VISIBLE);
                    ll_awaiting_approve.setVisibility(View.VISIBLE);
                    ll_finish_job.setVisibility(View.GONE);
                    ll_break.setVisibility(View.GONE);
                    ll_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    ll_start_job.setVisibility(View.GONE);
                    ll_accept_reject.setVisibility(View.GONE);
                } else {
                    ll_accept_reject.setVisibility(View.VISIBLE);
                    ll_today.setVisibility(View.GONE);
                }
            } else {
                if (booking.getIs_change()) {
                    ll_today.setVisibility(View.VISIBLE);
                    ll_awaiting_approve.setVisibility(View.VISIBLE);
                    ll_finish_job.setVisibility(View.GONE);
                    ll_break.setVisibility(View.GONE);
                    ll_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    ll_start_job.setVisibility(View.GONE);
                    ll_accept_reject.setVisibility(View.GONE);
                } else {
                    ll_accept_reject.setVisibility(View.GONE);
                }
            }
        }

        // Position 0 is cast to JobFragment for the declined-answers view.
        JobFragment jobFragment = (JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0);
        if (jobFragment != null) {
            jobFragment.showAnswerRejectView(checkRejected);
        }
    }

    /**
     * Installs the assignment bar listeners. Bookings with per-appointment job request days open
     * the appointment picker; bookings without them get a plain yes/no confirmation.
     */
    private void acceptAndDeclineAssignmentMethodAction() {
        tv_accept_from_assignment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (booking != null
                        && booking.getJob_request_multiple_days() != null
                        && !booking.getJob_request_multiple_days().isEmpty()) {
                    openAcceptOrDeclinedAppointmentsJobRequest("accepted");
                } else {
                    acceptBookingFromAssignmentMethodsDialog();
                }
            }
        });
        tv_decline_from_assignment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (booking != null
                        && booking.getJob_request_multiple_days() != null
                        && !booking.getJob_request_multiple_days().isEmpty()) {
                    openAcceptOrDeclinedAppointmentsJobRequest("declined");
                } else {
                    declineBookingFromAssignmentMethodsDialog();
                }

            }
        });
    }

    /**
     * Opens the appointment picker for a job request. An accepted result accepts the chosen days;
     * a declined result opens the decline questions. The dialog is added under this class's simple
     * name, and any already-added fragment with that tag, including the other dialogs added under
     * the same tag here, stops it from opening.
     */
    private void openAcceptOrDeclinedAppointmentsJobRequest(String status) {
        DialogFragment fm = AcceptOrDeclineVisitsDialog.getInstance(true, status, booking, null, new AcceptOrDeclineVisitsDialog.OnConfirmCallback() {
            @Override
            public void onSuccess(String message, String status, ArrayList<BookingJobRequestMultipleDays> declinedDays) {
                if (status.equalsIgnoreCase("accepted")) {
                    acceptJobRequest(declinedDays);
                } else if (status.equalsIgnoreCase("declined")) {
                    openRejectedQuestionsDialog(declinedDays);
                }
            }

            @Override
            public void onFail(String message) {
            }
        });
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment checkFragmentByTag = fragmentManager.findFragmentByTag(getClass().getSimpleName());
            if (checkFragmentByTag != null && checkFragmentByTag.isAdded()) {
                return;
            }
            if (checkFragmentByTag == null && !fm.isAdded() && !fm.isVisible()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(fm, getClass().getSimpleName());
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * The confirmation is built on sLastActivity. Yes accepts the whole job request with an empty
     * appointment list.
     */
    private void acceptBookingFromAssignmentMethodsDialog() {
        try {
            new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setMessage(getString(R.string.are_you_sure_you_want_to_accept))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            acceptJobRequest(new ArrayList<BookingJobRequestMultipleDays>());
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Yes leads to the decline questions with an empty appointment list rather than declining
     * directly.
     */
    private void declineBookingFromAssignmentMethodsDialog() {
        try {
            new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setMessage(getString(R.string.are_you_sure_you_want_to_decline))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openRejectedQuestionsDialog(new ArrayList<BookingJobRequestMultipleDays>());
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Accepts a job request on a background thread after showing the accept spinner. Success shows
     * the server message, hides the bar, stores the returned bookings, switches to the first one
     * and re-renders, and flags the caller's list for refresh. An error shows the message, deletes
     * the local booking and closes the screen.
     */
    private void acceptJobRequest(ArrayList<BookingJobRequestMultipleDays> acceptedDays) {
        onPreAcceptAndRejectAssigned(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (booking != null) {
                        // Three arrays go to the server, but only the job-request appointments
                        // array is filled here; the other two are sent empty.
                        JSONArray arrAppointments = new JSONArray(),
                                arrVistis = new JSONArray(), arrJobRequestsAppointments = new JSONArray();

                        if (acceptedDays != null && !acceptedDays.isEmpty()) {
                            // adding job request appointments that accepted
                            for (int i = 0; i < acceptedDays.size(); i++) {
                                // Each chosen day contributes its multiple_day_id, for example
                                // days 11 and 12 give [11, 12].
                                arrJobRequestsAppointments.put(acceptedDays.get(i).getMultiple_day_id());
                            }
                        }
                        final AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse = RequestWrapper.getAcceptBookingNotAssign(booking.getId(), 1, arrAppointments, arrVistis, arrJobRequestsAppointments);
                        if (acceptRejectNotAssignedBookingResponse != null && acceptRejectNotAssignedBookingResponse.getType() != null) {
                            switch (acceptRejectNotAssignedBookingResponse.getType()) {
                                case success:
                                    try {
                                        Snackbar snackbar = Snackbar
                                                .make(myToolbar, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                        textView.setMaxLines(3);
                                        snackbar.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    onPostAcceptAndRejectAssigned(true);
                                    AcceptRejectNotAssignedBookingResponse.ResultObject result = acceptRejectNotAssignedBookingResponse.
                                            getResultObject();
                                    if (result != null) {
                                        ArrayList<Booking> bookings = result.getBookings();
                                        if (bookings != null && bookings.size() > 0) {
                                            Booking.saveBookings(bookings);
                                            // The screen continues with the booking returned by
                                            // the server; refreshBookingDetails then reloads it
                                            // from the store by bookingID.
                                            booking = bookings.get(0);
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    refreshBookingDetails();
                                                }
                                            });
                                            refreshJobRequestList = true;

                                        }
                                    }
                                    break;
                                case error:
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainApplication.sLastActivity, acceptRejectNotAssignedBookingResponse.getMsg(), Toast.LENGTH_LONG).show();
                                            onPostAcceptAndRejectAssigned(false);
                                            Booking.delete(booking.getId());
                                            finish();
                                        }
                                    });
                                    break;
                            }
                        }
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    /**
     * Opens the decline-reason questions for a job request with the chosen days. When the dialog
     * reports a response with a type, refreshAfterDeclineJobRequest decides whether the booking
     * survives.
     */
    private void openRejectedQuestionsDialog(final ArrayList<BookingJobRequestMultipleDays> declinedDays) {
        try {
            DialogFragment fm = RejectedQuestionsDialog.getInstance(booking, 5, new JSONObject(), declinedDays, new AlarmCallback() {
                @Override
                public void onJobRequestSuccess(AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse, boolean is_for_suggestion_availability) {
                    if (acceptRejectNotAssignedBookingResponse != null && acceptRejectNotAssignedBookingResponse.getType() != null) {
                        refreshAfterDeclineJobRequest(acceptRejectNotAssignedBookingResponse, is_for_suggestion_availability);
                    }
                }

                @Override
                public void refresh(String result, Utils.MessageType succ) {

                }
            });
            if (!isFinishing()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(fm, getClass().getSimpleName());
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Handles the decline result on the UI thread. On success, deleted is true only when the
     * result holds a bookings list that is empty: no result or no list gives false, an empty list
     * gives true, and one booking gives false. On error the local booking is always deleted and
     * the screen closes with RESULT_OK.
     */
    private void refreshAfterDeclineJobRequest(
            final AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse, final boolean is_for_suggestion_availability) {
        try {
            switch (acceptRejectNotAssignedBookingResponse.getType()) {
                case success:
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainApplication.sLastActivity, acceptRejectNotAssignedBookingResponse.getMsg(), Toast.LENGTH_LONG).show();
                            onPostAcceptAndRejectAssigned(false);
                            boolean deleted = !(acceptRejectNotAssignedBookingResponse.getResultObject() == null ||
                                    acceptRejectNotAssignedBookingResponse.getResultObject().getBookings() == null
                                    || !acceptRejectNotAssignedBookingResponse.getResultObject().getBookings().isEmpty());
                            // When the decline also offered availability, the suggested-times
                            // dialog opens first and performs the delete or refresh after it is
                            // saved.
                            if (is_for_suggestion_availability) {
                                openAddSuggestedAppointmentsDialog(deleted, BookingTimeSuggestions.getBookingTimeSuggestions(booking.getTimeSuggestions()));
                            } else {
                                if (deleted) {
                                    Booking.delete(booking.getId());
                                    setResult(Activity.RESULT_OK, new Intent());
                                    finish();
                                } else {
                                    refreshBookingDetails();
                                }
                            }
                        }
                    });
                    break;
                case error:
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainApplication.sLastActivity, acceptRejectNotAssignedBookingResponse.getMsg(), Toast.LENGTH_LONG).show();
                            onPostAcceptAndRejectAssigned(false);
                            Booking.delete(booking.getId());
                            setResult(Activity.RESULT_OK, new Intent());
                            finish();
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lets the user add suggested appointment times for a declined job request. After saving, it
     * either deletes the booking and closes with RESULT_OK, or re-renders.
     */
    public void openAddSuggestedAppointmentsDialog(final boolean delete, ArrayList<TimeInterval> timeIntervals) {
        try {
            DialogFragment fm = AddSuggestedAppointmentsDialog.newInstance(booking, timeIntervals, new AddSuggestedAppointmentsDialog.onSave() {
                @Override
                public void onSuccess(ArrayList<TimeInterval> timeIntervalsList) {
                    if (delete) {
                        Booking.delete(booking.getId());
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                    } else {
                        refreshBookingDetails();
                    }
                }
            });
            if (!isFinishing()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(fm, getClass().getSimpleName());
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the tapped assignment button for its spinner and keeps the bar visible while the
     * request runs.
     */
    public void onPreAcceptAndRejectAssigned(final boolean isAccept) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isAccept) {
                            tv_accept_from_assignment_method.setVisibility(View.GONE);
                            ll_pb_accept_from_assignment_method.setVisibility(View.VISIBLE);
                        } else {
                            tv_decline_from_assignment_method.setVisibility(View.GONE);
                            ll_pb_decline_from_assignment_method.setVisibility(View.VISIBLE);
                        }
                        ll_accept_reject_from_assignment_method.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Restores the tapped button, hides its spinner and hides the whole assignment bar, whatever
     * the outcome.
     */
    public void onPostAcceptAndRejectAssigned(final boolean isAccept) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAccept) {
                        tv_accept_from_assignment_method.setVisibility(View.VISIBLE);
                        ll_pb_accept_from_assignment_method.setVisibility(View.GONE);
                    } else {
                        tv_decline_from_assignment_method.setVisibility(View.VISIBLE);
                        ll_pb_decline_from_assignment_method.setVisibility(View.GONE);
                    }
                    ll_accept_reject_from_assignment_method.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * For a booking whose first visit is all-day, opens the change date and time dialog for that
     * visit through sLastActivity's fragment manager.
     */
    private void openUpdateScheduledNoSpecifiedTime() {
        try {
            if (booking != null && booking.getBookingMultipleDays() != null && !booking.getBookingMultipleDays().isEmpty()) {
                ArrayList<BookingMultipleDays> multipleDaysArrayList = new ArrayList<>(booking.getBookingMultipleDays());
                if (multipleDaysArrayList.get(0).isIs_all_day()) {
                    DialogFragment changeBillingTimeDialog;
                    changeBillingTimeDialog = ChangeDateTimeScheduleDetailsDialog.newInstance(multipleDaysArrayList.get(0).getId(), multipleDaysArrayList.get(0).is_base(), booking.getId(), null);

                    if (!MainApplication.sLastActivity.isFinishing()) {
                        FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(changeBillingTimeDialog, this.getClass().getSimpleName());
                        ft.commitAllowingStateLoss();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the contractor's visits for this booking that match the given status and opens the
     * accept/decline dialog for them. Success hides the bar, failure shows it again, and both show
     * the message and re-render. When no visits match, only a snackbar explains it.
     */
    private void acceptOrDeclineVisits(String visitStatus) {
        try {
            List<BookingMultipleDays> multipleDays = BookingMultipleDays.getVisitsByBookingAndContractorIdAndVisitStatus(bookingID, visitStatus);
            if (multipleDays != null && !multipleDays.isEmpty()) {
                Log.i(TAG, "acceptVisits: " + multipleDays.size());
                DialogFragment dialogFragment = AcceptOrDeclineVisitsDialog.getInstance(false, visitStatus, booking, multipleDays, new AcceptOrDeclineVisitsDialog.OnConfirmCallback() {
                    @Override
                    public void onSuccess(String message, String status, ArrayList<BookingJobRequestMultipleDays> declinedDays) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_accept_reject.setVisibility(View.GONE);
                                MsgWrapper.showSnackBar(viewPager, message);
                                refreshBookingDetails();
                            }
                        });
                    }

                    @Override
                    public void onFail(String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_accept_reject.setVisibility(View.VISIBLE);
                                MsgWrapper.showSnackBar(viewPager, message);
                                refreshBookingDetails();
                            }
                        });
                    }
                });
                if (!isFinishing()) {

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // A dialog already added under the same tag blocks a second one. Pending
                    // transactions are flushed before showing so the tag check and the new dialog
                    // see the same fragment state.
                    Fragment checkFragmentByTag = fragmentManager.findFragmentByTag("AcceptOrDeclineVisitsDialog");
                    if (checkFragmentByTag != null && checkFragmentByTag.isAdded()) {
                        return;
                    }
                    if (checkFragmentByTag == null && !dialogFragment.isAdded() && !dialogFragment.isVisible()) {
                        fragmentManager.executePendingTransactions();
                        dialogFragment.show(fragmentManager, "AcceptOrDeclineVisitsDialog");
                    }
                }
            } else {
                // Statuses other than "accepted" and "declined" leave the message empty.
                String msg = "";
                if (visitStatus.equalsIgnoreCase("accepted")) {
                    msg = getString(R.string.no_appointment_need_accept);
                } else if (visitStatus.equalsIgnoreCase("declined")) {
                    msg = getString(R.string.no_appointment_need_decline);
                }
                MsgWrapper.showSnackBar(myToolbar, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reinstalled on every refresh; both buttons share acceptOrDeclineVisits and differ only in
     * the status passed.
     */
    private void acceptAndDeclineAction() {
        tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptOrDeclineVisits("accepted");
            }
        });
        tv_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptOrDeclineVisits("declined");
            }
        });
    }

    /**
     * Reports the declined job with a snackbar and re-renders from the store.
     */
    @Override
    public void rejectServices() {
        Snackbar.make(viewPager, getResources().getString(R.string.you_have_declined_this_job), Snackbar.LENGTH_LONG).show();
        refreshBookingDetails();
    }

    /**
     * Cancels the start-job alarm and notification for the visit, then re-renders the screen and
     * the schedule tab.
     */
    @Override
    public void declineVisit(int visit_id) {
        try {
            StartJobAlarmReceiver.stopAlarmAndNotification(this, visit_id);
            refreshBookingDetails();
            ScheduleFragment scheduleFragment = (ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1);
            if (scheduleFragment != null)
                scheduleFragment.refreshSchedule(booking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like declineVisit, and for non-subworkers it also opens the dialog to schedule the next
     * visit, since this visit could not start.
     */
    public void failedVisit(int visit_id) {
        try {
            StartJobAlarmReceiver.stopAlarmAndNotification(this, visit_id);
            refreshBookingDetails();
            ScheduleFragment scheduleFragment = (ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1);
            if (scheduleFragment != null)
                scheduleFragment.refreshSchedule(booking);

            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().getUser_role()
                    .equalsIgnoreCase("subworker")) {
                AddNextScheduleVisitDialog addNextScheduleVisitDialog;
                addNextScheduleVisitDialog = AddNextScheduleVisitDialog.newInstance(booking);
                addNextScheduleVisitDialog.show(getSupportFragmentManager(), "NextSchedule");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as failedVisit for a visit marked as not attended: alarm cancelled, screen and
     * schedule refreshed, and non-subworkers prompted for a next visit.
     */
    @Override
    public void missedVisit(int visit_id) {
        try {
            StartJobAlarmReceiver.stopAlarmAndNotification(this, visit_id);
            refreshBookingDetails();
            ScheduleFragment scheduleFragment = (ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(1);
            if (scheduleFragment != null)
                scheduleFragment.refreshSchedule(booking);
            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().getUser_role()
                    .equalsIgnoreCase("subworker")) {
                AddNextScheduleVisitDialog addNextScheduleVisitDialog;
                addNextScheduleVisitDialog = AddNextScheduleVisitDialog.newInstance(booking);
                addNextScheduleVisitDialog.show(getSupportFragmentManager(), "NextSchedule");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Chooses the today-bar panel from visitDay's scheduled_visit_job_status when the user has the
     * today process on. Values 1, 6 and any unlisted value show the travel step, 2 the arrived and
     * running-late buttons, 3 start job, 4 finish job with timers, 5 the done state, and 8 hides
     * the bar. With the today process off, todayProcessFlagOff chooses instead.
     */
    private void getTodayProcess() {
        if (MainApplication.getLoginUser().isActivate_today_process()) {
            switch (visitDay.getScheduled_visit_job_status()) {
                case 1:
                case 6:
                    setOnMyWayOrRunningLate();
                    break;
                case 8:
                    ll_today.setVisibility(View.GONE);
                    break;
                case 3:
                    setStartJob();
                    break;
                case 4:
                    setFinishJob();
                    break;
                case 5:
                    setDoneJob();
                    break;
                // Travel has started: on-my-way and not-attending are hidden, while have-arrived
                // and running-late are offered.
                case 2:
                    ll_on_my_way.setVisibility(View.VISIBLE);
                    tv_on_my_way.setVisibility(View.GONE);
                    tv_not_attending.setVisibility(View.GONE);
                    tv_have_arrived.setVisibility(View.VISIBLE);
                    tv_running_late.setVisibility(View.VISIBLE);
                    ll_start_job.setVisibility(View.GONE);
                    ll_finish_job.setVisibility(View.GONE);
                    ll_awaiting_approve.setVisibility(View.GONE);
                    ll_break.setVisibility(View.GONE);
                    break;
                default:
                    setOnMyWayOrRunningLate();
                    break;
            }
        } else {
            // The travel panel is applied first and todayProcessFlagOff then overrides it for
            // statuses 3, 4, 5 and 8.
            setOnMyWayOrRunningLate();
            todayProcessFlagOff();
        }
    }

    /**
     * For is_visited 1, every action row is hidden, and the screen shows either the
     * awaiting-approval notice or the accept/reject decision again. Any other value falls back to
     * the travel panel. The job timer is stopped either way.
     */
    private void setDoneJob() {
        if (visitDay.getIs_visited() == 1) {
            ll_on_my_way.setVisibility(View.GONE);
            tv_not_attending.setVisibility(View.GONE);
            tv_have_arrived.setVisibility(View.GONE);
            ll_start_job.setVisibility(View.GONE);
            ll_finish_job.setVisibility(View.GONE);
            ll_break.setVisibility(View.GONE);
            if (booking.getIs_change()) {
                ll_awaiting_approve.setVisibility(View.VISIBLE);
            } else {
                if (isAcceptAndReject()) {
                    if (booking.getIs_change()) {
                        ll_today.setVisibility(View.VISIBLE);
                        ll_awaiting_approve.setVisibility(View.VISIBLE);
                        ll_accept_reject.setVisibility(View.GONE);
                    } else {
                        ll_accept_reject.setVisibility(View.VISIBLE);
                        ll_today.setVisibility(View.GONE);
                    }
                } else {
                    ll_accept_reject.setVisibility(View.GONE);
                    ll_today.setVisibility(View.GONE);
                }
            }
        } else {
            setOnMyWayOrRunningLate();
        }
        chm_finish_job_timer.stop();
    }

    /**
     * Start time for the job timer. The visit's job status time is used unless its year is 1970.
     * Next comes the user's check-in time from attendance for this visit date, and finally the
     * scheduled start.
     */
    private long getActualJobStartTime() {
        if (visitDay.getJob_status_time() != null) {
            Calendar jobStatusHappenedDate = Calendar.getInstance();
            jobStatusHappenedDate.setTime(visitDay.getJob_status_time());
            if (jobStatusHappenedDate.get(Calendar.YEAR) != 1970) {
                return visitDay.getJob_status_time().getTime();
            }
        }
        BookingAttendancee attendence = BookingAttendancee.getBookingAttendanceBybookingID(
                MainApplication.getLoginUser(), booking.getId(), visitDay.getDateStart());
        if ((attendence != null) && (attendence.getCheck_in_time() != null)) {
            return attendence.getCheck_in_time().getTime();
        }
        return visitDay.getDateStart().getTime();
    }

    /**
     * Shows finish job and break controls and sets the job timer to net working time: now minus
     * the start minus every break. Closed breaks count end minus start, and an open break counts
     * up to now. Example: start 09:00, now 11:30, a 15-minute closed break and a break open since
     * 11:20 give 25 minutes of breaks and a net time of 2:05:00.
     */
    private void setFinishJob() {
        ll_on_my_way.setVisibility(View.GONE);
        tv_not_attending.setVisibility(View.GONE);
        ll_start_job.setVisibility(View.GONE);
        ll_finish_job.setVisibility(View.VISIBLE);
        ll_awaiting_approve.setVisibility(View.GONE);
        ll_break.setVisibility(View.VISIBLE);

        long startTimeMillis = this.getActualJobStartTime();
        long currentTimestamp = System.currentTimeMillis();
        long totalBreakDuration = 0;
        BookingMultipleDaysBreaks currentBreak = null;
        int currentBreakId = 0;

        List<BookingMultipleDaysBreaks> visitBreaks = BookingMultipleDaysBreaks.
                getAllBreaks(booking.getId(), visitDay.getId());
        for (BookingMultipleDaysBreaks b : visitBreaks) {
            if (b.getStart_time() != null) {
                if (b.getEnd_time() != null) {
                    totalBreakDuration += b.getEnd_time().getTime() - b.getStart_time().getTime();
                } else {
                    // An open break has no end time. Its id is kept for the end-break action, and
                    // if several are open, the last one in the list is used.
                    currentBreakId = b.getBreak_id();
                    totalBreakDuration += currentTimestamp - b.getStart_time().getTime();
                    currentBreak = b;
                }
            }
        }
        long netWorkMillis = currentTimestamp - startTimeMillis - totalBreakDuration;


        // Chronometer counts DOWN if base is greater than saved TimeMillis.
        // Ensure netWorkMillis is never negative to keep counting up.
        if (netWorkMillis < 0) {
            Log.w("break feature", "Warning: netWorkMillis < 0! Resetting to 0 to avoid negative time.");
            netWorkMillis = 0;
        }

        // The base is set so the displayed value equals netWorkMillis. For example, with 7,500,000
        // ms net, the first tick shows 02:05:00.
        chm_finish_job_timer.setBase(SystemClock.elapsedRealtime() - netWorkMillis);
        chm_finish_job_timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Hours, min, sec format similar to: hh:mm:ss
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                Locale locale = Locale.US;
                chronometer.setText(String.format(locale, "%02d:%02d:%02d",
                        (elapsedMillis / 3600000),
                        (elapsedMillis / 60000) % 60,
                        (elapsedMillis / 1000) % 60));
            }
        });
        // During an open break the job timer is frozen at the computed value; it runs only while
        // working.
        if ((currentBreak != null) && (currentBreak.getStart_time() != null)) {
            chm_finish_job_timer.stop();
        } else {
            chm_finish_job_timer.start();
        }

        if ((currentBreak != null) && (currentBreak.getStart_time() != null)) {
            // The break timer counts from the open break's start. Its hours field wraps at 24,
            // unlike the job timer's.
            long currentBreakMillis = currentTimestamp - currentBreak.getStart_time().getTime();
            chm_break.setBase(SystemClock.elapsedRealtime() - currentBreakMillis);
            chm_break.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                    Locale locale = Locale.US;
                    chronometer.setText(String.format(locale, "%02d:%02d:%02d",
                            (elapsedMillis / 3600000) % 24,
                            (elapsedMillis / 60000) % 60,
                            (elapsedMillis / 1000) % 60));
                }
            });
            chm_break.start();
            chm_break.setVisibility(View.VISIBLE);
            tv_break.setText(getString(R.string.end_break));
        } else {
            tv_break.setText(getString(R.string.start_break));
            chm_break.stop();
            chm_break.setVisibility(View.GONE);
        }
        // Must run after tv_break's text is set, because setBreakActions picks the start or end
        // action from that text.
        setBreakActions(currentBreakId);
    }

    /**
     * Skips the travel steps and offers start job directly when the booking has a business
     * address, is virtual, or the user has the today process off. Otherwise it offers on-my-way,
     * running-late and not-attending. Finish, break and awaiting approval are always hidden.
     */
    private void setOnMyWayOrRunningLate() {
        if ((booking != null && (booking.getBusiness_address() != 0
                || booking.getBusiness_type() == Booking.BusinessType.virtual))
                || !MainApplication.getLoginUser().isActivate_today_process()) {
            ll_on_my_way.setVisibility(View.GONE);
            tv_have_arrived.setVisibility(View.GONE);
            tv_not_attending.setVisibility(View.GONE);
            ll_start_job.setVisibility(View.VISIBLE);
        } else {
            ll_on_my_way.setVisibility(View.VISIBLE);
            tv_not_attending.setVisibility(View.VISIBLE);
            tv_running_late.setVisibility(View.VISIBLE);
            tv_on_my_way.setVisibility(View.VISIBLE);
            tv_have_arrived.setVisibility(View.GONE);
            ll_start_job.setVisibility(View.GONE);
        }
        ll_finish_job.setVisibility(View.GONE);
        ll_break.setVisibility(View.GONE);
        ll_awaiting_approve.setVisibility(View.GONE);
    }

    /**
     * Smaller status table used when the today process is off: 8 hides the bar, 3 start job, 4
     * finish job, 5 done, and anything else the travel panel.
     */
    private void todayProcessFlagOff() {
        switch (visitDay.getScheduled_visit_job_status()) {
            case 8:
                ll_today.setVisibility(View.GONE);
                break;
            case 3:

                setStartJob();
                break;
            case 4:

                setFinishJob();
                break;
            case 5:
                setDoneJob();
                break;
            default:
                setOnMyWayOrRunningLate();
                break;
        }
    }

    /**
     * Only the start-job row stays visible; travel, finish, break and approval rows are hidden.
     */
    private void setStartJob() {
        ll_on_my_way.setVisibility(View.GONE);
        tv_not_attending.setVisibility(View.GONE);
        ll_start_job.setVisibility(View.VISIBLE);
        ll_finish_job.setVisibility(View.GONE);
        ll_break.setVisibility(View.GONE);
        ll_awaiting_approve.setVisibility(View.GONE);
    }

    /**
     * Installs the break button's click action, and only while the break row is visible. "Start
     * break" opens the break dialog with id 0; "end break" passes the open break's id. A
     * successful dialog re-runs setFinishJob so both timers are rebuilt from the stored breaks.
     */
    private void setBreakActions(int break_id) {
        if (ll_break.getVisibility() == View.VISIBLE) {
            if (tv_break.getText().toString().equalsIgnoreCase(getString(R.string.start_break))) {
                ll_break.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            DialogFragment fm = BreakVisitDialog.getInstance("start_break", 0, booking, bookingID, visitDay, new GeneralCallback() {
                                @Override
                                public void onSuccess() {
                                    if (visitDay != null) {
                                        setFinishJob();
                                    }
                                }

                                @Override
                                public void onSuccess(int visitId) {

                                }

                                @Override
                                public void onFailed() {

                                }
                            });
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(fm, getClass().getSimpleName());
                            ft.commitAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (tv_break.getText().toString().equalsIgnoreCase(getString(R.string.end_break))) {
                ll_break.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            DialogFragment fm = BreakVisitDialog.getInstance("end_break", break_id, booking, bookingID, visitDay, new GeneralCallback() {
                                @Override
                                public void onSuccess() {
                                    setFinishJob();
                                }

                                @Override
                                public void onSuccess(int visitId) {

                                }

                                @Override
                                public void onFailed() {

                                }
                            });
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(fm, getClass().getSimpleName());
                            ft.commitAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Installs the listeners of the today bar. They read visitDay and booking when clicked, so
     * after each refresh they act on the visit currently chosen.
     */
    private void setTodayAction() {
        tv_on_my_way.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opened as cancelable; the permission result path for code 333 reopens it as not
                // cancelable after a denial.
                openLeaveNowDialog(true);
            }
        });


        tv_running_late.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRunningLate();
            }
        });


        tv_not_attending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A confirmed non-attendance reports the visit id and goes through
                    // missedVisit.
                    DialogFragment fm = TodayProcessNotAttendingDialog.getInstance(BookingDetailesActivityNew.this, visitDay, new GeneralCallback() {
                        @Override
                        public void onSuccess(int visitId) {
                            missedVisit(visitId);
                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed() {

                        }
                    });

                    if (!isFinishing()) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(fm, getClass().getSimpleName());
                        ft.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tv_have_arrived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // After a confirmed arrival, the start-job row replaces the travel row without
                    // a full refresh.
                    DialogFragment fm = ArrivingNowBookingDetailsDialog.getInstance(booking, visitDay, new GeneralCallback() {
                        @Override
                        public void onSuccess() {
                            ll_start_job.setVisibility(View.VISIBLE);
                            ll_on_my_way.setVisibility(View.GONE);

                        }

                        @Override
                        public void onSuccess(int visitId) {

                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                    if (!isFinishing()) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(fm, getClass().getSimpleName());
                        ft.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        tv_start_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start-job screen gets the booking, the visit id and whether the visit is the
                // base one; its result reloads the booking in onActivityResult.
                Intent startJobIntent = new Intent(v.getContext(), StartJobBookingDetailsActivity.class);
                startJobIntent.putExtra("booking_id", booking.getId());
                startJobIntent.putExtra("booking_multi_id", visitDay.getId());
                startJobIntent.putExtra("is_base", visitDay.is_base());
                startActivityForResult(startJobIntent, REQUEST_START_JOB_ACTIVITY);
            }
        });

        tv_unable_to_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A confirmed inability to start goes through failedVisit with the visit id
                    // the dialog reports.
                    UnableToStartJobDialog unableToStartJobDialog = UnableToStartJobDialog.getInstance(booking, visitDay, new GeneralCallback() {
                        @Override
                        public void onSuccess(int visitId) {
                            failedVisit(visitId);
                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                    unableToStartJobDialog.show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        ll_finish_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, finishing needs locally stored statuses for the invoice stage; without
                // them only an offline message shows.
                List<BookingStatus> bookingStatuses = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());
                if (!MainApplication.isConnected && (bookingStatuses == null || bookingStatuses.isEmpty())) {
                    MsgWrapper.MsgInternetIsOfflineBookingStatus(BookingDetailesActivityNew.this);
                } else {
                    if (visitDay != null) {
                        try {
                            openFinishJob(visitDay, true, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.does_not_have_today_job));
                    }
                }
            }
        });

    }

    /**
     * Subworkers finish through a separate screen started from sLastActivity with request code 0,
     * which onActivityResult handles. Other roles get the finish dialog, where isCancelable and
     * showCollectPayment are passed through.
     */
    public void openFinishJob(BookingMultipleDays visitDay, boolean isCancelable, boolean showCollectPayment) {
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser()
                .getUser_role().equalsIgnoreCase("subworker")) {
            Intent fieldworkerFinishJobIntent = new Intent(BookingDetailesActivityNew.this, FinishJobBookingDetailsActivity.class);
            fieldworkerFinishJobIntent.putExtra("booking_id", booking.getId());
            fieldworkerFinishJobIntent.putExtra("booking_multi_id", visitDay.getId());
            fieldworkerFinishJobIntent.putExtra("is_base", visitDay.is_base());
            fieldworkerFinishJobIntent.putExtra("Status", booking.getStatus());
            fieldworkerFinishJobIntent.putExtra("showDiffrentTimePopUp", false);
            fieldworkerFinishJobIntent.putExtra("cancelable", isCancelable);
            MainApplication.sLastActivity.startActivityForResult(fieldworkerFinishJobIntent, 0);
        } else {
            FinishJobStatusBookingDetailsDialog.getInstance(booking, visitDay, isCancelable, showCollectPayment).show(getSupportFragmentManager(),
                    "FinishJobStatusDialog");
        }
    }

    /**
     * Visits added offline cannot start travel. Without tracking permission the request is made
     * under code 3, and onRequestPermissionsResult reopens this dialog when it is granted. A
     * confirmed departure swaps on-my-way for have-arrived.
     */
    public void openLeaveNowDialog(boolean isCancelable) {
        try {
            if (!visitDay.isIs_added_offline()) {
                if (!CheckAndRequestPermission.hasTrackingLocationPermission()) {
                    CheckAndRequestPermission.requestTrackingLocationPermission(this, 3);
                } else {
                    DialogFragment fm = LeaveNowBookingDetailsDialog.getInstance(booking, visitDay, isCancelable, new GeneralCallback() {
                        @Override
                        public void onSuccess() {

                            tv_have_arrived.setVisibility(View.VISIBLE);
                            tv_on_my_way.setVisibility(View.GONE);
                            tv_not_attending.setVisibility(View.GONE);

                        }

                        @Override
                        public void onSuccess(int visitId) {

                        }

                        @Override
                        public void onFailed() {

                        }
                    });

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(fm, getClass().getSimpleName());
                    ft.commitAllowingStateLoss();
                }
            } else {
                MsgWrapper.showSnackBar(myToolbar, getString(R.string.Offline_mode_booking));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Needs tracking permission. Code 444 sends the result to onRequestPermissionsResult, which
     * opens the dialog with the location flag true when granted, or false after a denial.
     */
    private void openRunningLate() {
        try {
            if (!CheckAndRequestPermission.hasTrackingLocationPermission()) {
                CheckAndRequestPermission.requestTrackingLocationPermission(this, 444);
            } else {
                final DialogFragment fm = RunningLateBookingDetailsDialog.getInstance(bookingID, visitDay.is_base(), visitDay.getId(), true);
                fm.show(getSupportFragmentManager(), "runningLate");

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Dispatches child-screen results by request code; every path still reaches
     * super.onActivityResult at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_SERVICE_REQUEST_CODE && resultCode == RESULT_OK) {
            refreshBookingServices();
        } else if (requestCode == REQUEST_START_JOB_ACTIVITY) {
            // The booking is reloaded now, and the re-render is queued on the pager's message
            // queue so it runs after this callback returns.
            booking = Booking.getByID(bookingID);
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    refreshBookingDetails();
                }
            });

        } else if (requestCode == 0) {
            booking = Booking.getByID(bookingID);
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    refreshBookingDetails();
                }
            });

            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()
                    && booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                if (booking.getInvoices() != null && booking.getInvoices().getMerged_invoice_id() == 0) {
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DialogFragment dialogFragment = CollectPaymentBookingDetailsDialog.getInstance(booking.getId());
                                dialogFragment.show(getSupportFragmentManager(), "collect payment");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                        }
                    });
                }
            } else if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser()
                    .getUser_role().equalsIgnoreCase("subworker") && booking.getStatus().
                    equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_in_progress))) {
                // getNextVisit reads isToday and isFuture from the last getVisits run, since the
                // queued refresh has not run yet at this point.
                if (!getNextVisit()) {
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isUpdateNeedDialogShow) {
                                    AddNextScheduleVisitDialog addNextScheduleVisitDialog;
                                    // Switches to the pager's second page before the next-visit
                                    // dialog opens; it is skipped while the update-needed dialog
                                    // is open.
                                    viewPager.setCurrentItem(1);
                                    addNextScheduleVisitDialog = AddNextScheduleVisitDialog.newInstance(booking);
                                    addNextScheduleVisitDialog.show(getSupportFragmentManager(), "NextSchedule");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                        }
                    });
                }
            }
        } else if (requestCode == 2) {
            refreshBookingContacts();
        } else if (requestCode == REQUEST_DISCUSSION) {
            JobFragment jobFragment = ((JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(0));
            if (jobFragment != null) {
                jobFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 368 || requestCode == 6666) {
            if (changeStatusDialogFragment instanceof ChangeStatusBookingDetailsDialog)
                changeStatusDialogFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_UPLOAD_ATTACHMENTS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        Intent intent = new Intent(this, UploadImageService.class);
                        intent.putExtra("file_uri", uri.toString());
                        intent.putExtra("bookingID", bookingID);
                        intent.putExtra("UploadImageLocation", 12);
                        ContextCompat.startForegroundService(MainApplication.sLastActivity, intent);
                        Toast.makeText(MainApplication.getContext(), MainApplication.getContext().getString(R.string.uploading), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the booking by bookingID and rebuilds the whole screen. A missing booking or no
     * registered activity sends the user to the dashboard. The order matters: showAcceptAndReject
     * sets checkAllRejected, getVisits picks the visit, getEditProcess and setTodayAction depend
     * on it, and hideShowShadow reads the resulting visibilities. Tabs and the menu are refreshed
     * last.
     */
    public void refreshBookingDetails() {
        try {
            Log.i(TAG, "refreshBookingDetails: ");
            booking = Booking.getByID(bookingID);
            if (booking == null || MainApplication.sLastActivity == null) {
                startActivity(new Intent(this, ContractorDashBoardNew.class));
                finish();
                return;
            }
            tv_bok_status.setText(booking.getStatus());
            tv_bok_num.setText(booking.getBooking_num());
            setColors();
            showAcceptAndReject();
            acceptAndDeclineAction();
            getVisits();
            getEditProcess();
            setTodayAction();
            hideShowShadow();
            // The adapter is notified before refreshTabs so the pager sees the current fragments
            // before each one gets the new booking.
            tabPagerFragmentAdapterBookingDetials.notifyDataSetChanged();
            refreshTabs();
            invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the booking into each tab by checking the fragment's type rather than its position,
     * so it works whether or not the schedule and billing tabs exist. Billing is refreshed only
     * under the same conditions that create that tab.
     */
    private void refreshTabs() {
        try {
            for (int i = 0; i < tabPagerFragmentAdapterBookingDetials.getCount(); i++) {
                if (tabPagerFragmentAdapterBookingDetials.getItem(i) instanceof JobFragment) {
                    JobFragment jobFragment = (JobFragment) tabPagerFragmentAdapterBookingDetials.getItem(i);
                    if (jobFragment != null)
                        jobFragment.refreshBooking(booking);
                } else if (tabPagerFragmentAdapterBookingDetials.getItem(i) instanceof ScheduleFragment) {
                    ScheduleFragment scheduleFragment = (ScheduleFragment) tabPagerFragmentAdapterBookingDetials.getItem(i);
                    if (scheduleFragment != null)
                        scheduleFragment.refreshBooking(booking);
                } else if (tabPagerFragmentAdapterBookingDetials.getItem(i) instanceof PhotosFragment) {
                    PhotosFragment photosFragment = (PhotosFragment) tabPagerFragmentAdapterBookingDetials.getItem(i);
                    if (photosFragment != null)
                        photosFragment.refreshBooking(booking);
                } else if (tabPagerFragmentAdapterBookingDetials.getItem(i) instanceof BillingFragment) {
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker() && !booking.getIs_free() && tabPagerFragmentAdapterBookingDetials.getCount() >= 4) {
                        BillingFragment billingFragment = (BillingFragment) tabPagerFragmentAdapterBookingDetials.getItem(i);
                        if (billingFragment != null)
                            billingFragment.refreshBooking(booking);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True when getVisits found a today or future visit; onActivityResult uses it to decide
     * whether to ask for a next visit.
     */
    private boolean getNextVisit() {
        return isToday || isFuture;
    }

    /**
     * Writes the visit's start date to one view and its time range to the other. A same-day visit
     * shows start and end times; a visit ending on another day shows the end with its day and
     * month. Upper-case AM and PM are lowered, for example "9:00 AM - 5:00 PM" becomes "9:00 am -
     * 5:00 pm".
     */
    private void setDateTimeLabel(BookingMultipleDays visit, TextView start_date, TextView start_time) {
        start_date.setText(Utils.getDateFormat(false).format(visit.getDateStart()));
        visit.setIs_all_day(false);
        StringBuilder date = new StringBuilder();
        if (visit.isIs_all_day()) {
            date.append("");
        } else {
            date.append(Utils.getTimeFormat().format(visit.getDateStart()));
            date.append(" - ");
            if (Utils.isSameDay(visit.getDateStart(), visit.getDateEnd())) {
                date.append(Utils.getTimeFormat().format(visit.getDateEnd()));
            } else {
                date.append(Utils.sdfDayMonth.format(visit.getDateEnd()));
                date.append(" ");
                date.append(Utils.getTimeFormat().format(visit.getDateEnd()));
            }
        }
        start_time.setText(date.toString().replace("AM", "am").replace("PM", "pm"));
    }

    /**
     * Opens the update-needed dialog for visitLastDay when the user setting is on or the flow
     * returned from change status, and not while the change-status dialog is showing. Its layout
     * depends on the visit: status 4 asks about finishing, status 3 or a business-address or
     * virtual booking asks whether the job started, and anything else asks whether the visit
     * started.
     */
    public void updateNeeded() {
        if (visitLastDay != null &&
                (MainApplication.getLoginUser() != null
                        && MainApplication.getLoginUser().getShow_update_needed_in_app() != null
                        && MainApplication.getLoginUser().getShow_update_needed_in_app()
                        || backFromChangeStatus)

        ) {
            try {

                if (!(changeStatusDialogFragment != null && changeStatusDialogFragment.getDialog() != null && changeStatusDialogFragment.getDialog().isShowing())) {
                    // A dialog already on screen is left as it is and only the flag is set, so
                    // nothing below rebuilds it.
                    if (needUpdateDialog != null && needUpdateDialog.isShowing()) {
                        isUpdateNeedDialogShow = true;
                    } else {
                        needUpdateDialog = new Dialog(BookingDetailesActivityNew.this);
                    }
                    if (!isUpdateNeedDialogShow) {
                        boolean isPastEndTime = false;
                        if (needUpdateDialog.getWindow() != null) {
                            Calendar endCalendar = Calendar.getInstance();
                            Calendar nowCalendar = Calendar.getInstance();
                            endCalendar.setTime(visitLastDay.getDateEnd());
                            nowCalendar.setTime(new Date());
                            // True while now is before the visit's end. Example: end at 17:00, now
                            // 16:00 makes the dialog cancelable with a dismiss button; at 18:00
                            // the user must choose an answer.
                            isPastEndTime = nowCalendar.before(endCalendar);
                            needUpdateDialog.setCanceledOnTouchOutside(isPastEndTime);
                            needUpdateDialog.setCancelable(isPastEndTime);
                            // The no-title feature is requested before setContentView, as Android
                            // requires window features to be set before content is added.
                            needUpdateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            needUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            needUpdateDialog.setContentView(R.layout.update_needed_layout);
                            needUpdateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        TextView start_date = needUpdateDialog.findViewById(R.id.booking_start_date);
                        TextView start_time = needUpdateDialog.findViewById(R.id.booking_start_time);
                        TextView msg = needUpdateDialog.findViewById(R.id.tv_msg);
                        ViewGroup ll_before_visit_started = needUpdateDialog.findViewById(R.id.ll_before_visit_started);
                        TextView yes = needUpdateDialog.findViewById(R.id.tv_yes);
                        TextView no = needUpdateDialog.findViewById(R.id.tv_no);
                        ViewGroup ll_visit_start_unable_start = needUpdateDialog.findViewById(R.id.ll_visit_start_unable_start);
                        TextView yes_started = needUpdateDialog.findViewById(R.id.tv_yes_started);
                        TextView unable_start_job = needUpdateDialog.findViewById(R.id.tv_unable_start_job);
                        ViewGroup ll_after_visit_started = needUpdateDialog.findViewById(R.id.ll_after_visit_started);
                        TextView completed_my_work_for_this = needUpdateDialog.findViewById(R.id.completed_my_work_for_this);
                        TextView yes_still_need_more_time = needUpdateDialog.findViewById(R.id.yes_still_need_more_time);
                        try {
                            int color_main = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                            yes.setTextColor(color_main);
                            completed_my_work_for_this.setTextColor(color_main);
                            yes_started.setTextColor(color_main);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        setDateTimeLabel(visitLastDay, start_date, start_time);
                        TextView tv_dismiss;
                        // Status 4: the job is running past its slot, so the user either asks for
                        // more time or finishes.
                        if (visitLastDay.getScheduled_visit_job_status() == 4) {
                            tv_dismiss = needUpdateDialog.findViewById(R.id.tv_dismiss_complete);
                            ll_after_visit_started.setVisibility(View.VISIBLE);
                            ll_visit_start_unable_start.setVisibility(View.GONE);
                            ll_before_visit_started.setVisibility(View.GONE);
                            msg.setText(getString(R.string.still_in_job));
                            yes_still_need_more_time.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The need-more-time dialog gets the visit's current start
                                        // and end in the 12-hour date-time format. Extending the
                                        // end time closes this dialog and re-renders.
                                        NeedMoreTimeDialog extendEndTimeBookingDetailsDialog =
                                                NeedMoreTimeDialog.getInstance(booking.getId(), visitLastDay.getId(),
                                                        Utils.sdfDateTime12hours.format(visitLastDay.getDateStart()), Utils.sdfDateTime12hours.format(visitLastDay.getDateEnd())
                                                        , visitLastDay.is_base(), new GeneralCallback() {
                                                            @Override
                                                            public void onSuccess() {

                                                            }

                                                            @Override
                                                            public void onSuccess(int visitId) {
                                                                isUpdateNeedDialogShow = false;
                                                                needUpdateDialog.dismiss();
                                                                refreshBookingDetails();
                                                            }

                                                            @Override
                                                            public void onFailed() {

                                                            }
                                                        });

                                        extendEndTimeBookingDetailsDialog.show(getSupportFragmentManager(),
                                                MainApplication.sLastActivity.getResources().getString(R.string.extend_end_time));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                            // Finishing from here is not cancelable. This dialog closes after the
                            // finish flow opens, or when it is blocked offline.
                            completed_my_work_for_this.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        if (visitLastDay != null) {
                                            List<BookingStatus> bookingStatuses = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());
                                            if (!MainApplication.isConnected && (bookingStatuses == null || bookingStatuses.isEmpty())) {
                                                MsgWrapper.MsgInternetIsOfflineBookingStatus(BookingDetailesActivityNew.this);
                                            } else {
                                                if (visitLastDay != null) {
                                                    try {
                                                        openFinishJob(visitLastDay, false, true);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            }

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    isUpdateNeedDialogShow = false;
                                    needUpdateDialog.dismiss();
                                }
                            });
                        } else if (visitLastDay.getScheduled_visit_job_status() == 3 || booking.getBusiness_address() != 0
                                || booking.getBusiness_type() == Booking.BusinessType.virtual) {

                            tv_dismiss = needUpdateDialog.findViewById(R.id.tv_dismiss_start);
                            ll_visit_start_unable_start.setVisibility(View.VISIBLE);
                            ll_after_visit_started.setVisibility(View.GONE);
                            ll_before_visit_started.setVisibility(View.GONE);
                            msg.setText(MainApplication.sLastActivity.getString(R.string.was_job_started));
                            // The update dialog closes only when the unable-to-start flow
                            // succeeds, though the guard flag is cleared as soon as the button is
                            // tapped.
                            unable_start_job.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Log.i("tv_unable_to_start", "tv_unable_to_start");
                                        try {
                                            UnableToStartJobDialog unableToStartJobDialog = UnableToStartJobDialog.getInstance(booking, visitLastDay, new GeneralCallback() {
                                                @Override
                                                public void onSuccess(int visitId) {
                                                    needUpdateDialog.dismiss();
                                                    failedVisit(visitId);
                                                }

                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onFailed() {

                                                }
                                            });

                                            unableToStartJobDialog.show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                    isUpdateNeedDialogShow = false;
                                }
                            });
                            // Opens the non-cancelable start-job screen for the overdue visit and
                            // closes this dialog.
                            yes_started.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (visitLastDay != null) {
                                        try {
                                            Intent startJobIntent = new Intent(BookingDetailesActivityNew.this, StartJobBookingDetailsActivity.class);
                                            startJobIntent.putExtra("booking_id", booking.getId());
                                            startJobIntent.putExtra("booking_multi_id", visitLastDay.getId());
                                            startJobIntent.putExtra("is_base", visitLastDay.is_base());
                                            startJobIntent.putExtra("cancelable", false);
                                            startActivityForResult(startJobIntent, REQUEST_START_JOB_ACTIVITY);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                    isUpdateNeedDialogShow = false;
                                    needUpdateDialog.dismiss();
                                }
                            });
                        } else {
                            tv_dismiss = needUpdateDialog.findViewById(R.id.tv_dismiss);
                            ll_before_visit_started.setVisibility(View.VISIBLE);
                            ll_visit_start_unable_start.setVisibility(View.GONE);
                            ll_after_visit_started.setVisibility(View.GONE);
                            yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (visitLastDay != null) {
                                        try {
                                            Intent startJobIntent = new Intent(BookingDetailesActivityNew.this, StartJobBookingDetailsActivity.class);
                                            startJobIntent.putExtra("booking_id", booking.getId());
                                            startJobIntent.putExtra("booking_multi_id", visitLastDay.getId());
                                            startJobIntent.putExtra("is_base", visitLastDay.is_base());
                                            startJobIntent.putExtra("cancelable", false);
                                            startActivityForResult(startJobIntent, REQUEST_START_JOB_ACTIVITY);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                    isUpdateNeedDialogShow = false;
                                    needUpdateDialog.dismiss();
                                }
                            });
                            no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                                .setMessage(getString(R.string.confirm_missed))
                                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // After the non-attendance dialog succeeds, the
                                                            // visit goes through missedVisit, the pager moves to
                                                            // its second page and this dialog closes.
                                                            DialogFragment fm = TodayProcessNotAttendingDialog.getInstance(BookingDetailesActivityNew.this, visitLastDay, new GeneralCallback() {
                                                                @Override
                                                                public void onSuccess(int visitID) {
                                                                    try {
                                                                        missedVisit(visitID);
                                                                        if (viewPager != null) {
                                                                            viewPager.setCurrentItem(1);
                                                                        }
                                                                        isUpdateNeedDialogShow = false;
                                                                        needUpdateDialog.dismiss();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onSuccess() {

                                                                }

                                                                @Override
                                                                public void onFailed() {

                                                                }
                                                            });


                                                            if (!isFinishing()) {
                                                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                                                ft.add(fm, getClass().getSimpleName());
                                                                ft.commitAllowingStateLoss();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                        }
                                                    }
                                                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).create();
                                        dialog.show();
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The dismiss row that matches the chosen layout closes the dialog.
                        tv_dismiss.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                needUpdateDialog.dismiss();

                            }
                        });
                        // The dismiss row follows the same rule as cancel-on-touch: visible only
                        // before the visit's end.
                        if (isPastEndTime) {
                            tv_dismiss.setVisibility(View.VISIBLE);
                        } else {
                            tv_dismiss.setVisibility(View.GONE);
                        }
                        // Shown only once per build; the flag stays set until an action, okLister
                        // or an exception clears it.
                        if (!isUpdateNeedDialogShow && !needUpdateDialog.isShowing()) {
                            isUpdateNeedDialogShow = true;
                            needUpdateDialog.show();
                        }
                    }
                }
            } catch (Exception e) {
                // Clearing the flag on failure lets a later refresh try to build the dialog again.
                isUpdateNeedDialogShow = false;
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Collects signers: the customer's own details as a contact with id -1 at index 0, followed by
     * the customer's contacts. A single entry opens the signature screen directly; several open a
     * chooser where names and contacts share indexes. Example: a customer with two contacts gives
     * three names, and picking index 2 opens the second contact.
     */
    private void getCustomerContactSignature() {
        final ArrayList<CustomerContact> customerContacts = new ArrayList<>();
        final ArrayList<String> customerNames = new ArrayList<>();
        if (booking.getCustomer() != null) {
            if (booking.getCustomer().getCustomerContacts() != null) {
                customerContacts.addAll(booking.getCustomer().getCustomerContacts());
                for (CustomerContact customerContact : customerContacts) {
                    customerNames.add(customerContact.getFirst_name() + " " + customerContact.getLast_name());
                }
            }
            CustomerContact customer = new CustomerContact();
            customer.setFirst_name(booking.getCustomer().getFirst_name1());
            customer.setLast_name(booking.getCustomer().getLast_name1());
            customer.setPhone1(booking.getCustomer().getPhone1());
            customer.setPhone2(booking.getCustomer().getPhone2());
            customer.setPhone3(booking.getCustomer().getPhone3());
            customer.setMobile1(booking.getCustomer().getMobile1());
            customer.setMobile2(booking.getCustomer().getMobile2());
            customer.setMobile3(booking.getCustomer().getMobile3());
            customer.setEmail1(booking.getCustomer().getEmail1());
            customer.setEmail2(booking.getCustomer().getEmail2());
            customer.setEmail3(booking.getCustomer().getEmail3());
            // Id -1 marks the booking's customer itself rather than a stored contact, and the
            // signature screen receives it as customerContactId.
            customer.setId(-1);

            customerContacts.add(0, customer);
            customerNames.add(0, booking.getCustomer().getName());
        }
        if (customerNames.size() == 1) {
            if (customerContacts.size() != 0) {
                CustomerContact customerContact = customerContacts.get(0);
                Intent intent = new Intent(this, CustomersSignature.class);
                intent.putExtra("customerName", customerContact.getFirst_name() + " "
                        + customerContact.getLast_name());
                intent.putExtra("booking_id", booking.getId());
                intent.putExtra("customerContactId", customerContact.getId());
                intent.putExtra("customerId", booking.getCustomer().getId());
                startActivity(intent);
            }
        } else {
            try {
                androidx.appcompat.app.AlertDialog.Builder builderSingle = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                builderSingle.setTitle(getString(R.string.select_customer));
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainApplication.sLastActivity, R.layout.simple_selectable_list_item,
                        customerNames);
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CustomerContact customerContact = customerContacts.get(which);
                        Intent intent = new Intent(BookingDetailesActivityNew.this, CustomersSignature.class);
                        intent.putExtra("customerName", customerContact.getFirst_name() + " "
                                + customerContact.getLast_name());
                        intent.putExtra("booking_id", booking.getId());
                        intent.putExtra("customerContactId", customerContact.getId());
                        intent.putExtra("customerId", booking.getCustomer().getId());
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                builderSingle.show();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Shows the unread chat count on the chat icon. Counts of 9 or more display as 9, so 12 shows
     * 9, while 0 or less hides the badge. The badge text uses the booking's status colour, or the
     * colour for an empty status when no booking is loaded.
     */
    public void setChatBadgeView(int chatMessageCount) {
        if (tv_chat == null || chatContainer == null) return;
        if (chatBadgeDrawable == null) {
            chatBadgeDrawable = BadgeDrawable.create(this);
            chatBadgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);
            chatBadgeDrawable.setMaxCharacterCount(2);
            chatBadgeDrawable.setHorizontalOffset(35);
            chatBadgeDrawable.setVerticalOffset(35);
        }
        if (chatMessageCount > 0) {
            //Update the badge number and make it visible.
            chatBadgeDrawable.setVisible(true);
            if (chatMessageCount >= 9) {
                chatBadgeDrawable.setNumber(9);
            } else {
                chatBadgeDrawable.setNumber(chatMessageCount);
            }
            // Set the badge's background color and text color.
            chatBadgeDrawable.setBackgroundColor(ContextCompat.getColor(this, R.color.color_white));
            chatBadgeDrawable.setBadgeTextColor(
                    AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));

            // Attach the badge to your icon view.
            BadgeUtils.attachBadgeDrawable(chatBadgeDrawable, tv_chat, chatContainer);
        } else {
            //Make the badge invisible if there are no messages.
            if (chatBadgeDrawable != null)
                chatBadgeDrawable.setVisible(false);
        }
    }

    /**
     * Continues the action that asked for a permission. Code 2 opens the file picker, and 3 and
     * 333 reopen the leave-now dialog. Code 444 opens running-late, and after a denial an alert
     * still opens it with the location flag false. Code 333 likewise reopens leave-now as not
     * cancelable after a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Storage denied with "never ask again" leads to a prompt pointing to the app
                // settings; a plain denial does nothing.
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_storage_access_click_on_setting));
                    }
                } else {
                    openSelectFile();
                }
                break;
            case 3:
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLeaveNowDialog(true);
                } else {
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                    }
                }
                break;
            case 444:
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        final DialogFragment fm = RunningLateBookingDetailsDialog.getInstance(bookingID, visitDay.is_base(), visitDay.getId(), true);
                        fm.show(getSupportFragmentManager(), "runningLate");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                } else {
                    try {
                        new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getString(R.string.permission_is_denied))
                                .setMessage(getString(R.string.msgWrapper_grant_location_access_goto) + getString(R.string.app_name) + getString(R.string.permissions))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        DialogFragment fm = RunningLateBookingDetailsDialog.getInstance(bookingID, visitDay.is_base(), visitDay.getId(), false);
                                        fm.show(getSupportFragmentManager(), "runningLate");

                                    }
                                }).setIcon(R.drawable.ic_notification).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;

            case 333:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLeaveNowDialog(true);
                } else {
                    try {
                        new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(getString(R.string.permission_is_denied))
                                .setMessage(getString(R.string.msgWrapper_grant_location_access_goto) + getString(R.string.app_name) + getString(R.string.permissions))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        openLeaveNowDialog(false);

                                    }
                                }).setIcon(R.drawable.ic_notification).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;

        }
    }

    /**
     * Blocks leaving a non-job-request booking in awaiting-update status when it has no today
     * action and the user is not a subworker. That case shows an update-required prompt whose
     * action opens the change-status dialog. Otherwise new bookings return to the dashboard, and
     * others close, returning RESULT_OK if a job request was accepted.
     */
    @Override
    public void onBackPressed() {
        if (booking != null && booking.getStatus() != null && !booking.isJob_request() && booking.getStatus().
                equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_awaiting_update))
                && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty() &&
                MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().getUser_role()
                .equalsIgnoreCase("subworker")) {
            try {
                MsgWrapper.updateRequiredDialog(new UpdateAction() {
                    @Override
                    public void onUpdate(DialogInterface dialog) {
                        dialog.dismiss();
                        try {
                            // The prompt acts on whichever activity is registered as current, and
                            // only when that is a booking screen.
                            if (MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
                                ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                            }
                        } catch (Exception ex) {
                            dialog.dismiss();
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (isNewBooking) {
                startActivity(new Intent(this, ContractorDashBoardNew.class));
                finish();
            } else {
                if (refreshJobRequestList) {
                    setResult(Activity.RESULT_OK, new Intent());
                }
                finish();
            }
        }
    }

    /**
     * Sets the parent layout's bottom margin to the given value in dp, converted to pixels: 0 when
     * the bottom toolbar is hidden, 56 when it is shown.
     */
    private void changeMarginCoordinatorLayout(int px) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cl_parent.getLayoutParams();
        params.setMargins(0, 0, 0, Utils.dp2pxInt(px));
        cl_parent.setLayoutParams(params);
    }

    /**
     * Runs after a status change from awaiting update. It restores the bottom toolbar, then shows
     * a success alert whose OK moves to the tab titled with the billing string, or to the first
     * tab when no such tab exists.
     */
    private void onSuccessAwaitingUpdateChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_toolbar_bottom.setVisibility(View.VISIBLE);
                    changeMarginCoordinatorLayout(56);
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                    builder.setTitle(MainApplication.sLastActivity.getString(R.string.Success));
                    builder.setMessage(getString(R.string.confirm_the_booking_details_are_correct));
                    builder.setPositiveButton(MainApplication.sLastActivity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                int position = 0;
                                if (tabPagerFragmentAdapterBookingDetials != null) {
                                    for (int i = 0; i < tabPagerFragmentAdapterBookingDetials.getCount(); i++) {
                                        if (tabPagerFragmentAdapterBookingDetials.getPageTitle(i) != null && tabPagerFragmentAdapterBookingDetials.
                                                getPageTitle(i).equals(getString(R.string.billing))) {
                                            position = i;
                                            break;
                                        }
                                    }
                                }
                                viewPager.setCurrentItem(position, true);
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the change-status dialog with the same callbacks as the menu path, but does not store
     * it in changeStatusDialogFragment. onActivityResult forwarding and okLister's dismiss
     * therefore do not reach this instance.
     */
    public void openChangeStatusBookingDetailsDialog() {
        try {
            if (MainApplication.sLastActivity != null) {
                ChangeStatusBookingDetailsDialog.getInstance(booking.getId(), new GeneralCallback() {
                    @Override
                    public void onSuccess() {
                        onSuccessAwaitingUpdateChanged();
                        changeStatusDialogShown = false;
                    }

                    @Override
                    public void onSuccess(int visitId) {

                    }

                    @Override
                    public void onFailed() {
                        changeStatusDialogShown = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ll_toolbar_bottom.setVisibility(View.VISIBLE);
                                    changeMarginCoordinatorLayout(56);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "ChangeStatusDialog");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms an automatic check-in from the location detector when the visit has job status 4;
     * any other visit status only shows a notice. On confirm, an attendance record with time,
     * position and distance is built on a background thread. Online, it is posted and saved as
     * synced; offline, it is saved unsynced for later sending.
     */
    private void displayConfirmAutoCheckIn(final Intent intent) {
        try {
            final long dateFromLocationDetector = intent.getLongExtra("dateFromLocationDetector", 1);
            final double lat = intent.getDoubleExtra("lat", 0.0);
            final double lon = intent.getDoubleExtra("lon", 0.0);
            final double distance = intent.getDoubleExtra("distance", 0.0);
            final int visit_id = intent.getIntExtra("visit_id", 0);
            final boolean is_base = intent.getBooleanExtra("is_base", false);

            BookingMultipleDays visit = BookingMultipleDays.getByID(visit_id, is_base, bookingID);
            if (visit != null && visit.getScheduled_visit_job_status() == 4) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.check_ins));
                    builder.setMessage(getString(R.string.confirm_check_in_again));
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // The detector's timestamp in milliseconds becomes the
                                        // check-in time, and the server request sends it in the
                                        // send format.
                                        Date date = new Date(dateFromLocationDetector);
                                        BookingAttendancee bookingAttendancee = new BookingAttendancee();
                                        bookingAttendancee.setBooking(bookingID);
                                        bookingAttendancee.setUser(MainApplication.getLoginUser().getUser_id());
                                        bookingAttendancee.setCheckCase(BookingAttendancee.CHECK_IN);
                                        bookingAttendancee.setCheck_in_time(date);
                                        bookingAttendancee.setCheck_in_lat(lat);
                                        bookingAttendancee.setCheck_in_lon(lon);
                                        bookingAttendancee.setCheck_in_distance(distance);
                                        bookingAttendancee.setNotes("auto check in with user confirmation");
                                        bookingAttendancee.setIs_auto_checkin_checkout(1);
                                        bookingAttendancee.setIs_auto_checkin_without_confirmation(0);
                                        bookingAttendancee.setIs_base(visit.is_base());
                                        bookingAttendancee.setVisit_id(visit_id);
                                        if (MainApplication.isConnected) {
                                            bookingAttendancee.setIs_synced(1);
                                            RequestWrapper.postCheckIn(bookingAttendancee, Utils.sdfDateTimeToSend.format(bookingAttendancee.getCheck_in_time()));
                                        } else {
                                            bookingAttendancee.setIs_synced(0);
                                        }
                                        bookingAttendancee.save();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    MsgWrapper.showSnackBar(myToolbar, getString(R.string.already_finished));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system picker for any openable file type; the chosen URI arrives in
     * onActivityResult under REQUEST_UPLOAD_ATTACHMENTS.
     */
    private void openSelectFile() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_UPLOAD_ATTACHMENTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so other screens can call it. The access-request dialog gets the booking id and is
     * shown on sLastActivity's fragment manager, and only while online.
     */
    public static void handleAccessRequest(int bookingID) {
        if (MainApplication.isConnected) {
            try {
                DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                Bundle bundle = new Bundle();
                bundle.putInt("booking_id", bookingID);
                dialogAccessRequestConfirm.setArguments(bundle);
                dialogAccessRequestConfirm.setArguments(bundle);
                dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(),
                        "AccessRequestConfirm");
            } catch (Exception e) {
                e.printStackTrace();

            }
        } else {
            MsgWrapper.MsgInternetIsOfflineRequestAccess();
        }
    }

    /**
     * Starts the offline sync task only while connected; any failure to start it is only logged.
     */
    private void runSendOfflineAsyncTask() {
        try {
            if (MainApplication.isConnected) {
                SendOfflineAsyncTask sendOfflineAsyncTask = new SendOfflineAsyncTask();
                sendOfflineAsyncTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the change-status flow finishes. It closes the menu's change-status dialog and
     * clears the guard, then sets backFromChangeStatus so updateNeeded shows the dialog regardless
     * of the user's setting.
     */
    @Override
    public void okLister() {
        if (changeStatusDialogFragment != null) {
            changeStatusDialogFragment.dismissAllowingStateLoss();
        }
        isUpdateNeedDialogShow = false;
        backFromChangeStatus = true;
        updateNeeded();
    }


}
