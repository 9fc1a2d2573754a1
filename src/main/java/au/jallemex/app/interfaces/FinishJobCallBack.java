package au.jallemex.app.interfaces;

import java.util.List;

import au.jallemex.app.db.table.BookingService;

/**
 * The finish-job screen opens the service editor for one of the booking's services.
 */
public interface FinishJobCallBack {
    void openEditServices(BookingService model, List<BookingService> list);
}
