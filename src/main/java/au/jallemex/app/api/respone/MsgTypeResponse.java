/*
 * Maps an API response body, read with Gson, onto a single Java object: a general envelope with a
 * message, an authorization flag and a message type, plus many optional payloads, each bound to
 * its JSON key by @SerializedName. Gson fills the fields by reflection, and the getters and
 * setters only read and write them without extra logic. Keys missing from a response leave Java
 * defaults: null for objects and lists, 0 for ints, 0.0 for doubles and false for the boolean. The
 * inner classes below model the nested objects that some of these payloads contain.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.profile.ContractorEmployeeResponse;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.CustomerCustomField;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MsgTypeResponse {

    private final String JSON_MSG = "msg";
    private final String JSON_AUTHERZED = "authrezed";
    private final String JSON_TYPE = "type";
    private final String JSON_PROFILE_COMPLETENESS = "profile_completeness";
    private final String JSON_BUSINESS_PROFILE_ID = "business_profile_id";
    private final String JSON_CONTACT_NUMBERS = "contact_numbers";
    private final String JSON_URL = "url";
    private final String JSON_COMPANIES_RESULT = "companies_result";
    private final String JSON_BOOKING = "booking";
    private final String JSON_RESULT = "result";
    private final String JSON_CUSTOMER_PROPERTY_ID = "customer_property_id";
    private final String JSON_CUSTOMER_PRIMARY_FIELD_VLAUE = "customer_primary_field_vlaue";
    private final String JSON_CUSTOM_FIELDS = "custom_fields";
    private final String JSON_CUSTOMER_PRIMARY_FIELD_ADDRESS_VLAUE = "customer_primary_field_address_vlaue";
    private final String JSON_VALUE_EXTRA_DETAILS = "value_extra_details";
    private final String JSON_ADDRESSES = "addresses";
    private final String JSON_CUSTOMER_ADDRESS_ID = "customer_address_id";
    private final String JSON_BUSINESS_ADDRESS_ID = "business_address_id";
    private final String JSON_UNIVERSAL_LOGIN = "universal_login";
    private final String JSON_SUBWORKERS = "subworkers";
    private final String JSON_TRAVEL_CHARGES = "travel_charges";
    private final String JSON_ANSWER_ATTACHMENT = "answer_attachment";

    @SerializedName(JSON_MSG)
    private String msg;

    /**
     * The custom adapter replaces Gson's default boolean handling for this one field, so the
     * server's value for "authrezed" is turned into a boolean by NumberToBooleanAdapter, not
     * parsed as a JSON boolean.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JSON_AUTHERZED)
    private boolean authrezed;

    @SerializedName(JSON_TYPE)
    private Utils.MessageType type;

    /**
     * For int fields, an absent key and a real value of 0 give the same result. Callers cannot
     * tell a missing profile_completeness from one that is zero.
     */
    @SerializedName(JSON_PROFILE_COMPLETENESS)
    private int profile_completeness;

    /**
     * The nested result object has its own type and msg fields. These are separate from, and may
     * differ from, the top-level type and msg.
     */
    @SerializedName(JSON_RESULT)
    private Result result;

    /**
     * Like the other int ids in this class, this reads 0 when the response leaves it out.
     */
    @SerializedName(JSON_BUSINESS_PROFILE_ID)
    private int business_profile_id;

    @SerializedName(JSON_CONTACT_NUMBERS)
    private ContactNumbersResponse contact_numbers;

    @SerializedName(JSON_URL)
    private String url;

    /**
     * The Java name companiesResult differs from the key "companies_result". Only the annotation
     * binds them, so renaming the field keeps the mapping.
     */
    @SerializedName(JSON_COMPANIES_RESULT)
    private ArrayList<CompaniesResult> companiesResult;

    /**
     * The booking list sits one level deeper, under {"booking":{"result":[...]}}. Callers go
     * through getBooking().getResult(), and they must null-check both steps.
     */
    @SerializedName(JSON_BOOKING)
    private ResultBooking booking;

    @SerializedName(JSON_CUSTOMER_PROPERTY_ID)
    private int customer_property_id;

    @SerializedName(JSON_CUSTOMER_PRIMARY_FIELD_VLAUE)
    private String customer_primary_field_vlaue;

    @SerializedName(JSON_ANSWER_ATTACHMENT)
    private AnswerAttachment answer_attachment;

    @SerializedName(JSON_CUSTOM_FIELDS)
    private ArrayList<CustomerCustomField> customFields;

    /**
     * The key "customer_primary_field_address_vlaue" holds an object, not a string. It is read
     * into a CustomerProperitiesAddress, unlike customer_primary_field_vlaue above, which is plain
     * text.
     */
    @SerializedName(JSON_CUSTOMER_PRIMARY_FIELD_ADDRESS_VLAUE)
    private CustomerProperitiesAddress customerProperitiesAddress;

    @SerializedName(JSON_VALUE_EXTRA_DETAILS)
    private String value_extra_details;

    /**
     * The address entries are read straight into BookingAddress table objects, so their keys must
     * match that class's own mappings.
     */
    @SerializedName(JSON_ADDRESSES)
    private ArrayList<BookingAddress> addresses;

    @SerializedName(JSON_CUSTOMER_ADDRESS_ID)
    private int customer_address_id;

    @SerializedName(JSON_BUSINESS_ADDRESS_ID)
    private int business_address_id;

    @SerializedName(JSON_UNIVERSAL_LOGIN)
    private int universal_login;

    /**
     * The subworker entries reuse the ContractorEmployeeResponse profile model, so their JSON must
     * follow that class's mappings.
     */
    @SerializedName(JSON_SUBWORKERS)
    private ArrayList<ContractorEmployeeResponse> subworkers;

    /**
     * The travel charge settings arrive as a nested object, and this field stays null when the
     * response leaves them out.
     */
    @SerializedName(JSON_TRAVEL_CHARGES)
    private TravelCharges travel_charges;

    /**
     * The accessors hand back the stored references directly, with no copy. Changes made to a
     * returned list affect this response object.
     */
    public TravelCharges getTravel_charges() {
        return travel_charges;
    }

    public void setTravel_charges(TravelCharges travel_charges) {
        this.travel_charges = travel_charges;
    }

    public int getBusiness_address_id() {
        return business_address_id;
    }

    public void setBusiness_address_id(int business_address_id) {
        this.business_address_id = business_address_id;
    }

    public ArrayList<ContractorEmployeeResponse> getSubworkers() {
        return subworkers;
    }

    public void setSubworkers(ArrayList<ContractorEmployeeResponse> subworkers) {
        this.subworkers = subworkers;
    }

    public int getUniversal_login() {
        return universal_login;
    }

    public void setUniversal_login(int universal_login) {
        this.universal_login = universal_login;
    }

    public int getCustomer_address_id() {
        return customer_address_id;
    }

    public void setCustomer_address_id(int customer_address_id) {
        this.customer_address_id = customer_address_id;
    }

    public ArrayList<BookingAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(ArrayList<BookingAddress> addresses) {
        this.addresses = addresses;
    }

    public String getValue_extra_details() {
        return value_extra_details;
    }

    public void setValue_extra_details(String value_extra_details) {
        this.value_extra_details = value_extra_details;
    }

    public CustomerProperitiesAddress getCustomerProperitiesAddress() {
        return customerProperitiesAddress;
    }

    public void setCustomerProperitiesAddress(CustomerProperitiesAddress customerProperitiesAddress) {
        this.customerProperitiesAddress = customerProperitiesAddress;
    }

    public ArrayList<CustomerCustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(ArrayList<CustomerCustomField> customFields) {
        this.customFields = customFields;
    }

    public int getCustomer_property_id() {
        return customer_property_id;
    }

    public void setCustomer_property_id(int customer_property_id) {
        this.customer_property_id = customer_property_id;
    }

    public String getCustomer_primary_field_vlaue() {
        return customer_primary_field_vlaue;
    }

    public void setCustomer_primary_field_vlaue(String customer_primary_field_vlaue) {
        this.customer_primary_field_vlaue = customer_primary_field_vlaue;
    }

    public AnswerAttachment getAnswer_attachment() {
        return answer_attachment;
    }

    public void setAnswer_attachment(AnswerAttachment answer_attachment) {
        this.answer_attachment = answer_attachment;
    }

    public ResultBooking getBooking() {
        return booking;
    }

    public void setBooking(ResultBooking booking) {
        this.booking = booking;
    }

    public ArrayList<CompaniesResult> getCompaniesResult() {
        return companiesResult;
    }

    public void setCompaniesResult(ArrayList<CompaniesResult> companiesResult) {
        this.companiesResult = companiesResult;
    }

    public ContactNumbersResponse getContact_numbers() {
        return contact_numbers;
    }

    public void setContact_numbers(ContactNumbersResponse contact_numbers) {
        this.contact_numbers = contact_numbers;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBusiness_profile_id() {
        return business_profile_id;
    }

    public void setBusiness_profile_id(int business_profile_id) {
        this.business_profile_id = business_profile_id;
    }

    public int getProfile_completeness() {
        return profile_completeness;
    }

    public void setProfile_completeness(int profile_completeness) {
        this.profile_completeness = profile_completeness;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * This returns false both when the adapter yields false and when the "authrezed" key is absent
     * from the response.
     */
    public boolean isAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(boolean authrezed) {
        this.authrezed = authrezed;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Holds a nested status pair of a message type and a message text. As with the outer enum, an
     * unknown type string gives null.
     */
    public class Result {
        @SerializedName("type")
        private Utils.MessageType type;

        @SerializedName("msg")
        private String msg;

        public Utils.MessageType getType() {
            return type;
        }

        public void setType(Utils.MessageType type) {
            this.type = type;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Exposes a company as text by passing every CharSequence call through to company_name. That
     * lets the object be used wherever a CharSequence is accepted. For a name of "Plumbing",
     * length() is 8, charAt(0) is 'P' and subSequence(0, 4) is "Plum". If company_name is null,
     * these three methods throw NullPointerException, while toString() returns null.
     */
    public class CompaniesResult implements CharSequence {
        @SerializedName("company_id")
        private int company_id;

        @SerializedName("company_name")
        private String company_name;

        public int getCompany_id() {
            return company_id;
        }

        public void setCompany_id(int company_id) {
            this.company_id = company_id;
        }

        public String getCompany_name() {
            return company_name;
        }

        public void setCompany_name(String company_name) {
            this.company_name = company_name;
        }

        /**
         * The length is that of the company name. The id plays no part in it.
         */
        @Override
        public int length() {
            return company_name.length();
        }

        @Override
        public char charAt(int index) {
            return company_name.charAt(index);
        }

        /**
         * Start and end follow String.subSequence rules, so out-of-range indexes throw
         * IndexOutOfBoundsException.
         */
        @Override
        public CharSequence subSequence(int start, int end) {
            return company_name.subSequence(start, end);
        }

        /**
         * The name alone is returned as the text form. Two companies with the same name therefore
         * print the same.
         */
        @Override
        public String toString() {
            return company_name;
        }
    }

    /**
     * Wraps the booking array that the server nests under a "result" key. The list holds Booking
     * table objects, and it is null if that key is absent.
     */
    public class ResultBooking {

        @SerializedName("result")
        private ArrayList<Booking> result;

        public ArrayList<Booking> getResult() {
            return result;
        }

        public void setResult(ArrayList<Booking> result) {
            this.result = result;
        }
    }

    /**
     * The ids here are Integer rather than int, so a key missing from the response stays null
     * instead of becoming 0. Callers must null-check before unboxing.
     */
    public class AnswerAttachment {
        @SerializedName("attachment_id")
        private Integer attachment_id;

        @SerializedName("question_id")
        private Integer question_id;

        @SerializedName("answer_id")
        private Integer answer_id;

        /**
         * The compressed_file value is kept as whatever string the server sends, and nothing in
         * this class reads or decodes it.
         */
        @SerializedName("compressed_file")
        private String compressed_file;

        public Integer getQuestion_id() {
            return question_id;
        }

        public void setQuestion_id(Integer question_id) {
            this.question_id = question_id;
        }

        public Integer getAttachment_id() {
            return attachment_id;
        }

        public void setAttachment_id(Integer attachment_id) {
            this.attachment_id = attachment_id;
        }

        public String getCompressed_file() {
            return compressed_file;
        }

        public void setCompressed_file(String compressed_file) {
            this.compressed_file = compressed_file;
        }

        public Integer getAnswer_id() {
            return answer_id;
        }

        public void setAnswer_id(Integer answer_id) {
            this.answer_id = answer_id;
        }
    }

    /**
     * Holds the travel charge figures exactly as received, as five doubles. No charge is worked
     * out from them in this class, and any absent key reads 0.0.
     */
    public class TravelCharges {
        @SerializedName("charge_amount")
        private double charge_amount;

        @SerializedName("free_radius")
        private double free_radius;

        @SerializedName("per_unit_rate")
        private double per_unit_rate;

        @SerializedName("max_distance")
        private double max_distance;

        /**
         * The tracked distance comes from the response like the other four values. Nothing here
         * compares it against free_radius or max_distance.
         */
        @SerializedName("tracked_distance")
        private double tracked_distance;

        public double getTracked_distance() {
            return tracked_distance;
        }

        public void setTracked_distance(double tracked_distance) {
            this.tracked_distance = tracked_distance;
        }

        public double getFree_radius() {
            return free_radius;
        }

        public void setFree_radius(double free_radius) {
            this.free_radius = free_radius;
        }

        public double getPer_unit_rate() {
            return per_unit_rate;
        }

        public void setPer_unit_rate(double per_unit_rate) {
            this.per_unit_rate = per_unit_rate;
        }

        public double getMax_distance() {
            return max_distance;
        }

        public void setMax_distance(double max_distance) {
            this.max_distance = max_distance;
        }

        public double getCharge_amount() {
            return charge_amount;
        }

        public void setCharge_amount(double charge_amount) {
            this.charge_amount = charge_amount;
        }
    }

}
