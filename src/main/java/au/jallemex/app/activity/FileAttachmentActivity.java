package au.jallemex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import au.jallemex.app.R;
import au.jallemex.app.db.table.Image;

/**
 * The files stored for a booking (extra booking_id), by address; a tap opens one in a viewer.
 */
public class FileAttachmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_booking_details_tab);
        List<Image> files = Image.getImagesByBookingId(getIntent().getIntExtra("booking_id", 0));
        ArrayList<String> rows = new ArrayList<>();
        for (Image file : files) {
            rows.add(file.getImage());
        }
        ListView list = findViewById(R.id.lv_items);
        list.setVisibility(View.VISIBLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rows.get(position)))));
    }
}
