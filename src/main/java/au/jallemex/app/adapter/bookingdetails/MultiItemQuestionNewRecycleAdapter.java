/*
 * Shows the options of one multi-choice booking question as tappable tiles whose background and
 * text colour mark selection. The constructor picks up the answer map shared with the hosting
 * activity, dialog or booking form, and binds mark every option whose id appears in the stored
 * comma-separated answer. Each tap toggles only its own tile, restyles it in place and hands the
 * whole position-keyed SparseBooleanArray to the MultiItemSelected callback. Pre-selection stops
 * after the first bind that finds a stored answer, so later taps are not overwritten by it.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeStatusBookingDetailsDialog;
import au.jallemex.app.fragment.newbooking.FormsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MultiItemQuestionNewRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<UpdateBookingOptions> updateBookingOptions;
    Context context;
    private DialogFragment dialog;

    private UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected;

    /**
     * Selected flag per list position, seeded false for every option. The same object is passed to
     * the callback on each tap, so the receiver sees the live state rather than a snapshot.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();

    /**
     * Raised once a stored answer is found for the question; while no answer exists, every bind
     * tries the lookup again.
     */
    private boolean storedAnswersApplied = false;

    /**
     * Answers keyed by question id, shared by reference with the host; null when no known host
     * matches, which disables pre-selection.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;

    MultiItemQuestionNewRecycleAdapter(
            Context context,
            DialogFragment dialog,
            List<UpdateBookingOptions> updateBookingOptions,
            UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.multiItemSelected = multiItemSelected;
        this.dialog = dialog;

        // The first matching host wins: the details activities first, then the dialog types passed
        // in, then the first FormsFragment page of the booking pager.
        if (context instanceof StartJobBookingDetailsActivity) {
            answerHashMap = ((StartJobBookingDetailsActivity) context).updateBookingAnswerHashMap;
        } else if (context instanceof FinishJobBookingDetailsActivity) {
            answerHashMap = ((FinishJobBookingDetailsActivity) context).updateBookingAnswerHashMap;
        } else if (dialog != null && dialog instanceof ChangeStatusBookingDetailsDialog) {
            answerHashMap = ((ChangeStatusBookingDetailsDialog) dialog).updateBookingAnswerHashMap;
        } else if (dialog != null && dialog instanceof RejectedQuestionsDialog) {
            answerHashMap = ((RejectedQuestionsDialog) dialog).updateBookingAnswerHashMap;
        } else if (context instanceof MakeBookingActivity) {
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {
                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    answerHashMap = ((FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i)).updateBookingAnswerHashMap;
                    break;
                }
            }
        }

        // A null option list throws here, because its size is read.
        for (int i = 0; i < updateBookingOptions.size(); i++) {
            sparseBooleanArrayValues.put(i, false);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_item_multi_select_attribute, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            final UpdateBookingOptions data = updateBookingOptions.get(position);
            itemViewHolder.title.setText(data.getOption());

            // Binds re-check every option against the stored answer, not only the row being
            // bound, until a stored answer has been found and applied once.
            if (!storedAnswersApplied && updateBookingOptions != null && !updateBookingOptions.isEmpty()) {
                // Each option i is tested against the answer for the bound row's question, so all
                // options are assumed to belong to one question.
                for (int i = 0; i < updateBookingOptions.size(); i++) {
                    if (answerHashMap != null && !answerHashMap.isEmpty() &&
                            data.getUpdateBookingQuestions() != null &&
                            data.getUpdateBookingQuestions().getId() != null) {
                        UpdateBookingAnswer answer = answerHashMap.get(data.getUpdateBookingQuestions().getId());
                        // Stored answers are a comma-separated id list, possibly wrapped in
                        // brackets. For example, "[3, 7]" splits into "[3" and " 7]", which the
                        // inner loop cleans to "3" and "7", selecting the options with ids 3 and
                        // 7.
                        String[] stringArray = answer != null ? answer.getAnswers().split(",") : new String[0];
                        // The flag is raised even when no id matches, so a found answer is applied
                        // only once for the life of this adapter.
                        if (answer != null) storedAnswersApplied = true;
                        List<String> list = new ArrayList<>(Arrays.asList(stringArray));
                        if (!list.isEmpty()) {
                            for (int j = 0; j < list.size(); j++) {
                                String option = list.get(j);
                                option = option.replace("[", "");
                                option = option.replace("]", "");
                                if (String.valueOf(updateBookingOptions.get(i).getId()).equalsIgnoreCase(option.trim())) {
                                    // Only ever sets flags to true; options missing from the
                                    // answer keep their current value rather than being cleared.
                                    sparseBooleanArrayValues.put(i, true);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Restyles from the array because a recycled holder still shows the previous row's
            // colours.
            setChecked(sparseBooleanArrayValues.get(position), itemViewHolder);

            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideMyKeyboard(view);
                    // Toggles only the tapped position. No other tile changes, so the holder is
                    // restyled directly instead of through a notify call.
                    if (sparseBooleanArrayValues.get(position)) {
                        sparseBooleanArrayValues.put(position, false);
                    } else {
                        sparseBooleanArrayValues.put(position, true);
                    }
                    setChecked(sparseBooleanArrayValues.get(position), itemViewHolder);
                    // The callback receives the whole array, keys 0 to size minus one, so it can
                    // rebuild the full selection rather than apply a single change.
                    multiItemSelected.isSelected(sparseBooleanArrayValues);
                }
            });
        } catch (Exception e) {
            // Failures are only logged, so the row may be left without its styling or click
            // listener.
            e.printStackTrace();
        }
    }

    /**
     * Both branches set the background and the text colour, so a recycled tile never keeps the
     * styling of the row it showed before: blue background with white text when selected, gray
     * border with gray text otherwise.
     */
    private void setChecked(boolean isSelected, ItemViewHolder itemViewHolder) {
        if (isSelected) {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_bule_selected));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.color_white));
        } else {
            itemViewHolder.ll_time_container.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_gray_border));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.color_gray_666));
        }
    }

    @Override
    public int getItemCount() {
        // Counts the stored list directly; it is the list object the constructor received, not a
        // copy.
        return updateBookingOptions.size();
    }

    /**
     * Holds the title and the container whose background marks selection.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        ViewGroup ll_time_container;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            title = (TextView) view.findViewById(R.id.tv_attribute_name);
            ll_time_container = (ViewGroup) view.findViewById(R.id.ll_time_container);
        }
    }
}
