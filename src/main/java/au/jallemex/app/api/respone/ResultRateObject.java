package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

/**
 * One rating of a booking: the contractor rated and the rate given.
 */
public class ResultRateObject {

    @SerializedName("contractor_id")
    private int contractor_id;

    @SerializedName("rate")
    private double rate;

    public int getContractor_id() {
        return contractor_id;
    }

    public double getRate() {
        return rate;
    }
}
