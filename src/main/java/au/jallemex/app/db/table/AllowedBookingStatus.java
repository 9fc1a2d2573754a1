/*
 * Each row of allowed_booking_status holds four strings: id, name, type and a colour string. Two
 * static helpers read every row through MainApplication.allowedBookingStatusDao and turn a status
 * name into an Android colour int.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * A booking status the company allows, with its type and display colour.
 */
@DatabaseTable(tableName = "allowed_booking_status")
public class AllowedBookingStatus implements Serializable {

    /**
     * String primary key set by the caller; OrmLite does not generate it.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String type;

    @DatabaseField
    private String color;

    public AllowedBookingStatus() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Returns null, not an empty list, when the query fails; getColorByStatus checks for that.
     */
    public static List<AllowedBookingStatus> getAllowedBookingStatus() {
        try {
            return MainApplication.allowedBookingStatusDao.queryForAll();
        } catch (SQLException e) {
            Log.e("AllowedBookingStatus", "getAllowedBookingStatus", e);
            return null;
        }
    }

    /**
     * The colour of the stored status with this name (ignoring case); black when there is none or
     * its colour does not parse.
     */
    public static int getColorByStatus(String status) {
        List<AllowedBookingStatus> statuses = getAllowedBookingStatus();
        if (status != null && statuses != null) {
            for (AllowedBookingStatus allowed : statuses) {
                // The first entry whose name matches and that has a colour decides. Names are
                // compared ignoring case, so "completed" matches a stored "Completed".
                if (status.equalsIgnoreCase(allowed.getName()) && allowed.getColor() != null) {
                    try {
                        // Trimmed before parsing, so a stored " #4CAF50" becomes the opaque colour
                        // 0xFF4CAF50.
                        return android.graphics.Color.parseColor(allowed.getColor().trim());
                    } catch (IllegalArgumentException e) {
                        // A colour that does not parse ends the search, so later entries with the
                        // same name are not tried and black is returned.
                        break;
                    }
                }
            }
        }
        return android.graphics.Color.BLACK;
    }
}
