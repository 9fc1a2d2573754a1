/*
 * Shows the booking's stored images in the shared frame's grid, reloading them from the database
 * on each draw. ImagesAdapter turns each image into a fixed-height, centre-cropped picture loaded
 * with Picasso. The Job tab uses the same adapter.
 */
package au.jallemex.app.fragment.bookingdetials;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Image;

/**
 * The booking's photos stored in the database, in a grid.
 */
public class PhotosFragment extends BookingDetailsTabFragment {

    public ArrayList<Image> images = new ArrayList<>();
    public ImagesAdapter adapter;

    public static PhotosFragment newInstance(int bookingId) {
        return withBooking(new PhotosFragment(), bookingId);
    }

    @Override
    protected void draw() {
        images.clear();
        images.addAll(Image.getImagesByBookingId(booking.getId()));
        adapter = new ImagesAdapter(images);
        gv_photos.setAdapter(adapter);
        // Unlike the Job tab, this grid stays visible even when there are no images.
        gv_photos.setVisibility(View.VISIBLE);
    }

    /**
     * One square picture per image, loaded from its address.
     */
    public static class ImagesAdapter extends BaseAdapter {
        /**
         * This is the caller's list itself, not a copy, so when the fragment refills its list, the
         * grid reads the new contents.
         */
        private final ArrayList<Image> images;

        public ImagesAdapter(ArrayList<Image> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return images.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is, so every property below is set again for each
            // position.
            ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
            // Converts 110 density-independent pixels to screen pixels: at a density of 2.0 the
            // height is 220.
            int height = (int) (110 * parent.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String address = images.get(position).getImage();
            if (address != null && !address.isEmpty()) {
                // The server may list a photo by its path under the site.
                Picasso.get().load(address.startsWith("http") ? address : RequestWrapper.FILE_PATH + address).into(imageView);
            } else {
                // Cancelling stops a load still pending for a reused view from filling it with
                // another row's picture.
                Picasso.get().cancelRequest(imageView);
                imageView.setImageDrawable(null);
            }
            return imageView;
        }
    }
}
