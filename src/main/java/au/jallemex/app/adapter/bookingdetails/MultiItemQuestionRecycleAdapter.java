/*
 * Shows the options of one multi-choice booking question as checkbox rows and keeps their ticked
 * state in a SparseBooleanArray keyed by list position. The constructor fetches the answer map
 * shared with the hosting activity, dialog or booking form. Binds then tick every option whose id
 * appears in the stored comma-separated answer, until one bind has found an answer. Each tap flips
 * only its own row, updates that checkbox directly and passes the whole array to the
 * MultiItemSelected callback.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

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

public class MultiItemQuestionRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<UpdateBookingOptions> updateBookingOptions;
    Context context;
    private DialogFragment dialog;

    private UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected;

    /**
     * Ticked flag per list position, seeded false for every option; the same object goes to the
     * callback on each tap.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();

    /**
     * Stays false while no stored answer exists for the question, so each bind retries the lookup
     * until one is found.
     */
    private boolean storedAnswersApplied = false;

    /**
     * Answers keyed by question id, shared by reference with the host; null when no known host
     * matches, and pre-selection is then skipped.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;

    MultiItemQuestionRecycleAdapter(
            Context context,
            DialogFragment dialog,
            List<UpdateBookingOptions> updateBookingOptions,
            UpdateBookingQuestionsAdapter.MultiItemSelected multiItemSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.multiItemSelected = multiItemSelected;
        this.dialog = dialog;

        // The first matching host wins: the details activities, then the dialog types passed in,
        // then the first FormsFragment page of the booking pager.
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

        // Reads the list's size, so a null option list throws here.
        for (int i = 0; i < updateBookingOptions.size(); i++) {
            sparseBooleanArrayValues.put(i, false);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_attribute_row_item_multi, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            final UpdateBookingOptions data = updateBookingOptions.get(position);
            itemViewHolder.title.setText(data.getOption());

            // Binds re-check every option against the stored answer, using the bound row's
            // question id, so all options are expected to share one question. This stops once a
            // stored answer has been found and applied.
            if (!storedAnswersApplied && updateBookingOptions != null && !updateBookingOptions.isEmpty()) {
                for (int i = 0; i < updateBookingOptions.size(); i++) {
                    if (answerHashMap != null && !answerHashMap.isEmpty() &&
                            data.getUpdateBookingQuestions() != null &&
                            data.getUpdateBookingQuestions().getId() != null) {
                        UpdateBookingAnswer answer = answerHashMap.get(data.getUpdateBookingQuestions().getId());
                        // A missing answer or a null answer string yields no ids and ticks
                        // nothing. Otherwise "[4,9]" splits into "[4" and "9]", which become "4"
                        // and "9" once the brackets are stripped and the tokens trimmed.
                        String[] stringArray = answer != null && answer.getAnswers() != null ? answer.getAnswers().split(",") : new String[0];
                        // Raised even when none of the ids matches an option, so a found answer is
                        // applied once only.
                        if (answer != null) storedAnswersApplied = true;
                        List<String> list = new ArrayList<>(Arrays.asList(stringArray));
                        if (!list.isEmpty()) {
                            for (int j = 0; j < list.size(); j++) {
                                String option = list.get(j);
                                option = option.replace("[", "");
                                option = option.replace("]", "");
                                // The option id and the cleaned token are compared as text,
                                // ignoring case, and the inner loop stops at the first token that
                                // matches option i.
                                if (String.valueOf(updateBookingOptions.get(i).getId()).equalsIgnoreCase(String.valueOf(option.trim()))) {
                                    // Only ever ticks; options that are not listed keep their
                                    // current flag.
                                    sparseBooleanArrayValues.put(i, true);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Sets the checkbox from the array because a recycled holder still shows the previous
            // row's tick.
            itemViewHolder.checkBox.setChecked(sparseBooleanArrayValues.get(position));

            itemViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideMyKeyboard(view);
                    // Flips only the tapped position. No other row changes, so the checkbox is
                    // updated directly without a notify call.
                    if (sparseBooleanArrayValues.get(position)) {
                        sparseBooleanArrayValues.put(position, false);
                    } else {
                        sparseBooleanArrayValues.put(position, true);
                    }
                    itemViewHolder.checkBox.setChecked(sparseBooleanArrayValues.get(position));
                    // The callback gets the whole array, so it can rebuild the full set of ticked
                    // options from positions 0 to size minus one.
                    multiItemSelected.isSelected(sparseBooleanArrayValues);
                }
            });
        } catch (Exception e) {
            // Failures are only logged, so the row may be left without its tick state or click
            // listener.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the stored list directly; it is the same list object the constructor received.
        return updateBookingOptions.size();
    }

    /**
     * Holds one checkbox row; the price view is hidden, so an option shows only its title and
     * checkbox.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        CheckBox checkBox;
        TextView tv_attribute_price;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            title = (TextView) view.findViewById(R.id.tv_title);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            tv_attribute_price = (TextView) view.findViewById(R.id.tv_attribute_price);
            tv_attribute_price.setVisibility(View.GONE);
        }
    }
}
