package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.DeclineVisitResponse;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.GeneralCallback;
import okhttp3.FormBody;
import au.jallemex.app.Utils.Utils;

/**
 * Shared frame of the booking details form dialogs: one layout with a title, a message, two text
 * inputs, a list, a question list, an error line and cancel/save. Each dialog shows the parts it
 * uses in bind() and acts in onSave(). Server calls run on a worker thread through send().
 */
public abstract class BookingDetailsFormDialog extends DialogFragment {

    /**
     * How dates are typed in and sent, e.g. "2026-12-17 14:30".
     */
    public static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    protected TextView tv_title, tv_msg, tv_error, tv_save, tv_cancel;
    protected EditText et_input, et_input2;
    protected ListView lv_items;
    protected RecyclerView rv_questions;
    protected ProgressBar pb_load;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_booking_details_form, null);
        tv_title = view.findViewById(R.id.tv_title);
        tv_msg = view.findViewById(R.id.tv_msg);
        tv_error = view.findViewById(R.id.tv_error);
        tv_save = view.findViewById(R.id.tv_save);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        et_input = view.findViewById(R.id.et_input);
        et_input2 = view.findViewById(R.id.et_input2);
        lv_items = view.findViewById(R.id.lv_items);
        rv_questions = view.findViewById(R.id.rv_questions);
        pb_load = view.findViewById(R.id.pb_load);
        tv_cancel.setOnClickListener(v -> onCancelClicked());
        tv_save.setOnClickListener(v -> {
            tv_error.setVisibility(View.GONE);
            onSave();
        });
        bind();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return dialog;
    }

    protected abstract void bind();

    protected abstract void onSave();

    protected void onCancelClicked() {
        dismissAllowingStateLoss();
    }

    protected static void show(View view, String text) {
        view.setVisibility(View.VISIBLE);
        if (text != null && view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * Runs on the UI thread of the dialog's activity; nothing when the dialog is gone.
     */
    protected void ui(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Offline shows the no-connection message; online shows the progress ring and runs work on
     * a worker thread.
     */
    protected void send(Runnable work) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        MsgWrapper.showRingProgress(pb_load, tv_save);
        new Thread(work).start();
    }

    /**
     * Ends the progress ring and shows the message under the form.
     */
    protected void showError(String message) {
        ui(() -> {
            MsgWrapper.dismissRingProgress(pb_load, tv_save);
            show(tv_error, message == null ? getString(R.string.Error) : message);
        });
    }

    /**
     * The date typed in the input, or null (with the format message shown) when it does not parse.
     */
    protected Date readDate(EditText input) {
        try {
            return DATE_TIME.parse(input.getText().toString().trim());
        } catch (ParseException e) {
            show(tv_error, getString(R.string.date_time_format_error, DATE_TIME.toPattern()));
            return null;
        }
    }

    /**
     * True for a success reply; the bookings it carries are stored first.
     */
    protected static boolean saveReply(MsgTypeResponse response) {
        if (response == null || response.getType() != Utils.MessageType.success) {
            return false;
        }
        if (response.getBooking() != null && response.getBooking().getResult() != null && !response.getBooking().getResult().isEmpty()) {
            Booking.saveBookings(response.getBooking().getResult());
        }
        return true;
    }

    /**
     * Sends the visit's outcome through decline-scheduled-visit with no answers, stores the
     * returned bookings and reports onSuccess(visitId); an error reply shows its message.
     */
    protected void sendVisitOutcome(BookingMultipleDays visit, int isVisited, GeneralCallback callback) {
        FormBody.Builder form = new FormBody.Builder().add("booking_id", visit.getBooking().getId() + "")
                .add("answers_v2", "[]").add("is_visited", isVisited + "").add("is_base", visit.is_base() ? "1" : "0");
        if (!visit.is_base()) {
            form.add("visit_id", visit.getId() + "");
        }
        send(() -> {
            DeclineVisitResponse response = RequestWrapper.declineScheduledVisit(form);
            if (response != null && response.getType() == Utils.MessageType.success) {
                if (response.getResultAllBookingObject() != null && response.getResultAllBookingObject().getBookings() != null
                        && !response.getResultAllBookingObject().getBookings().isEmpty()) {
                    Booking.saveBookings(response.getResultAllBookingObject().getBookings());
                }
                ui(() -> {
                    MsgWrapper.dismissRingProgress(pb_load, tv_save);
                    callback.onSuccess(visit.getId());
                    dismissAllowingStateLoss();
                });
            } else {
                showError(response != null ? response.getMsg() : null);
            }
        });
    }
}
