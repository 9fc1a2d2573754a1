/*
 * Maps one stored row of the UploadedImage table through ORMLite. A row records a booking id, a
 * question id kept as text, an image file string and an int location value. The key is generated
 * by the database.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image sent to the server by UploadImageService; it is not sent again.
 */
@DatabaseTable(tableName = "UploadedImage")
public class UploadedImage {

    /**
     * generatedId means the database assigns the key on create and ORMLite writes it back into the
     * object. Before create the field is 0.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int booking_id;

    /**
     * Stored as text, unlike the Integer id of UpdateBookingQuestions, so a lookup by a question's
     * id has to compare the string form of that number.
     */
    @DatabaseField
    private String question_id;

    @DatabaseField
    private String image_file;

    /**
     * A plain int column. A row that never set it reads 0.
     */
    @DatabaseField
    private int upload_image_location;

    public UploadedImage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getImage_file() {
        return image_file;
    }

    public void setImage_file(String image_file) {
        this.image_file = image_file;
    }

    public int getUpload_image_location() {
        return upload_image_location;
    }

    public void setUpload_image_location(int upload_image_location) {
        this.upload_image_location = upload_image_location;
    }
}
