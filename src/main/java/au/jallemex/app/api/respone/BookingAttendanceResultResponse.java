/*
 * Gson model of a reply whose result object carries one visit distance as a double.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

public class BookingAttendanceResultResponse {

    @SerializedName("result")
    private ResultObject resultObject;

    public ResultObject getResultObject() {
        return resultObject;
    }

    public static class ResultObject {

        /**
         * Reads 0.0 when the key is absent, the same as a real zero distance.
         */
        @SerializedName("visit_distance")
        private double visit_distance;

        public double getVisit_distance() {
            return visit_distance;
        }
    }
}
