/*
 * Keeps this step's photos and instructions in public fields that outlive the view. Each time the
 * view is created, the edit box is refilled from instructions and a new grid adapter is built over
 * the same imagesNewBookings list. Add photo opens a content picker for images, and
 * onActivityResult appends the picked Uri or removes an image when a delete result comes back.
 * Next and Previous both copy the edit box into instructions and never block.
 */
package au.jallemex.app.fragment.newbooking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.adapter.newbooking.AddPhotoNewBookingGridViewAdapter;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.IOnPrevClickListener;
import au.jallemex.customer.db.ImagesNewBooking;

import java.util.ArrayList;

/**
 * Last step of MakeBookingActivity: photos picked from the device, shown in a grid (tap to see one
 * full size and remove it), and the instructions for the field worker who does the job.
 */
public class CustomerInstructionsFragment extends Fragment implements IOnNextClickListener, IOnPrevClickListener {
    /**
     * onActivityResult uses these codes to tell a removal result (123) from a picked image (124).
     */
    private static final int REQUEST_INSTRUCTION = 123;
    private static final int REQUEST_PICK_PHOTO = 124;

    /**
     * The grid adapter reads this same list, so each change here is followed by
     * notifyDataSetChanged.
     */
    public final ArrayList<ImagesNewBooking> imagesNewBookings = new ArrayList<>();
    /**
     * The instructions as last left on this step.
     */
    public String instructions = "";
    private EditText et_instructions;
    private AddPhotoNewBookingGridViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_instructions, container, false);
        ((MakeBookingActivity) getActivity()).setOnNextClickListener(this);
        ((MakeBookingActivity) getActivity()).setOnPrevClickListener(this);
        et_instructions = view.findViewById(R.id.et_instructions);
        et_instructions.setText(instructions);
        adapter = new AddPhotoNewBookingGridViewAdapter(this, imagesNewBookings);
        ((GridView) view.findViewById(R.id.gv_photos)).setAdapter(adapter);
        view.findViewById(R.id.tv_add_photo).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without an Intent changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_PHOTO && data.getData() != null) {
            Uri uri = data.getData();
            // The Uri string and the Uri itself are both stored for the new image.
            imagesNewBookings.add(new ImagesNewBooking(uri.toString(), uri, false, null, null, null, ""));
            adapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_INSTRUCTION && data.getBooleanExtra("is_delete", false)) {
            // Removes the image at the position sent back in img_num.
            imagesNewBookings.remove(data.getIntExtra("img_num", -1));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onNextClick() {
        // Saved before leaving so the text can be put back when this step's view is built again.
        instructions = et_instructions.getText().toString();
        return true;
    }

    @Override
    public void onNextClick(MakeBookingActivity activity) {
    }

    @Override
    public boolean onPrevClick() {
        // Going back saves the text as well, so edits are kept in both directions.
        instructions = et_instructions.getText().toString();
        return true;
    }

    @Override
    public void onPrevClick(MakeBookingActivity activity) {
    }
}
