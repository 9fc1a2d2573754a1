package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Image;

/**
 * Keeps the booking details photo lists in step with added and deleted images.
 */
public interface ImageBookingDetailsCallBack {
    void deleteImage(int position);

    void AddImage(Image image);
}
