/*
 * Keeps small values in four private preference files: office session, last opened booking,
 * time-zone answers and push registration. Every write goes through apply(), which updates the
 * in-memory values at once and saves them to disk in the background. Getters return "" or false
 * when a key was never written. The registration pair reads through the application context, so
 * those methods take no Context.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import au.jallemex.app.app.MainApplication;

/**
 * The app's small stored settings. Everything of the office user's session (mobile id, Twilio
 * token, call registration) lives in "office_user_preference", so clearOfficeData clears it all.
 */
public class SharedPreferenceConstant {

    /**
     * Clearing this file removes every key in it, so only session values belong here.
     */
    private static final String OFFICE_PREFERENCE = "office_user_preference";
    private static final String KEY_MOBILE_ID = "mobile_id";
    private static final String KEY_TWILIO_ACCESS_TOKEN = "twilio_access_token";
    private static final String KEY_REGISTERED_RECEIVING_CALL = "registered_receiving_incoming_call";

    private static final String LAST_BOOKING_PREFERENCE = "last_booking_details";
    private static final String KEY_LAST_BOOKING_ID = "booking_id";

    private static final String DIFF_TIME_ZONE_PREFERENCE = "diff_time_zone";

    private static final String REGISTRATION_PREFERENCE = "registration";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_FCM_REGISTRATION_ID = "fcm_registration_id";

    private static SharedPreferences office(Context context) {
        return context.getSharedPreferences(OFFICE_PREFERENCE, Context.MODE_PRIVATE);
    }

    public static void setMobileId(Context context, String mobileId) {
        office(context).edit().putString(KEY_MOBILE_ID, mobileId).apply();
    }

    public static String getMobileId(Context context) {
        // Returns "" when no id was stored, including after clearOfficeData.
        return office(context).getString(KEY_MOBILE_ID, "");
    }

    public static void setTwilioAccessToken(Context context, String token) {
        office(context).edit().putString(KEY_TWILIO_ACCESS_TOKEN, token).apply();
    }

    public static String getTwilioAccessToken(Context context) {
        return office(context).getString(KEY_TWILIO_ACCESS_TOKEN, "");
    }

    public static void setRegisteredReceivingIncomingCall(Context context, boolean registered) {
        office(context).edit().putBoolean(KEY_REGISTERED_RECEIVING_CALL, registered).apply();
    }

    public static boolean getRegisteredReceivingIncomingCall(Context context) {
        // False until registration is recorded, and again after the office data is cleared.
        return office(context).getBoolean(KEY_REGISTERED_RECEIVING_CALL, false);
    }

    public static void clearOfficeData(Context context) {
        // Only the office file is cleared; the last booking, time-zone and registration files keep
        // their values.
        office(context).edit().clear().apply();
    }

    /**
     * The booking last opened in the booking details screen.
     */
    public static void setLastBookingDetailsActivityNewBookingID(Context context, int bookingId) {
        context.getSharedPreferences(LAST_BOOKING_PREFERENCE, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_BOOKING_ID, bookingId).apply();
    }

    public static void clearSPLastBookingDetailsActivityNewBookingID(Context context) {
        // Clears the whole file, which holds only the booking id.
        context.getSharedPreferences(LAST_BOOKING_PREFERENCE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Answers about the device and user time zones differing, such as "never ask again".
     */
    public static void setSharedPreferenceDiffTimeZone(String key, boolean value, Context context) {
        // The key comes from the caller, so this file holds each answer under its own key.
        context.getSharedPreferences(DIFF_TIME_ZONE_PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences registration() {
        // Uses the application context, so no activity or caller context is needed.
        return MainApplication.getContext().getSharedPreferences(REGISTRATION_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * The push registration id of this device; "" until one was received.
     */
    public static String getSharedPreferenceFCMRegistrationID() {
        return registration().getString(KEY_FCM_REGISTRATION_ID, "");
    }

    public static void setSharedPreferenceRegistrationIDAndAcessToken(String accessToken, String registrationId) {
        // Both values go in one edit, so they are saved together; a null argument removes its key,
        // as putString does with null.
        registration().edit().putString(KEY_ACCESS_TOKEN, accessToken).putString(KEY_FCM_REGISTRATION_ID, registrationId).apply();
    }
}
