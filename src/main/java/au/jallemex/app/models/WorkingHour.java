/*
 * Only the start and end times have setters; the id and the address id list have getters only
 * here, and stay 0 and null if never assigned.
 */
package au.jallemex.app.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One period of a working day, with the business addresses it applies to.
 */
public class WorkingHour implements Serializable {
    private int working_hours_id;
    private Date start_time;
    private Date end_time;
    private List<String> business_address_ids;

    public int getWorking_hours_id() {
        return working_hours_id;
    }

    public Date getStart_time() {
        return start_time;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Date end_time) {
        this.end_time = end_time;
    }

    /**
     * Returns the stored list itself, so a caller's edits change this object.
     */
    public List<String> getBusiness_address_ids() {
        return business_address_ids;
    }
}
