package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.CustomerContact;

/**
 * Edits made from the booking details screens (services, contacts, booking, visits) report back
 * through this, so the details screen redraws.
 */
public interface BookingDetailsAddEditActionsCallBack {
    void refreshBookingServices();

    void refreshBookingContacts(CustomerContact localCustomerContact);

    void refreshBooking(Booking localBooking);

    void refreshSchedule(BookingMultipleDays visit, Booking localBooking, boolean update);
}
