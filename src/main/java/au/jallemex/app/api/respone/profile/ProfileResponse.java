/*
 * Gson maps the profile JSON onto this object graph. user_profile becomes a UserProfileObject of
 * contact and address fields, contractor_info becomes a ContractorInfo holding the id,
 * social_networks and working_hours become lists, and two flags are read through
 * NumberToBooleanAdapter. The top-level fields have getters, but only the social network list has
 * a setter. The nested objects have a setter for each field, so changes are made on the instances
 * the getters return. Keys absent from the JSON leave fields at their Java defaults: null for
 * objects and strings, 0 for numbers and false for booleans.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.WorkingHoursResult;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * The contractor's profile, kept by ProfileSignelton and edited in place by the profile screens.
 */
public class ProfileResponse {

    /**
     * No setter. The getter hands out this same instance, so setter calls on it change the profile
     * that holds it; null when the JSON has no user_profile key.
     */
    @SerializedName("user_profile")
    private UserProfileObject userProfileObject;

    @SerializedName("contractor_info")
    private ContractorInfo contractorInfo;

    /**
     * Null when the key is missing; setSocial_networks swaps in a whole new list rather than
     * merging it with the old one.
     */
    @SerializedName("social_networks")
    private List<SocialNetwork> social_networks;

    /**
     * Declared as ArrayList, so Gson fills it with an ArrayList and callers get ArrayList methods
     * without a cast; it has no setter.
     */
    @SerializedName("working_hours")
    private ArrayList<WorkingHoursResult> working_hours;

    /**
     * Both flags go through NumberToBooleanAdapter instead of Gson's default boolean reading. When
     * the key is absent the adapter is never reached and the field stays false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("is_general_fieldworker")
    private boolean is_general_fieldworker;

    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("allow_fieldworker_edit_services")
    private boolean allow_fieldworker_edit_services;

    public UserProfileObject getUserProfileObject() {
        return userProfileObject;
    }

    public ContractorInfo getContractorInfo() {
        return contractorInfo;
    }

    public List<SocialNetwork> getSocial_networks() {
        return social_networks;
    }

    public void setSocial_networks(List<SocialNetwork> social_networks) {
        this.social_networks = social_networks;
    }

    public ArrayList<WorkingHoursResult> getWorking_hours() {
        return working_hours;
    }

    /**
     * General fieldworkers are not shown the switches that turn services on or off.
     */
    public boolean isGeneralFieldworker() {
        return is_general_fieldworker;
    }

    /**
     * Read through the same adapter as is_general_fieldworker; false when
     * allow_fieldworker_edit_services is missing.
     */
    public boolean getAllow_fieldworker_edit_services() {
        return allow_fieldworker_edit_services;
    }

    public static class UserProfileObject {

        /**
         * Emails, phones and mobiles each come in three numbered slots, each slot with its own
         * JSON key, getter and setter; a slot whose key is absent stays null.
         */
        @SerializedName("email1")
        private String email1;

        @SerializedName("email2")
        private String email2;

        @SerializedName("email3")
        private String email3;

        @SerializedName("phone1")
        private String phone1;

        @SerializedName("phone2")
        private String phone2;

        @SerializedName("phone3")
        private String phone3;

        @SerializedName("mobile1")
        private String mobile1;

        @SerializedName("mobile2")
        private String mobile2;

        @SerializedName("mobile3")
        private String mobile3;

        @SerializedName("fax")
        private String fax;

        /**
         * Coordinates are doubles, so a profile without lat or lon reads as 0.0 rather than null.
         */
        @SerializedName("lat")
        private double lat;

        @SerializedName("lon")
        private double lon;

        /**
         * Kept as text, so a postcode such as 0800 keeps its leading zero.
         */
        @SerializedName("postcode")
        private String postcode;

        @SerializedName("state")
        private String state;

        @SerializedName("street_address")
        private String street_address;

        @SerializedName("street_number")
        private String street_number;

        @SerializedName("suburb")
        private String suburb;

        @SerializedName("unit_lot_number")
        private String unit_lot_number;

        /**
         * Mapped from profile_completeness into an int and kept as sent, with no range check here.
         */
        @SerializedName("profile_completeness")
        private int profileCompleteness;

        public String getEmail1() {
            return email1;
        }

        public void setEmail1(String email1) {
            this.email1 = email1;
        }

        public String getEmail2() {
            return email2;
        }

        public void setEmail2(String email2) {
            this.email2 = email2;
        }

        public String getEmail3() {
            return email3;
        }

        public void setEmail3(String email3) {
            this.email3 = email3;
        }

        public String getPhone1() {
            return phone1;
        }

        public void setPhone1(String phone1) {
            this.phone1 = phone1;
        }

        public String getPhone2() {
            return phone2;
        }

        public void setPhone2(String phone2) {
            this.phone2 = phone2;
        }

        public String getPhone3() {
            return phone3;
        }

        public void setPhone3(String phone3) {
            this.phone3 = phone3;
        }

        public String getMobile1() {
            return mobile1;
        }

        public void setMobile1(String mobile1) {
            this.mobile1 = mobile1;
        }

        public String getMobile2() {
            return mobile2;
        }

        public void setMobile2(String mobile2) {
            this.mobile2 = mobile2;
        }

        public String getMobile3() {
            return mobile3;
        }

        public void setMobile3(String mobile3) {
            this.mobile3 = mobile3;
        }

        public String getFax() {
            return fax;
        }

        public void setFax(String fax) {
            this.fax = fax;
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

        public String getStreet_address() {
            return street_address;
        }

        public void setStreet_address(String street_address) {
            this.street_address = street_address;
        }

        public String getStreet_number() {
            return street_number;
        }

        public void setStreet_number(String street_number) {
            this.street_number = street_number;
        }

        public String getSuburb() {
            return suburb;
        }

        public void setSuburb(String suburb) {
            this.suburb = suburb;
        }

        public String getUnit_lot_number() {
            return unit_lot_number;
        }

        public void setUnit_lot_number(String unit_lot_number) {
            this.unit_lot_number = unit_lot_number;
        }

        public int getProfileCompleteness() {
            return profileCompleteness;
        }

        public void setProfileCompleteness(int profileCompleteness) {
            this.profileCompleteness = profileCompleteness;
        }
    }

    /**
     * Only id is mapped from contractor_info; Gson skips any other keys in that object.
     */
    public static class ContractorInfo {

        @SerializedName("id")
        private int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
