package au.jallemex.customer.db;

import android.net.Uri;

import java.io.Serializable;

/**
 * A photo added to a new booking: where it is on the device, whether it was uploaded, and the
 * service, type and comment given with it. A photo with no service belongs to the booking.
 */
public class ImagesNewBooking implements Serializable {
    private String image_Path;
    private String image_uri;
    private boolean is_upload;
    private Integer service_id;
    private String services_name;
    private String type_name;
    private String comment;

    public ImagesNewBooking(String image_Path, Uri image_uri, boolean is_upload, Integer service_id,
                            String services_name, String type_name, String comment) {
        this.image_Path = image_Path;
        this.image_uri = image_uri != null ? image_uri.toString() : null;
        this.is_upload = is_upload;
        this.service_id = service_id;
        this.services_name = services_name;
        this.type_name = type_name;
        this.comment = comment;
    }

    public String getImage_Path() {
        return image_Path;
    }

    public Uri getImage_uri() {
        return image_uri != null ? Uri.parse(image_uri) : null;
    }

    public boolean is_upload() {
        return is_upload;
    }

    public Integer getService_id() {
        return service_id;
    }

    public String getServices_name() {
        return services_name;
    }

    public String getType_name() {
        return type_name;
    }

    public String getComment() {
        return comment;
    }
}
