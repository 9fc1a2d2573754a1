package au.jallemex.app.entities;

import java.io.Serializable;

/**
 * One attachment of a booking question to upload: booking id, question id and the file path.
 * Passed to the upload service inside an intent, hence Serializable.
 */
public class ImageRequestObjectBookingDetails implements Serializable {
    private String bookingId;
    private String question_id;
    private String imageFile;

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }
}
