/*
 * Repeats a booking a chosen number of times at a chosen interval. bind fills a single-choice list
 * from the repeat_booking_types array, checks its second entry, and sets a number field to 1.
 * onSave maps the checked position to a key in REPEAT_TYPES and sends it with the count. On
 * success it saves the returned bookings and opens BookingsRepeatedActivity for the parent
 * booking.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.BookingsRepeatedActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.RepeatBookingResponse;
import au.jallemex.app.db.table.Booking;

/**
 * Repeats the booking: pick how often and how many times. The server makes the copies; they are
 * stored and listed in BookingsRepeatedActivity.
 */
public class RepeatBookingDialog extends BookingDetailsFormDialog {

    /**
     * Indexed by list position, so it must keep the same order and length as the
     * repeat_booking_types labels.
     */
    private static final String[] REPEAT_TYPES = {"daily", "weekly", "fortnightly", "monthly"};
    private Activity activity;
    private Booking booking;

    public static RepeatBookingDialog getInstance(Activity activity, Booking booking) {
        RepeatBookingDialog dialog = new RepeatBookingDialog();
        dialog.activity = activity;
        dialog.booking = booking;
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.repeat_booking);
        lv_items.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_items.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.repeat_booking_types)));
        // Position 1 maps to weekly in REPEAT_TYPES, so weekly is the default.
        lv_items.setItemChecked(1, true);
        show(lv_items, null);
        show(et_input, "1");
        et_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_input.setHint(R.string.repeat_times);
    }

    @Override
    protected void onSave() {
        // Relies on a row being checked: bind checks one, and in single-choice mode tapping a row
        // never unchecks it.
        String repeatType = REPEAT_TYPES[lv_items.getCheckedItemPosition()];
        int times = Utils.ParseInteger(et_input.getText().toString().trim());
        send(() -> {
            RepeatBookingResponse response = RequestWrapper.repeatBooking(booking.getId(), repeatType, times);
            // A null response, or a response without a list of bookings, counts as a failure and
            // shows the error.
            if (response != null && response.getRepeated_bookings() != null) {
                Booking.saveBookings(response.getRepeated_bookings());
                ui(() -> {
                    MsgWrapper.dismissRingProgress(pb_load, tv_save);
                    // The activity passed to getInstance starts the list screen and tells it the
                    // parent id and that it was opened from this action.
                    Intent intent = new Intent(activity, BookingsRepeatedActivity.class);
                    intent.putExtra("parent_id", booking.getId());
                    intent.putExtra("isFromRepeatAction", true);
                    activity.startActivity(intent);
                    dismissAllowingStateLoss();
                });
            } else {
                showError(null);
            }
        });
    }
}
