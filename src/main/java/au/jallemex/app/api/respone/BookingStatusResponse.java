/*
 * Gson model whose only content is the BookingStatus list under result, returned unchanged by its
 * getter.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.BookingStatus;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-booking-status: the company's booking statuses.
 */
public class BookingStatusResponse {

    /**
     * Null when the key is absent.
     */
    @SerializedName("result")
    private ArrayList<BookingStatus> result;

    public ArrayList<BookingStatus> getResult() {
        return result;
    }
}
