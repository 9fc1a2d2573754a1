/*
 * Shows the booking's address and, on confirmation, asks the system to open it in a maps app. The
 * positive button builds a geo URI from the booking's latitude and longitude, with the address as
 * the query. When no installed app handles the URI, a toast is shown instead.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.db.table.Booking;

/**
 * Offers to open a maps app on the booking's address once the worker is on the way.
 */
public class NavigateBookingDetailsDialog extends DialogFragment {

    private Booking booking;

    public static DialogFragment getInstance(Booking booking, int type) {
        NavigateBookingDetailsDialog dialog = new NavigateBookingDetailsDialog();
        dialog.booking = booking;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing address becomes empty text, so both the message and the query are blank rather
        // than the word null.
        String address = booking.getBooking_address() == null ? "" : booking.getBooking_address();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.navigate_to_booking)
                .setMessage(address)
                .setPositiveButton(R.string.navigate, (d, which) -> {
                    // Example: lat -33.8, lon 151.2 and address "1 Main St" give
                    // geo:-33.8,151.2?q=1%20Main%20St. The address is URL-encoded so that spaces
                    // and commas survive.
                    Uri uri = Uri.parse("geo:" + booking.getLat() + "," + booking.getLon() + "?q=" + Uri.encode(address));
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(requireContext(), R.string.no_maps_app, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
