/*
 * Fills the shared tab frame with the booking's customer contact, address, description and note,
 * its booked services and its stored photos. draw formats the text from the booking and chooses
 * between adding and editing the note. It also reloads the photo list from the database each time
 * it runs. Saving a note writes it to the stored booking and redraws through refreshBooking.
 */
package au.jallemex.app.fragment.bookingdetials;

import android.view.View;

import java.util.ArrayList;

import au.jallemex.app.R;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsServicesListAdapter;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditNoteDialog;
import au.jallemex.app.interfaces.GeneralCallbackString;

/**
 * The Job tab: the customer and how to reach them, the address, the description and the job
 * note (which can be added or edited), the booked services and the photos.
 */
public class JobFragment extends BookingDetailsTabFragment {

    /**
     * Kept as one list instance: draw clears and refills it, and the adapter made in draw holds
     * this same list.
     */
    public ArrayList<Image> images = new ArrayList<>();
    public PhotosFragment.ImagesAdapter adapter;

    public static JobFragment newInstance(int bookingId) {
        return withBooking(new JobFragment(), bookingId);
    }

    @Override
    protected void draw() {
        Customer customer = booking.getCustomer();
        tv_info.setText(getString(R.string.booking_job_info,
                customer != null ? text(customer.getName()) : "",
                customer != null ? text(customer.getMobile1()) : "",
                customer != null ? text(customer.getEmail1()) : "",
                text(booking.getBooking_address()),
                text(booking.getDescription()),
                text(booking.getWhy())));
        // An absent or empty note offers adding; any other text offers editing.
        tv_action.setText(booking.getWhy() == null || booking.getWhy().isEmpty() ? R.string.add_note : R.string.edit_note);
        tv_action.setVisibility(View.VISIBLE);
        tv_action.setOnClickListener(v -> openNote());
        lv_items.setAdapter(new BookingDetailsServicesListAdapter(this, getActivity(),
                booking.getBookingService() != null ? new ArrayList<>(booking.getBookingService()) : new ArrayList<>()));
        lv_items.setVisibility(View.VISIBLE);
        images.clear();
        // Photos are read again from the database on every draw, so a newly stored image shows
        // after any refresh.
        images.addAll(Image.getImagesByBookingId(booking.getId()));
        adapter = new PhotosFragment.ImagesAdapter(images);
        gv_photos.setAdapter(adapter);
        // The photo grid is hidden when the booking has no stored images.
        gv_photos.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The note is kept on the stored booking (its why), which the finish-job screen sends.
     */
    private void openNote() {
        AddEditNoteDialog.getInstance(booking, new GeneralCallbackString() {
            @Override
            public void onSuccess(String data) {
                // The note is stored as the booking's why and marked as not synced. It is then
                // written to the database and drawn again.
                booking.setWhy(data);
                booking.setSyncStatus(false);
                Booking.updateBooking(booking);
                refreshBooking(booking);
            }

            // A cancelled or failed dialog leaves the booking untouched.
            @Override
            public void onFail() {
            }
        }).show(getParentFragmentManager(), "AddNote");
    }

    public void refreshBookingCustomerContact(Booking localBooking) {
        refreshBooking(localBooking);
    }

    public void refreshBookingServices(Booking localBooking) {
        refreshBooking(localBooking);
    }

    public void showAnswerRejectView(boolean isRejected) {
        // Before onCreateView runs, the reject view is still null, so the call does nothing then.
        if (tv_reject != null) {
            tv_reject.setVisibility(isRejected ? View.VISIBLE : View.GONE);
        }
    }
}
