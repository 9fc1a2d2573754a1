/*
 * An ORMLite table of places the customer picked: coordinates, address parts and a place id.
 * saveAddressToHistory fills a new object field by field and inserts it through the DAO held on
 * MainApplication. Fields have only getters, so values come from that method or from ORMLite when
 * it reads rows back.
 */
package au.jallemex.customer.db;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/** An address the customer picked for a booking, kept as a history of places. */
@DatabaseTable(tableName = "CustomerPlaceHistory")
public class CustomerPlaceHistory {

    /**
     * The database fills this in when the row is inserted; a new object holds 0 until create runs.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private double lat;

    @DatabaseField
    private double lon;

    @DatabaseField
    private String state;

    @DatabaseField
    private String postcode;

    @DatabaseField
    private String street_number;

    @DatabaseField
    private String street_address;

    @DatabaseField
    private String country_code;

    @DatabaseField
    private String country_name;

    @DatabaseField
    private String suburb;

    @DatabaseField
    private String address;

    @DatabaseField
    private String place_id;

    /**
     * ORMLite builds the rows it reads from the table through this no-argument constructor.
     */
    public CustomerPlaceHistory() {
    }

    public int getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getState() {
        return state;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getStreet_number() {
        return street_number;
    }

    public String getStreet_address() {
        return street_address;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getCountry_name() {
        return country_name;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getAddress() {
        return address;
    }

    public String getPlace_id() {
        return place_id;
    }

    /**
     * Each call inserts a new row; nothing is looked up first, so picking the same place twice
     * stores two rows.
     */
    public static void saveAddressToHistory(double lat, double lon, String state, String postcode, String streetNumber,
                                            String streetAddress, String countryCode, String countryName, String suburb,
                                            String address, String placeId) {
        CustomerPlaceHistory place = new CustomerPlaceHistory();
        place.lat = lat;
        place.lon = lon;
        place.state = state;
        place.postcode = postcode;
        place.street_number = streetNumber;
        place.street_address = streetAddress;
        place.country_code = countryCode;
        place.country_name = countryName;
        place.suburb = suburb;
        place.address = address;
        place.place_id = placeId;
        try {
            // MainApplication's static DAO must be set up before this is called.
            MainApplication.customerPlaceHistoryDao.create(place);
        } catch (SQLException e) {
            // A failed insert is only printed; the caller gets no signal and the place is not
            // kept.
            e.printStackTrace();
        }
    }
}
