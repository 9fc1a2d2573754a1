/*
 * Shows the statuses a booking may end with and launches the finish-job screen for the one tapped.
 * The list comes from the statuses stored for the invoice convert status, given the booking's
 * current status. A tap starts FinishJobBookingDetailsActivity from the last recorded activity and
 * then dismisses. The intent carries the booking id, the visit id, the visit's base flag, the
 * chosen status and the cancelable flag. The request code is 0 when showCollectPayment is set and
 * the start-job code otherwise, so the launching activity can tell the two cases apart in its
 * result.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of finishing a visit: the worker picks the booking's final status, then the
 * three-step finish screen opens with it. With showCollectPayment the booking screen gets request
 * code 0 back (reload and offer payment); otherwise the start-job code (reload only).
 */
public class FinishJobStatusBookingDetailsDialog extends DialogFragment {

    private Booking booking;
    private BookingMultipleDays visit;
    /**
     * Used three ways: as the fragment's cancelable flag, to show or hide the Cancel button, and
     * as an intent extra. When it is false, the dialog can only be left by picking a status.
     */
    private boolean isCancelable;
    private boolean showCollectPayment;

    public static FinishJobStatusBookingDetailsDialog getInstance(Booking booking, BookingMultipleDays visit, boolean isCancelable, boolean showCollectPayment) {
        FinishJobStatusBookingDetailsDialog dialog = new FinishJobStatusBookingDetailsDialog();
        dialog.booking = booking;
        dialog.visit = visit;
        dialog.isCancelable = isCancelable;
        dialog.showCollectPayment = showCollectPayment;
        // Set at creation so that back presses and outside taps follow the same flag as the Cancel
        // button.
        dialog.setCancelable(isCancelable);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_finish_job_status, container, false);
        ListView lvStatus = view.findViewById(R.id.lv_status);
        final List<String> names = new ArrayList<>();
        // Always asks for invoice-kind statuses, whatever the booking's own convert status is.
        for (BookingStatus status : BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId())) {
            names.add(status.getBookingStatus());
        }
        lvStatus.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.simple_selectable_list_item, names));
        lvStatus.setOnItemClickListener((parent, v, position, id) -> {
            // Started from MainApplication.sLastActivity rather than from this fragment, so the
            // result goes to that activity's onActivityResult with the chosen request code.
            Intent intent = new Intent(MainApplication.sLastActivity, FinishJobBookingDetailsActivity.class);
            intent.putExtra("booking_id", booking.getId());
            intent.putExtra("booking_multi_id", visit.getId());
            intent.putExtra("is_base", visit.is_base());
            intent.putExtra("Status", names.get(position));
            intent.putExtra("showDiffrentTimePopUp", true);
            intent.putExtra("cancelable", isCancelable);
            MainApplication.sLastActivity.startActivityForResult(intent, showCollectPayment ? 0 : BookingDetailesActivityNew.REQUEST_START_JOB_ACTIVITY);
            dismiss();
        });
        View tvCancel = view.findViewById(R.id.tv_cancel);
        tvCancel.setVisibility(isCancelable ? View.VISIBLE : View.GONE);
        tvCancel.setOnClickListener(v -> dismiss());
        return view;
    }
}
