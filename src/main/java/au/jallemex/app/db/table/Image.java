/*
 * Maps Image rows, each holding an image string for a booking, and looks up all rows that belong
 * to one booking.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Image")
public class Image {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int booking_id;

    @DatabaseField
    private String image;

    public Image() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public static List<Image> getImagesByBookingId(int bookingId) {
        try {
            // Matches on the plain booking_id column. A booking with no images, or a failed query
            // that is only logged, gives an empty list rather than null, so callers can iterate
            // the result directly.
            return MainApplication.ImageDao.queryBuilder().where().eq("booking_id", bookingId).query();
        } catch (SQLException e) {
            Log.e("Image", "getImagesByBookingId", e);
            return new ArrayList<>();
        }
    }
}
