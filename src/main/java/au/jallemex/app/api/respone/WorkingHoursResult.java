package au.jallemex.app.api.respone;

import au.jallemex.app.models.WorkingHour;
import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One week day with its working hours; kept in lists of Serializable and intent extras.
 */
public class WorkingHoursResult implements Serializable {

    @SerializedName("day")
    private String day;

    @SerializedName("working_hours")
    private ArrayList<WorkingHour> workingHourList;

    public String getDay() {
        return day;
    }

    public ArrayList<WorkingHour> getWorkingHourList() {
        return workingHourList;
    }
}
