package au.jallemex.app.interfaces;

import java.util.Date;

/**
 * An entry of the calendar list: a booking, an unavailable time or an estimate. The list is
 * sorted by the start date.
 */
public interface BookingUnavailable {
    Date getStartDateBU();
}
