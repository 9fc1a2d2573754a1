/*
 * Lets the user move a booking to another status and answer the questions tied to that status.
 * bind loads the booking and fetches the statuses allowed for its convert status and current
 * status. It shows their names as a single-choice list and checks the current status when it is
 * among them. Tapping a name rebuilds the question list for that status and the booking's
 * services; the question adapter is given this dialog. onSave sends the checked status with the
 * answers from updateBookingAnswerList, then has the host activity redraw the booking and reports
 * success or failure through the callback.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.bookingdetails.UpdateBookingQuestionsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.GeneralCallback;

/**
 * Lists the statuses the booking can be given (stored BookingStatus rows for its kind); picking
 * one shows that status's "Change status" questions. Save sends the status with the answers,
 * stores the returned booking, redraws the host with it and reports onSuccess; a refused change
 * reports onFailed.
 */
public class ChangeStatusBookingDetailsDialog extends BookingDetailsFormDialog {

    /**
     * Both answer collections are cleared whenever a status is tapped, so answers never carry over
     * from one status's questions to another's.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    private int bookingId;
    private GeneralCallback callback;
    private Booking booking;
    /**
     * Kept in the same order as the names in the list, so a checked list position indexes straight
     * into it.
     */
    private List<BookingStatus> statuses;

    public static DialogFragment getInstance(int bookingId, GeneralCallback callback) {
        ChangeStatusBookingDetailsDialog dialog = new ChangeStatusBookingDetailsDialog();
        dialog.bookingId = bookingId;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    protected void bind() {
        tv_title.setText(R.string.change_status);
        booking = Booking.getByID(bookingId);
        statuses = BookingStatus.getBookingStatusByName(booking.getConvert_status(), booking.getStatus(), bookingId);
        ArrayList<String> names = new ArrayList<>();
        for (BookingStatus status : statuses) {
            names.add(status.getBookingStatus());
        }
        lv_items.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_items.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_single_choice, names));
        // If the current status is not offered, no row is checked and onSave returns early until
        // the user taps one.
        if (names.contains(booking.getStatus())) {
            lv_items.setItemChecked(names.indexOf(booking.getStatus()), true);
        }
        // Questions load only on a tap, so a pre-checked current status shows no questions until
        // it is tapped.
        lv_items.setOnItemClickListener((parent, view, position, id) -> showQuestions(names.get(position)));
        show(lv_items, null);
        rv_questions.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void showQuestions(String status) {
        updateBookingAnswerHashMap.clear();
        updateBookingAnswerList.clear();
        ArrayList<Integer> serviceIds = new ArrayList<>();
        // A booking with no services yields an empty id list, and that empty list is still passed
        // to the question filter.
        if (booking.getBookingService() != null) {
            for (BookingService service : booking.getBookingService()) {
                serviceIds.add(service.getServiceID());
            }
        }
        ArrayList<UpdateBookingQuestions> questions = new ArrayList<>(QuestionForms.getFilteredQuestions("Change status", status, serviceIds));
        rv_questions.setAdapter(new UpdateBookingQuestionsAdapter(requireActivity(), this, questions));
        show(rv_questions, null);
    }

    @Override
    protected void onSave() {
        // In single-choice mode this is the checked row, or INVALID_POSITION when none is checked.
        // That happens, for example, when the current status was not in the list and nothing was
        // tapped.
        int position = lv_items.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION) {
            return;
        }
        // The status is taken from statuses rather than from the adapter text; both are in the
        // same order, so they give the same name.
        String status = statuses.get(position).getBookingStatus();
        send(() -> {
            // The answers sent are converted by Utils.getAnswersToSave from
            // updateBookingAnswerList.
            if (saveReply(RequestWrapper.changeBookingStatus(bookingId, status, Utils.getAnswersToSave(updateBookingAnswerList)))) {
                ui(() -> {
                    MsgWrapper.dismissRingProgress(pb_load, tv_save);
                    // The booking is read again by id instead of reusing the field, so the host
                    // receives the stored row as it is after the reply was handled.
                    if (getActivity() instanceof BookingDetailsAddEditActionsCallBack) {
                        ((BookingDetailsAddEditActionsCallBack) getActivity()).refreshBooking(Booking.getByID(bookingId));
                    }
                    dismissAllowingStateLoss();
                });
                // Reached only when saveReply accepted the reply; a refusal goes to onFailed
                // instead. Both branches need the non-null callback given to getInstance.
                callback.onSuccess();
            } else {
                showError(null);
                callback.onFailed();
            }
        });
    }
}
