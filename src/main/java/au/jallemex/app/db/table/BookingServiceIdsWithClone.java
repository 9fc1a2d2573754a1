/*
 * A database row, mapped with ORMLite, that ties one BookingMultipleDays visit to a service id and
 * a clone number. Rows are filled through the setters and can be removed in bulk for a visit with
 * deleteForVisit.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A service (id and clone number) that a visit covers.
 */
@DatabaseTable(tableName = "booking_service_ids_with_clone")
public class BookingServiceIdsWithClone implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Because this is a foreign field, ORMLite stores only the visit's id in visit_row_id. There
     * is no getter, so this class only writes the link.
     */
    @DatabaseField(foreign = true, columnName = "visit_row_id")
    private BookingMultipleDays bookingMultipleDays;

    @DatabaseField
    private int service_id;

    @DatabaseField
    private int clone;

    public BookingServiceIdsWithClone() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBookingMultipleDays(BookingMultipleDays bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    /**
     * Package-private, so it can only be called from this package. The "visit_row_id" string must
     * match the columnName on the foreign field above, or the delete would filter on the wrong
     * column. Any SQLException goes to the caller.
     */
    static void deleteForVisit(BookingMultipleDays visit) throws SQLException {
        Booking.deleteWhere(MainApplication.bookingServiceIdsWithCloneDao.deleteBuilder(), "visit_row_id", visit);
    }
}
