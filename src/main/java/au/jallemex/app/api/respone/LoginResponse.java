/*
 * Gson model split into top-level status fields, a CompanyResult list, and a ResultObject that
 * nests DateTimeFormat, Currency and Company. Values are set by reflection while Gson parses the
 * body and read back only through getters; nothing here validates or derives data. Flags the
 * server may send as numbers, strings or booleans go through NumberToBooleanAdapter, while other
 * yes/no style values stay raw ints. Absent keys leave fields at Java defaults (false, 0, 0.0 or
 * null), so each nested object must be null-checked before its getters are used.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.BusinessAddress;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of the log-in calls and of the password reset calls (type and msg only).
 */
public class LoginResponse {

    /**
     * Boxed Boolean, unlike the primitive flags elsewhere: with the key missing it stays null, so
     * an absent flag can be told from false, but unboxing it without a check throws
     * NullPointerException.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private Boolean authrezed;

    /**
     * Null if absent or if the string matches no MessageType constant.
     */
    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    /**
     * A second message string kept apart from msg; either one may be null without the other.
     */
    @SerializedName("msg2")
    private String msg2;

    @SerializedName("url")
    private String url;

    /**
     * Kept as the raw string sent; this class only carries it and checks nothing about it.
     */
    @SerializedName("twilio_token")
    private String twilio_token;

    @SerializedName("user_role")
    private String user_role;

    /**
     * Each entry pairs a company id and name with a role name; null when the key is absent, and
     * nothing here stops one company id from appearing twice.
     */
    @SerializedName("companies_result")
    private ArrayList<CompanyResult> companyResults;

    /**
     * Plain strings, with order and duplicates kept exactly as sent.
     */
    @SerializedName("account_types")
    private ArrayList<String> account_types;

    /**
     * The link and its display text arrive as separate keys, so either may be present without the
     * other.
     */
    @SerializedName("link_for_verification")
    private String link_for_verification;

    @SerializedName("link_text")
    private String link_text;

    @SerializedName("workers_name_singular")
    private String workers_name_singular;

    /**
     * Primitive, unlike authrezed: a missing key reads as false.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("has_another_user_role")
    private boolean has_another_user_role;

    /**
     * This top-level universal_login is a raw int with no adapter, so it must arrive as a number;
     * the nested ResultObject.universal_login reads the same key name at a deeper level through
     * the adapter as a boolean, and the two fields are independent.
     */
    @SerializedName("universal_login")
    private int universal_login;

    @SerializedName("result")
    private ResultObject resultObject;

    public Boolean getAuthrezed() {
        return authrezed;
    }

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public String getMsg2() {
        return msg2;
    }

    public String getUrl() {
        return url;
    }

    public String getTwilio_token() {
        return twilio_token;
    }

    public String getUser_role() {
        return user_role;
    }

    public ArrayList<CompanyResult> getCompanyResults() {
        return companyResults;
    }

    public ArrayList<String> getAccount_types() {
        return account_types;
    }

    public String getLink_for_verification() {
        return link_for_verification;
    }

    public String getLink_text() {
        return link_text;
    }

    public String getWorkers_name_singular() {
        return workers_name_singular;
    }

    public boolean has_another_user_role() {
        return has_another_user_role;
    }

    public int getUniversal_login() {
        return universal_login;
    }

    public ResultObject getResultObject() {
        return resultObject;
    }

    /**
     * One entry of companies_result, with each field at its Java default (0 or null) when its key
     * is missing.
     */
    public static class CompanyResult {

        @SerializedName("company_id")
        private int company_id;

        @SerializedName("company_name")
        private String company_name;

        @SerializedName("role_name")
        private String role_name;

        public int getCompany_id() {
            return company_id;
        }

        public String getCompany_name() {
            return company_name;
        }

        public String getRole_name() {
            return role_name;
        }
    }

    /**
     * Payload under result, holding the user's identity, session token, location, rates, regional
     * settings and the nested objects; null on replies that omit result, such as the
     * type-and-msg-only password reset replies.
     */
    public static class ResultObject {

        @SerializedName("user_id")
        private int user_id;

        /**
         * Access token exactly as the server sends it; this class only carries it.
         */
        @SerializedName("access_token")
        private String access_token;

        @SerializedName("avatar")
        private String avatar;

        /**
         * Raw int without the adapter, so only numeric values fill it; 0 when absent.
         */
        @SerializedName("blocked")
        private int blocked;

        @SerializedName("active_status")
        private String active_status;

        @SerializedName("display_name")
        private String display_name;

        /**
         * lat and lon read 0.0 when missing, which is also a valid coordinate, so an absent
         * location cannot be told from one at 0,0.
         */
        @SerializedName("lat")
        private double lat;

        @SerializedName("lon")
        private double lon;

        /**
         * Reads 0.0 when the key is missing, the same as a zero rate.
         */
        @SerializedName("contractor_rate")
        private double contractor_rate;

        @SerializedName("contractor_step")
        private int contractor_step;

        @SerializedName("country_code")
        private String country_code;

        @SerializedName("country_key")
        private String country_key;

        /**
         * Timezone kept as the raw string; nothing here parses it into a zone.
         */
        @SerializedName("timezone")
        private String timezone;

        @SerializedName("distance_unit")
        private String distance_unit;

        @SerializedName("work_type")
        private String work_type;

        /**
         * publicAPIKey and apiLoginId use camelCase keys, unlike the snake_case keys around them,
         * so the SerializedName values must keep that exact spelling for the fields to fill.
         */
        @SerializedName("publicAPIKey")
        private String publicAPIKey;

        @SerializedName("apiLoginId")
        private String apiLoginId;

        @SerializedName("vatName")
        private String vatName;

        /**
         * Reads 0.0 when absent, the same as an explicit zero.
         */
        @SerializedName("vatValue")
        private double vatValue;

        @SerializedName("acn_abbreviation")
        private String acn_abbreviation;

        @SerializedName("abn_abbreviation")
        private String abn_abbreviation;

        @SerializedName("assignment_method_message")
        private String assignment_method_message;

        /**
         * This flag and the next three go through the adapter, so 1, "1", true or the string
         * "TRUE" read as true and anything else as false; a missing key also gives false.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_billing_info_for_fieldworker")
        private boolean show_billing_info_for_fieldworker;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_fieldworker_share")
        private boolean show_fieldworker_share;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_free_parking")
        private boolean show_free_parking;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("step_indicator")
        private boolean step_indicator;

        /**
         * Nested universal_login read as a boolean through the adapter, separate from the
         * top-level int field with the same key.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("universal_login")
        private boolean universal_login;

        /**
         * Interval count paired with the unit string below; the two arrive separately, and a count
         * of 0 is also what a missing key gives.
         */
        @SerializedName("send_fieldworker_location_every")
        private int send_fieldworker_location_every;

        @SerializedName("send_fieldworker_location_time_unit")
        private String send_fieldworker_location_time_unit;

        /**
         * Null when absent; the getter returns this same list object, so changes made through it
         * alter this response.
         */
        @SerializedName("business_addresses")
        private ArrayList<BusinessAddress> businessAddresses;

        /**
         * Read from key date_time_format; holds the date and time pattern strings exactly as sent,
         * unparsed.
         */
        @SerializedName("date_time_format")
        private DateTimeFormat dateTime_format;

        @SerializedName("currency")
        private Currency currency;

        /**
         * Company settings; null when the key is missing, so check getCompany() for null before
         * reading any flag from it.
         */
        @SerializedName("company")
        private Company company;

        public int getUser_id() {
            return user_id;
        }

        public String getAccess_token() {
            return access_token;
        }

        public String getAvatar() {
            return avatar;
        }

        public int getBlocked() {
            return blocked;
        }

        public String getActive_status() {
            return active_status;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public double getContractor_rate() {
            return contractor_rate;
        }

        public int getContractor_step() {
            return contractor_step;
        }

        public String getCountry_code() {
            return country_code;
        }

        public String getCountry_key() {
            return country_key;
        }

        public String getTimezone() {
            return timezone;
        }

        public String getDistance_unit() {
            return distance_unit;
        }

        public String getWork_type() {
            return work_type;
        }

        public String getPublicAPIKey() {
            return publicAPIKey;
        }

        public String getApiLoginId() {
            return apiLoginId;
        }

        public String getVatName() {
            return vatName;
        }

        public double getVatValue() {
            return vatValue;
        }

        public String getAcn_abbreviation() {
            return acn_abbreviation;
        }

        public String getAbn_abbreviation() {
            return abn_abbreviation;
        }

        public String getAssignment_method_message() {
            return assignment_method_message;
        }

        public boolean isShow_billing_info_for_fieldworker() {
            return show_billing_info_for_fieldworker;
        }

        public boolean isShow_fieldworker_share() {
            return show_fieldworker_share;
        }

        public boolean isShow_free_parking() {
            return show_free_parking;
        }

        public boolean isStep_indicator() {
            return step_indicator;
        }

        public int getSend_fieldworker_location_every() {
            return send_fieldworker_location_every;
        }

        public String getSend_fieldworker_location_time_unit() {
            return send_fieldworker_location_time_unit;
        }

        public boolean isUniversal_login() {
            return universal_login;
        }

        public ArrayList<BusinessAddress> getBusinessAddresses() {
            return businessAddresses;
        }

        public DateTimeFormat getDateTime_format() {
            return dateTime_format;
        }

        public Currency getCurrency() {
            return currency;
        }

        public Company getCompany() {
            return company;
        }
    }

    /**
     * Two pattern strings as the server sends them; nothing here checks their syntax.
     */
    public static class DateTimeFormat {

        @SerializedName("date_format")
        private String date_format;

        @SerializedName("time_format")
        private String time_format;

        public String getDate_format() {
            return date_format;
        }

        public String getTime_format() {
            return time_format;
        }
    }

    /**
     * A currency id plus several text forms of the currency; each string is read separately and
     * any of them may be null.
     */
    public static class Currency {

        @SerializedName("currency_id")
        private int currency_id;

        @SerializedName("currency_name")
        private String currency_name;

        @SerializedName("currency_symbol")
        private String currency_symbol;

        @SerializedName("currency_acronym")
        private String currency_acronym;

        @SerializedName("currency_unicode")
        private String currency_unicode;

        /**
         * The key spelling currency_fontAwsome must match the server's key exactly for this field
         * to fill.
         */
        @SerializedName("currency_fontAwsome")
        private String currency_fontAwsome;

        public int getCurrency_id() {
            return currency_id;
        }

        public String getCurrency_name() {
            return currency_name;
        }

        public String getCurrency_symbol() {
            return currency_symbol;
        }

        public String getCurrency_acronym() {
            return currency_acronym;
        }

        public String getCurrency_unicode() {
            return currency_unicode;
        }

        public String getCurrency_fontAwsome() {
            return currency_fontAwsome;
        }
    }

    /**
     * Company profile and per-company switches in mixed encodings: three app options stay raw
     * ints, while the activate, enable and similar flags are adapter-read booleans.
     */
    public static class Company {

        @SerializedName("company_id")
        private int company_id;

        @SerializedName("company_name")
        private String company_name;

        @SerializedName("company_trading_name")
        private String company_trading_name;

        @SerializedName("company_logo")
        private String company_logo;

        @SerializedName("company_phone1")
        private String company_phone1;

        @SerializedName("company_mobile1")
        private String company_mobile1;

        @SerializedName("company_mobile2")
        private String company_mobile2;

        @SerializedName("company_mobile3")
        private String company_mobile3;

        /**
         * Java name countryId maps to the key country_id.
         */
        @SerializedName("country_id")
        private int countryId;

        @SerializedName("country_name")
        private String country_name;

        @SerializedName("business_type")
        private String business_type;

        /**
         * Reads 0.0 when absent, the same as no fee.
         */
        @SerializedName("call_out_fee")
        private double call_out_fee;

        @SerializedName("gateway_payment_id")
        private String gateway_payment_id;

        @SerializedName("payment_gateway")
        private String payment_gateway;

        /**
         * These three are raw ints without the adapter, so they must arrive as numbers and the
         * caller decides what a non-zero value means.
         */
        @SerializedName("hide_full_address_in_app")
        private int hide_full_address_in_app;

        @SerializedName("request_access_in_app")
        private int request_access_in_app;

        @SerializedName("show_customer_number_in_app")
        private int show_customer_number_in_app;

        /**
         * Adapter-read: each of these flags is false when its key is missing, when sent as 0, "0"
         * or false, or when the value is an object or array.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("activate_accept_reject_alarm")
        private boolean activate_accept_reject_alarm;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("activate_auto_checkin_checkout")
        private boolean activate_auto_checkin_checkout;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("activate_leave_now_alarm")
        private boolean activate_leave_now_alarm;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("activate_today_process")
        private boolean activate_today_process;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("enable_previous_day_alarm")
        private boolean enable_previous_day_alarm;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("include_tax")
        private boolean include_tax;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("service_always_accepted")
        private boolean service_always_accepted;

        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("show_property_type")
        private boolean show_property_type;
        /**
         * Each enable flag matches the label string of the same ordinal below; flag and label are
         * read independently, so a label can arrive while its flag is false.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("enable_second_address")
        private boolean enable_second_address;
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("enable_third_address")
        private boolean enable_third_address;
        @SerializedName("second_address_label")
        private String second_address_label;
        @SerializedName("third_address_label")
        private String third_address_label;

        /**
         * Adapter-read like the flags above; false when absent.
         */
        @JsonAdapter(NumberToBooleanAdapter.class)
        @SerializedName("use_twilio_account")
        private boolean use_twilio_account;

        public int getCompany_id() {
            return company_id;
        }

        public String getCompany_name() {
            return company_name;
        }

        public String getCompany_trading_name() {
            return company_trading_name;
        }

        public String getCompany_logo() {
            return company_logo;
        }

        public String getCompany_phone1() {
            return company_phone1;
        }

        public String getCompany_mobile1() {
            return company_mobile1;
        }

        public String getCompany_mobile2() {
            return company_mobile2;
        }

        public String getCompany_mobile3() {
            return company_mobile3;
        }

        public int getCountryId() {
            return countryId;
        }

        public String getCountry_name() {
            return country_name;
        }

        public String getBusiness_type() {
            return business_type;
        }

        public double getCall_out_fee() {
            return call_out_fee;
        }

        public String getGateway_payment_id() {
            return gateway_payment_id;
        }

        public String getPayment_gateway() {
            return payment_gateway;
        }

        public int getHide_full_address_in_app() {
            return hide_full_address_in_app;
        }

        public int getRequest_access_in_app() {
            return request_access_in_app;
        }

        public int getShow_customer_number_in_app() {
            return show_customer_number_in_app;
        }

        public boolean isActivate_accept_reject_alarm() {
            return activate_accept_reject_alarm;
        }

        public boolean isActivate_auto_checkin_checkout() {
            return activate_auto_checkin_checkout;
        }

        public boolean isActivate_leave_now_alarm() {
            return activate_leave_now_alarm;
        }

        public boolean isActivate_today_process() {
            return activate_today_process;
        }

        public boolean isEnable_previous_day_alarm() {
            return enable_previous_day_alarm;
        }

        public boolean isInclude_tax() {
            return include_tax;
        }

        public boolean isService_always_accepted() {
            return service_always_accepted;
        }

        public boolean isShow_property_type() {
            return show_property_type;
        }

        public boolean isEnable_second_address() {
            return enable_second_address;
        }

        public boolean isEnable_third_address() {
            return enable_third_address;
        }

        public String getSecond_address_label() {
            return second_address_label;
        }

        public String getThird_address_label() {
            return third_address_label;
        }

        public boolean is_use_twilio_account() {
            return use_twilio_account;
        }
    }
}
