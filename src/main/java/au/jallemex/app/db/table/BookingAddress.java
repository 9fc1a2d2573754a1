/*
 * Maps one row of the booking_address table through ORMLite and holds a booking's address fields,
 * including coordinates and a customer address reference. Its row key is not the id field but a
 * composite string that only add builds, from the linked booking's id and the address slot id,
 * before writing the row with createOrUpdate. getAddressLine joins the street parts into one
 * display string.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * An address of a booking (the second and third addresses have ids 2 and 3), or one being chosen for a new booking.
 */
@DatabaseTable(tableName = "booking_address")
public class BookingAddress implements Serializable {

    // The row key: booking id and address id (see add).
    @DatabaseField(id = true)
    private String address_key;

    /**
     * The slot number within the booking, and part of the key built in add, so two addresses of
     * one booking with the same id end up in one row.
     */
    @DatabaseField
    private int id;

    /**
     * Stored as the booking_id column; without foreignAutoRefresh a loaded address holds a Booking
     * with only its id filled, which is all add reads for the key.
     */
    @DatabaseField(foreign = true, columnName = "booking_id")
    private Booking booking;

    @DatabaseField
    private String unit_lot_number;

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
    private String country_code;

    /**
     * Latitude and longitude in degrees; an address never given coordinates keeps 0 for both.
     */
    @DatabaseField
    private double lat;

    @DatabaseField
    private double lon;

    @DatabaseField
    private int customer_address_id;

    @DatabaseField
    private String marker_label;

    @DatabaseField
    private int property_type_id;

    @DatabaseField
    private String address_details;

    @DatabaseField
    private String po_box;

    @DatabaseField
    private String booking_address;

    public BookingAddress() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    public void setUnit_lot_number(String unit_lot_number) {
        this.unit_lot_number = unit_lot_number;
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

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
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

    public int getCustomer_address_id() {
        return customer_address_id;
    }

    public void setCustomer_address_id(int customer_address_id) {
        this.customer_address_id = customer_address_id;
    }

    public String getMarker_label() {
        return marker_label;
    }

    public void setMarker_label(String marker_label) {
        this.marker_label = marker_label;
    }

    public int getProperty_type_id() {
        return property_type_id;
    }

    public void setProperty_type_id(int property_type_id) {
        this.property_type_id = property_type_id;
    }

    public String getAddress_details() {
        return address_details;
    }

    public void setAddress_details(String address_details) {
        this.address_details = address_details;
    }

    public String getPo_box() {
        return po_box;
    }

    public void setPo_box(String po_box) {
        this.po_box = po_box;
    }

    public String getBooking_address() {
        return booking_address;
    }

    public void setBooking_address(String booking_address) {
        this.booking_address = booking_address;
    }

    /**
     * Returns the same field as getCountry_code.
     */
    public String getCountryCode() {
        return country_code;
    }

    /**
     * The address on one line: unit, street number, street, suburb, state and postcode, those that
     * are set, separated by spaces.
     */
    public String getAddressLine() {
        StringBuilder line = new StringBuilder();
        // The country code and PO box are left out of the line.
        for (String part : new String[]{unit_lot_number, street_number, street_address, suburb, state, postcode}) {
            // Null, empty and blank parts are skipped and kept parts are trimmed, so unit null,
            // number "12", street "Main St", suburb " Carlton ", state "VIC", postcode "3053"
            // gives "12 Main St Carlton VIC 3053".
            if (part != null && !part.trim().isEmpty()) {
                // A space goes only between parts, never before the first, so an address with no
                // parts set gives an empty string.
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(part.trim());
            }
        }
        return line.toString();
    }

    /**
     * Stores the address; the key is its booking (0 for a booking being made) and its id (its slot:
     * 2 and 3 are the second and third address).
     */
    public static void add(BookingAddress bookingAddress) {
        try {
            // The key is the booking id, an underscore, then the slot id: booking 57 with slot 2
            // gives "57_2", and with no booking linked it is "0_2". The key is rebuilt on each
            // call, so changing the booking or slot before calling add writes a new row and leaves
            // the old one in place.
            bookingAddress.address_key = (bookingAddress.booking != null ? bookingAddress.booking.getId() : 0) + "_" + bookingAddress.id;
            // createOrUpdate inserts when no row has this key and otherwise overwrites that row
            // with every field of this object.
            MainApplication.bookingAddressDao.createOrUpdate(bookingAddress);
        } catch (SQLException e) {
            // A database failure is only logged; the caller gets no error and cannot tell that the
            // address was not stored.
            Log.e("BookingAddress", "add", e);
        }
    }
}
