/*
 * Maps the user table through ORMLite, with one column for each annotated field and a generated
 * key. Static helpers read the newest row, match a row by login name and password, clear the
 * table, and rewrite single columns. All of them go through the shared MainApplication.userDao.
 * Rows are found by the generated id, not by user_id. Every helper catches SQLException, logs it
 * and returns null or nothing, so a failed query looks the same to callers as missing data.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * The logged-in user (one row while someone is logged in). Filled from the login response in
 * MainActivityNew and stored through MainApplication.userDao.
 */
@DatabaseTable(tableName = "user")
public class User implements Serializable {

    /**
     * The database assigns this key on create and ORMLite writes it back into the object, so an
     * unsaved User holds 0. updateColumn and updateIsNewUserFlag find rows by this value.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * A separate plain column. No query in this class reads it, so nothing here stops two rows
     * from sharing the same value.
     */
    @DatabaseField
    private int user_id;

    @DatabaseField
    private String user_role;

    @DatabaseField
    private String access_token;

    /**
     * getByUsernameAndPassword matches its username argument against this column, so this column
     * holds the login name.
     */
    @DatabaseField
    private String email;

    /**
     * getByUsernameAndPassword compares this with exact equality, so whatever form is written here
     * must be the same form passed to that lookup.
     */
    @DatabaseField
    private String password;

    @DatabaseField
    private String username;

    @DatabaseField
    private String avatar;

    @DatabaseField
    private String active_status;

    @DatabaseField
    private String status;

    /**
     * Primitive doubles read as 0.0 when never set, so an unset pair cannot be told apart from a
     * position of 0,0.
     */
    @DatabaseField
    private double lat;

    @DatabaseField
    private double lon;

    @DatabaseField
    private double contractorRate;

    @DatabaseField
    private int contractor_step;

    @DatabaseField
    private int company_id;

    @DatabaseField
    private String company_name;

    @DatabaseField
    private String company_trading_name;

    @DatabaseField
    private String company_logo;

    @DatabaseField
    private String company_phone1;

    @DatabaseField
    private String company_mobile1;

    @DatabaseField
    private String company_mobile2;

    @DatabaseField
    private String company_mobile3;

    @DatabaseField
    private double callOutFee;

    @DatabaseField
    private double cancellation_fee;

    @DatabaseField
    private int countryId;

    @DatabaseField
    private String country_code;

    @DatabaseField
    private String country_key;

    @DatabaseField
    private String country_name;

    @DatabaseField
    private int currency_id;

    @DatabaseField
    private String currency_name;

    @DatabaseField
    private String currency_symbol;

    @DatabaseField
    private String currency_acronym;

    @DatabaseField
    private String currency_unicode;

    @DatabaseField
    private String currency_fontAwsome;

    @DatabaseField
    private String date_format;

    @DatabaseField
    private String time_format;

    @DatabaseField
    private String user_time_zone;

    @DatabaseField
    private String distance_unit;

    @DatabaseField
    private String workingType;

    @DatabaseField
    private String publicAPIKey;

    @DatabaseField
    private String apiLoginId;

    @DatabaseField
    private String vatName;

    @DatabaseField
    private double vatValue;

    @DatabaseField
    private String acn_abbreviation;

    @DatabaseField
    private String abn_abbreviation;

    @DatabaseField
    private String assignment_method_message;

    @DatabaseField
    private String gateway_payment_id;

    @DatabaseField
    private String payment_gateway;

    /**
     * This column and the next two are stored as int, not boolean, so a row that never set them
     * reads 0 and readers compare them as numbers.
     */
    @DatabaseField
    private int hide_full_address_in_app;

    @DatabaseField
    private int request_access_in_app;

    @DatabaseField
    private int show_customer_number;

    @DatabaseField
    private String business_type;

    @DatabaseField
    private String language;

    @DatabaseField
    private String twilio_access_token;

    @DatabaseField
    private String google_maps_api_key_for_mobile;

    @DatabaseField
    private String workers_name_singular;

    @DatabaseField
    private String second_address_label;

    @DatabaseField
    private String third_address_label;

    /**
     * This is the only boxed flag, so it can be null when never set. Unboxing it into a boolean
     * then throws NullPointerException.
     */
    @DatabaseField
    private Boolean show_update_needed_in_app;

    /**
     * A plain int read as 0 when never set. Its paired unit is the string in the next field, and
     * this class applies neither.
     */
    @DatabaseField
    private int send_fieldworker_location_every;

    @DatabaseField
    private String send_fieldworker_location_time_unit;

    /**
     * This and the boolean columns that follow are primitives, so a row that never set them reads
     * false.
     */
    @DatabaseField
    private boolean activate_accept_reject_alarm;

    @DatabaseField
    private boolean activate_auto_checkin_checkout;

    @DatabaseField
    private boolean activate_leave_now_alarm;

    @DatabaseField
    private boolean activate_today_process;

    @DatabaseField
    private boolean enable_previous_day_alarm;

    @DatabaseField
    private boolean include_tax;

    @DatabaseField
    private boolean service_always_accepted;

    @DatabaseField
    private boolean show_billing_info_for_fieldworker;

    @DatabaseField
    private boolean show_fieldworker_share;

    @DatabaseField
    private boolean show_free_parking;

    @DatabaseField
    private boolean show_property_type;

    @DatabaseField
    private boolean is_office_user;

    @DatabaseField
    private boolean is_universal_user;

    @DatabaseField
    private boolean is_use_twilio_account;

    @DatabaseField
    private boolean has_another_user_role;

    @DatabaseField
    private boolean new_user;

    @DatabaseField
    private boolean upload_photos_check_out;

    @DatabaseField
    private boolean type_upload_photos_check_out;

    @DatabaseField
    private boolean enable_second_address;

    @DatabaseField
    private boolean enable_third_address;

    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUser_role() {
        return user_role;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getActive_status() {
        return active_status;
    }

    public void setActive_status(String active_status) {
        this.active_status = active_status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public double getContractorRate() {
        return contractorRate;
    }

    public void setContractorRate(double contractorRate) {
        this.contractorRate = contractorRate;
    }

    public int getContractor_step() {
        return contractor_step;
    }

    public void setContractor_step(int contractor_step) {
        this.contractor_step = contractor_step;
    }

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

    public String getCompany_trading_name() {
        return company_trading_name;
    }

    public void setCompany_trading_name(String company_trading_name) {
        this.company_trading_name = company_trading_name;
    }

    public String getCompany_logo() {
        return company_logo;
    }

    public void setCompany_logo(String company_logo) {
        this.company_logo = company_logo;
    }

    public String getCompany_phone1() {
        return company_phone1;
    }

    public void setCompany_phone1(String company_phone1) {
        this.company_phone1 = company_phone1;
    }

    public String getCompany_mobile1() {
        return company_mobile1;
    }

    public void setCompany_mobile1(String company_mobile1) {
        this.company_mobile1 = company_mobile1;
    }

    public String getCompany_mobile2() {
        return company_mobile2;
    }

    public void setCompany_mobile2(String company_mobile2) {
        this.company_mobile2 = company_mobile2;
    }

    public String getCompany_mobile3() {
        return company_mobile3;
    }

    public void setCompany_mobile3(String company_mobile3) {
        this.company_mobile3 = company_mobile3;
    }

    public double getCallOutFee() {
        return callOutFee;
    }

    public void setCallOutFee(double callOutFee) {
        this.callOutFee = callOutFee;
    }

    public double getCancellation_fee() {
        return cancellation_fee;
    }

    public void setCancellation_fee(double cancellation_fee) {
        this.cancellation_fee = cancellation_fee;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getCountry_key() {
        return country_key;
    }

    public void setCountry_key(String country_key) {
        this.country_key = country_key;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public int getCurrency_id() {
        return currency_id;
    }

    public void setCurrency_id(int currency_id) {
        this.currency_id = currency_id;
    }

    public String getCurrency_name() {
        return currency_name;
    }

    public void setCurrency_name(String currency_name) {
        this.currency_name = currency_name;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public String getCurrency_acronym() {
        return currency_acronym;
    }

    public void setCurrency_acronym(String currency_acronym) {
        this.currency_acronym = currency_acronym;
    }

    public String getCurrency_unicode() {
        return currency_unicode;
    }

    public void setCurrency_unicode(String currency_unicode) {
        this.currency_unicode = currency_unicode;
    }

    public String getCurrency_fontAwsome() {
        return currency_fontAwsome;
    }

    public void setCurrency_fontAwsome(String currency_fontAwsome) {
        this.currency_fontAwsome = currency_fontAwsome;
    }

    public String getDate_format() {
        return date_format;
    }

    public void setDate_format(String date_format) {
        this.date_format = date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    public void setTime_format(String time_format) {
        this.time_format = time_format;
    }

    public String getUser_time_zone() {
        return user_time_zone;
    }

    public void setUser_time_zone(String user_time_zone) {
        this.user_time_zone = user_time_zone;
    }

    public String getDistance_unit() {
        return distance_unit;
    }

    public void setDistance_unit(String distance_unit) {
        this.distance_unit = distance_unit;
    }

    public String getWorkingType() {
        return workingType;
    }

    public void setWorkingType(String workingType) {
        this.workingType = workingType;
    }

    public String getPublicAPIKey() {
        return publicAPIKey;
    }

    public void setPublicAPIKey(String publicAPIKey) {
        this.publicAPIKey = publicAPIKey;
    }

    public String getApiLoginId() {
        return apiLoginId;
    }

    public void setApiLoginId(String apiLoginId) {
        this.apiLoginId = apiLoginId;
    }

    public String getVatName() {
        return vatName;
    }

    public void setVatName(String vatName) {
        this.vatName = vatName;
    }

    public double getVatValue() {
        return vatValue;
    }

    public void setVatValue(double vatValue) {
        this.vatValue = vatValue;
    }

    public String getAcn_abbreviation() {
        return acn_abbreviation;
    }

    public void setAcn_abbreviation(String acn_abbreviation) {
        this.acn_abbreviation = acn_abbreviation;
    }

    public String getAbn_abbreviation() {
        return abn_abbreviation;
    }

    public void setAbn_abbreviation(String abn_abbreviation) {
        this.abn_abbreviation = abn_abbreviation;
    }

    public String getAssignment_method_message() {
        return assignment_method_message;
    }

    public void setAssignment_method_message(String assignment_method_message) {
        this.assignment_method_message = assignment_method_message;
    }

    public String getGateway_payment_id() {
        return gateway_payment_id;
    }

    public void setGateway_payment_id(String gateway_payment_id) {
        this.gateway_payment_id = gateway_payment_id;
    }

    public String getPayment_gateway() {
        return payment_gateway;
    }

    public void setPayment_gateway(String payment_gateway) {
        this.payment_gateway = payment_gateway;
    }

    public int getHide_full_address_in_app() {
        return hide_full_address_in_app;
    }

    public void setHide_full_address_in_app(int hide_full_address_in_app) {
        this.hide_full_address_in_app = hide_full_address_in_app;
    }

    public int getRequest_access_in_app() {
        return request_access_in_app;
    }

    public void setRequest_access_in_app(int request_access_in_app) {
        this.request_access_in_app = request_access_in_app;
    }

    public int getShow_customer_number() {
        return show_customer_number;
    }

    public void setShow_customer_number(int show_customer_number) {
        this.show_customer_number = show_customer_number;
    }

    public String getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(String business_type) {
        this.business_type = business_type;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTwilio_access_token() {
        return twilio_access_token;
    }

    public void setTwilio_access_token(String twilio_access_token) {
        this.twilio_access_token = twilio_access_token;
    }

    public String getGoogle_maps_api_key_for_mobile() {
        return google_maps_api_key_for_mobile;
    }

    public void setGoogle_maps_api_key_for_mobile(String google_maps_api_key_for_mobile) {
        this.google_maps_api_key_for_mobile = google_maps_api_key_for_mobile;
    }

    public String getWorkers_name_singular() {
        return workers_name_singular;
    }

    public void setWorkers_name_singular(String workers_name_singular) {
        this.workers_name_singular = workers_name_singular;
    }

    public String getSecond_address_label() {
        return second_address_label;
    }

    public void setSecond_address_label(String second_address_label) {
        this.second_address_label = second_address_label;
    }

    public String getThird_address_label() {
        return third_address_label;
    }

    public void setThird_address_label(String third_address_label) {
        this.third_address_label = third_address_label;
    }

    public Boolean getShow_update_needed_in_app() {
        return show_update_needed_in_app;
    }

    public void setShow_update_needed_in_app(Boolean show_update_needed_in_app) {
        this.show_update_needed_in_app = show_update_needed_in_app;
    }

    public int getSend_fieldworker_location_every() {
        return send_fieldworker_location_every;
    }

    public void setSend_fieldworker_location_every(int send_fieldworker_location_every) {
        this.send_fieldworker_location_every = send_fieldworker_location_every;
    }

    public String getSend_fieldworker_location_time_unit() {
        return send_fieldworker_location_time_unit;
    }

    public void setSend_fieldworker_location_time_unit(String send_fieldworker_location_time_unit) {
        this.send_fieldworker_location_time_unit = send_fieldworker_location_time_unit;
    }

    public boolean isActivate_accept_reject_alarm() {
        return activate_accept_reject_alarm;
    }

    public void setActivate_accept_reject_alarm(boolean activate_accept_reject_alarm) {
        this.activate_accept_reject_alarm = activate_accept_reject_alarm;
    }

    public boolean isActivate_auto_checkin_checkout() {
        return activate_auto_checkin_checkout;
    }

    public void setActivate_auto_checkin_checkout(boolean activate_auto_checkin_checkout) {
        this.activate_auto_checkin_checkout = activate_auto_checkin_checkout;
    }

    public boolean isActivate_leave_now_alarm() {
        return activate_leave_now_alarm;
    }

    public void setActivate_leave_now_alarm(boolean activate_leave_now_alarm) {
        this.activate_leave_now_alarm = activate_leave_now_alarm;
    }

    public boolean isActivate_today_process() {
        return activate_today_process;
    }

    public void setActivate_today_process(boolean activate_today_process) {
        this.activate_today_process = activate_today_process;
    }

    public boolean isEnable_previous_day_alarm() {
        return enable_previous_day_alarm;
    }

    public void setEnable_previous_day_alarm(boolean enable_previous_day_alarm) {
        this.enable_previous_day_alarm = enable_previous_day_alarm;
    }

    public boolean isInclude_tax() {
        return include_tax;
    }

    public void setInclude_tax(boolean include_tax) {
        this.include_tax = include_tax;
    }

    public boolean isService_always_accepted() {
        return service_always_accepted;
    }

    public void setService_always_accepted(boolean service_always_accepted) {
        this.service_always_accepted = service_always_accepted;
    }

    public boolean isShow_billing_info_for_fieldworker() {
        return show_billing_info_for_fieldworker;
    }

    public void setShow_billing_info_for_fieldworker(boolean show_billing_info_for_fieldworker) {
        this.show_billing_info_for_fieldworker = show_billing_info_for_fieldworker;
    }

    public boolean isShow_fieldworker_share() {
        return show_fieldworker_share;
    }

    public void setShow_fieldworker_share(boolean show_fieldworker_share) {
        this.show_fieldworker_share = show_fieldworker_share;
    }

    public boolean isShow_free_parking() {
        return show_free_parking;
    }

    public void setShow_free_parking(boolean show_free_parking) {
        this.show_free_parking = show_free_parking;
    }

    public boolean isShow_property_type() {
        return show_property_type;
    }

    public void setShow_property_type(boolean show_property_type) {
        this.show_property_type = show_property_type;
    }

    public boolean isIs_office_user() {
        return is_office_user;
    }

    public void setIs_office_user(boolean is_office_user) {
        this.is_office_user = is_office_user;
    }

    public boolean isIs_universal_user() {
        return is_universal_user;
    }

    public void setIs_universal_user(boolean is_universal_user) {
        this.is_universal_user = is_universal_user;
    }

    public boolean isIs_use_twilio_account() {
        return is_use_twilio_account;
    }

    public void setIs_use_twilio_account(boolean is_use_twilio_account) {
        this.is_use_twilio_account = is_use_twilio_account;
    }

    public boolean isHas_another_user_role() {
        return has_another_user_role;
    }

    public void setHas_another_user_role(boolean has_another_user_role) {
        this.has_another_user_role = has_another_user_role;
    }

    public boolean isNew_user() {
        return new_user;
    }

    public void setNew_user(boolean new_user) {
        this.new_user = new_user;
    }

    public boolean isUpload_photos_check_out() {
        return upload_photos_check_out;
    }

    public void setUpload_photos_check_out(boolean upload_photos_check_out) {
        this.upload_photos_check_out = upload_photos_check_out;
    }

    public boolean isType_upload_photos_check_out() {
        return type_upload_photos_check_out;
    }

    public void setType_upload_photos_check_out(boolean type_upload_photos_check_out) {
        this.type_upload_photos_check_out = type_upload_photos_check_out;
    }

    public boolean isEnable_second_address() {
        return enable_second_address;
    }

    public void setEnable_second_address(boolean enable_second_address) {
        this.enable_second_address = enable_second_address;
    }

    public boolean isEnable_third_address() {
        return enable_third_address;
    }

    public void setEnable_third_address(boolean enable_third_address) {
        this.enable_third_address = enable_third_address;
    }

    /**
     * The stored logged-in user, or null when nobody is stored or the read fails.
     */
    public static User getUserDataBase() {
        try {
            // Sorting by id descending and taking the first row returns the newest row. For
            // example, with stored ids 3 and 5 this returns the row with id 5, and with a single
            // row it returns that row.
            return MainApplication.userDao.queryBuilder().orderBy("id", false).queryForFirst();
        } catch (SQLException e) {
            // A failed read is logged under the tag User and gives null, the same result as an
            // empty table.
            Log.e("User", "getUserDataBase", e);
            return null;
        }
    }

    /**
     * The stored user whose login name (kept in email) and password match, or null.
     */
    public static User getByUsernameAndPassword(String username, String password) {
        try {
            // Each SelectArg is bound as a statement argument, not written into the SQL text, so
            // quotes in either value cannot change the query. Both conditions must hold with exact
            // equality, and if several rows match, the first one the database returns wins.
            return MainApplication.userDao.queryBuilder().where()
                    .eq("email", new com.j256.ormlite.stmt.SelectArg(username)).and()
                    .eq("password", new com.j256.ormlite.stmt.SelectArg(password)).queryForFirst();
        } catch (SQLException e) {
            // Errors are logged and turned into null, so callers cannot tell a failed query from a
            // wrong login.
            Log.e("User", "getByUsernameAndPassword", e);
            return null;
        }
    }

    public static boolean isUserPresent(String username, String password) {
        // True only when some stored row matches both values. A failed query also gives false,
        // because the lookup returns null then.
        return getByUsernameAndPassword(username, password) != null;
    }

    public static void deleteUserFromDataBase() {
        try {
            // The delete has no where clause, so every row of the table is removed.
            // MainApplication.loginUser is not touched and still holds whatever it held before.
            MainApplication.userDao.deleteBuilder().delete();
        } catch (SQLException e) {
            // The failure is only logged, so afterwards the table may still hold rows and the
            // caller gets no signal.
            Log.e("User", "deleteUserFromDataBase", e);
        }
    }

    /**
     * Writes one column of the row whose generated id equals id. For example, UpdateStatus on a
     * user with id 5 sets status on row 5 and leaves every other column and row as it was.
     */
    private static void updateColumn(int id, String column, Object value) {
        try {
            UpdateBuilder<User, Integer> updateBuilder = MainApplication.userDao.updateBuilder();
            // The value is bound as an argument. The column name is used as given, and since no
            // field here sets columnName, it must equal the Java field name.
            updateBuilder.updateColumnValue(column, new com.j256.ormlite.stmt.SelectArg(value));
            // The match is on the key column, so at most one row changes. If no row has this id,
            // nothing changes and no error is raised.
            updateBuilder.where().eq("id", id);
            updateBuilder.update();
        } catch (SQLException e) {
            // Errors are only logged. The caller's object may now differ from the stored row
            // without any signal.
            Log.e("User", "update " + column, e);
        }
    }

    public static void UpdateStatus(User user) {
        // Only status is written. Other unsaved changes on the object stay in memory, and the
        // object must carry the id of a stored row.
        updateColumn(user.getId(), "status", user.getStatus());
    }

    public static void UpdateTimeZone(User user) {
        // Only the time zone column is written, for the row matching the object's generated id.
        updateColumn(user.getId(), "user_time_zone", user.getUser_time_zone());
    }

    public static void saveTwilioAccessToken(User user) {
        // Only this token column is written. Other fields changed on the object are not saved.
        updateColumn(user.getId(), "twilio_access_token", user.getTwilio_access_token());
    }

    /**
     * The user has finished the sign-up steps (the new contract is signed).
     */
    public static void updateIsNewUserFlag(int id) {
        // Sets the stored new_user column to false on the row with this generated id.
        updateColumn(id, "new_user", false);
        // Keeps the cached logged-in user in step, but only when one is set and it is the same
        // row. This runs even if the write above failed, and other User objects for the same row
        // keep their old value.
        if (MainApplication.loginUser != null && MainApplication.loginUser.getId() == id) {
            MainApplication.loginUser.setNew_user(false);
        }
    }
}
