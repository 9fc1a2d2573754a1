/*
 * Shows one photo of the new booking at full size, with its comment, type and service, all taken
 * from Intent extras. A photo not yet uploaded can be removed. Removal deletes nothing here: it
 * returns RESULT_OK with the photo's index and is_delete set to true, and the caller acts on that.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;

import com.squareup.picasso.Picasso;

/**
 * One of the new booking's photos full size, with its comment, type and service. A photo not yet
 * uploaded can be removed: the result (RESULT_OK, "img_num", "is_delete") goes back to the
 * instructions step.
 */
public class FullImageNewBookingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image_new_booking);
        Intent intent = getIntent();
        // The index is zero-based. It is shown as imgNum + 1 of total_img, so index 2 of 5 reads
        // as photo 3 of 5, and it is returned unchanged on delete.
        int imgNum = intent.getIntExtra("img_num", 0);

        ((TextView) findViewById(R.id.tv_img_num)).setText(getString(R.string.new_booking_image_of, imgNum + 1, intent.getIntExtra("total_img", 0)));
        ((TextView) findViewById(R.id.tv_img_comment)).setText(intent.getStringExtra("img_comment"));
        ((TextView) findViewById(R.id.tv_img_type_name)).setText(intent.getStringExtra("img_type_name"));
        ((TextView) findViewById(R.id.tv_img_service_name)).setText(intent.getStringExtra("img_service_name"));
        // The image is loaded by Picasso from the img_URI string extra, parsed into a Uri.
        Picasso.get().load(Uri.parse(intent.getStringExtra("img_URI"))).into((ImageView) findViewById(R.id.iv_full_image));

        View tvDelete = findViewById(R.id.tv_delete_image);
        // An uploaded photo (is_upload true) hides the delete button; the default of false shows
        // it.
        tvDelete.setVisibility(intent.getBooleanExtra("is_upload", false) ? View.GONE : View.VISIBLE);
        tvDelete.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("img_num", imgNum).putExtra("is_delete", true));
            finish();
        });
    }
}
