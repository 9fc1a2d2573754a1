/*
 * Turns each API call into a url-encoded form posted to the v1 API, sends it synchronously on
 * MainApplication's shared OkHttp client, and maps the JSON reply onto a response class with the
 * shared Gson instance. A call starts from publicForm before log-in, from tokenForm when it is
 * handed a token, or from the logged-in user's fields through postForUser. postForText sends the
 * form and passes every completed reply to sendWebServiceError, which posts a background report
 * when the reply looks failed. parse then cleans the text and shows the server-down message
 * whenever no object results. A few calls return raw text instead.
 */
package au.jallemex.app.api;

// Endpoint rule: each method fooBarBaz posts a form to FULL_PATH + "foo-bar-baz"; a JSONObject or
// JSONArray argument goes as a form field holding its JSON text, named after the parameter.

import android.content.SharedPreferences;
import android.util.Log;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.AddWorkingHourResponse;
import au.jallemex.app.api.respone.AllowedBookingStatusResponse;
import au.jallemex.app.api.respone.BookingAttendanceResultResponse;
import au.jallemex.app.api.respone.BookingStatusResponse;
import au.jallemex.app.api.respone.ComplaintTypesResponse;
import au.jallemex.app.api.respone.ContractorServicesResponse;
import au.jallemex.app.api.respone.EditInvoiceNumResposne;
import au.jallemex.app.api.respone.EditPaymentResponse;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.api.respone.FlagsResponse;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.GetAllPropertyTypeResponse;
import au.jallemex.app.api.respone.GetBookingRateResponse;
import au.jallemex.app.api.respone.ImageTagsResponse;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.NotificationsResponse;
import au.jallemex.app.api.respone.PaymentTypesResponse;
import au.jallemex.app.api.respone.RejectQuestionsResponse;
import au.jallemex.app.api.respone.RepeatBookingResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.api.respone.ServiceAvailabilityResponse;
import au.jallemex.app.api.respone.ServicesAvailabilityAddDeleteResponse;
import au.jallemex.app.api.respone.UnavailableResponse;
import au.jallemex.app.api.respone.UpdateBookingQuestionsResponse;
import au.jallemex.app.api.respone.bookingDetails.DeclineVisitResponse;
import au.jallemex.app.api.respone.customer.CustomerSignUpResponse;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.api.respone.newbooking.ServiceAttributesResponse;
import au.jallemex.app.api.respone.profile.AddSocialNetworksResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.customer.response.CustomerAttributesPricesResponse;
import au.jallemex.customer.response.CustomerGetAllBookingResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls for the v1 API. Each call blocks on OkHttp's execute(), so it must run off the main
 * thread, and returns null instead of throwing. Calls made for the logged-in user send nothing
 * and return null when nobody is logged in.
 */
public class RequestWrapper {

    /**
     * These are read once, at class load, from system properties, with the given defaults as
     * fallback. FULL_PATH and FILE_PATH are computed from them at that moment, so assigning
     * PROTOCOL_PATH or SITE later does not change either path.
     */
    public static String PROTOCOL_PATH = System.getProperty("jallemex.api.protocol", "https") + "://";
    public static String SITE = System.getProperty("jallemex.api.site", "api.provider.example");
    /**
     * Each endpoint url is this prefix plus a hyphenated path; for example, "get-flags" gives
     * PROTOCOL_PATH + SITE + "/api/v1/get-flags".
     */
    public static String FULL_PATH = PROTOCOL_PATH + SITE + "/api/v1/";
    /**
     * This is the site root with a trailing slash, and FILES_SERVER_PATH starts from it.
     */
    public static String FILE_PATH = PROTOCOL_PATH + SITE + "/";
    /**
     * Replaced at run time by the attachments path the customer settings carry.
     */
    public static String FILES_SERVER_PATH = FILE_PATH + "files/";
    public static final String TAG = "RequestWrapper";

    // ---------------------------------------------------------------- shared steps

    private static boolean noLoginUser() {
        // A user without a token counts as logged out as well. postForUser and the raw-text calls
        // test this before addUserFields, which reads the user without checking for null.
        return MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null;
    }

    /**
     * Adds the logged-in user's token and ids to a form.
     */
    private static FormBody.Builder addUserFields(FormBody.Builder formBuilder) {
        // Callers reach this only after noLoginUser returned false. FormBody.Builder.add appends,
        // so these fields follow whatever the caller already put in the form, and a name added
        // twice is sent twice rather than replaced.
        return formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token())
                .add("os", "android")
                .add("company_id", Constants.COMPANY_ID)
                .add("worker_id", MainApplication.getLoginUser().getUser_id() + "");
    }

    private static FormBody.Builder userForm() {
        // Starts a fresh form holding only the user fields; the caller then appends its own fields
        // after them.
        return addUserFields(new FormBody.Builder());
    }

    /**
     * Form for the calls made before log-in.
     */
    private static FormBody.Builder publicForm() {
        // company_id comes from Constants rather than from a user, so these calls send it even
        // with nobody logged in.
        return new FormBody.Builder().add("os", "android").add("company_id", Constants.COMPANY_ID);
    }

    /**
     * Form for the calls that are handed their access token.
     */
    private static FormBody.Builder tokenForm(String accessToken) {
        // A null token is sent as an empty string because FormBody.Builder.add does not accept a
        // null value.
        return publicForm().add("access_token", accessToken == null ? "" : accessToken);
    }

    /**
     * A base visit always sends visit_id 0, as in RequestWrapperV2.
     */
    private static FormBody.Builder addVisit(FormBody.Builder formBuilder, boolean isBase, int visitId) {
        // For example, isBase true with visitId 42 sends is_base=1 and visit_id=0, while isBase
        // false sends is_base=0 and visit_id=42.
        return formBuilder.add("is_base", isBase ? "1" : "0").add("visit_id", isBase ? "0" : visitId + "");
    }

    /**
     * Posts the form and returns the reply text, or null when the call itself failed. Every reply
     * goes through sendWebServiceError.
     */
    private static String postForText(String path, FormBody formBody) {
        String url = FULL_PATH + path;
        Request request = new Request.Builder().url(url).post(formBody).build();
        // This logs the Request object, which shows the method and url but not the form fields.
        Log.i(TAG, "Request: " + request);
        String response = null;
        try {
            Response responseSick = MainApplication.client.newCall(request).execute();
            // A reply without a body becomes "", which sendWebServiceError reports and parse
            // treats as a failure. The body is read once here, so the same string serves both
            // checks.
            response = responseSick.body() != null ? responseSick.body().string() : "";
            // This runs for every reply that arrives, whatever its HTTP status. The request body
            // is turned back into text as an argument before sendWebServiceError decides whether
            // to report.
            sendWebServiceError(response, requestBodyToString(request), url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, " response: " + path + " " + response);
        return response;
    }

    /**
     * Cleans and parses a reply. An empty or unparsable reply shows the server-down message and
     * gives null.
     */
    private static <T> T parse(String response, Class<T> type) {
        T result = null;
        try {
            // fixResponseObjects rewrites the text before Gson sees it, and its result is tested
            // for emptiness afterwards.
            if (response != null)
                response = Utils.fixResponseObjects(response);
            if (response != null && !response.isEmpty()) {
                // Gson gives null for the literal JSON null, so that reply also ends in the
                // server-down message below.
                result = MainApplication.gson.fromJson(response, type);
            }
        } catch (Exception e) {
            // Parse failures go to Crashlytics as non-fatal reports and then fall through to the
            // null result.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Safe to reach from network threads, because ShowErrorMessageServerDown posts its work to
        // the UI thread itself.
        if (result == null)
            ShowErrorMessageServerDown();
        return result;
    }

    private static <T> T post(String path, FormBody.Builder formBuilder, Class<T> type) {
        // A failed call and an unusable reply both end as null here, so callers cannot tell them
        // apart.
        return parse(postForText(path, formBuilder.build()), type);
    }

    private static <T> T postForUser(String path, FormBody.Builder formBuilder, Class<T> type) {
        // This is checked before addUserFields, so with nobody logged in no request is sent and no
        // server-down message appears.
        if (noLoginUser()) {
            return null;
        }
        // addUserFields appends to the caller's builder, so a builder passed in twice would carry
        // the user fields twice.
        return post(path, addUserFields(formBuilder), type);
    }

    // ---------------------------------------------------------------- errors

    /**
     * Reports a reply that is empty, is not JSON, or carries type/status "error".
     */
    public static void sendWebServiceError(String response, String requestBody, String url) {
        // A null or blank reply counts as failed at once, without any parsing.
        boolean failed = response == null || response.trim().isEmpty();
        if (!failed) {
            try {
                JsonElement element = JsonParser.parseString(response);
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    // An object fails when type or status is the primitive "error" in any letter
                    // case. For example, {"status":"ERROR"} is reported but {"status":"ok"} is
                    // not.
                    failed = isError(object.get("type")) || isError(object.get("status"));
                } else {
                    // A top-level array counts as success. A bare string, number or JSON null
                    // counts as failure.
                    failed = !element.isJsonArray();
                }
            } catch (Exception e) {
                // Text that does not parse as JSON at all counts as failure.
                failed = true;
            }
        }
        if (failed) {
            // The url goes into the report's tag field, and the reply text gets a "response: "
            // prefix.
            sendWebServiceErrorPrivate("response: " + response, requestBody, url);
        }
    }

    private static boolean isError(JsonElement value) {
        // Only primitives are compared, so an object or array under type or status never counts as
        // an error.
        return value != null && value.isJsonPrimitive() && value.getAsString().equalsIgnoreCase("error");
    }

    /**
     * Posts an error report without waiting for it, and without reporting its own reply.
     */
    public static void sendWebServiceErrorPrivate(String msg, String requestBody, String tag) {
        try {
            FormBody.Builder formBuilder = publicForm();
            // A report can be sent before log-in; the token and worker id are added only when a
            // user with a token exists.
            if (!noLoginUser()) {
                formBuilder.add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .add("worker_id", MainApplication.getLoginUser().getUser_id() + "");
            }
            // Null parts become empty strings because add would reject a null value.
            formBuilder.add("msg", msg == null ? "" : msg)
                    .add("request_body", requestBody == null ? "" : requestBody)
                    .add("tag", tag == null ? "" : tag);
            // The report is posted directly rather than through postForText, so its own reply
            // never goes back into sendWebServiceError and cannot set off a second report.
            Request request = new Request.Builder().url(FULL_PATH + "send-web-service-error").post(formBuilder.build()).build();
            // enqueue returns at once and runs the callbacks on OkHttp's threads, so the caller
            // never waits for the report.
            MainApplication.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "sendWebServiceError failed", e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is never read, so closing the response is what releases its
                    // connection.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String requestBodyToString(Request request) {
        try {
            if (request.body() == null)
                return "";
            Buffer buffer = new Buffer();
            // Writes the form into an okio Buffer and reads it back as UTF-8, giving the
            // url-encoded fields such as "a=1&b=2". Any failure gives "", so building an error
            // report never throws from here.
            request.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (Exception e) {
            return "";
        }
    }

    public static void ShowErrorMessageServerDown() {
        // Nothing happens when no activity has been recorded. Otherwise the message runs on that
        // activity's UI thread, which lets background callers use this method.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failure while showing the message is caught, so it does not escape the
                    // UI-thread runnable.
                    try {
                        MsgWrapper.MsgServerErrors();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------- log-in and account

    public static LoginResponse getLogin(String username, String password, String udId, int companyId, String role) {
        // The form is built by hand rather than with publicForm, because company_id comes from the
        // argument here, not from Constants. udId + "" and role + "" turn a null into the text
        // "null".
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("username", username).add("password", password).add("ud_id", udId + "")
                .add("os", "android").add("company_id", companyId + "").add("role", role + "");
        return post("get-login", formBuilder, LoginResponse.class);
    }

    public static LoginResponse getCheckUserInMultiCompanies(String username, String password, String udId) {
        // No company_id is sent. The reply is parsed into the same LoginResponse as getLogin.
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("username", username).add("password", password).add("ud_id", udId + "").add("os", "android");
        return post("get-check-user-in-multi-companies", formBuilder, LoginResponse.class);
    }

    public static LoginResponse multipleRolesInSameCompany(String username, String password, String udId, int companyId) {
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("username", username).add("password", password).add("ud_id", udId + "")
                .add("os", "android").add("company_id", companyId + "");
        return post("multiple-roles-in-same-company", formBuilder, LoginResponse.class);
    }

    /**
     * Tells the server this device no longer takes the logged-in user's notifications.
     */
    public static void unRegistrationGcm() {
        // The reply is parsed only for its side effects: a bad reply still shows the server-down
        // message, but nothing is returned.
        postForUser("un-registration-gcm", new FormBody.Builder(), MsgTypeResponse.class);
    }

    public static LoginResponse resetPasswordByVerification(String email, boolean isBrand) {
        // is_brand goes as 1 or 0; a null email is sent as the text "null".
        return post("reset-password-by-verification", publicForm().add("email", email + "").add("is_brand", isBrand ? "1" : "0"),
                LoginResponse.class);
    }

    public static MsgTypeResponse checkVerificationCode(String verificationCode) {
        return post("check-verification-code", publicForm().add("verification_code", verificationCode + ""), MsgTypeResponse.class);
    }

    public static LoginResponse changePassword(String newPassword, String verificationCode, int universalLogin) {
        // This needs no log-in; the verification code is what the request carries instead.
        return post("change-password", publicForm().add("new_password", newPassword + "")
                .add("verification_code", verificationCode + "").add("universal_login", universalLogin + ""), LoginResponse.class);
    }

    public static MsgTypeResponse changeUserTimeZone(String timeZone, String accessToken) {
        // The token comes from the argument, so this works before MainApplication holds a
        // logged-in user.
        return post("change-user-time-zone", tokenForm(accessToken).add("time_zone", timeZone + ""), MsgTypeResponse.class);
    }

    /**
     * Returns the token text, which is an explanation instead when the company has no account.
     */
    public static String getTwilioAccessToken(String accessToken, int customerId, String userType, int isBrand) {
        // Uses postForText directly, so the text is neither cleaned by fixResponseObjects nor
        // parsed, and no server-down message appears.
        String response = postForText("get-twilio-access-token", tokenForm(accessToken).add("customer_id", customerId + "")
                .add("user_type", userType + "").add("is_brand", isBrand + "").build());
        // An empty reply is returned as null, the same as a failed call.
        return response == null || response.isEmpty() ? null : response;
    }

    // ---------------------------------------------------------------- bookings download

    /**
     * Returns the page's reply text; the caller parses it as GetAllBookingResponse.
     */
    public static String getBookingsByCount(String count) {
        if (noLoginUser()) {
            return null;
        }
        // The reply is kept as text because the caller parses it itself.
        String response = postForText("get-bookings-by-count", userForm().add("count", count + "").build());
        // This repeats parse's cleaning and empty check by hand; unlike parse, it still returns
        // text that is not valid JSON.
        if (response != null)
            response = Utils.fixResponseObjects(response);
        if (response == null || response.isEmpty())
            ShowErrorMessageServerDown();
        return response;
    }

    /**
     * Tells the server which downloaded bookings are now stored on the device.
     */
    public static void postUpdateSync(ArrayList<Booking> bookings) {
        // A null list sends nothing. An empty list still posts "[]" when a user is logged in.
        if (bookings == null)
            return;
        JSONArray ids = new JSONArray();
        for (Booking booking : bookings) {
            // For example, bookings 5 and 9 give [5,9] in the booking_ids field.
            ids.put(booking.getId());
        }
        postForUser("post-update-sync", new FormBody.Builder().add("booking_ids", ids.toString()), MsgTypeResponse.class);
    }

    /**
     * Downloads the company's photo tags into the local table and marks them synced.
     */
    public static void saveImageTags() {
        ImageTagsResponse response = postForUser("save-image-tags", new FormBody.Builder(), ImageTagsResponse.class);
        // A failed call or a reply without tags leaves both the table and the synced flag
        // untouched.
        if (response == null || response.getImage_tags() == null)
            return;
        try {
            for (ImageTag imageTag : response.getImage_tags()) {
                // Rows are written one at a time, so an exception partway through keeps the
                // earlier tags and leaves the flag unset.
                MainApplication.ImageTagDao.createOrUpdate(imageTag);
            }
            SharedPreferences synced = MainApplication.getContext().getSharedPreferences("SYNCED", 0);
            // The flag is set only after every tag has been written; apply saves it in the
            // background.
            synced.edit().putBoolean("image-tags", true).apply();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Bookings changed on the server since the device last synced them (see postUpdateSync).
     */
    public static GetAllBookingResponse getUpdatedBookings() {
        // The reply uses the same class as a full bookings page.
        return postForUser("get-updated-bookings", new FormBody.Builder(), GetAllBookingResponse.class);
    }

    // ---------------------------------------------------------------- company lists and flags

    public static FlagsResponse getFlags() {
        // Like the other company-list calls down to getServiceAvailabilityData, this sends only
        // the user fields and returns null without a request when nobody is logged in.
        return postForUser("get-flags", new FormBody.Builder(), FlagsResponse.class);
    }

    public static BookingStatusResponse getBookingStatus() {
        return postForUser("get-booking-status", new FormBody.Builder(), BookingStatusResponse.class);
    }

    public static AllowedBookingStatusResponse getAllowedBookingStatus() {
        return postForUser("get-allowed-booking-status", new FormBody.Builder(), AllowedBookingStatusResponse.class);
    }

    public static UpdateBookingQuestionsResponse getUpdateBookingQuestions() {
        return postForUser("get-update-booking-questions", new FormBody.Builder(), UpdateBookingQuestionsResponse.class);
    }

    public static PaymentTypesResponse getPaymentType() {
        return postForUser("get-payment-type", new FormBody.Builder(), PaymentTypesResponse.class);
    }

    public static ComplaintTypesResponse getComplaintTypes() {
        return postForUser("get-complaint-types", new FormBody.Builder(), ComplaintTypesResponse.class);
    }

    public static RejectQuestionsResponse getAllRejectQuestions() {
        return postForUser("get-all-reject-questions", new FormBody.Builder(), RejectQuestionsResponse.class);
    }

    public static ContractorServicesResponse getContractorServices() {
        return postForUser("get-contractor-services", new FormBody.Builder(), ContractorServicesResponse.class);
    }

    public static NotificationsResponse getAllNotification() {
        return postForUser("get-all-notification", new FormBody.Builder(), NotificationsResponse.class);
    }

    public static UnavailableResponse getUnavailable() {
        return postForUser("get-unavailable", new FormBody.Builder(), UnavailableResponse.class);
    }

    public static ServiceAvailabilityResponse getServiceAvailabilityData() {
        return postForUser("get-service-availability-data", new FormBody.Builder(), ServiceAvailabilityResponse.class);
    }

    // ---------------------------------------------------------------- attendance and visit status

    public static BookingAttendanceResultResponse postCheckIn(BookingAttendancee attendance, String checkInTime) {
        // The form holds booking_id, then is_base and visit_id from addVisit, then the check-in
        // fields. Doubles are written as Java decimal text, so a latitude of -33.5 is sent as
        // "-33.5".
        FormBody.Builder formBuilder = addVisit(new FormBody.Builder().add("booking_id", attendance.getBooking() + ""),
                attendance.isIs_base(), attendance.getVisit_id())
                .add("check_in_time", checkInTime + "")
                .add("lat", attendance.getCheck_in_lat() + "")
                .add("lon", attendance.getCheck_in_lon() + "")
                .add("distance", attendance.getCheck_in_distance() + "")
                .add("notes", attendance.getNotes() == null ? "" : attendance.getNotes())
                .add("is_auto_checkin_checkout", attendance.getIs_auto_checkin_checkout() + "")
                .add("is_auto_checkin_without_confirmation", attendance.getIs_auto_checkin_without_confirmation() + "");
        // The user fields are appended last, after the attendance fields.
        return postForUser("post-check-in", formBuilder, BookingAttendanceResultResponse.class);
    }

    public static BookingAttendanceResultResponse postCheckOut(BookingAttendancee attendance, String checkOutTime) {
        // Same shape as postCheckIn, using the check-out coordinates and distance, and without
        // is_auto_checkin_without_confirmation.
        FormBody.Builder formBuilder = addVisit(new FormBody.Builder().add("booking_id", attendance.getBooking() + ""),
                attendance.isIs_base(), attendance.getVisit_id())
                .add("check_out_time", checkOutTime + "")
                .add("lat", attendance.getCheck_out_lat() + "")
                .add("lon", attendance.getCheck_out_lon() + "")
                .add("distance", attendance.getCheck_out_distance() + "")
                .add("notes", attendance.getNotes() == null ? "" : attendance.getNotes())
                .add("is_auto_checkin_checkout", attendance.getIs_auto_checkin_checkout() + "");
        return postForUser("post-check-out", formBuilder, BookingAttendanceResultResponse.class);
    }

    /**
     * Sets a visit's job status (2 on the way, 3 arrived, 5 done, 6 running late).
     */
    public static MsgTypeResponse getTodayScheduledVisitJobStatus(int jobStatus, boolean isBase, int visitId, int bookingId,
                                                                  String jobStatusTime, double lat, double lon, JSONArray answers,
                                                                  JSONArray attachments, String estimatedTime, int changeJobStatus,
                                                                  String locationTimeZone, String notes) {
        // A null answers array goes as "[]" and a null zone or notes as "", so those fields are
        // always present.
        FormBody.Builder formBuilder = addVisit(new FormBody.Builder().add("job_status", jobStatus + "")
                .add("booking_id", bookingId + ""), isBase, visitId)
                .add("job_status_time", jobStatusTime + "")
                .add("lat", lat + "")
                .add("lon", lon + "")
                .add("answers", answers == null ? "[]" : answers.toString())
                .add("change_job_status", changeJobStatus + "")
                .add("location_time_zone", locationTimeZone == null ? "" : locationTimeZone)
                .add("notes", notes == null ? "" : notes);
        // attachments and estimated_time are left out of the form entirely when null.
        if (attachments != null)
            formBuilder.add("attachments", attachments.toString());
        if (estimatedTime != null)
            formBuilder.add("estimated_time", estimatedTime);
        return postForUser("get-today-scheduled-visit-job-status", formBuilder, MsgTypeResponse.class);
    }

    public static MsgResponse postContractorLocationToCustomer(int bookingId, String caseName, String estimatedTime, int type,
                                                               boolean isBase, int visitId) {
        // estimated_time is always sent here, so a null argument goes as the text "null".
        FormBody.Builder formBuilder = addVisit(new FormBody.Builder().add("booking_id", bookingId + "")
                .add("case_name", caseName + "").add("estimated_time", estimatedTime + "").add("type", type + ""), isBase, visitId);
        return postForUser("post-contractor-location-to-customer", formBuilder, MsgResponse.class);
    }

    public static void saveActivityLog(FormBody.Builder formBuilder) {
        // The caller builds the log fields; the user fields are then appended to that same
        // builder.
        postForUser("save-activity-log", formBuilder, MsgTypeResponse.class);
    }

    public static MsgTypeResponse updateTravelCharges(int bookingId, int visitId, double trackedDistance, double freeRadius,
                                                      double perUnitRate, double maxDistance) {
        // Distances and rates go as Java decimal text, for example 2.0 for two units.
        return postForUser("update-travel-charges", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("visit_id", visitId + "").add("tracked_distance", trackedDistance + "").add("free_radius", freeRadius + "")
                .add("per_unit_rate", perUnitRate + "").add("max_distance", maxDistance + ""), MsgTypeResponse.class);
    }

    public static MsgTypeResponse getTravelCharge(int bookingId, int visitId) {
        // Both ids are sent as given, without addVisit's base-visit rule.
        return postForUser("get-travel-charge", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("visit_id", visitId + ""), MsgTypeResponse.class);
    }

    // ---------------------------------------------------------------- accept, reject, decline

    public static void answerRejectQuestions(FormBody.Builder formBuilder) {
        // The caller builds the answer fields; nothing is returned, and a bad reply only shows the
        // server-down message.
        postForUser("answer-reject-questions", formBuilder, MsgTypeResponse.class);
    }

    public static AcceptStatusResponse acceptOrRejectVisits(JSONObject visitsStatus, int bookingId) {
        // A null visits map is sent as "{}".
        return postForUser("accept-or-reject-visits", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("visits_status", visitsStatus == null ? "{}" : visitsStatus.toString()), AcceptStatusResponse.class);
    }

    public static AcceptRejectNotAssignedBookingResponse getAcceptBookingNotAssign(int bookingId, int accept, JSONArray appointments,
                                                                                   JSONArray visits, JSONArray jobRequestsAppointments) {
        // Each null array goes as "[]", so all three list fields are always present.
        return postForUser("get-accept-booking-not-assign", new FormBody.Builder().add("booking_id", bookingId + "")
                        .add("accept", accept + "")
                        .add("appointments", appointments == null ? "[]" : appointments.toString())
                        .add("visits", visits == null ? "[]" : visits.toString())
                        .add("job_requests_appointments", jobRequestsAppointments == null ? "[]" : jobRequestsAppointments.toString()),
                AcceptRejectNotAssignedBookingResponse.class);
    }

    public static DeclineVisitResponse declineScheduledVisit(FormBody.Builder formBuilder) {
        // The caller's builder carries the decline fields and receives the user fields.
        return postForUser("decline-scheduled-visit", formBuilder, DeclineVisitResponse.class);
    }

    // ---------------------------------------------------------------- booking details and finish job

    public static GetBookingRateResponse getRatingDetailsForBooking(int bookingId) {
        // The booking id is the only field besides the user fields.
        return postForUser("get-rating-details-for-booking", new FormBody.Builder().add("booking_id", bookingId + ""),
                GetBookingRateResponse.class);
    }

    public static EditInvoiceNumResposne getEditInvoiceNum(String invoiceNumber, int invoiceId) {
        // A null invoice number is sent as the text "null".
        return postForUser("get-edit-invoice-num", new FormBody.Builder().add("invoice_number", invoiceNumber + "")
                .add("invoice_id", invoiceId + ""), EditInvoiceNumResposne.class);
    }

    public static SaveBookingOFResponse postSaveBookingAndroid(JSONObject obj, int bookingId) {
        // A null object is sent as "{}", and otherwise as the JSONObject's compact text.
        return postForUser("post-save-booking-android", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("obj", obj == null ? "{}" : obj.toString()), SaveBookingOFResponse.class);
    }

    public static EmailResponse getEmailContent(FormBody.Builder formBuilder) {
        // The caller builds the form; the reply is parsed into EmailResponse.
        return postForUser("get-email-content", formBuilder, EmailResponse.class);
    }

    public static EditPaymentResponse removePayments(int bookingId, int paymentId) {
        // The reply class is shared with editPayments and addRefund.
        return postForUser("remove-payments", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("payment_id", paymentId + ""), EditPaymentResponse.class);
    }

    /**
     * Offers the customer other times for the booking: timeSuggestions is [{start_time, end_time}].
     */
    public static MsgTypeResponse addSuggestedAppointments(int bookingId, JSONArray timeSuggestions) {
        // A null array is sent as "[]".
        return postForUser("add-suggested-appointments", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("time_suggestions", timeSuggestions == null ? "[]" : timeSuggestions.toString()), MsgTypeResponse.class);
    }

    public static MsgTypeResponse changeBookingStatus(int bookingId, String status, JSONArray answers) {
        // The answers go under answers_v2, not answers, and a null array is sent as "[]".
        return postForUser("change-booking-status", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("status", status + "")
                .add("answers_v2", answers == null ? "[]" : answers.toString()), MsgTypeResponse.class);
    }

    /**
     * Copies the booking repeatTimes times, every day, week, fortnight or month (repeatType).
     */
    public static RepeatBookingResponse repeatBooking(int bookingId, String repeatType, int repeatTimes) {
        // repeatTimes is sent as its decimal text, for example "4".
        return postForUser("repeat-booking", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("repeat_type", repeatType + "").add("repeat_times", repeatTimes + ""), RepeatBookingResponse.class);
    }

    public static MsgTypeResponse addNextScheduleVisit(int bookingId, String startDate, String endDate) {
        // No visit fields are sent; the server receives only the booking and the date range.
        return postForUser("add-next-schedule-visit", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("start_date", startDate + "").add("end_date", endDate + ""), MsgTypeResponse.class);
    }

    public static MsgTypeResponse changeDateTimeSchedule(int bookingId, int visitId, boolean isBase, String startDate, String endDate) {
        // addVisit applies here, so for a base visit the visitId argument is replaced by 0.
        return postForUser("change-date-time-schedule", addVisit(new FormBody.Builder().add("booking_id", bookingId + ""), isBase, visitId)
                .add("start_date", startDate + "").add("end_date", endDate + ""), MsgTypeResponse.class);
    }

    public static MsgTypeResponse collectPayment(int bookingId, int invoiceId, double amount, String paymentType) {
        // amount is sent as Java double text, so 12.5 gives "12.5" and 100 gives "100.0".
        return postForUser("collect-payment", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("invoice_id", invoiceId + "").add("amount", amount + "").add("payment_type", paymentType + ""),
                MsgTypeResponse.class);
    }

    /**
     * Sends one photo as base64 text: a question answer's image (uploadImageLocation 10) or a
     * booking attachment (12, no question).
     */
    public static MsgTypeResponse uploadImage(int bookingId, String questionId, int uploadImageLocation, String fileName, String image) {
        // A null question id, file name or image becomes "", so each field is present but empty.
        return postForUser("upload-image", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("question_id", questionId == null ? "" : questionId)
                .add("upload_image_location", uploadImageLocation + "")
                .add("file_name", fileName == null ? "" : fileName)
                .add("image", image == null ? "" : image), MsgTypeResponse.class);
    }

    /**
     * Asks the office for the right to change the booking's payments (isRefund 1: to refund).
     */
    public static MsgTypeResponse requestAccess(int bookingId, int isRefund) {
        // isRefund is sent as given.
        return postForUser("request-access", new FormBody.Builder().add("booking_id", bookingId + "")
                .add("is_refund", isRefund + ""), MsgTypeResponse.class);
    }

    public static MsgTypeResponse sendEmail(FormBody.Builder formBuilder) {
        // The caller's builder carries the mail fields; the user fields are added to it.
        return postForUser("send-email", formBuilder, MsgTypeResponse.class);
    }

    public static EditPaymentResponse editPayments(FormBody.Builder formBuilder) {
        // The reply class is shared with removePayments and addRefund.
        return postForUser("edit-payments", formBuilder, EditPaymentResponse.class);
    }

    public static EditPaymentResponse addRefund(FormBody.Builder formBuilder) {
        // Built like editPayments, with a different endpoint.
        return postForUser("add-refund", formBuilder, EditPaymentResponse.class);
    }

    // ---------------------------------------------------------------- the field worker's new booking

    public static ServiceAttributesResponse getServiceAttributes(int serviceId) {
        // This worker variant adds the user fields; getCustomerServiceAttributes sends the same
        // service_id with a customer token instead.
        return postForUser("get-service-attributes", new FormBody.Builder().add("service_id", serviceId + ""),
                ServiceAttributesResponse.class);
    }

    /**
     * Prices the answers given so far: attributes is [{attribute_id, value, list_values}];
     * serviceRateId 0 means no rate.
     */
    public static CustomerAttributesPricesResponse getAttributesPrices(int serviceId, int serviceRateId, JSONArray attributes) {
        // Sends the same price fields as getCustomerAttributesPrices, but authenticated as the
        // logged-in worker.
        return postForUser("get-attributes-prices", new FormBody.Builder().add("service_id", serviceId + "")
                .add("service_rate_id", serviceRateId + "")
                .add("attributes", attributes == null ? "[]" : attributes.toString()), CustomerAttributesPricesResponse.class);
    }

    public static NewBookingResponse saveNewBookingByFieldworker(JSONObject booking) {
        // A null booking is sent as "{}".
        return postForUser("save-new-booking-by-fieldworker", new FormBody.Builder()
                .add("booking", booking == null ? "{}" : booking.toString()), NewBookingResponse.class);
    }

    // ---------------------------------------------------------------- profile

    public static ProfileResponse getProfile() {
        // Sends only the user fields.
        return postForUser("get-profile", new FormBody.Builder(), ProfileResponse.class);
    }

    public static MsgTypeResponse deleteUnavailable(int unavailableId) {
        // The id is sent as its decimal text.
        return postForUser("delete-unavailable", new FormBody.Builder().add("unavailable_id", unavailableId + ""),
                MsgTypeResponse.class);
    }


    /**
     * Returns the agreement text to sign, "" when there is none, or null when the call failed.
     */
    public static String updateContractorSignature() {
        if (noLoginUser()) {
            return null;
        }
        // Bypasses parse, so the text comes back exactly as sent, including "", and no server-down
        // message is shown.
        return postForText("update-contractor-signature", userForm().build());
    }

    public static AddWorkingHourResponse addWorkingHours(FormBody formBody) {
        // This method takes a finished FormBody, so unlike postForUser it adds no user fields
        // here; only the log-in check is shared.
        if (noLoginUser()) {
            return null;
        }
        // The body is posted as the caller built it, and the reply goes through the usual parse.
        return parse(postForText("add-working-hours", formBody), AddWorkingHourResponse.class);
    }

    public static MsgTypeResponse addEditFieldworkerFixedLocation(int businessAddressId, String address, String unitLotNumber,
                                                                  String postcode, String state, String streetAddress,
                                                                  String streetNumber, String suburb, String lat, String lon) {
        // The address fields from addressForm follow business_address_id, and the user fields come
        // last.
        return postForUser("add-edit-fieldworker-fixed-location", addressForm(new FormBody.Builder()
                        .add("business_address_id", businessAddressId + ""), address, unitLotNumber, postcode, state,
                streetAddress, streetNumber, suburb, lat, lon), MsgTypeResponse.class);
    }

    private static FormBody.Builder addressForm(FormBody.Builder formBuilder, String address, String unitLotNumber, String postcode,
                                                String state, String streetAddress, String streetNumber, String suburb,
                                                String lat, String lon) {
        // Every part goes through + "", so a null part is sent as the text "null". lat and lon
        // arrive as strings and are sent unchanged.
        return formBuilder.add("address", address + "").add("unit_lot_number", unitLotNumber + "")
                .add("postcode", postcode + "").add("state", state + "").add("street_address", streetAddress + "")
                .add("street_number", streetNumber + "").add("suburb", suburb + "").add("lat", lat + "").add("lon", lon + "");
    }

    public static MsgTypeResponse deleteFieldworkerFixedLocation(int businessAddressId) {
        // The id is the only field besides the user fields.
        return postForUser("delete-fieldworker-fixed-location", new FormBody.Builder()
                .add("business_address_id", businessAddressId + ""), MsgTypeResponse.class);
    }

    public static AddSocialNetworksResponse addEditSocialNetworks(FormBody.Builder formBuilder) {
        // The caller builds the network fields; the user fields are appended.
        return postForUser("add-edit-social-networks", formBuilder, AddSocialNetworksResponse.class);
    }

    public static MsgTypeResponse deleteSocialNetworks(int socialId) {
        // The id is the only field besides the user fields.
        return postForUser("delete-social-networks", new FormBody.Builder().add("social_id", socialId + ""), MsgTypeResponse.class);
    }

    public static MsgProfileResponse editAddressAndContact(FormBody.Builder formBuilder) {
        // The reply is parsed into MsgProfileResponse, unlike the other profile edits.
        return postForUser("edit-address-and-contact", formBuilder, MsgProfileResponse.class);
    }

    public static ServicesAvailabilityAddDeleteResponse postContractorServices(int serviceId) {
        // Shares its reply class with sendAvailabilityData; only the endpoint differs.
        return postForUser("post-contractor-services", new FormBody.Builder().add("service_id", serviceId + ""),
                ServicesAvailabilityAddDeleteResponse.class);
    }

    public static ServicesAvailabilityAddDeleteResponse sendAvailabilityData(int serviceId) {
        // Same form as postContractorServices.
        return postForUser("send-availability-data", new FormBody.Builder().add("service_id", serviceId + ""),
                ServicesAvailabilityAddDeleteResponse.class);
    }

    public static GetAllPropertyTypeResponse getAllPropertyType() {
        // Sends only the user fields.
        return postForUser("get-all-property-type", new FormBody.Builder(), GetAllPropertyTypeResponse.class);
    }

    // ---------------------------------------------------------------- customer

    public static MsgTypeResponse saveCustomerAddress(String accessToken, int customerId, int customerAddressId, String placeType,
                                                      String address, String unitLotNumber, String postcode, String state,
                                                      String streetAddress, String streetNumber, String suburb, String lat, String lon) {
        // Uses post rather than postForUser: the token comes from the argument and no log-in check
        // is made.
        return post("save-customer-address", addressForm(tokenForm(accessToken).add("customer_id", customerId + "")
                        .add("customer_address_id", customerAddressId + "").add("place_type", placeType + ""),
                address, unitLotNumber, postcode, state, streetAddress, streetNumber, suburb, lat, lon), MsgTypeResponse.class);
    }

    public static MsgTypeResponse deleteCustomerAddress(String accessToken, int customerId, int customerAddressId) {
        // The token comes from the argument, and a null token is sent as "".
        return post("delete-customer-address", tokenForm(accessToken).add("customer_id", customerId + "")
                .add("customer_address_id", customerAddressId + ""), MsgTypeResponse.class);
    }

    public static CustomerGetAllBookingResponse getCustomerBookingsByStatus(String count, String accessToken, String customerId,
                                                                            String statusId, String brandApp) {
        // count, ids and brandApp are strings here and are sent as given, with null becoming
        // "null".
        return post("get-customer-bookings-by-status", tokenForm(accessToken).add("count", count + "")
                        .add("customer_id", customerId + "").add("status_id", statusId + "").add("brand_app", brandApp + ""),
                CustomerGetAllBookingResponse.class);
    }

    public static RepeatBookingResponse getRepeatedBookingsByParentID(int parentId, String userType, String accessToken,
                                                                      String count, String brandApp) {
        // parent_id is the repeated series' parent booking; paging uses count, as in the other
        // list calls.
        return post("get-repeated-bookings-by-parent-id", tokenForm(accessToken).add("parent_id", parentId + "")
                        .add("user_type", userType + "").add("count", count + "").add("brand_app", brandApp + ""),
                RepeatBookingResponse.class);
    }

    public static GetAllPropertyTypeResponse getCustomerPropertyTypes(String accessToken, int customerId, boolean isLogin) {
        // is_login goes as 1 or 0.
        return post("get-customer-property-types", tokenForm(accessToken).add("customer_id", customerId + "")
                .add("is_login", isLogin ? "1" : "0"), GetAllPropertyTypeResponse.class);
    }

    /**
     * The customer's saved addresses, under addresses.
     */
    public static MsgTypeResponse getCustomerAddresses(String accessToken, int customerId) {
        // The reply is parsed into the generic MsgTypeResponse.
        return post("get-customer-addresses", tokenForm(accessToken).add("customer_id", customerId + ""), MsgTypeResponse.class);
    }

    /**
     * The company's services a customer may book.
     */
    public static ContractorServicesResponse getCustomerServices(String accessToken, int customerId) {
        // The reply class is the same one getContractorServices uses.
        return post("get-customer-services", tokenForm(accessToken).add("customer_id", customerId + ""),
                ContractorServicesResponse.class);
    }

    public static ServiceAttributesResponse getCustomerServiceAttributes(String accessToken, int customerId, int serviceId) {
        // Customer counterpart of getServiceAttributes, using the token argument instead of the
        // logged-in user.
        return post("get-customer-service-attributes", tokenForm(accessToken).add("customer_id", customerId + "")
                .add("service_id", serviceId + ""), ServiceAttributesResponse.class);
    }

    public static CustomerAttributesPricesResponse getCustomerAttributesPrices(String accessToken, int customerId, int serviceId,
                                                                               int serviceRateId, JSONArray attributes) {
        // A null attributes array goes as "[]"; service_rate_id is sent even when it is 0.
        return post("get-customer-attributes-prices", tokenForm(accessToken).add("customer_id", customerId + "")
                        .add("service_id", serviceId + "").add("service_rate_id", serviceRateId + "")
                        .add("attributes", attributes == null ? "[]" : attributes.toString()),
                CustomerAttributesPricesResponse.class);
    }

    public static CustomerSignUpResponse signUpCustomer(FormBody.Builder formBuilder) {
        // Appends os and company_id to the caller's form; no token is sent.
        return post("sign-up-customer", formBuilder.add("os", "android").add("company_id", Constants.COMPANY_ID),
                CustomerSignUpResponse.class);
    }

    /**
     * Returns the reply text; the caller parses it as CustomerLoginResponse. The caller's form
     * already carries company_id.
     */
    public static String loginCustomer(FormBody.Builder formBuilder) {
        // Only os is appended here; the cleaning and empty check that follow match
        // getBookingsByCount.
        String response = postForText("login-customer", formBuilder.add("os", "android").build());
        if (response != null)
            response = Utils.fixResponseObjects(response);
        if (response == null || response.isEmpty())
            ShowErrorMessageServerDown();
        return response;
    }

    /**
     * Sent with the logged-in customer's token and id, kept in the CUSTOMER_SETTING preferences.
     */
    public static NewBookingResponse saveBookingDataByCustomer(FormBody.Builder formBuilder) {
        SharedPreferences customerSetting = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
        // The token and id are read from preferences on every call, not from the logged-in user.
        // Missing values give "" and -1, and the request is still sent.
        formBuilder.add("access_token", customerSetting.getString("access_code", ""))
                .add("customer_id", customerSetting.getInt("customer_id", -1) + "")
                .add("os", "android")
                .add("company_id", Constants.COMPANY_ID);
        // Uses post, so a null result also means the server-down message has been shown.
        return post("save-booking-data-by-customer", formBuilder, NewBookingResponse.class);
    }
}
