package au.jallemex.app.Utils;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import au.jallemex.app.R;
import au.jallemex.app.Utils.newBooking.NewBooking;
import au.jallemex.app.api.respone.ContactNumbersResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.ContactNumber;
import au.jallemex.app.service.SyncService;
import au.jallemex.app.singleton.ProfileSignelton;

/**
 * Shared helpers of the field worker's app: formats, parsing of typed and server text, the
 * logged-in user's display rules, small view helpers, and the new booking being made.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * The type of a server reply.
     */
    public enum MessageType {
        success, error
    }

    /**
     * The booking the field worker is making in the new-booking flow.
     */
    public static NewBooking newBooking = new NewBooking();

    // Formats of dates and times sent to the server. The "Local" ones get the booking's time zone
    // from the caller.
    public static SimpleDateFormat sdfDateTimeToSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdfDateTimeToSendLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdfDateTime24hours = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    public static SimpleDateFormat sdfDateTime24hoursLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    public static SimpleDateFormat sdfTimeToSend = new SimpleDateFormat("HH:mm:ss", Locale.US);
    // Formats shown to the user.
    public static SimpleDateFormat sdfDateTime12hours = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
    public static SimpleDateFormat sdfTime12Hours = new SimpleDateFormat("hh:mm a", Locale.US);
    public static SimpleDateFormat sdfDayMonth = new SimpleDateFormat("dd MMM", Locale.US);

    public static DecimalFormat precision = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    public static DecimalFormat precision3 = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));
    public static DecimalFormat precision5 = new DecimalFormat("0.#####", DecimalFormatSymbols.getInstance(Locale.US));
    public static DecimalFormat decimalFormatTwoDigit = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Average speed and road-to-straight-line ratio used to estimate a trip without a route
     * service.
     */
    private static final double AVERAGE_SPEED_METERS_PER_SECOND = 40000.0 / 3600.0;
    private static final double ROAD_DISTANCE_FACTOR = 1.3;

    // ---- date formats of the logged-in user (built by MainApplication.setDateFormat) ----

    /**
     * The user's date format; with withTime, the user's date and time format.
     */
    public static SimpleDateFormat getDateFormat(boolean withTime) {
        return withTime ? MainApplication.sdfDateTimeFormat : MainApplication.sdfDateFormat;
    }

    public static SimpleDateFormat getTimeFormat() {
        return MainApplication.sdfTimeFormat;
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return MainApplication.sdfDateTimeFormat;
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    public static boolean isSameDay(Date first, Date second) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(first);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(second);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when date falls on a day from start's day to end's day, both included.
     */
    public static boolean isBetweenDays(Date date, Date start, Date end) {
        return !startOfDay(date).before(startOfDay(start)) && !startOfDay(date).after(startOfDay(end));
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The time of the sync that just ended, in the user's format.
     */
    public static String changeLastUpdateTime() {
        return getDateTimeFormat().format(new Date());
    }

    /**
     * The location upload interval in seconds, from a count and its unit (seconds, minutes or
     * hours).
     */
    public static int convertToSeconds(int every, String unit) {
        String u = unit == null ? "" : unit.trim().toLowerCase(Locale.US);
        if (u.startsWith("hour")) {
            return every * 3600;
        } else if (u.startsWith("min")) {
            return every * 60;
        }
        return every;
    }

    /**
     * A quantity in hours or minutes as "h:mm", e.g. 1.5 hours gives "1:30".
     */
    public static String convertDecimalToTime(String unit, double quantity) {
        String u = unit == null ? "" : unit.trim().toLowerCase(Locale.US);
        long totalMinutes = u.startsWith("min") ? Math.round(quantity) : Math.round(quantity * 60);
        return (totalMinutes / 60) + ":" + decimalFormatTwoDigit.format(totalMinutes % 60);
    }

    /**
     * "h:mm" as a duration to read, e.g. "1 h 30 min".
     */
    public static String getDurationByUnit(String duration) {
        String[] parts = duration.split(":");
        int hours = Integer.parseInt(parts[0].trim());
        int minutes = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        return MainApplication.getContext().getString(R.string.duration_hours_minutes, hours, minutes);
    }

    // ---- numbers and text ----

    public static double ParseDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int ParseInteger(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The first number in the text ("2.5 hours" gives 2.5), or 0 when there is none.
     */
    public static double tokenizeNumber(String text) {
        if (text == null) {
            return 0;
        }
        Matcher matcher = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(text);
        return matcher.find() ? Double.parseDouble(matcher.group()) : 0;
    }

    /**
     * The unit written after the number of a quantity ("2 hours" gives "hours").
     */
    public static String getUnitFromPriceQuantity(String quantity) {
        if (quantity == null) {
            return "";
        }
        return quantity.replaceFirst("^\\s*-?\\d+(\\.\\d+)?", "").trim();
    }

    /**
     * A value for a request field: null becomes "".
     */
    public static String fixRequestObjects(String value) {
        return value == null ? "" : value;
    }

    /**
     * A value the server sent with HTML entities ("O&#39;Brien"), as plain text; null becomes "".
     */
    public static String decodeRequestObjects(String value) {
        if (value == null) {
            return "";
        }
        return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * A server reply made ready for Gson: without surrounding white space or byte order mark;
     * a missing reply becomes "".
     */
    public static String fixResponseObjects(String response) {
        if (response == null) {
            return "";
        }
        String fixed = response.trim();
        if (fixed.startsWith("\uFEFF")) {
            fixed = fixed.substring(1).trim();
        }
        return fixed;
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The text with its web addresses made into links.
     */
    public static Spannable urlSpans(String text) {
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        return spannable;
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Each word with a capital first letter; underscores count as spaces.
     */
    public static String capitalizeEachWord(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String word : text.replace("_", " ").trim().split("\\s+")) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(capitalize(word.toLowerCase(Locale.getDefault())));
        }
        return builder.toString();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    // ---- phone numbers: stored as "+<country code> <number>" ----

    /**
     * A stored number as [country code, number], or [number] when it has no country code.
     */
    public static String[] fixViewMobilePhoneNumber(String stored) {
        String value = stored == null ? "" : stored.trim();
        int space = value.indexOf(' ');
        if (value.startsWith("+") && space > 0) {
            return new String[]{value.substring(0, space), value.substring(space + 1).trim()};
        }
        return new String[]{value};
    }

    /**
     * A number with its country code as stored: "+61 412345678"; the number alone when the code
     * or the number is empty.
     */
    public static String saveMobileNumber(String countryCode, String number) {
        String code = countryCode == null ? "" : countryCode.trim();
        String num = number == null ? "" : number.trim();
        if (code.isEmpty() || num.isEmpty()) {
            return num;
        }
        return (code.startsWith("+") ? code : "+" + code) + " " + num;
    }

    /**
     * Puts the server's complaint about each number on its row and redraws the rows. Rows take
     * the slots in their order, as the form was sent: mobiles 1-3, phones 1-3, fax.
     */
    public static void validationsForNumbers(ContactNumbersResponse response, List<ContactNumber> numbers, RecyclerView recyclerView) {
        String[] mobiles = {response.getMobile1(), response.getMobile2(), response.getMobile3()};
        String[] phones = {response.getPhone1(), response.getPhone2(), response.getPhone3()};
        int mobileNo = 0, phoneNo = 0;
        for (ContactNumber number : numbers) {
            String error = null;
            if (number.getType() == ContactNumber.Type.MOBILE) {
                error = mobileNo < mobiles.length ? mobiles[mobileNo] : null;
                mobileNo++;
            } else if (number.getType() == ContactNumber.Type.PHONE) {
                error = phoneNo < phones.length ? phones[phoneNo] : null;
                phoneNo++;
            } else if (number.getType() == ContactNumber.Type.FAX) {
                error = response.getFax();
            }
            boolean hasError = error != null && !error.trim().isEmpty();
            number.setHasError(hasError);
            number.setErrorMsg(hasError ? error : "");
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    // ---- URLs ----

    /**
     * The name/value pairs of a URL query, decoded.
     */
    public static String[][] getParameters(String query) {
        if (query == null || query.isEmpty()) {
            return new String[0][];
        }
        String[] pairs = query.split("&");
        String[][] params = new String[pairs.length][];
        for (int i = 0; i < pairs.length; i++) {
            String[] pair = pairs[i].split("=", 2);
            params[i] = new String[]{decode(pair[0]), pair.length > 1 ? decode(pair[1]) : ""};
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * The value of the named parameter, or "" when the query has none.
     */
    public static String getParameterByName(String[][] params, String name) {
        for (String[] param : params) {
            if (param[0].equals(name)) {
                return param[1];
            }
        }
        return "";
    }

    public static String getAppName() {
        return MainApplication.getContext().getString(R.string.app_name);
    }

    // ---- the logged-in user's rules ----

    /**
     * The user's currency symbol, or "" before log-in.
     */
    public static String setCurrency() {
        User user = MainApplication.getLoginUser();
        if (user == null || user.getCurrency_symbol() == null) {
            return "";
        }
        return fromHtml(user.getCurrency_symbol()).toString();
    }

    /**
     * The user's distance unit (such as "km"), or "".
     */
    public static String getDistanceUnit() {
        User user = MainApplication.getLoginUser();
        if (user == null || user.getDistance_unit() == null) {
            return "";
        }
        return user.getDistance_unit();
    }

    /**
     * Whether the field worker may change the booking himself. When the company makes field
     * workers request access in the app, changes go through an access request instead.
     */
    public static boolean editRulesNew(Booking booking) {
        User user = MainApplication.getLoginUser();
        return user == null || user.getRequest_access_in_app() != 1;
    }

    /**
     * Whether the customer's full details (full name, full address) may be shown, which the
     * company can hide from field workers.
     */
    public static boolean addressRules(Booking booking) {
        User user = MainApplication.getLoginUser();
        return user == null || user.getHide_full_address_in_app() == 0;
    }

    /**
     * The cached profile with its contractor id filled from the logged-in user.
     */
    public static ProfileResponse getProfileResponse() {
        ProfileResponse profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        User user = MainApplication.getLoginUser();
        if (profileResponse != null && profileResponse.getContractorInfo() != null && user != null) {
            profileResponse.getContractorInfo().setId(user.getUser_id());
        }
        return profileResponse;
    }

    /**
     * Logs the field worker out: the stored user is removed and no one is logged in.
     */
    public static void logOutUserWithoutRestart() {
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    /**
     * Starts a sync of the bookings; SyncService broadcasts sync_completed_receiver when done.
     */
    public static void syncCalendar() {
        SyncService.runService(MainApplication.getContext());
    }

    /**
     * The answers to the booking's questions as sent to the server.
     */
    public static JSONArray getAnswersToSave(List<UpdateBookingAnswer> answers) {
        JSONArray array = new JSONArray();
        for (UpdateBookingAnswer answer : answers) {
            try {
                JSONObject object = new JSONObject();
                object.put("question_id", answer.getQuestion_id());
                object.put("service_id", answer.getServiceID());
                object.put("answer_text", fixRequestObjects(answer.getAnswer_text()));
                object.put("answers", fixRequestObjects(answer.getAnswers()));
                object.put("signature_url", fixRequestObjects(answer.getSignature_url()));
                array.put(object);
            } catch (JSONException e) {
                Log.e(TAG, "getAnswersToSave", e);
            }
        }
        return array;
    }

    // ---- services and location ----

    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first address the geocoder finds at the point, or null.
     */
    public static Address getAddress(Context context, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "getAddress", e);
        }
        return null;
    }

    /**
     * Road distance estimated from the straight-line distance.
     */
    public static double getEstimatedRoadDistanceInMeters(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0] * ROAD_DISTANCE_FACTOR;
    }

    /**
     * Travel time estimated from the road distance at an average town speed of 40 km/h.
     */
    public static double estimateTravelTimeInSeconds(LatLng from, LatLng to) {
        return getEstimatedRoadDistanceInMeters(from, to) / AVERAGE_SPEED_METERS_PER_SECOND;
    }

    // ---- views ----

    public static void hideMyKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setHardwareAcceleratedON(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    public static int dp2pxInt(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The colour darkened for the status bar above a bar of that colour.
     */
    public static int changeStatusBarColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * A rounded background filled with the colour.
     */
    public static Drawable setBackgroundColor(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp2pxInt(4));
        drawable.setColor(color);
        return drawable;
    }

    public static void setBackgroundColor(View view, int color) {
        view.setBackground(setBackgroundColor(color));
    }

    /**
     * A rounded, unfilled background with a border of the colour.
     */
    public static void setBorderColor(View view, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp2pxInt(4));
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(dp2pxInt(1), color);
        view.setBackground(drawable);
    }

    /**
     * A map marker: a round pin of the colour with a white rim.
     */
    public static Bitmap getMarkerBitmapFromView(int color) {
        int size = dp2pxInt(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - dp2pxInt(3), paint);
        return bitmap;
    }

    /**
     * Shows the view, growing it from no height to its own.
     */
    public static void expand(final View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = animation.getAnimatedFraction() == 1f
                    ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Shrinks the view to no height, then hides it.
     */
    public static void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        animator.addUpdateListener(animation -> {
            if (animation.getAnimatedFraction() == 1f) {
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                view.getLayoutParams().height = (int) animation.getAnimatedValue();
            }
            view.requestLayout();
        });
        animator.setDuration(200);
        animator.start();
    }
}
