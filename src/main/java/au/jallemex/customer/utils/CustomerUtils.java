package au.jallemex.customer.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.Window;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.Utils.newBooking.NewBooking;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

/**
 * Shared helpers of the customer's side: its date formats, the booking being made or edited,
 * and log-out. Text and number helpers are the same as the field worker's (Utils).
 */
public class CustomerUtils {

    /**
     * The booking the customer is making.
     */
    public static NewBooking newBooking = new NewBooking();
    /**
     * The booking the customer is editing, with its customer.
     */
    public static Booking booking;

    public static DecimalFormat precision = Utils.precision;

    // CustomerBaseActivity gives all of these the current default time zone.
    public static SimpleDateFormat sdfDateFullMonthYear = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDateDayMonthYear = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
    public static SimpleDateFormat sdfTime12Hours = new SimpleDateFormat("hh:mm a", Locale.US);
    public static SimpleDateFormat sdfTime24Hours = new SimpleDateFormat("HH:mm", Locale.US);
    public static SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.US);
    public static SimpleDateFormat sdfDayMonthYear = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDayMonth = new SimpleDateFormat("dd MMM", Locale.US);
    public static SimpleDateFormat sdfDateTime12hours = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
    public static SimpleDateFormat sdfDateToSend = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static SimpleDateFormat sdfDayDateTime = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);
    public static SimpleDateFormat sdfDateTimeToSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdfDayDateTimeImage = new SimpleDateFormat("EEE dd MMM yyyy, hh:mm a", Locale.US);
    public static SimpleDateFormat sdfTime12HoursWithoutAMPM = new SimpleDateFormat("hh:mm", Locale.US);
    public static SimpleDateFormat sdfDateView = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDateImageFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static SimpleDateFormat sdfTimeImageFormat = new SimpleDateFormat("hh:mm a", Locale.US);
    public static SimpleDateFormat sdfDayDate = new SimpleDateFormat("EEE dd", Locale.US);
    public static SimpleDateFormat sdfTime12Hr = new SimpleDateFormat("h:mm a", Locale.US);
    public static SimpleDateFormat sdfTimeSecToSend = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdfDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);

    public static double ParseDouble(String value) {
        return Utils.ParseDouble(value);
    }

    public static double tokenizeNumber(String text) {
        return Utils.tokenizeNumber(text);
    }

    public static String decodeRequestObjects(String value) {
        return Utils.decodeRequestObjects(value);
    }

    public static Spanned fromHtml(String html) {
        return Utils.fromHtml(html);
    }

    public static boolean isValidEmail(String email) {
        return Utils.isValidEmail(email);
    }

    public static String[] fixViewMobilePhoneNumber(String stored) {
        return Utils.fixViewMobilePhoneNumber(stored);
    }

    public static String saveMobileNumber(String countryCode, String number) {
        return Utils.saveMobileNumber(countryCode, number);
    }

    /**
     * A country calling code without its plus, as a number: "+61" gives 61.
     */
    public static int trimPlus(String countryCode) {
        return Utils.ParseInteger(countryCode == null ? "" : countryCode.replace("+", ""));
    }

    public static void hideMyKeyboard(View view) {
        Utils.hideMyKeyboard(view);
    }

    public static void setHardwareAcceleratedON(Window window) {
        Utils.setHardwareAcceleratedON(window);
    }

    /**
     * Makes the view clickable again a second after a click disabled it, against double taps.
     */
    public static void enableClick(final View view) {
        view.postDelayed(() -> view.setEnabled(true), 1000);
    }

    /**
     * Puts the chosen address into the booking being made.
     */
    public static void setNewBookingAddress(String address, String unitNumber, String state, String postcode,
                                            String streetName, String streetNumber, String suburb,
                                            String countryName, String countryCode, double lat, double lon) {
        newBooking.setBookingStreet(address);
        newBooking.setBookingUnitNumber(unitNumber);
        newBooking.setBookingState(state);
        newBooking.setBookingPostCode(postcode);
        newBooking.setBookingStreetName(streetName);
        newBooking.setBookingStreetNumber(streetNumber);
        newBooking.setBookingSubUrb(suburb);
        newBooking.setCountryName(countryName);
        newBooking.setCountryCode(countryCode);
        newBooking.setBookingLatitude(lat);
        newBooking.setBookingLongitude(lon);
    }

    /**
     * The booking (with its customer) that the customer goes on to edit.
     */
    public static void setBookingWithCustomerData(Booking bookingToEdit) {
        booking = bookingToEdit;
    }

    /**
     * Forgets the booking being made or edited.
     */
    public static void resetBooking() {
        newBooking = new NewBooking();
        booking = null;
    }

    /**
     * Logs the customer out: the stored customer session is cleared and the booking forgotten.
     */
    public static void customerLogoutWithoutRestart() {
        MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).edit().clear().apply();
        resetBooking();
    }

    /**
     * Logs out whoever is logged in (field worker and customer); with restart, the app starts
     * again from its first screen.
     */
    public static void checkLogout(boolean restart) {
        Utils.logOutUserWithoutRestart();
        customerLogoutWithoutRestart();
        if (restart) {
            Context context = MainApplication.getContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
    }
}
