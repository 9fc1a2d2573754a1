/*
 * Lists the booking's active visits in the shared frame and wires the actions on them. draw builds
 * the visits and their text rows as two lists side by side. That way a list position picks the
 * same visit for both the row tap and the travel-charges link. Whether the user may edit is worked
 * out on each draw from the logged-in user's role. A saved travel charge rereads the booking and
 * redraws through refreshBooking.
 */
package au.jallemex.app.fragment.bookingdetials;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.BookingDetailsFormDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeDateTimeScheduleDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.UpdateTravelChargesDialog;
import au.jallemex.app.interfaces.GeneralCallback;

/**
 * The Schedule tab: the booking's visits with their times and status. Workers other than
 * subworkers can change a visit's time (tap it) and add the next visit. Each visit's travel
 * charges open from its row.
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
                // Deleted visits and visits without a start are left out of both lists, so the
                // indices stay aligned.
                if (visit.is_deleted() || visit.getDateStart() == null) {
                    continue;
                }
                visits.add(visit);
                // A row reads the start, then " - " and the end when there is one, then two spaces
                // and the visit status.
                rows.add(BookingDetailsFormDialog.DATE_TIME.format(visit.getDateStart())
                        + (visit.getDateEnd() != null ? " - " + BookingDetailsFormDialog.DATE_TIME.format(visit.getDateEnd()) : "")
                        + "  " + text(visit.getVisit_status()));
            }
        }
        // The info text is cleared when there are visits, so an earlier message does not linger.
        tv_info.setText(visits.isEmpty() ? getString(R.string.no_visits) : "");
        lv_items.setAdapter(new ArrayAdapter<String>(requireActivity(), R.layout.item_schedule_visit, R.id.tv_visit, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The link is set again on each call because rows are recycled; otherwise a reused
                // row would open an earlier position's visit.
                View row = super.getView(position, convertView, parent);
                row.findViewById(R.id.tv_travel_charges).setOnClickListener(v -> travelCharges(visits.get(position)));
                return row;
            }
        });
        lv_items.setVisibility(View.VISIBLE);
        // Editing is off when no user is logged in, or when the role equals subworker in any
        // letter case.
        boolean canEdit = MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker");
        // A null listener makes row taps do nothing for users who cannot edit.
        lv_items.setOnItemClickListener(!canEdit ? null : (parent, view, position, id) ->
                ChangeDateTimeScheduleDetailsDialog.newInstance(visits.get(position).getId(), visits.get(position).is_base(), bookingId, null)
                        .show(getParentFragmentManager(), "ChangeDateTime"));
        tv_action.setText(R.string.add_next_visit);
        tv_action.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        tv_action.setOnClickListener(v -> AddNextScheduleVisitDialog.newInstance(booking).show(getParentFragmentManager(), "NextSchedule"));
    }

    /** The visit's travel charges; once saved, the booking the server sent back is shown again. */
    private void travelCharges(BookingMultipleDays visit) {
        UpdateTravelChargesDialog.getInstance(bookingId, visit, new GeneralCallback() {
            @Override
            public void onSuccess() {
                // The booking is read again from the database by its id and redrawn; the other two
                // callbacks leave the screen as it is.
                refreshSchedule(Booking.getByID(bookingId));
            }

            @Override
            public void onSuccess(int id) {
            }

            @Override
            public void onFailed() {
            }
        }).show(getParentFragmentManager(), "UpdateTravelChargesDialog");
    }

    public void refreshSchedule(Booking localBooking) {
        refreshBooking(localBooking);
    }
}
