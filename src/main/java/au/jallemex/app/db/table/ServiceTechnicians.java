/*
 * Records which users are assigned to which service of which booking, one row per pairing, with
 * plain int columns and no foreign links. Both static checks read the logged-in user from
 * MainApplication.getLoginUser and count the rows that match it. They answer false when nobody is
 * logged in or the query fails.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/** A field worker assigned to a service of a booking. */
@DatabaseTable(tableName = "ServiceTechnicians")
public class ServiceTechnicians {

    /**
     * The database fills this id on insert, and the class has no setter for it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int booking_id;

    @DatabaseField
    private int booking_service_id;

    @DatabaseField
    private int user_id;

    public ServiceTechnicians() {
    }

    public int getId() {
        return id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public int getBooking_service_id() {
        return booking_service_id;
    }

    public void setBooking_service_id(int booking_service_id) {
        this.booking_service_id = booking_service_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /** Whether the logged-in field worker is assigned to this service of the booking. */
    public static boolean checkIfServiceAssignedToLoggedFieldworker(int bookingId, int bookingServiceId) {
        User user = MainApplication.getLoginUser();
        // With no logged-in user the answer is false and no query runs.
        if (user == null) {
            return false;
        }
        try {
            // All three columns must match. Because the test is countOf() > 0, one matching row or
            // several duplicate rows give the same true.
            return MainApplication.serviceTechniciansDao.queryBuilder().where()
                    .eq("booking_id", bookingId)
                    .and().eq("booking_service_id", bookingServiceId)
                    .and().eq("user_id", user.getUser_id()).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            // A database failure reads as "not assigned", the same as finding no row.
            return false;
        }
    }

    /** Whether the logged-in field worker is assigned to any service of the booking. */
    public static boolean fieldworkerInBooking(int bookingId) {
        User user = MainApplication.getLoginUser();
        if (user == null) {
            return false;
        }
        try {
            // This is the same count without the service column, so an assignment to any service
            // of the booking makes it true.
            return MainApplication.serviceTechniciansDao.queryBuilder().where()
                    .eq("booking_id", bookingId)
                    .and().eq("user_id", user.getUser_id()).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
