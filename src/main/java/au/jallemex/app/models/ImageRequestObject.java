package au.jallemex.app.models;

import java.io.Serializable;

/**
 * An image waiting to be uploaded: the booking it belongs to and the file.
 */
public class ImageRequestObject implements Serializable {
    private String bookingId;
    private String imageFile;

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }
}
