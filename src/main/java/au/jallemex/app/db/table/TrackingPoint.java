/*
 * Keeps location points with the booking, visit and base flag they were recorded for. save inserts
 * one new row per point. getAll returns every stored point. getLastPointFor picks the highest-id
 * point of one visit. All three log failures under the tag "TrackingPoint" instead of throwing.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A location of the fieldworker saved during today's visits, until it is uploaded.
 */
@DatabaseTable(tableName = "tracking_point")
public class TrackingPoint implements Serializable {

    /**
     * The generated id increases with inserts, and getLastPointFor relies on it to find the latest
     * point.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private double lat;

    @DatabaseField
    private double lon;

    @DatabaseField
    private int booking_id;

    @DatabaseField
    private int visit_id;

    @DatabaseField
    private boolean is_base;

    public TrackingPoint() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public boolean isIs_base() {
        return is_base;
    }

    public void setIs_base(boolean is_base) {
        this.is_base = is_base;
    }

    /**
     * This always inserts a new row, even if an equal point is already stored.
     */
    public void save() {
        try {
            MainApplication.trackingPointDao.create(this);
        } catch (SQLException e) {
            Log.e("TrackingPoint", "save", e);
        }
    }

    /**
     * Returns points for all bookings and visits together, in no requested order, or an empty list
     * if the query fails.
     */
    public static List<TrackingPoint> getAll() {
        try {
            return MainApplication.trackingPointDao.queryForAll();
        } catch (SQLException e) {
            Log.e("TrackingPoint", "getAll", e);
            return new ArrayList<>();
        }
    }

    /**
     * The last point saved for the visit, or null.
     */
    public static TrackingPoint getLastPointFor(int bookingId, int visitId) {
        try {
            // Descending id and then first row gives the highest id. For booking 5 and visit 2
            // holding points with ids 4 and 9, the result is point 9.
            return MainApplication.trackingPointDao.queryBuilder().orderBy("id", false).where()
                    .eq("booking_id", bookingId).and().eq("visit_id", visitId).queryForFirst();
        } catch (SQLException e) {
            Log.e("TrackingPoint", "getLastPointFor", e);
            // Null here means either no point or a failed query; the two cases cannot be told
            // apart.
            return null;
        }
    }
}
