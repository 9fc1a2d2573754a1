/*
 * Only getters are public, so the dates are fixed by the two-argument constructor; the no-argument
 * one leaves both null, and no check keeps the start before the end.
 */
package au.jallemex.app.models;

import java.io.Serializable;
import java.util.Date;

/**
 * One suggested appointment: a start and an end.
 */
public class TimeInterval implements Serializable {
    private Date start_time;
    private Date end_time;

    public TimeInterval() {
    }

    public TimeInterval(Date start_time, Date end_time) {
        this.start_time = start_time;
        this.end_time = end_time;
    }

    public Date getStart_time() {
        return start_time;
    }

    public Date getEnd_time() {
        return end_time;
    }
}
