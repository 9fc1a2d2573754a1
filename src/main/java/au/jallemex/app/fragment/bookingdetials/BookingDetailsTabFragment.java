package au.jallemex.app.fragment.bookingdetials;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.db.table.Booking;

/**
 * Shared frame of the booking details tabs: the booking id comes in the arguments, the booking is
 * read from the database when the view is made, and refreshBooking redraws with a newer copy
 * (or just keeps it until the view exists).
 */
public abstract class BookingDetailsTabFragment extends Fragment {

    protected int bookingId;
    protected Booking booking;
    protected TextView tv_info, tv_reject, tv_action, tv_action2;
    protected ListView lv_items;
    protected GridView gv_photos;

    protected static <T extends BookingDetailsTabFragment> T withBooking(T fragment, int bookingId) {
        Bundle args = new Bundle();
        args.putInt("bookingID", bookingId);
        fragment.setArguments(args);
        fragment.bookingId = bookingId;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_details_tab, container, false);
        bookingId = requireArguments().getInt("bookingID");
        tv_info = view.findViewById(R.id.tv_info);
        tv_reject = view.findViewById(R.id.tv_reject);
        tv_action = view.findViewById(R.id.tv_action);
        tv_action2 = view.findViewById(R.id.tv_action2);
        lv_items = view.findViewById(R.id.lv_items);
        gv_photos = view.findViewById(R.id.gv_photos);
        if (booking == null) {
            booking = Booking.getByID(bookingId);
        }
        if (booking != null) {
            draw();
        }
        return view;
    }

    public void refreshBooking(Booking localBooking) {
        booking = localBooking;
        if (getView() != null && booking != null) {
            draw();
        }
    }

    /**
     * Fills the views from booking (not null).
     */
    protected abstract void draw();

    protected static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
