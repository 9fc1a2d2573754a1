/*
 * Gson fills result from the reply's "result" array, and the getter returns that same list. It is
 * null when the key is missing.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.AllNotification;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-all-notification: the logged-in user's notifications.
 */
public class NotificationsResponse {

    @SerializedName("result")
    private ArrayList<AllNotification> result;

    public ArrayList<AllNotification> getResult() {
        return result;
    }
}
