package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingJobRequestMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.interfaces.AlarmCallback;

/**
 * Lists the days of a job request, or the contractor's visits, all ticked; the user unticks what
 * the answer should not cover. A job request only hands the ticked days back (the caller sends
 * them). Accepted visits go to the server here; declined visits go through the decline questions.
 */
public class AcceptOrDeclineVisitsDialog extends BookingDetailsFormDialog {

    public interface OnConfirmCallback {
        void onSuccess(String message, String status, ArrayList<BookingJobRequestMultipleDays> declinedDays);

        void onFail(String message);
    }

    private boolean isJobRequest;
    private String status;
    private Booking booking;
    private List<BookingMultipleDays> visits;
    private OnConfirmCallback callback;
    private final ArrayList<BookingJobRequestMultipleDays> days = new ArrayList<>();

    public static DialogFragment getInstance(boolean isJobRequest, String status, Booking booking, List<BookingMultipleDays> visits, OnConfirmCallback callback) {
        AcceptOrDeclineVisitsDialog dialog = new AcceptOrDeclineVisitsDialog();
        dialog.isJobRequest = isJobRequest;
        dialog.status = status;
        dialog.booking = booking;
        dialog.visits = visits;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(status.equalsIgnoreCase("accepted") ? R.string.accept_appointments : R.string.decline_appointments);
        ArrayList<String> rows = new ArrayList<>();
        if (isJobRequest) {
            days.addAll(booking.getJob_request_multiple_days());
            for (BookingJobRequestMultipleDays day : days) {
                rows.add(visitText(findVisit(day.getMultiple_day_id())));
            }
        } else {
            for (BookingMultipleDays visit : visits) {
                rows.add(visitText(visit));
            }
        }
        lv_items.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv_items.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_multiple_choice, rows));
        for (int i = 0; i < rows.size(); i++) {
            lv_items.setItemChecked(i, true);
        }
        show(lv_items, null);
    }

    private BookingMultipleDays findVisit(int visitId) {
        if (booking.getBookingMultipleDays() != null) {
            for (BookingMultipleDays visit : booking.getBookingMultipleDays()) {
                if (visit.getId() == visitId) {
                    return visit;
                }
            }
        }
        return null;
    }

    private static String visitText(BookingMultipleDays visit) {
        if (visit == null || visit.getDateStart() == null) {
            return "";
        }
        return DATE_TIME.format(visit.getDateStart()) + (visit.getDateEnd() != null ? " - " + DATE_TIME.format(visit.getDateEnd()) : "");
    }

    @Override
    protected void onSave() {
        if (isJobRequest) {
            ArrayList<BookingJobRequestMultipleDays> picked = new ArrayList<>();
            for (int i = 0; i < days.size(); i++) {
                if (lv_items.isItemChecked(i)) {
                    picked.add(days.get(i));
                }
            }
            callback.onSuccess("", status, picked);
            dismissAllowingStateLoss();
            return;
        }
        JSONObject visitsStatus = new JSONObject();
        try {
            for (int i = 0; i < visits.size(); i++) {
                visits.get(i).setChecked(lv_items.isItemChecked(i));
                if (lv_items.isItemChecked(i)) {
                    visitsStatus.put(visits.get(i).getId() + "", status);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (status.equalsIgnoreCase("declined")) {
            openDeclineQuestions(visitsStatus);
            return;
        }
        String accepted = getString(R.string.appointments_accepted), failed = getString(R.string.Error);
        send(() -> {
            AcceptStatusResponse response = RequestWrapper.acceptOrRejectVisits(visitsStatus, booking.getId());
            if (response != null && response.getAuthrezed()) {
                if (response.getResultObject() != null && response.getResultObject().getBookings() != null
                        && !response.getResultObject().getBookings().isEmpty()) {
                    Booking.saveBookings(response.getResultObject().getBookings());
                }
                ui(() -> {
                    MsgWrapper.dismissRingProgress(pb_load, tv_save);
                    dismissAllowingStateLoss();
                });
                callback.onSuccess(accepted, status, null);
            } else {
                ui(() -> {
                    MsgWrapper.dismissRingProgress(pb_load, tv_save);
                    dismissAllowingStateLoss();
                });
                callback.onFail(failed);
            }
        });
    }

    private void openDeclineQuestions(JSONObject visitsStatus) {
        String declined = getString(R.string.appointments_declined), failed = getString(R.string.Error);
        DialogFragment questions = RejectedQuestionsDialog.getInstance(booking, RejectedQuestionsDialog.IS_FROM_BOOKING_DETAILS, visitsStatus, null, new AlarmCallback() {
            @Override
            public void onJobRequestSuccess(AcceptRejectNotAssignedBookingResponse response, boolean is_for_suggestion_availability) {
            }

            @Override
            public void refresh(String result, Utils.MessageType type) {
                if (type == Utils.MessageType.success) {
                    callback.onSuccess(declined, status, null);
                } else {
                    callback.onFail(failed);
                }
            }
        });
        questions.show(getParentFragmentManager(), "RejectedQuestionsDialog");
        dismissAllowingStateLoss();
    }
}
