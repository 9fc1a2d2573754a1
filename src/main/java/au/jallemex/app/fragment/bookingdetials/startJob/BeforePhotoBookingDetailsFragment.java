/*
 * Drives one photos-and-questions step for starting or finishing a job, chosen by the is_before
 * argument. onCreate loads the matching form's questions for the status and the optional service.
 * onCreateView shows them with the photo count, and setQuestion and setColors can change them
 * later. Picked photos are queued in imgList through onActivityResult, and saveImages turns that
 * queue into upload requests for the foreground upload service. Answers are not held here:
 * answers() reads the host activity's map. sendAnswerOnline turns that map into JSON, and
 * saveAnswerOffline writes it to the database.
 */
package au.jallemex.app.fragment.bookingdetials.startJob;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.adapter.bookingdetails.UpdateBookingQuestionsAdapter;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.models.ImageRequestObject;
import au.jallemex.app.service.UploadImageService;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Photos and questions of a visit: before the job (start, "Check in" form) or after it (finish,
 * "Check out" form). Answers are kept in the host's answer map (filled by the question adapters);
 * photos picked here wait in imgList until saveImages hands them to the upload service.
 */
public class BeforePhotoBookingDetailsFragment extends Fragment {

    /** Image upload location of photos taken before (check-in) and after (check-out) the job. */
    public static final int UPLOAD_LOCATION_BEFORE = 13, UPLOAD_LOCATION_AFTER = 11;
    private static final int PICK_PHOTO_REQUEST = 200;

    /**
     * Static, so it is shared by every instance of this step and outlives a single fragment.
     */
    public static ArrayList<ImageRequestObject> imgList = new ArrayList<>();
    public UpdateBookingQuestionsAdapter updateBookingQuestionsAdapter;
    public String Status;

    private int bookingId;
    private boolean isBefore;
    private ArrayList<UpdateBookingQuestions> questions = new ArrayList<>();
    private RecyclerView rvQuestions;
    private TextView tvAddPhoto, tvPhotosCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared only on a fresh creation; a fragment restored from saved state keeps the photos
        // already picked.
        if (savedInstanceState == null) imgList.clear();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        bookingId = args.getInt("booking_id");
        isBefore = args.getBoolean("is_before");
        // A status set before creation, through setColors, wins over the argument.
        if (Status == null) Status = args.getString("status");
        ArrayList<Integer> serviceIds = new ArrayList<>();
        // A service id of 0 means no service, so the filter gets an empty id list.
        if (args.getInt("service_id") != 0) serviceIds.add(args.getInt("service_id"));
        // The form name follows the step: Check in before the job, Check out after it.
        questions = new ArrayList<>(QuestionForms.getFilteredQuestions(isBefore ? "Check in" : "Check out", Status, serviceIds));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_before_photo_booking_details, container, false);
        rvQuestions = view.findViewById(R.id.rv_questions);
        rvQuestions.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        tvAddPhoto = view.findViewById(R.id.tv_add_photo);
        tvPhotosCount = view.findViewById(R.id.tv_photos_count);
        tvAddPhoto.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Started from the activity: the hosts pass this code back to onActivityResult here.
            requireActivity().startActivityForResult(intent, PICK_PHOTO_REQUEST);
        });
        setQuestion(questions);
        showPhotosCount();
        setColors(Status);
        return view;
    }

    /** Shows the questions of the status now chosen. */
    public void setQuestion(ArrayList<UpdateBookingQuestions> questions) {
        this.questions = questions == null ? new ArrayList<>() : questions;
        if (rvQuestions == null) return;
        // A new adapter is made on each call. The answers it collects go to the host's map, not to
        // this fragment.
        updateBookingQuestionsAdapter = new UpdateBookingQuestionsAdapter(getActivity(), null, this.questions);
        rvQuestions.setAdapter(updateBookingQuestionsAdapter);
    }

    public void setColors(String status) {
        Status = status;
        if (tvAddPhoto != null && status != null) tvAddPhoto.setTextColor(AllowedBookingStatus.getColorByStatus(status));
    }

    private void showPhotosCount() {
        if (tvPhotosCount != null) tvPhotosCount.setText(getString(R.string.finish_job_photos_count, imgList.size()));
    }

    /** A picked photo (one or several) joins the list; the hosts forward file picks here. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return;
        // Several picks arrive as clip data and a single pick as the plain data address; each
        // becomes its own queued image.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) addPhoto(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            addPhoto(data.getData());
        }
        showPhotosCount();
    }

    /**
     * Only the booking id, as text, and the content address are queued; the file itself is not
     * read here.
     */
    private void addPhoto(Uri uri) {
        ImageRequestObject image = new ImageRequestObject();
        image.setBookingId(String.valueOf(bookingId));
        image.setImageFile(uri.toString());
        imgList.add(image);
    }

    /** Hands the picked photos to the upload service; true when the finish may go on. */
    public boolean saveImages() {
        // With nothing picked, no service is started and the finish may go on.
        if (imgList.isEmpty()) return true;
        ArrayList<ImageRequestObjectBookingDetails> uploads = new ArrayList<>();
        for (ImageRequestObject image : imgList) {
            ImageRequestObjectBookingDetails upload = new ImageRequestObjectBookingDetails();
            upload.setBookingId(image.getBookingId());
            upload.setImageFile(image.getImageFile());
            uploads.add(upload);
        }
        Intent intent = new Intent(requireActivity(), UploadImageService.class);
        intent.putExtra("imgList", uploads);
        intent.putExtra("bookingID", bookingId);
        // The location code tells the upload which step the photos belong to: 13 before the job,
        // 11 after it.
        intent.putExtra("UploadImageLocation", isBefore ? UPLOAD_LOCATION_BEFORE : UPLOAD_LOCATION_AFTER);
        ContextCompat.startForegroundService(requireActivity(), intent);
        return true;
    }

    private HashMap<Integer, UpdateBookingAnswer> answers() {
        if (getActivity() instanceof StartJobBookingDetailsActivity) return ((StartJobBookingDetailsActivity) getActivity()).updateBookingAnswerHashMap;
        if (getActivity() instanceof FinishJobBookingDetailsActivity) return ((FinishJobBookingDetailsActivity) getActivity()).updateBookingAnswerHashMap;
        // Any other host gets a fresh empty map, so nothing is sent or stored.
        return new HashMap<>();
    }

    /** The answers given, in the form the job-status call sends them. */
    public JSONArray sendAnswerOnline() {
        return Utils.getAnswersToSave(new ArrayList<>(answers().values()));
    }

    /** Offline, the answers given are stored on the booking to be sent later. */
    public void saveAnswerOffline() {
        Booking booking = Booking.getByID(bookingId);
        for (UpdateBookingAnswer answer : answers().values()) {
            answer.setBooking(booking);
            // An answer without an id gets the booking id, an underscore and the question id:
            // booking 42 and question 7 give 42_7.
            if (answer.getId() == null) answer.setId(bookingId + "_" + answer.getQuestion_id());
            // The answer text falls back to the answers value when none was set.
            if (answer.getAnswer_text() == null) answer.setAnswer_text(answer.getAnswers());
            answer.save();
        }
    }
}
