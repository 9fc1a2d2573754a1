/*
 * Shows a full-screen, non-cancelable form of decline questions for a booking, then submits the
 * answers, the affected visits and any photo attachments to the server. Creating the dialog starts
 * a background load of questions filtered by form type, booking status and the booking's service
 * IDs. It prefills them from the booking's saved answers and hands them to a RecyclerView adapter
 * on the UI thread. Pressing submit first works out whether any chosen option asks for suggested
 * availability, then routes by the type given to setData to one of three senders: visit decline or
 * missed visit, booking-details or dashboard decline, or job request. Each sender runs its network
 * call on a new thread, saves any returned bookings and starts image upload, then reports back on
 * the UI thread through AlarmCallback, the host's RejectQuestionsCallBack or an error message.
 */
package au.jallemex.app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.Utils.Utils.MessageType;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.adapter.bookingdetails.UpdateBookingQuestionsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.bookingDetails.DeclineVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingJobRequestMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingTimeSuggestions;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddSuggestedAppointmentsDialog;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.interfaces.AlarmCallback;
import au.jallemex.app.interfaces.OnDismissListenerRejectQuestionsDialog;
import au.jallemex.app.interfaces.RejectQuestionsCallBack;
import au.jallemex.app.models.TimeInterval;
import au.jallemex.app.service.UploadImageService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inputs reach the dialog through getInstance or setData and are held only in fields, not in the
 * arguments Bundle, so an instance recreated through the no-arg constructor starts with a null
 * booking and a type of 0.
 */
public class RejectedQuestionsDialog extends DialogFragment {

    /**
     * Chooses the submit path in sendOnline and also picks the question form: "Decline booking"
     * for IS_JOB_REQUEST and "Decline appointment" for every other value.
     */
    int type;
    private Booking booking;
    /**
     * Copied from the booking in setData; prepareForms reloads the booking by this ID when booking
     * is null, and the senders post it as booking_id.
     */
    private int bookingID;
    private BookingMultipleDays bookingMultipleDays;
    /**
     * Set in onAttach only when the host implements RejectQuestionsCallBack; while it is null,
     * sendOnlineVisit skips the declineVisit or missedVisit call.
     */
    private RejectQuestionsCallBack listener;
    private TextView btnSubmit;
    private AlarmCallback generalCallback;
    /**
     * Only the second setData sets this; sendFromBookingDetails passes it unchanged to
     * acceptOrRejectVisits.
     */
    JSONObject jo_visits_status;
    ArrayList<BookingJobRequestMultipleDays> bookingJobRequestMultipleDays;
    /**
     * Recomputed by checkIsForSuggestionAvailability on every submit; when true, the
     * booking-details path opens AddSuggestedAppointmentsDialog and the job-request path passes it
     * to onJobRequestSuccess.
     */
    boolean is_for_suggestion_availability;

    /**
     * Values for type; there is no 2. sendOnline sends is_visited as IS_FROM_DASHBOARD (0) for
     * IS_MESSED_VISIT and as 3 for IS_DECLINE_VISIT, so these numbers also reach the server.
     */
    public static final int IS_FROM_DASHBOARD = 0;
    public static final int IS_FROM_BOOKING_DETAILS = 1;
    public static final int IS_DECLINE_VISIT = 3;
    public static final int IS_MESSED_VISIT = 4;
    public static final int IS_JOB_REQUEST = 5;
    private ProgressBar pb_load;
    private OnDismissListenerRejectQuestionsDialog onDismissListener;


    private RecyclerView rvQuestion;
    /**
     * Replaced wholesale on the loader thread, first by the filtered questions and then by a copy
     * of them, and read on the UI thread by setForms and sendQuestionImages.
     */
    public ArrayList<UpdateBookingQuestions> questions = new ArrayList<>();
    /**
     * Saved answers keyed by question ID, so a later answer for the same question replaces an
     * earlier one; checkIsForSuggestionAvailability looks answers up here.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    /**
     * Holds the values of updateBookingAnswerHashMap and is what every sender serialises through
     * Utils.getAnswersToSave.
     */
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    /**
     * Question IDs kept as strings, such as "4"; both lists are rebuilt from questions by
     * checkMandatoryQuestionsAndRequirePhotos.
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>();
    public ArrayList<String> requirePhotos = new ArrayList<>();
    private UpdateBookingQuestionsAdapter updateBookingQuestionsAdapter;

    public RejectedQuestionsDialog() {
    }

    /**
     * Factory for the visit and dashboard flows: it carries the single visit and the dismiss
     * listener but no visit-status JSON.
     */
    public static DialogFragment getInstance(Booking booking, BookingMultipleDays bookingMultipleDays, int type, OnDismissListenerRejectQuestionsDialog onDismissListener, AlarmCallback generalCallback) {

        RejectedQuestionsDialog dialog = new RejectedQuestionsDialog();
        dialog.setData(booking, bookingMultipleDays, type,onDismissListener, generalCallback);
        return dialog;
    }

    /**
     * Factory for the job-request and booking-details flows: it carries the visit-status JSON and
     * the job-request days, and leaves bookingMultipleDays and onDismissListener null.
     */
    public static DialogFragment getInstance(Booking booking, int type, JSONObject jo_visits_status, ArrayList<BookingJobRequestMultipleDays> bookingJobRequestMultipleDays, AlarmCallback generalCallback) {

        RejectedQuestionsDialog dialog = new RejectedQuestionsDialog();
        dialog.setData(booking, type, jo_visits_status, bookingJobRequestMultipleDays, generalCallback);
        return dialog;
    }

    public void setData(Booking booking, BookingMultipleDays bookingMultipleDays, int type,  OnDismissListenerRejectQuestionsDialog onDismissListener,AlarmCallback generalCallback) {
        // booking.getId() is read before anything is stored, so a null booking throws here rather
        // than later in the loader thread.
        this.bookingID = booking.getId();
        this.booking = booking;
        this.bookingMultipleDays = bookingMultipleDays;
        this.type = type;
        this.onDismissListener = onDismissListener;
        this.generalCallback = generalCallback;
    }

    public void setData(Booking booking, int type, JSONObject jo_visits_status, ArrayList<BookingJobRequestMultipleDays> bookingJobRequestMultipleDays, AlarmCallback generalCallback) {
        this.bookingID = booking.getId();
        this.booking = booking;
        this.type = type;
        this.generalCallback = generalCallback;
        this.jo_visits_status = jo_visits_status;
        this.bookingJobRequestMultipleDays = bookingJobRequestMultipleDays;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden on open and clears the window background so the layout's
        // own background shows through.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches cannot close the dialog; it closes through
        // dismissAllowingStateLoss once a submission completes.
        setCancelable(false);
        // The content view is set on the Dialog in onCreateDialog, so the superclass result is
        // returned unchanged.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

        // The Dialog is built on MainApplication.sLastActivity, while the layout is inflated with
        // getActivity().
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View contentView = View.inflate(getActivity(), R.layout.dialog_rejected_questions_booking_details, null);

        btnSubmit = contentView.findViewById(R.id.submitBotton);
        pb_load = contentView.findViewById(R.id.pb_load);
        NestedScrollView scrollView = (NestedScrollView) contentView.findViewById(R.id.scrollView);
        rvQuestion = contentView.findViewById(R.id.rvQuestion);

        // Colours the submit text with the colour of the booking's status; this reads booking,
        // which setData has already stored.
        setBookingColorEnableDisable(true);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on each press or release in the scroll area; returning false
                // leaves the event to the NestedScrollView, so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    Utils.hideMyKeyboard(v);
                }
                return false;
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                sendOnline();
            }
        });

        // The load finishes after the dialog is shown and fills rvQuestion later through setForms,
        // so the form first appears without questions.
        prepareForms();

        if (dialog.getWindow() != null) {
            // The window feature has to be requested before setContentView on the same window; the
            // platform throws if it comes later.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(contentView);
        // MATCH_PARENT in both directions makes the dialog fill the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    private void prepareForms() {

        // Runs on a new thread because the booking, question and answer reads go to the database;
        // any exception is only printed, which leaves the question list empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (booking == null) {
                        booking = Booking.getByID(bookingID);
                    }
                    ArrayList<Integer> serviceIds = new ArrayList<>();
                    if (booking.getBookingService() != null && !booking.getBookingService().isEmpty()) {
                        for (BookingService item : booking.getBookingService()) {
                            serviceIds.add(item.getServiceID());
                        }
                    }
                    // For example, type 3 (IS_DECLINE_VISIT) loads the "Decline appointment" form,
                    // and type 5 loads "Decline booking".
                    String formType = type == IS_JOB_REQUEST ? "Decline booking" : "Decline appointment";
                    // load question lists and set forms
                    List<UpdateBookingQuestions> questionsList = QuestionForms.getFilteredQuestions(formType, booking.getStatus(), serviceIds);
                    questions = new ArrayList<>(questionsList);

                    if (booking != null && booking.getUpdateBookingAnswers() != null && !booking.getUpdateBookingAnswers().isEmpty()) {
                        for (UpdateBookingAnswer item : booking.getUpdateBookingAnswers()) {
                            if (item != null) {
                                // Copies answer_text into answers, the field that
                                // checkIsForSuggestionAvailability parses; text beginning with
                                // "http" is also stored as the signature URL.
                                item.setAnswers(item.getAnswer_text());
                                if (item.getAnswer_text() != null && item.getAnswer_text().startsWith("http")) {
                                    item.setSignature_url(item.getAnswer_text());
                                }
                                updateBookingAnswerHashMap.put(item.getQuestion_id(), item);
                                // The list is rebuilt from the map after every put, so once the
                                // loop ends it holds one answer per question ID; two answers for
                                // question 8 leave only the later one.
                                updateBookingAnswerList.clear();
                                updateBookingAnswerList.addAll(updateBookingAnswerHashMap.values());
                            }
                        }
                    }

                    // Has to run after questions is assigned, because it reads that list to fill
                    // mandatoryQuestions and requirePhotos.
                    checkMandatoryQuestionsAndRequirePhotos();
                    // Gives a new list holding the same questions, or an empty list when the input
                    // is null or empty.
                    questions = insertUploadImageForQuestion(questions);
                    // Posts the adapter setup to the UI thread, since RecyclerView may only be
                    // touched there.
                    setForms();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setForms() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //show question list
                    if (!questions.isEmpty()) {
                        rvQuestion.setVisibility(View.VISIBLE);
                        // Fixed size and disabled nested scrolling make the list scroll as part of
                        // the surrounding NestedScrollView instead of on its own.
                        rvQuestion.setHasFixedSize(true);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                        rvQuestion.setLayoutManager(layoutManager);
                        rvQuestion.setNestedScrollingEnabled(false);
                        // The adapter receives this dialog as well as the questions, which gives
                        // it access to the public answer and question fields.
                        updateBookingQuestionsAdapter = new UpdateBookingQuestionsAdapter(getActivity(), RejectedQuestionsDialog.this, questions);
                        rvQuestion.setAdapter(updateBookingQuestionsAdapter);
                    } else {
                        rvQuestion.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns a fresh list, so later changes to the returned list do not touch the list passed in.
     */
    private ArrayList<UpdateBookingQuestions> insertUploadImageForQuestion(ArrayList<UpdateBookingQuestions> list) {
        ArrayList<UpdateBookingQuestions> updateBookingQuestions = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            updateBookingQuestions.addAll(list);
        }
        return updateBookingQuestions;
    }


    private void checkMandatoryQuestionsAndRequirePhotos() {
        // Cleared first so that calling this again does not add duplicate IDs; a question that is
        // both mandatory and needs photos appears in both lists.
        mandatoryQuestions.clear();
        requirePhotos.clear();
        if (questions != null && !questions.isEmpty()) {
            for (int i = 0; i < questions.size(); i++) {
                UpdateBookingQuestions item = questions.get(i);
                if (item.getMandatory()) {
                    mandatoryQuestions.add(item.getId() + "");
                }
                if (item.getRequire_photos()) {
                    requirePhotos.add(item.getId() + "");
                }
            }
        }
    }

    /**
     * Checks every stored question, not only this form's, against the saved answers. An answer
     * stored as "[12, 15]" loses its brackets to become "12, 15", then splits into "12" and " 15"
     * and is trimmed and parsed to 12 and 15. The method returns at the first option that matches
     * and is flagged.
     */
    private void checkIsForSuggestionAvailability() {
        is_for_suggestion_availability = false;
        List<UpdateBookingQuestions> updateBookingQuestionsList = UpdateBookingQuestions.getAllQuestions();
        if (updateBookingQuestionsList != null && !updateBookingQuestionsList.isEmpty()) {

            for (UpdateBookingQuestions question : updateBookingQuestionsList) {
                if (question != null && question.getOptions() != null) {
                    // The options are copied once per question before the inner loop walks them.
                    List<UpdateBookingOptions> questionOptions = new ArrayList<>(question.getOptions());

                    UpdateBookingAnswer answerList = updateBookingAnswerHashMap.get(question.getId());
                    if (answerList != null && answerList.getAnswers() != null) {

                        String answerListString = answerList.getAnswers().replace("[", "").replace("]", "");
                        String[] answers = answerListString.split(",");

                        for (String answerItem : answers) {
                            int answerInt = Utils.ParseInteger(answerItem.trim());
                            for (UpdateBookingOptions questionOptionItem : questionOptions) {
                                if (questionOptionItem.getId() == answerInt && questionOptionItem.isIs_for_suggestion_availability()) {
                                    is_for_suggestion_availability = true;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one upload request per attachment, each holding the booking ID, question ID and
     * compressed file, then starts UploadImageService once for the whole batch. The service's
     * bookingID comes from the first request, since every request carries the same booking.
     * Nothing starts when no question has attachments, and any exception is only printed.
     */
    private void sendQuestionImages() {
        try {
            if (questions != null && !questions.isEmpty()) {
                ArrayList<ImageRequestObjectBookingDetails> imageRequestObjectBookingDetails = new ArrayList<>();
                for (int i = 0; i < questions.size(); i++) {
                    UpdateBookingQuestions question = questions.get(i);
                    if (question != null && question.getAnswer_attachment() != null && !question.getAnswer_attachment().isEmpty()) {
                        for (int j = 0; j < question.getAnswer_attachment().size(); j++) {
                            ImageRequestObjectBookingDetails requestObject = new ImageRequestObjectBookingDetails();
                            requestObject.setBookingId(String.valueOf(booking.getId()));
                            requestObject.setQuestion_id(String.valueOf(question.getId()));
                            AnswerAttachment answerAttachment = question.getAnswer_attachment().get(j);
                            requestObject.setImageFile(answerAttachment.getCompressed_file());
                            imageRequestObjectBookingDetails.add(requestObject);
                        }
                    }
                }

                if (!imageRequestObjectBookingDetails.isEmpty()) {
                    Intent intent = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                    intent.putExtra("imgList", imageRequestObjectBookingDetails);
                    intent.putExtra("bookingID", Utils.ParseInteger(imageRequestObjectBookingDetails.get(0).getBookingId()));
                    intent.putExtra("UploadImageLocation", 10);
                    // startForegroundService is used because the upload runs as a foreground
                    // service.
                    ContextCompat.startForegroundService(MainApplication.sLastActivity, intent);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called from the submit button on the UI thread. The flag is computed before branching
     * because every sender reads it; a type without a case, such as 2, sends nothing.
     */
    public void sendOnline() {
        MsgWrapper.showRingProgress(pb_load, btnSubmit);

        checkIsForSuggestionAvailability();

        switch (type) {
            case IS_MESSED_VISIT:
                sendOnlineVisit(IS_FROM_DASHBOARD);
                break;
            case IS_DECLINE_VISIT:
                sendOnlineVisit(IS_DECLINE_VISIT);
                break;
            case IS_FROM_BOOKING_DETAILS:
                sendFromBookingDetails(false);
                break;
            case IS_FROM_DASHBOARD:
                sendFromBookingDetails(true);
                break;
            case IS_JOB_REQUEST:
                sendFromBookingDetailsJobRequest();
                break;
        }
    }

    /**
     * With isAllSelected true (dashboard) every "pending" visit of the booking is sent; with false
     * only the checked "declined" visits are sent.
     */
    private void sendFromBookingDetails(boolean isAllSelected) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String visitStatus;
                    if (isAllSelected) {
                        visitStatus = "pending";
                    } else {
                        visitStatus = "declined";
                    }

                    List<BookingMultipleDays> bookingMultipleDaysList = BookingMultipleDays.getVisitsByBookingAndContractorIdAndVisitStatus(bookingID, visitStatus);
                    JSONArray visitIds = getJsonObjectVisitStatus(bookingMultipleDaysList, isAllSelected);

                    // String concatenation with a JSONArray uses its toString, so answers_v2 and
                    // multipleDay_ids are posted as JSON text such as ["7","9"].
                    JSONArray answersV2 = Utils.getAnswersToSave(updateBookingAnswerList);
                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("booking_id", "" + bookingID);
                    formBody.add("answers_v2", "" + answersV2);
                    formBody.add("multipleDay_ids", "" + visitIds);

                    // When offline nothing is sent; the user sees the no-internet message and the
                    // progress ring is removed.
                    if (MainApplication.isConnected) {
                        // The answers and visit IDs are posted before the visit decisions in
                        // jo_visits_status are sent through acceptOrRejectVisits.
                        RequestWrapper.answerRejectQuestions(formBody);
                        try {
                            AcceptStatusResponse rejectedVisitsResponse = RequestWrapper.acceptOrRejectVisits(jo_visits_status, bookingID);
                            // Only an authorised response counts as success; otherwise the error
                            // callback runs and the dialog closes.
                            if (rejectedVisitsResponse != null && rejectedVisitsResponse.getAuthrezed()) {
                                AcceptStatusResponse.ResultObject resultObject = rejectedVisitsResponse.getResultObject();
                                if (resultObject != null) {
                                    ArrayList<Booking> bookings = resultObject.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        // Returned bookings are saved first so that the
                                        // Booking.getByID call below reads the updated row before
                                        // the suggestion dialog opens.
                                        Booking.saveBookings(bookings);
                                    }
                                }


                                sendQuestionImages();
                                booking = Booking.getByID(bookingID);
                                Log.i("ssssssss", "run: " + is_for_suggestion_availability);
                                if (is_for_suggestion_availability) {

                                    // Opens from this background thread; the suggestions come from
                                    // the reloaded booking's stored time suggestions.
                                    openAddSuggestedAppointmentsDialog(booking, BookingTimeSuggestions.getBookingTimeSuggestions(booking.getTimeSuggestions()));
                                }
                                callBackFromBookingDetails(MessageType.success);
                            } else {
                                callBackFromBookingDetails(MessageType.error);
                            }

                        } catch (Exception e) {
                            // A failure inside the request block only removes the progress ring
                            // and keeps the dialog open, while an exception outside it reports an
                            // error through callBackFromBookingDetails, which also closes the
                            // dialog.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                            MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                        }

                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                    }
                } catch (Exception e) {
                    callBackFromBookingDetails(MessageType.error);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Static and thread-free. Example: with isAllSelected false, a checked visit holding "7,9" and
     * an unchecked one holding "11" give ["7","9"]; the IDs go in as strings. An exception stops
     * the loop and the array built so far is returned.
     */
    public static JSONArray getJsonObjectVisitStatus(List<BookingMultipleDays> bookingMultipleDaysList, boolean isAllSelected) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < bookingMultipleDaysList.size(); i++) {
                if (isAllSelected || bookingMultipleDaysList.get(i).isChecked()) {

                    if (bookingMultipleDaysList.get(i) != null && !bookingMultipleDaysList.get(i).getOriginal_visit_ids_string().equalsIgnoreCase("")) {
                        ArrayList<String> ids = new ArrayList<>(Arrays.asList(bookingMultipleDaysList.get(i).getOriginal_visit_ids_string().split(",")));
                        if (!ids.isEmpty()) {
                            for (int p = 0; p < ids.size(); p++) {
                                jsonArray.put(ids.get(p));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArray;

    }


    /**
     * Runs on the sender's background thread. commitAllowingStateLoss keeps the commit from
     * throwing if the host has already saved its state; the transaction is skipped while
     * sLastActivity is finishing, and it is tagged with this class's simple name.
     */
    public void openAddSuggestedAppointmentsDialog(Booking booking, ArrayList<TimeInterval> availableSuggestedAppointments) {
        try {
            DialogFragment dialogFragment = AddSuggestedAppointmentsDialog.newInstance(booking, availableSuggestedAppointments, new AddSuggestedAppointmentsDialog.onSave() {
                @Override
                public void onSuccess(ArrayList<TimeInterval> timeIntervals) {

                }
            });
            FragmentManager manager = MainApplication.sLastActivity.getSupportFragmentManager();
            if (!MainApplication.sLastActivity.isFinishing()) {
                try {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(dialogFragment, getClass().getSimpleName());
                    transaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Posts to the UI thread, so the background senders can call it; refresh gets an empty message
     * with the given type, and the dialog then closes. Nothing runs when sLastActivity is null.
     */
    private void callBackFromBookingDetails(MessageType messageType) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                        generalCallback.refresh("", messageType);
                        dismissAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        }
    }


    /**
     * Sends one visit ID per job-request day together with the answers. When the response is not
     * null, images upload, the progress ring is removed, onJobRequestSuccess gets the response and
     * the suggestion flag, and the dialog closes, all on the UI thread.
     */
    private void sendFromBookingDetailsJobRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray visit_ids = new JSONArray();
                    if (bookingJobRequestMultipleDays != null && !bookingJobRequestMultipleDays.isEmpty()) {
                        for (int n = 0; n < bookingJobRequestMultipleDays.size(); n++) {
                            // When no job-request days are set, the visit ID array is posted
                            // empty.
                            visit_ids.put(bookingJobRequestMultipleDays.get(n).getMultiple_day_id());
                        }
                    }

                    if (MainApplication.isConnected) {
                        JSONArray answersV2 = Utils.getAnswersToSave(updateBookingAnswerList);
                        AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse = RequestWrapper.getAcceptBookingNotAssign(
                                booking.getId(), 0, new JSONArray(), answersV2, visit_ids);
                        if (acceptRejectNotAssignedBookingResponse != null) {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendQuestionImages();
                                        MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                                        generalCallback.onJobRequestSuccess(acceptRejectNotAssignedBookingResponse, is_for_suggestion_availability);
                                        dismissAllowingStateLoss();
                                    }
                                });
                            }
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                }
            }
        }).start();

    }

    /**
     * is_visited is 0 for a missed visit and 3 for a declined one.
     */
    public void sendOnlineVisit(int is_visited) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONArray answersV2 = Utils.getAnswersToSave(updateBookingAnswerList);
                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("booking_id", "" + bookingID);
                    formBody.add("answers_v2", answersV2.toString());
                    formBody.add("is_visited", is_visited + "");

                    // is_prev_day_alarm is "1" whenever a general callback is set, which covers
                    // every instance built by the first factory with a callback.
                    if (generalCallback != null) {
                        formBody.add("is_prev_day_alarm", "1");
                    }
                    // A base visit sends is_base "1" with no visit_id; any other visit sends
                    // is_base "0" plus its own ID. Without a visit, as with the second factory,
                    // neither field is sent.
                    if (bookingMultipleDays != null) {
                        if (bookingMultipleDays.is_base()) {
                            formBody.add("is_base", "1");
                        } else {
                            formBody.add("is_base", "0");
                            formBody.add("visit_id", "" + bookingMultipleDays.getId());
                        }
                    }

                    if (MainApplication.isConnected) {
                        DeclineVisitResponse finalDeclineVisitResponse = RequestWrapper.declineScheduledVisit(formBody);
                        //saving visit to DB
                        if (finalDeclineVisitResponse != null) {
                            if (finalDeclineVisitResponse.getResultAllBookingObject() != null
                                    && finalDeclineVisitResponse.getResultAllBookingObject().getBookings() != null) {

                                ArrayList<Booking> bookings = finalDeclineVisitResponse.getResultAllBookingObject().getBookings();
                                if (bookings != null && bookings.size() > 0) {
                                    Booking.saveBookings(bookings);
                                }
                            }
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            sendQuestionImages();
                                            MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                                            // An unauthorised response only removes the progress
                                            // ring and leaves the dialog open.
                                            if (finalDeclineVisitResponse.getAuthrezed()) {
                                                switch (finalDeclineVisitResponse.getType()) {
                                                    case success:
                                                        if (listener != null) {
                                                            // IS_DECLINE_VISIT calls declineVisit; any other
                                                            // type reaching this point, such as IS_MESSED_VISIT,
                                                            // calls missedVisit.
                                                            if (type == IS_DECLINE_VISIT) {
                                                                listener.declineVisit(bookingMultipleDays.getId());
                                                            } else {
                                                                listener.missedVisit(bookingMultipleDays.getId());
                                                            }
                                                        }
                                                        if (generalCallback != null) {
                                                            generalCallback.refresh(finalDeclineVisitResponse.getMsg(), finalDeclineVisitResponse.getType());
                                                        }
                                                        dismissAllowingStateLoss();
                                                        break;
                                                    case error:
                                                        // On error the message is shown in a dialog and this
                                                        // dialog stays open, so the answers can be submitted
                                                        // again.
                                                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), finalDeclineVisitResponse.getMsg());
                                                        break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_load, btnSubmit);
                }
            }
        }).start();
    }


    /**
     * A disabled button uses the status colour with alpha 50 out of 255, about 20 percent opacity;
     * an enabled one uses the full colour. Any failure, such as a null booking, is only printed.
     */
    private void setBookingColorEnableDisable(boolean isEnabled) {
        try {
            int statusColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            if (isEnabled) {
                btnSubmit.setTextColor(statusColor);
            } else {
                btnSubmit.setTextColor(ColorUtils.setAlphaComponent(statusColor, 50));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Older overload kept next to the Context one; either sets listener when the host implements
     * RejectQuestionsCallBack.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RejectQuestionsCallBack) {
            listener = (RejectQuestionsCallBack) activity;
        }
    }

    //for API 23
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RejectQuestionsCallBack) {
            listener = (RejectQuestionsCallBack) context;
        }
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // && binds tighter than ||, so the listener is told only when it is set and sLastActivity
        // is ContractorDashBoardNew or BookingDetailesActivityNew; other hosts get no call.
        if (onDismissListener!= null && MainApplication.sLastActivity instanceof ContractorDashBoardNew || onDismissListener!= null && MainApplication.sLastActivity instanceof BookingDetailesActivityNew) {
            onDismissListener.onDismiss(this);
        }
    }
}
