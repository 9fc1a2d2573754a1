/*
 * Shows a horizontal calendar with a list of bookings and unavailable periods for the chosen day,
 * and keeps both current as the user selects days, runs a sync or edits unavailable entries.
 * Selecting a day fills selectedDayBookingUnavailable from Controller and rebuilds the list
 * adapter on it. A refresh runs Utils.syncCalendar on a worker thread, and a broadcast receiver,
 * registered in onResume and unregistered in onPause, reloads the list and redraws the month's
 * marks when sync completes. The unavailable add, update and delete callbacks edit Controller's
 * shared lists and the day list in place. Vertical swipes collapse or expand the app bar nested
 * inside the calendar widget.
 */
package au.jallemex.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.CalendarBookingsListAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.controller.Controller;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.horizontalexpcalendar.HorizontalExpCalendar;
import au.jallemex.app.horizontalexpcalendar.common.Config;
import au.jallemex.app.interfaces.BookingUnavailable;
import au.jallemex.app.interfaces.OnAddUnavailableListener;
import au.jallemex.app.interfaces.OnUpdateUnavailableListener;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.view.BottomNavigation;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalendarActivity extends BaseActivity implements OnAddUnavailableListener, OnUpdateUnavailableListener {

    HorizontalExpCalendar widget;
    TextView tvBack;
    RecyclerView rv_list_booking;
    /**
     * Backing list handed to each new CalendarBookingsListAdapter; every change to it in this
     * class is followed by notifyDataSetChanged.
     */
    List<BookingUnavailable> selectedDayBookingUnavailable = new ArrayList<>();
    CalendarBookingsListAdapter mAdapter;
    /**
     * Millisecond time from the launching intent; 0 means none was given, and afterViews then
     * falls back to today.
     */
    long specificTime;
    ProgressBar pbLoading, pb_refresh;
    private final int NAVIGATE_MENU_ON_BOARDING_TYPE = 1;
    TextView taRefresh;
    Toolbar myToolbar;
    BottomNavigation bottomBar;
    View separator;
    /**
     * High starting value so the first collapse check, motionYPrev >= ev.getY(), passes for any
     * touch Y below 10000; reset to this value after each expand.
     */
    private float motionYPrev = 10000;
    /**
     * Written by the app bar offset listener; while false, the scroll listener snaps the booking
     * list back to position 0.
     */
    public static boolean shouldScroll;
    LinearLayout textViewDataNotSynced;
    /**
     * isExpanded tracks which way dispatchTouchEvent last moved the app bar; isFirstTime blocks
     * the expand branch until a collapse has happened once.
     */
    private boolean isExpanded = true;
    private boolean isFirstTime = true;
    /**
     * Passed to the calendar listener setup and to Controller's day query; onCreate assigns it
     * from the logged-in user's flag only when that flag is true.
     */
    private boolean isShowBillingInfo = true;
    LinearLayoutManager linearLayoutManager;
    /**
     * Touch coordinates at ACTION_DOWN (x1, y1) and ACTION_UP (x2, y2), used to classify a gesture
     * as vertical.
     */
    float x1, x2, y1, y2;
    /**
     * Day the list shows; addUnavailable compares against it, and the sync receiver reloads it.
     */
    private Date selectedDate;
    private BroadcastReceiver syncReceiver;
    TextView sync_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_new);
        widget = findViewById(R.id.activity_calendar_new_calendar);
        tvBack = findViewById(R.id.tv_back);
        myToolbar = findViewById(R.id.my_toolbar);
        bottomBar = findViewById(R.id.bottom_nav);
        separator = findViewById(R.id.activity_calendar_new_separator);
        pb_refresh = findViewById(R.id.pb_refresh);
        taRefresh = findViewById(R.id.ta_refresh);
        rv_list_booking = widget.findViewById(R.id.rv_list_booking);
        pbLoading = widget.findViewById(R.id.pb_loading);
        textViewDataNotSynced = findViewById(R.id.ll_data_not_synced);
        sync_time = findViewById(R.id.sync_time);
        if (getIntent() != null) {
            // getLongExtra returns 0L when the extra is absent, which afterViews reads as "show
            // today".
            specificTime = getIntent().getLongExtra("specificTime", 0L);
        }
        if(MainApplication.getLoginUser()!=null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()){
            isShowBillingInfo = MainApplication.getLoginUser().isShow_billing_info_for_fieldworker();
        }

        // Runs only after every view field above is bound, since afterViews reads them all.
        afterViews();
    }

    public void afterViews() {
        // configure toolbar
        setSupportActionBar(myToolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        tvBack.setText(R.string.calender);
        initCollapsingToolbar();
        // Called here, before onResume records this activity in MainApplication.sLastActivity; if
        // no activity is recorded yet, the label stays unchanged.
        changeLastUpdateTime();
        linearLayoutManager = new LinearLayoutManager(CalendarActivity.this);
        rv_list_booking.setLayoutManager(linearLayoutManager);
        rv_list_booking.setHasFixedSize(true);
        rv_list_booking.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Keeps the list pinned to its top until the app bar is fully collapsed, so the
                // list does not scroll under a partly open calendar.
                if (!shouldScroll) {
                    rv_list_booking.getLayoutManager().scrollToPosition(0);
                }
            }
        });
        widget.setHorizontalExpCalListener(isShowBillingInfo, new HorizontalExpCalendar.HorizontalExpCalListener() {
            @Override
            public void onCalendarScroll(org.joda.time.DateTime date) {

                // Converts the joda date to the date4j type at midnight; joda's getMonthOfYear is
                // 1-based and is passed unchanged.
                au.jallemex.app.hirondelle.date4j.DateTime dateTime = new au.jallemex.app.hirondelle.date4j.DateTime(date.getYear(), date.getMonthOfYear() , date.getDayOfMonth(), 0, 0, 0, 0);
                widget.renderCustomMarks(dateTime);
            }

            @Override
            public void onDateSelected(org.joda.time.DateTime date) {
                // Stored before loading so the adapter and later reloads from the sync receiver
                // use the same day.
                selectedDate = date.toDate();
                Log.d("xxxxxxxxxxxxxxxxxxxxx", "onDateSelected: getBookingAndAvilableList");
                getBookingAndAvilableList(date.toDate());

            }

            @Override
            public void onChangeViewPager(Config.ViewPagerType viewType) {

            }
        });

        TextView tvMenu = findViewById(R.id.tv_menu);
        IconTextView taSearch = findViewById(R.id.ta_search);

        taRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner replaces the refresh icon; it is hidden by the sync receiver on
                // completion or by updateCalendar if the sync throws.
                MsgWrapper.showRingProgress(pb_refresh, taRefresh);
                updateCalendar();
            }
        });


        tvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(v.getContext(), ContractorDashBoardNew.class));
                    CalendarActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        taSearch.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), SearchActivity.class));
            }
        });


        // Launched for a specific time: that day becomes selectedDate and is selected in the
        // widget, and no refresh is started here.
        if (specificTime != 0) {
            final Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(specificTime);
            selectedDate = startCal.getTime();

            // Calendar.MONTH is 0-based and joda expects 1-12, hence the +1: a March time gives 2,
            // which becomes 3. The zero time fields give midnight of that day.
            org.joda.time.DateTime dateTime = new org.joda.time.DateTime(startCal.get(Calendar.YEAR),
                    startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DATE), 00, 00, 00, 00);
            widget.setDateSelected(dateTime);

        } else {
            // With no specific time, today's list loads at once and performClick runs the refresh
            // listener, showing the spinner and starting a background sync.
            selectedDate = new Date();
            getBookingAndAvilableList(selectedDate);
            taRefresh.performClick();
        }
    }

    private void iniSyncReceiver() {
        syncReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the sync-completed action is handled; the filter below registers that
                // single action.
                if (getString(R.string.sync_completed_receiver).equals(intent.getAction())) {
                    changeLastUpdateTime();
                    // UI work is posted only when the recorded last activity is a
                    // CalendarActivity.
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CalendarActivity) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    MsgWrapper.dismissRingProgress(pb_refresh, taRefresh);
                                    // Marks are redrawn from the first day of the month held in
                                    // Config.selectionDate, so the whole visible month picks up
                                    // the synced data.
                                    au.jallemex.app.hirondelle.date4j.DateTime dateTime = new au.jallemex.app.hirondelle.date4j.DateTime(Config.selectionDate.getYear(), Config.selectionDate.getMonthOfYear(), 1, 0, 0, 0, 0);
                                    widget.renderCustomMarks(dateTime);
                                    Log.d("xxxxxxxxxxxxxxxxxxxxx", "iniSyncReceiver: getBookingAndAvilableList");
                                    getBookingAndAvilableList(selectedDate);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        });

                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(getString(R.string.sync_completed_receiver));
        // The RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED flags exist from API 33, so older
        // versions use the overload without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // UPSIDE_DOWN_CAKE and later: exported
            registerReceiver(syncReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            // JUST TIRAMISU
            registerReceiver(syncReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // before Tiramisu
            registerReceiver(syncReceiver, intentFilter);
        }
    }

    /**
     * Posts to the UI thread of the recorded last activity, so it can be called off the main
     * thread; on any exception the label is set to an empty string and the exception is recorded.
     */
    public void changeLastUpdateTime() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        String last_sync_time = getString(R.string.last_update) + Utils.changeLastUpdateTime();
                        sync_time.setText(last_sync_time);
                        Log.d("changeLastUpdateTime", "change last update time completed!!!!!!!!!!!!!");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        String last_sync_time = "";
                        sync_time.setText(last_sync_time);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver and the worker threads check this reference before posting UI work.
        MainApplication.sLastActivity = this;
        bottomBar.setSelectedItem();
        // A new receiver is created and registered on every resume, matched by the unregister in
        // onPause.
        iniSyncReceiver();
        // The not-synced banner shows while the GetDataByCount service is running and hides
        // otherwise, checked once per resume.
        if (Utils.isMyServiceRunning(GetDataByCount.class)) {
            textViewDataNotSynced.setVisibility(View.VISIBLE);
        } else {
            textViewDataNotSynced.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button closes this screen; the call still falls through to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initCollapsingToolbar() {
        try {
            // Walks the calendar widget's view tree: its first child must be a ViewGroup whose
            // second child is a CoordinatorLayout, whose first child is cast to AppBarLayout. Any
            // other layout skips the setup, and a failed cast is caught and recorded.
            if (widget.getChildAt(0) instanceof ViewGroup) {
                ViewGroup childView = (ViewGroup) widget.getChildAt(0);
                if (childView.getChildAt(1) instanceof CoordinatorLayout) {

                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) childView.getChildAt(1);
                    AppBarLayout appBarLayout = (AppBarLayout) coordinatorLayout.getChildAt(0);
                    appBarLayout.setExpanded(true);
                    appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                    boolean isShow = false;
                    int scrollRange = -1;

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // True only when fully collapsed: with a total range of 300, an offset of
                        // -300 gives true and -150 gives false.
                        shouldScroll = ((appBarLayout.getTotalScrollRange() == (Math.abs(verticalOffset))));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The range is captured on the first offset change and reused;
                                // isShow turns true at half of it, so with a range of 300 an
                                // offset of -150 sets it.
                                if (scrollRange == -1) {
                                    scrollRange = appBarLayout.getTotalScrollRange();
                                }
                                if (Math.abs(verticalOffset) >= Math.abs((int) (scrollRange / 2))) {
                                    isShow = true;
                                } else if (isShow) {
                                    isShow = false;
                                }
                            }
                        });
                    }
                });
                }

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Handles each touch before the views do, to collapse or expand the calendar's app bar on
     * vertical swipes.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            x1 = ev.getX();
            y1 = ev.getY();

        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            x2 = ev.getX();
            y2 = ev.getY();
            float deltaX = x2 - x1;
            float deltaY = y2 - y1;

            // Vertical gesture test: down at (100, 500) and up at (110, 300) gives deltaX 10 and
            // deltaY -200, so |deltaX| < 40 and |deltaY| > 20 pass. The second clause also accepts
            // a larger sideways move when deltaY exceeds deltaX.
            if ((Math.abs(deltaX) < 40 && Math.abs(deltaY) > 20) || (Math.abs(deltaY) > 20 && deltaY > deltaX)) {

                if (widget.getChildAt(0) instanceof ViewGroup) {
                    ViewGroup childView = (ViewGroup) widget.getChildAt(0);
                    if (childView.getChildAt(1) instanceof CoordinatorLayout) {

                        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) childView.getChildAt(1);

                        AppBarLayout appBarLayout = (AppBarLayout) coordinatorLayout.getChildAt(0);
                        appBarLayout.setEnabled(true);
                        // The app bar's Y is 0 when expanded and negative when collapsed, so
                        // offsetValue / totalRange is the collapsed fraction. A range of 0 gives
                        // NaN or Infinity, so neither threshold comparison below holds true.
                        float offsetValue = Math.abs(appBarLayout.getY());
                        float totalRange = appBarLayout.getTotalScrollRange();
                        int state = 0;
                        // Collapse branch: the release point is at or above the last recorded Y,
                        // the bar was last expanded and the list's first item is fully visible. b
                        // is true only when the bar is within 0.1% of fully open, so a Y of 0 with
                        // range 300 gives setExpanded(true) and a Y of -150 gives
                        // setExpanded(false).
                        if (motionYPrev >= ev.getY() && isExpanded && (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0)) {
                            state = 1;
                            boolean b = offsetValue / totalRange <= .001f;
                            isExpanded = false;
                            appBarLayout.setExpanded(b, true);
                            isFirstTime = false;
                        } else if (!isFirstTime) {
                            if (!isExpanded && (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0)) {
                                state = 2;
                                boolean b = offsetValue / totalRange > .01f;
                                isExpanded = true;
                                appBarLayout.setExpanded(b, true);

                            }
                        }

                        // States 0 and 1 store the release Y for the next comparison; state 2
                        // restores the 10000 start value so the next swipe can collapse again.
                        if (state == 0) {
                            motionYPrev = ev.getY();
                        } else if (state == 1) {
                            motionYPrev = ev.getY();
                        } else if (state == 2) {
                            motionYPrev = 10000;
                        }


                    }
                }

            } else {
                // A gesture that is not vertical disables both the app bar and the calendar
                // widget.
                if (widget.getChildAt(0) instanceof ViewGroup) {
                    ViewGroup childView = (ViewGroup) widget.getChildAt(0);
                    if (childView.getChildAt(1) instanceof CoordinatorLayout) {
                        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) childView.getChildAt(1);
                        AppBarLayout appBarLayout = (AppBarLayout) coordinatorLayout.getChildAt(0);
                        appBarLayout.setEnabled(false);

                    }
                }
                widget.setEnabled(false);
            }
        }
        // The event always continues to the superclass, so child views still receive every touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Saves unavailable entries on a worker thread, only when MainApplication reports a
     * connection, then redraws the month's marks on the UI thread.
     */
    public void syncUnavailable() {

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        HelloActivity.saveUnavailable();
                        // refresh the calendar marks for the selected month
                        if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CalendarActivity) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        au.jallemex.app.hirondelle.date4j.DateTime dateTime = new au.jallemex.app.hirondelle.date4j.DateTime(Config.selectionDate.getYear(), Config.selectionDate.getMonthOfYear(), 1, 0, 0, 0, 0);
                                        // The widget is checked for null here because this runs
                                        // later, posted from the worker thread.
                                        if (widget != null) {
                                            widget.renderCustomMarks(dateTime);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                        }
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The sync runs off the main thread. On success the spinner is left for the sync-completed
     * receiver to dismiss; on failure it is dismissed here, if this screen is still the recorded
     * last activity.
     */
    public void updateCalendar() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Utils.syncCalendar();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof CalendarActivity) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    MsgWrapper.dismissRingProgress(pb_refresh, taRefresh);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    }
                }
            }
        }).start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void addUnavailable(Unavailable unavailable) {
        try {
            insertAscending(unavailable, Controller.getBookingsAndUnavailables());

            // Both dates are cut to midnight so compareTo equals 0 exactly when they fall on the
            // same calendar day, whatever their times.
            Calendar unavailableDate = Calendar.getInstance();
            unavailableDate.setTime(unavailable.getStartDate());
            unavailableDate.set(Calendar.HOUR_OF_DAY, 0);
            unavailableDate.set(Calendar.MINUTE, 0);
            unavailableDate.set(Calendar.SECOND, 0);
            unavailableDate.set(Calendar.MILLISECOND, 0);

            Calendar startDate = Calendar.getInstance();
            startDate.setTime(selectedDate);
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);
            if (startDate.compareTo(unavailableDate) == 0) {
                insertAscending(unavailable, selectedDayBookingUnavailable);
                mAdapter.notifyDataSetChanged();
                // Printing and parsing with a day-only pattern drops the time parts: a start on
                // the 3rd at 09:00 and an end on the 5th at 17:00 become the 3rd and the 5th.
                DateTimeFormatter simpleDateFormat = DateTimeFormat.forPattern("dd-MMM-yyyy").withLocale(Locale.ENGLISH);

                String startDateStr = simpleDateFormat.print(unavailable.getStartDate().getTime());
                String endDateStr = simpleDateFormat.print(unavailable.getEndDate().getTime());
                LocalDate startDate1 = LocalDate.parse(startDateStr, DateTimeFormat.forPattern("dd-MMM-yyyy"));
                LocalDate endDate1 = LocalDate.parse(endDateStr, DateTimeFormat.forPattern("dd-MMM-yyyy"));

                LocalDate start = startDate1;
                LocalDate end = endDate1;
                // Marks every day from start to end inclusive, 3, 4 and 5 in the example above; if
                // the widget is null the loop stops.
                while (!start.isAfter(end)) {
                    if (widget != null) {
                        widget.addMarks(start.toDate());
                        start = start.plusDays(1);

                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


    }

    /**
     * Expects data sorted by start ascending and keeps it so: the entry goes before the first
     * element whose start is equal or later. With starts [09:00, 11:00], a 10:00 entry lands at
     * index 1; an empty list or a latest start appends.
     */
    public void insertAscending(Unavailable unavailable, List<BookingUnavailable> data) {
        boolean posIdentified = false;
        for (int i = 0; i < data.size(); i++) {

            if (data.get(i).getStartDateBU().compareTo(unavailable.getStartDate()) >= 0) {
                data.add(i, unavailable);
                posIdentified = true;
                break;
            }
        }
        if (!posIdentified) {
            data.add(unavailable);
        }

    }

    @Override
    public synchronized void updateUnavailable(Unavailable unavailable) {

        try {
            for (int i = 0; i < Controller.allBookingsAndUnavailables().size(); i++) {
                if (Controller.allBookingsAndUnavailables().get(i) instanceof Unavailable) {
                    if (((Unavailable) Controller.allBookingsAndUnavailables().get(i)).getUnavailable_event_id().equals(unavailable.getUnavailable_event_id())) {
                        // remove(Object) removes the first element equal to the one fetched at i,
                        // and the break means at most one entry per list is removed.
                        Controller.allBookingsAndUnavailables().remove(Controller.allBookingsAndUnavailables().get(i));
                        break;
                    }
                }

            }
            for (int i = 0; i < selectedDayBookingUnavailable.size(); i++) {
                if (selectedDayBookingUnavailable.get(i) instanceof Unavailable) {
                    if (((Unavailable) selectedDayBookingUnavailable.get(i)).getUnavailable_event_id().equals(unavailable.getUnavailable_event_id())) {
                        selectedDayBookingUnavailable.remove(selectedDayBookingUnavailable.get(i));
                        break;
                    }
                }

            }
            for (int i = 0; i < Controller.getBookingsAndUnavailables().size(); i++) {
                if (Controller.getBookingsAndUnavailables().get(i) instanceof Unavailable) {
                    if (((Unavailable) Controller.getBookingsAndUnavailables().get(i)).getUnavailable_event_id().equals(unavailable.getUnavailable_event_id())) {
                        Controller.getBookingsAndUnavailables().remove(Controller.getBookingsAndUnavailables().get(i));
                        break;
                    }
                }

            }
            insertAscending(unavailable, selectedDayBookingUnavailable);
            insertAscending(unavailable, Controller.getBookingsAndUnavailables());

            mAdapter.notifyDataSetChanged();
            // Marks are redrawn for the whole month held in Config.selectionDate, since the
            // updated dates may differ from the old ones.
            au.jallemex.app.hirondelle.date4j.DateTime dateTime = new au.jallemex.app.hirondelle.date4j.DateTime(Config.selectionDate.getYear(), Config.selectionDate.getMonthOfYear()  , 1, 0, 0, 0, 0);
            widget.renderCustomMarks(dateTime);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    @Override
    public synchronized void deleteUnavailable(Unavailable unavailable) {

        try {
            for (int i = 0; i < Controller.allBookingsAndUnavailables().size(); i++) {
                if (Controller.allBookingsAndUnavailables().get(i) instanceof Unavailable) {
                    Unavailable unAvailable = (Unavailable) Controller.allBookingsAndUnavailables().get(i);
                    // The compared id starts at 0 and takes the entry's event id only when
                    // getUnavailableEventId() is null. An entry with a null getUnavailableEventId
                    // and an event id of 42 matches a deleted id of 42; an entry with a non-null
                    // value is compared as 0.
                    Integer unAvailableId = 0;
                    Integer deletedId = unavailable.getUnavailable_event_id();
                    if (unAvailable.getUnavailableEventId() == null) {
                        unAvailableId = unAvailable.getUnavailable_event_id();
                    }
                    if (unAvailableId.equals(deletedId)) {
                        Controller.allBookingsAndUnavailables().remove(Controller.allBookingsAndUnavailables().get(i));
                        break;
                    }
                }
            }
            for (int i = 0; i < selectedDayBookingUnavailable.size(); i++) {
                if (selectedDayBookingUnavailable.get(i) instanceof Unavailable) {
                    Unavailable unAvailable = (Unavailable) selectedDayBookingUnavailable.get(i);
                    Integer unAvailableId = 0;
                    Integer deletedId = unavailable.getUnavailable_event_id();
                    if (unAvailable.getUnavailableEventId() == null) {
                        unAvailableId = unAvailable.getUnavailable_event_id();
                    }
                    if (unAvailableId.equals(deletedId)) {
                        selectedDayBookingUnavailable.remove(selectedDayBookingUnavailable.get(i));
                        break;
                    }
                }
            }
            for (int i = 0; i < Controller.getBookingsAndUnavailables().size(); i++) {
                if (Controller.getBookingsAndUnavailables().get(i) instanceof Unavailable) {
                    Unavailable unAvailable = (Unavailable) Controller.getBookingsAndUnavailables().get(i);
                    Integer unAvailableId = 0;
                    Integer deletedId = unavailable.getUnavailable_event_id();
                    if (unAvailable.getUnavailableEventId() == null) {
                        unAvailableId = unAvailable.getUnavailable_event_id();
                    }
                    if (unAvailableId.equals(deletedId)) {
                        Controller.getBookingsAndUnavailables().remove(Controller.getBookingsAndUnavailables().get(i));
                        break;
                    }
                }
            }

            mAdapter.notifyDataSetChanged();
            widget.removeMarks(unavailable.getStartDate());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Clears the shared day list and refills it from Controller for the given day, then builds a
     * new adapter around it. Without the clear, rows from the previous day would stay in the list.
     */
    private void getBookingAndAvilableList(Date today) {

        try {
            pbLoading.setVisibility(View.VISIBLE);
            // A fresh view pool drops row views cached for the previous day's items.
            rv_list_booking.setRecycledViewPool(new RecyclerView.RecycledViewPool());
            rv_list_booking.invalidate();

            selectedDayBookingUnavailable.clear();
            List<BookingUnavailable> dayList = Controller.allBookingsAndUnavailables(today, isShowBillingInfo);
            selectedDayBookingUnavailable.addAll(dayList);

            // When already on the main thread, runOnUiThread runs this at once, so the list is
            // filled before the adapter is built.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pbLoading.setVisibility(View.GONE);

                        // The view cache is sized to the row count so every row of the day stays
                        // cached.
                        rv_list_booking.setItemViewCacheSize(selectedDayBookingUnavailable.size());

                        // The adapter gets the selectedDate field, not the today parameter;
                        // callers set the field first or pass it directly.
                        mAdapter = new CalendarBookingsListAdapter(CalendarActivity.this, selectedDayBookingUnavailable, selectedDate);
                        rv_list_booking.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }


    @Override
    public void onDestroy() {
        // An exception from the superclass's onDestroy is caught and logged.
        try {
            super.onDestroy();

        } catch (final Exception e) {
            Log.e("Map Exception", "Exception on Map onDestroy()");
        }
    }
}
