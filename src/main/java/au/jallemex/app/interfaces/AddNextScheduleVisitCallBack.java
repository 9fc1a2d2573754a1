package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;

/**
 * Told when a next visit was scheduled for the booking, so the schedule is redrawn.
 */
public interface AddNextScheduleVisitCallBack {
    void refreshSchedule(Booking localBooking);
}
