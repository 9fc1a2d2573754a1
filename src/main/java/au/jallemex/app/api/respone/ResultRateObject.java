package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

/**
 * One rating of a booking. The app only keeps the list; no member is read yet.
 */
public class ResultRateObject {

    @SerializedName("contractor_id")
    private int contractor_id;

    @SerializedName("rate")
    private double rate;

}
