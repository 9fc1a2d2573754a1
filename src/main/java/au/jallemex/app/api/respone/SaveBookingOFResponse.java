/*
 * Maps the save-booking reply: a success flag, a msg whose shape varies, the saved bookings nested
 * under result, and product lists per service. On success the bookings sit under result, while
 * getMsgObject turns an object-shaped msg into an org.json object for field lookups.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ServicesProducts;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of post-save-booking-android. On failure "msg" is an object of field name to message.
 */
public class SaveBookingOFResponse {

    /**
     * Boxed and read through NumberToBooleanAdapter, so a reply without "isSuccess" leaves it
     * null. Unboxing getIsSuccess() without a null check would then throw.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("isSuccess")
    private Boolean isSuccess;

    /**
     * Kept as a raw JsonElement, so a string, array or object under "msg" all deserialize into it
     * without error.
     */
    @SerializedName("msg")
    private JsonElement msg;

    @SerializedName("result")
    private Result result;

    @SerializedName("service_products")
    private ArrayList<ServiceProductsSaveBooking> service_products;

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    /**
     * The "msg" object as an org.json object, or null when the reply has no such object.
     */
    public JSONObject getMsgObject() {
        // A missing key, a JSON null, a string or an array all give null here, so only
        // object-shaped messages reach the conversion.
        if (msg == null || !msg.isJsonObject()) {
            return null;
        }
        try {
            // Round-trips through the Gson text form: {"name":"x"} becomes a JSONObject whose
            // optString("name") is "x". A parse failure is swallowed and returns null.
            return new JSONObject(msg.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public Result getResult() {
        return result;
    }

    public ArrayList<ServiceProductsSaveBooking> getService_products() {
        return service_products;
    }

    public static class Result {

        @SerializedName("bookings")
        private ArrayList<Booking> bookings;

        public ArrayList<Booking> getBookings() {
            return bookings;
        }
    }

    /**
     * Pairs a service id with the products the reply lists for it.
     */
    public static class ServiceProductsSaveBooking {

        @SerializedName("service_id")
        private int service_id;

        @SerializedName("products")
        private List<ServicesProducts> products;

        public int getService_id() {
            return service_id;
        }

        public List<ServicesProducts> getProducts() {
            return products;
        }
    }
}
