package au.jallemex.app.fragment.bookingdetials;

import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.BookingDetailsFormDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeDateTimeScheduleDetailsDialog;

/**
 * The Schedule tab: the booking's visits with their times and status. Workers other than
 * subworkers can change a visit's time (tap it) and add the next visit.
 */
public class ScheduleFragment extends BookingDetailsTabFragment {

    public static ScheduleFragment newInstance(int bookingId) {
        return withBooking(new ScheduleFragment(), bookingId);
    }

    @Override
    protected void draw() {
        ArrayList<BookingMultipleDays> visits = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        if (booking.getBookingMultipleDays() != null) {
            for (BookingMultipleDays visit : booking.getBookingMultipleDays()) {
                if (visit.is_deleted() || visit.getDateStart() == null) {
                    continue;
                }
                visits.add(visit);
                rows.add(BookingDetailsFormDialog.DATE_TIME.format(visit.getDateStart())
                        + (visit.getDateEnd() != null ? " - " + BookingDetailsFormDialog.DATE_TIME.format(visit.getDateEnd()) : "")
                        + "  " + text(visit.getVisit_status()));
            }
        }
        tv_info.setText(visits.isEmpty() ? getString(R.string.no_visits) : "");
        lv_items.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, rows));
        lv_items.setVisibility(View.VISIBLE);
        boolean canEdit = MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker");
        lv_items.setOnItemClickListener(!canEdit ? null : (parent, view, position, id) ->
                ChangeDateTimeScheduleDetailsDialog.newInstance(visits.get(position).getId(), visits.get(position).is_base(), bookingId, null)
                        .show(getParentFragmentManager(), "ChangeDateTime"));
        tv_action.setText(R.string.add_next_visit);
        tv_action.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        tv_action.setOnClickListener(v -> AddNextScheduleVisitDialog.newInstance(booking).show(getParentFragmentManager(), "NextSchedule"));
    }

    public void refreshSchedule(Booking localBooking) {
        refreshBooking(localBooking);
    }
}
