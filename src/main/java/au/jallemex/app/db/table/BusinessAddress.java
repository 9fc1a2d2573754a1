/*
 * Keeps the business's fixed addresses in a local ORMLite table, keyed by the id the server uses.
 * getAll reads every row, and save copies a BookingAddress into a row and inserts or updates it.
 * delete removes one row by id, and saveBusinessAddress empties the table and writes a new list.
 * Each method catches SQLException and only prints it, so callers never see a database failure. In
 * that case getAll returns an empty list.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A fixed address of the business (office, depot), sent with the log-in. */
@DatabaseTable(tableName = "BusinessAddress")
public class BusinessAddress implements Serializable {

    /**
     * Not generated: the id comes from the server. This is what lets createOrUpdate find the
     * existing row for an edited address.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String street_number;

    @DatabaseField
    private String street_address;

    @DatabaseField
    private String suburb;

    @DatabaseField
    private String postcode;

    @DatabaseField
    private String state;

    @DatabaseField
    private double lat;

    @DatabaseField
    private double lon;

    public BusinessAddress() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStreet_number() {
        return street_number;
    }

    public void setStreet_number(String street_number) {
        this.street_number = street_number;
    }

    public String getStreet_address() {
        return street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /** The stored business addresses; none when they cannot be read. */
    public static List<BusinessAddress> getAll() {
        try {
            return MainApplication.businessAddressDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** Stores the address the server saved (added or edited), under the server's id. */
    public static void save(BookingAddress saved) {
        // Copies the id, street number and name, suburb, postcode, state and coordinates from the
        // BookingAddress. No other value is carried over.
        BusinessAddress businessAddress = new BusinessAddress();
        businessAddress.setId(saved.getId());
        businessAddress.setStreet_number(saved.getStreet_number());
        businessAddress.setStreet_address(saved.getStreet_address());
        businessAddress.setSuburb(saved.getSuburb());
        businessAddress.setPostcode(saved.getPostcode());
        businessAddress.setState(saved.getState());
        businessAddress.setLat(saved.getLat());
        businessAddress.setLon(saved.getLon());
        try {
            // Updates the row when one with this id exists and inserts it otherwise. Saving the
            // same edited address twice therefore leaves a single row.
            MainApplication.businessAddressDao.createOrUpdate(businessAddress);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Drops the stored address the server deleted. */
    public static void delete(int id) {
        try {
            // Deletes by the "id" column. An id with no stored row deletes nothing and raises no
            // error.
            Booking.deleteWhere(MainApplication.businessAddressDao.deleteBuilder(), "id", id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Replaces the stored business addresses with these. */
    public static void saveBusinessAddress(List<BusinessAddress> businessAddresses) {
        try {
            // A delete builder with no where clause removes every row first, so any address
            // missing from the new list is gone afterwards. An empty list leaves the table empty.
            MainApplication.businessAddressDao.deleteBuilder().delete();
            for (BusinessAddress businessAddress : businessAddresses) {
                // Rows are written one by one. If a write fails, the rows written before it stay
                // and the rest are skipped, so the table holds only part of the list.
                MainApplication.businessAddressDao.createOrUpdate(businessAddress);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
