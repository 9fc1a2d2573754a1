package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.AllowedBookingStatus;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-allowed-booking-status: the statuses the company allows, with their colours.
 */
public class AllowedBookingStatusResponse {

    @SerializedName("result")
    private ArrayList<AllowedBookingStatus> result;

    public ArrayList<AllowedBookingStatus> getResult() {
        return result;
    }
}
