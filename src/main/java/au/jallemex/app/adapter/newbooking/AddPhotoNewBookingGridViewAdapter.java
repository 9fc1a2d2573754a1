/*
 * Shows the photos attached to a new booking as grid cells, each with a marker for its upload
 * state, and opens the tapped photo in FullImageNewBookingActivity. The list passed in is read
 * directly on every call, so changes to it appear once the grid redraws. The result of the
 * full-image screen goes back to the CustomerInstructionsFragment, not to this adapter.
 */
package au.jallemex.app.adapter.newbooking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import au.jallemex.app.R;
import au.jallemex.app.activity.newbooking.FullImageNewBookingActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.fragment.newbooking.CustomerInstructionsFragment;
import au.jallemex.customer.db.ImagesNewBooking;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AddPhotoNewBookingGridViewAdapter extends BaseAdapter {
    private CustomerInstructionsFragment mContext;
    private ArrayList<ImagesNewBooking> imagesNewBookings;
    private LayoutInflater inflater;
    /**
     * Request code given to the fragment's startActivityForResult, so the result from the
     * full-image screen comes back to the fragment tagged with 123.
     */
    private final int REQUEST_INSTRUCTION = 123;


    public AddPhotoNewBookingGridViewAdapter(CustomerInstructionsFragment mContext, ArrayList<ImagesNewBooking> imagesNewBookings) {
        this.imagesNewBookings = imagesNewBookings;
        this.mContext = mContext;
        // The inflater comes from the last activity recorded on MainApplication rather than from
        // the fragment, so that activity has to be set before this adapter is built.
        inflater = (LayoutInflater) MainApplication.sLastActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imagesNewBookings.size();
    }

    @Override
    public Object getItem(int position) {
        return imagesNewBookings.get(position);
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View rowView;
        // A new row is inflated on every call and convertView is not reused; the holder lives only
        // for this call and is never stored as the row's tag.
        rowView = inflater.inflate(R.layout.item_images, null);

        // initialize UI components
        holder.iv_photo = rowView.findViewById(R.id.iv_photo);
        holder.iv_mark = rowView.findViewById(R.id.iv_mark);

        // load and set image for ImageView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Picasso.get().load(imagesNewBookings.get(position).getImage_Path()).into(holder.iv_photo);
        } else {
            File file = new File(imagesNewBookings.get(position).getImage_Path());
            Picasso.get().load(file).into(holder.iv_photo);
        }

        // set or hide upload tick depends on the image upload success or not.
        if (!imagesNewBookings.get(position).is_upload() && imagesNewBookings.get(position).getService_id() == null)
            holder.iv_mark.setVisibility(View.VISIBLE);
        else
            holder.iv_mark.setVisibility(View.GONE);

        // set on clicked listener for opening images into large view
        holder.iv_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the one captured when this row was built. Any exception while
                // filling the intent, such as a photo with no URI, is printed and the full-image
                // screen is not opened.
                try {
                    Intent intent = new Intent(mContext.getActivity(), FullImageNewBookingActivity.class);
                    intent.putExtra("img_num", position);
                    intent.putExtra("total_img", imagesNewBookings.size());
                    intent.putExtra("img_URI", imagesNewBookings.get(position).getImage_uri().toString());
                    intent.putExtra("img_path", imagesNewBookings.get(position).getImage_Path());
                    intent.putExtra("img_comment", imagesNewBookings.get(position).getComment());
                    intent.putExtra("img_type_name", imagesNewBookings.get(position).getType_name());
                    intent.putExtra("img_service_name", imagesNewBookings.get(position).getServices_name());
                    intent.putExtra("is_upload", imagesNewBookings.get(position).is_upload());
                    mContext.startActivityForResult(intent, REQUEST_INSTRUCTION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the positions themselves, so an id moves with its row when the list
        // changes.
        return position;
    }

    public class ViewHolder {
        ImageView iv_photo;
        ImageView iv_mark;
    }
}
