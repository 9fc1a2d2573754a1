/*
 * Renders a question form and records each answer into collections owned by the host. The
 * constructor takes the answer map and list, and for the two job activities the mandatory-question
 * id list, from whichever dialog or activity hosts it. Each row binds either a text field or a
 * nested option adapter. Both paths end in answer(), which creates or updates the question's
 * UpdateBookingAnswer, rebuilds the answer list from the map, and keeps the mandatory list in step
 * with empty and non-empty answers.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import au.jallemex.app.R;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeStatusBookingDetailsDialog;

/**
 * One row per question of a form shown in a dialog: "dropdown" questions pick one option,
 * "multiselect" questions (tiles) and "checkbox" questions (check boxes) tick several, any other
 * type is answered in text (a mandatory question is marked with "*"). Each answer goes into the dialog's
 * updateBookingAnswerHashMap (by question id) and updateBookingAnswerList.
 */
public class UpdateBookingQuestionsAdapter extends RecyclerView.Adapter<UpdateBookingQuestionsAdapter.Holder> {

    public interface DropdownSelected {
        void isSelected(UpdateBookingOptions option);
    }

    public interface MultiItemSelected {
        void isSelected(SparseBooleanArray selected);
    }

    private final Activity activity;
    private final DialogFragment dialog;
    private final ArrayList<UpdateBookingQuestions> questions;
    /**
     * These start empty, so an adapter whose host matches none of the checks below records answers
     * into its own collections.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap = new HashMap<>();
    private List<UpdateBookingAnswer> answerList = new ArrayList<>();
    /**
     * Stays null unless the host is one of the two job activities; the mandatory check in answer()
     * is then skipped.
     */
    private ArrayList<String> mandatoryQuestions;

    public UpdateBookingQuestionsAdapter(Activity activity, DialogFragment dialog, ArrayList<UpdateBookingQuestions> questions) {
        this.activity = activity;
        this.dialog = dialog;
        this.questions = questions;
        // The dialog checks come before the activity checks. A matching dialog therefore wins even
        // when it sits inside one of the job activities, and the mandatory list is then not taken.
        if (dialog instanceof RejectedQuestionsDialog) {
            answerHashMap = ((RejectedQuestionsDialog) dialog).updateBookingAnswerHashMap;
            answerList = ((RejectedQuestionsDialog) dialog).updateBookingAnswerList;
        } else if (dialog instanceof ChangeStatusBookingDetailsDialog) {
            answerHashMap = ((ChangeStatusBookingDetailsDialog) dialog).updateBookingAnswerHashMap;
            answerList = ((ChangeStatusBookingDetailsDialog) dialog).updateBookingAnswerList;
        } else if (activity instanceof FinishJobBookingDetailsActivity) {
            answerHashMap = ((FinishJobBookingDetailsActivity) activity).updateBookingAnswerHashMap;
            answerList = ((FinishJobBookingDetailsActivity) activity).updateBookingAnswerList;
            mandatoryQuestions = ((FinishJobBookingDetailsActivity) activity).mandatoryQuestions;
        } else if (activity instanceof StartJobBookingDetailsActivity) {
            answerHashMap = ((StartJobBookingDetailsActivity) activity).updateBookingAnswerHashMap;
            answerList = ((StartJobBookingDetailsActivity) activity).updateBookingAnswerList;
            mandatoryQuestions = ((StartJobBookingDetailsActivity) activity).mandatoryQuestions;
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.row_update_booking_question, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        UpdateBookingQuestions question = questions.get(position);
        // The question is cleared before setText. The watcher then ignores the text being
        // restored, so binding neither creates nor changes an answer, and choice rows never feed
        // the text watcher.
        holder.question = null;
        holder.tv_question.setText(question.getMandatory() ? question.getQuestion() + " *" : question.getQuestion());
        String type = question.getType() == null ? "" : question.getType();
        // A private copy, so the indexes read back from the selection array refer to the same list
        // given to the child adapter.
        List<UpdateBookingOptions> options = question.getOptions() == null ? new ArrayList<>() : new ArrayList<>(question.getOptions());
        boolean choice = type.equalsIgnoreCase("dropdown") || type.equalsIgnoreCase("multiselect") || type.equalsIgnoreCase("checkbox");
        holder.et_answer.setVisibility(choice ? View.GONE : View.VISIBLE);
        holder.rv_options.setVisibility(choice ? View.VISIBLE : View.GONE);
        if (!choice) {
            UpdateBookingAnswer answer = answerHashMap.get(question.getId());
            holder.et_answer.setText(answer != null ? answer.getAnswers() : "");
            holder.question = question;
        } else if (type.equalsIgnoreCase("dropdown")) {
            holder.rv_options.setAdapter(new DropdownQuestionRecycleAdapter(activity, dialog, options,
                    option -> answer(question, option.getId() + "", option.getOption())));
        } else {
            MultiItemSelected multiItemSelected = selected -> {
                ArrayList<Integer> ids = new ArrayList<>();
                ArrayList<String> texts = new ArrayList<>();
                for (int i = 0; i < options.size(); i++) {
                    if (selected.get(i)) {
                        ids.add(options.get(i).getId());
                        texts.add(options.get(i).getOption());
                    }
                }
                // The ids are written in list form. With option ids 3, 5 and 7 and positions 0 and
                // 2 ticked, answers is "[3, 7]" and the text joins the two option texts with ", ".
                // With nothing ticked, answers is "[]" and the text is empty.
                answer(question, ids.toString(), String.join(", ", texts));
            };
            // Checkbox questions use MultiItemQuestionRecycleAdapter; multiselect questions use
            // MultiItemQuestionNewRecycleAdapter. Both report through the same callback.
            holder.rv_options.setAdapter(type.equalsIgnoreCase("checkbox")
                    ? new MultiItemQuestionRecycleAdapter(activity, dialog, options, multiItemSelected)
                    : new MultiItemQuestionNewRecycleAdapter(activity, dialog, options, multiItemSelected));
        }
    }

    /**
     * The question's metadata is copied only when its answer is first created. Later calls change
     * just answers and answer_text.
     */
    private void answer(UpdateBookingQuestions question, String answers, String answerText) {
        UpdateBookingAnswer answer = answerHashMap.get(question.getId());
        if (answer == null) {
            answer = new UpdateBookingAnswer();
            answer.setQuestion_id(question.getId());
            answer.setServiceID(question.getServiceID());
            answer.setMandatory(question.getMandatory());
            answer.setRequire_photos(question.getRequire_photos());
            answerHashMap.put(question.getId(), answer);
        }
        answer.setAnswers(answers);
        answer.setAnswer_text(answerText);
        // The list is rebuilt from the map on every answer, so it holds one entry per answered
        // question, in the map's iteration order rather than question order.
        answerList.clear();
        answerList.addAll(answerHashMap.values());
        if (mandatoryQuestions != null && question.getMandatory()) {
            String id = question.getId() + "";
            // The id is removed first and added back only when the answer counts as empty: blank
            // after trimming, or "[]". For example, question 42 answered "yes" leaves "42" out of
            // the list, and clearing it to "" puts "42" back.
            mandatoryQuestions.remove(id);
            if (answers.trim().isEmpty() || answers.equals("[]")) {
                mandatoryQuestions.add(id);
            }
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        final TextView tv_question;
        final EditText et_answer;
        final RecyclerView rv_options;
        /**
         * Set only for text rows, and only after their text is restored. A null value keeps the
         * watcher from recording anything.
         */
        UpdateBookingQuestions question;

        Holder(View view) {
            super(view);
            tv_question = view.findViewById(R.id.tv_question);
            et_answer = view.findViewById(R.id.et_answer);
            rv_options = view.findViewById(R.id.rv_options);
            rv_options.setLayoutManager(new LinearLayoutManager(activity));
            et_answer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (question != null) {
                        answer(question, s.toString(), s.toString());
                    }
                }
            });
        }
    }
}
