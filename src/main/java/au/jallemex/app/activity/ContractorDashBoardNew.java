package au.jallemex.app.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.controller.Controller;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.dialog.newbooking.MissingAddressForNewBookingDialog;
import au.jallemex.app.interfaces.BookingUnavailable;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.GetDataByCount;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The contractor's home screen: the bookings and unavailable times of the selected day (today).
 * A booking opens its details. On the first visit after log-in it starts the download of the
 * remaining booking pages; it asks for the changed contractor agreement to be signed when the
 * server flagged it. "New booking" opens a field worker's new booking at its address.
 */
public class ContractorDashBoardNew extends BaseActivity {
    /**
     * The bottom bar; dialogs shown on the dashboard anchor their snackbars on it.
     */
    public LinearLayout toolbarBottom;
    private TextView tvSelectedDate;
    private ListView lvBookings;
    private final Date selectedDate = new Date();
    private List<BookingUnavailable> dayItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contractor_dash_board_new);
        toolbarBottom = findViewById(R.id.ll_toolbar_bottom);
        tvSelectedDate = findViewById(R.id.tv_selected_date);
        lvBookings = findViewById(R.id.lv_day_bookings);
        lvBookings.setEmptyView(findViewById(R.id.tv_no_bookings));

        lvBookings.setOnItemClickListener((parent, view, position, id) -> {
            BookingUnavailable item = dayItems.get(position);
            if (item instanceof BookingDashboard && ((BookingDashboard) item).getBooking() != null) {
                Intent intent = new Intent(ContractorDashBoardNew.this, BookingDetailesActivityNew.class);
                intent.putExtra("bookingID", ((BookingDashboard) item).getBooking().getId());
                startActivity(intent);
            }
        });

        // A new booking starts with its address; the dialog then opens the services.
        findViewById(R.id.tv_new_booking).setOnClickListener(v ->
                MissingAddressForNewBookingDialog.getInstance(0, 0, null, null, "fieldworker_make_booking_location_page_first_address")
                        .show(getSupportFragmentManager(), "MissingAddressForNewBookingDialog"));

        if (!getIntent().getBooleanExtra("notFirstVisit", true)) {
            GetDataByCount.runService(this);
        }
        prepareStartJobAlarm();

        if (getSharedPreferences("contractor_agreement_change", MODE_PRIVATE).getBoolean("is_contractor_agreement_changed", false)) {
            startActivity(new Intent(this, SignNewContractActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSelectedDate();
    }

    /**
     * Reloads the selected day's bookings and unavailable times from the database.
     */
    public void refreshSelectedDate() {
        tvSelectedDate.setText(MainApplication.sdfDateFormat.format(selectedDate));
        List<BookingUnavailable> allItems = new ArrayList<>(Controller.allBookingsAndUnavailables(selectedDate, false));
        List<BookingUnavailable> shownItems = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (BookingUnavailable item : allItems) {
            String time = MainApplication.sdfTimeFormat.format(item.getStartDateBU());
            if (item instanceof BookingDashboard && ((BookingDashboard) item).getBooking() != null) {
                rows.add(time + "  #" + ((BookingDashboard) item).getBooking().getBooking_num());
                shownItems.add(item);
            } else if (item instanceof Unavailable) {
                rows.add(time + "  " + getString(R.string.dashboard_unavailable));
                shownItems.add(item);
            }
        }
        dayItems = shownItems;
        lvBookings.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Arms the start-job reminder (StartJobAlarmReceiver) for each of today's visits the
     * contractor has arrived at (job status 3). The receiver itself checks again when it fires
     * and ends the chain once the visit no longer qualifies.
     */
    public static void prepareStartJobAlarm() {
        try {
            List<BookingMultipleDays> visits = BookingMultipleDays.getTodayDatesWithAction();
            for (BookingMultipleDays visit : visits) {
                if (visit.getScheduled_visit_job_status() == 3 && visit.getBooking() != null) {
                    StartJobAlarmReceiver receiver = new StartJobAlarmReceiver();
                    receiver.setAlarm(MainApplication.getContext(), receiver.DEFAULT_REMIND_PERIOD, visit.getBooking().getId(), visit);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Run when all booking pages are downloaded. There is no receiver for an
     * accept/decline reminder, so this arms the reminders that do exist for the downloaded
     * visits: the start-job alarms.
     */
    public static void prepareAcceptDeclineAlarm() {
        prepareStartJobAlarm();
    }

    /**
     * True when exact alarms may be set. From Android 12 the user grants this in the system
     * settings; without it the settings page is opened and false is returned.
     */
    public static boolean checkAndRequestExactAlarmPermission(AlarmManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (manager != null && manager.canScheduleExactAlarms())) {
            return true;
        }
        Context context = MainApplication.getContext();
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return false;
    }
}
