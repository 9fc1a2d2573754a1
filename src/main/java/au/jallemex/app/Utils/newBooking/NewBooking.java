/*
 * Carries the state of one booking while a new-booking flow fills it in page by page. It is a set
 * of plain fields with getters and setters and no checks or logic of its own. Callers share one
 * instance, and each field keeps whatever its setter last stored until another call replaces it.
 */
package au.jallemex.app.Utils.newBooking;

import java.util.ArrayList;
import java.util.List;

import au.jallemex.app.db.table.BookingAddress;

/**
 * The booking being made in a new-booking flow, filled page by page: the booking address (with
 * extra addresses), property type, the customer's contact address, and the ids of the booking
 * being edited. Utils.newBooking holds the field worker's, CustomerUtils.newBooking the customer's.
 */
public class NewBooking {
    // booking address
    private String bookingStreet;
    private String bookingUnitNumber;
    /**
     * Street number and name start as empty strings rather than null, unlike the other address
     * strings, so reading them before any page sets them gives a string and not null.
     */
    private String bookingStreetNumber = "";
    private String bookingStreetName = "";
    private String bookingSubUrb;
    private String bookingPostCode;
    private String bookingState;
    private String bookingExtraDetails;
    private String countryName;
    private String countryCode;
    /**
     * Coordinates start at 0.0 rather than null. Because they are boxed Doubles, a setter can
     * still store null, and a caller that unboxes that value would get a NullPointerException.
     */
    private Double bookingLatitude = 0.0;
    private Double bookingLongitude = 0.0;
    private boolean addressSelected;
    /**
     * Starts as an empty list, so getBookingAddresses returns a non-null list until
     * setBookingAddresses stores something else.
     */
    private List<BookingAddress> bookingAddresses = new ArrayList<>();

    // property type
    private String bookingPropertyType;
    private String bookingPropertyTypeId;
    private String propertyTypeID;

    // customer contact address
    private String unitNumber;
    private String streetNumber;
    private String streetName;
    private String subUrb;
    private String postCode;
    private String contactType;

    // booking being edited
    private int estimate_id;
    private int booking_id;
    private int visit_id;
    private int profile_id;

    public String getBookingStreet() {
        return bookingStreet;
    }

    public void setBookingStreet(String bookingStreet) {
        this.bookingStreet = bookingStreet;
    }

    public String getBookingUnitNumber() {
        return bookingUnitNumber;
    }

    public void setBookingUnitNumber(String bookingUnitNumber) {
        this.bookingUnitNumber = bookingUnitNumber;
    }

    public String getBookingStreetNumber() {
        return bookingStreetNumber;
    }

    public void setBookingStreetNumber(String bookingStreetNumber) {
        this.bookingStreetNumber = bookingStreetNumber;
    }

    public String getBookingStreetName() {
        return bookingStreetName;
    }

    public void setBookingStreetName(String bookingStreetName) {
        this.bookingStreetName = bookingStreetName;
    }

    public String getBookingSubUrb() {
        return bookingSubUrb;
    }

    public void setBookingSubUrb(String bookingSubUrb) {
        this.bookingSubUrb = bookingSubUrb;
    }

    public String getBookingPostCode() {
        return bookingPostCode;
    }

    public void setBookingPostCode(String bookingPostCode) {
        this.bookingPostCode = bookingPostCode;
    }

    public String getBookingState() {
        return bookingState;
    }

    public void setBookingState(String bookingState) {
        this.bookingState = bookingState;
    }

    public void setBookingExtraDetails(String bookingExtraDetails) {
        this.bookingExtraDetails = bookingExtraDetails;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Double getBookingLatitude() {
        return bookingLatitude;
    }

    public void setBookingLatitude(Double bookingLatitude) {
        this.bookingLatitude = bookingLatitude;
    }

    public Double getBookingLongitude() {
        return bookingLongitude;
    }

    public void setBookingLongitude(Double bookingLongitude) {
        this.bookingLongitude = bookingLongitude;
    }

    public void setAddressSelected(boolean addressSelected) {
        this.addressSelected = addressSelected;
    }

    public List<BookingAddress> getBookingAddresses() {
        // Returns the stored list itself, not a copy, so adding or removing through the result
        // changes this booking's addresses directly.
        return bookingAddresses;
    }

    public void setBookingAddresses(List<BookingAddress> bookingAddresses) {
        // Replaces the reference without copying or checking it. Later changes the caller makes to
        // its list show up here, and null is stored as given.
        this.bookingAddresses = bookingAddresses;
    }

    public String getBookingPropertyType() {
        return bookingPropertyType;
    }

    public String getBookingPropertyTypeId() {
        return bookingPropertyTypeId;
    }

    /**
     * Writes only bookingPropertyTypeId. setPropertyTypeID keeps its value in a separate field, so
     * getBookingPropertyTypeId does not see values passed there.
     */
    public void setBookingPropertyTypeId(String bookingPropertyTypeId) {
        this.bookingPropertyTypeId = bookingPropertyTypeId;
    }

    public void setPropertyTypeID(String propertyTypeID) {
        this.propertyTypeID = propertyTypeID;
    }

    /**
     * The property type by name, as the booking being edited carries it.
     */
    public void setPropertyType(String propertyType) {
        // This is the only setter for bookingPropertyType, so getBookingPropertyType returns what
        // was passed here, or null if this was never called.
        this.bookingPropertyType = propertyType;
    }

    public void setUnitNumber(String unitNumber) {
        this.unitNumber = unitNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public void setSubUrb(String subUrb) {
        this.subUrb = subUrb;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public int getEstimate_id() {
        return estimate_id;
    }

    public void setEstimate_id(int estimate_id) {
        this.estimate_id = estimate_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public void setProfile_id(int profile_id) {
        this.profile_id = profile_id;
    }
}
