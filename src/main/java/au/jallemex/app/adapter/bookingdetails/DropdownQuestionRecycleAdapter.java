/*
 * Shows the options of one single-choice booking question as radio-button rows and keeps at most
 * one of them selected. The constructor finds the answer map shared with whichever screen hosts
 * the list, and each bind pre-selects the row whose option id matches the stored answer for its
 * question. A tap selects only that row, reports the chosen option through the DropdownSelected
 * callback and redraws every row so the other radio buttons clear. Selection lives in a
 * SparseBooleanArray keyed by list position, so it follows positions rather than option ids.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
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

import java.util.HashMap;
import java.util.List;

public class DropdownQuestionRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<UpdateBookingOptions> updateBookingOptions;
    Context context;
    private DialogFragment dialog;
    int position;

    private UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected;

    UpdateBookingQuestionsAdapter adapter;

    /**
     * Selected flag per list position; the constructor seeds a false entry for each option, so
     * every position reads false until a stored answer or a tap sets it.
     */
    private SparseBooleanArray sparseBooleanArrayValues = new SparseBooleanArray();

    /**
     * Answers keyed by question id, shared by reference with the hosting screen; it stays null
     * when no host checked in the constructor matches, and binding then skips pre-selection.
     */
    private HashMap<Integer, UpdateBookingAnswer> answerHashMap;

    DropdownQuestionRecycleAdapter(
            Context context,
            DialogFragment dialog,
            List<UpdateBookingOptions> updateBookingOptions,
            UpdateBookingQuestionsAdapter.DropdownSelected dropdownSelected) {
        this.context = context;
        this.updateBookingOptions = updateBookingOptions;
        this.dropdownSelected = dropdownSelected;

        // Hosts are tried in a fixed order: the two booking-details activities, then the two
        // dialog types passed in, then the booking flow's pager. The first match wins, so a
        // details activity's map is used even when a dialog is also given.
        if (context instanceof StartJobBookingDetailsActivity) {
            answerHashMap = ((StartJobBookingDetailsActivity) context).updateBookingAnswerHashMap;
        } else if (context instanceof FinishJobBookingDetailsActivity) {
            answerHashMap = ((FinishJobBookingDetailsActivity) context).updateBookingAnswerHashMap;
        } else if (dialog != null && dialog instanceof ChangeStatusBookingDetailsDialog) {
            answerHashMap = ((ChangeStatusBookingDetailsDialog) dialog).updateBookingAnswerHashMap;
        } else if (dialog != null && dialog instanceof RejectedQuestionsDialog) {
            answerHashMap = ((RejectedQuestionsDialog) dialog).updateBookingAnswerHashMap;
        } else if (context instanceof MakeBookingActivity) {
            // Scans the pager adapter's pages and takes the map of the first FormsFragment found;
            // with no such page the map stays null.
            for (int i = 0; i < ((MakeBookingActivity) context).adapter.getCount(); i++) {
                if (((MakeBookingActivity) context).adapter.getItem(i) instanceof FormsFragment) {
                    answerHashMap = ((FormsFragment) ((MakeBookingActivity) context).adapter.getItem(i)).updateBookingAnswerHashMap;
                    break;
                }
            }
        }

        // Reads the list's size, so a null option list throws here, before any binding.
        for (int i = 0; i < updateBookingOptions.size(); i++) {
            sparseBooleanArrayValues.put(i, false);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_attribute_row_item_drop_down, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;

            final UpdateBookingOptions data = updateBookingOptions.get(position);

            viewHolder.title.setText(data.getOption());

            // Pre-selection needs a non-empty map and a question id on the option; otherwise the
            // row keeps whatever flag the array already holds.
            if (answerHashMap != null && !answerHashMap.isEmpty() &&
                    data.getUpdateBookingQuestions() != null &&
                    data.getUpdateBookingQuestions().getId() != null) {
                UpdateBookingAnswer answer = answerHashMap.get(data.getUpdateBookingQuestions().getId());
                String options = answer != null ? answer.getAnswers() : null;
                // Both ids are compared as text, ignoring case, so an option with id 12 matches a
                // stored answer of "12".
                boolean isAlreadyOptionAdded = String.valueOf(data.getId()).equalsIgnoreCase(String.valueOf(options));

                // Runs on each bind, so whenever the shared map holds this option's id, binding
                // the row re-selects it and clears every other position.
                if (isAlreadyOptionAdded) {
                    for (int i = 0; i < updateBookingOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                }
            }

            // Sets the radio button from the array rather than the view's own state, because a
            // recycled holder still carries the previous row's check.
            viewHolder.rbSelect.setChecked(sparseBooleanArrayValues.get(position));

            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideMyKeyboard(view);
                    // Placeholder only; the loop replaces it with the tapped option, since the
                    // bound position is always inside the list.
                    UpdateBookingOptions res = new UpdateBookingOptions();

                    for (int i = 0; i < updateBookingOptions.size(); i++) {
                        if (position == i) {
                            sparseBooleanArrayValues.put(i, true);
                            res = updateBookingOptions.get(position);
                        } else {
                            sparseBooleanArrayValues.put(i, false);
                        }
                    }
                    // Calling back before the redraw means any change the callback makes to the
                    // shared answer map is already in place when rows rebind. notifyDataSetChanged
                    // is needed because the previously selected radio button sits in another
                    // holder.
                    dropdownSelected.isSelected(res);
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // Any failure, such as a bad cast or a missing option, is only logged, so the row may
            // be left partly bound without a click listener.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the stored list directly; it is the same list object the constructor received, so
        // changes made to it elsewhere need a notify call on this adapter.
        return updateBookingOptions.size();
    }

    /**
     * Holds one radio row; the price and image views are hidden, so a dropdown option shows only
     * its title and radio button.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView title;
        ImageView image;
        RadioButton rbSelect;
        TextView tv_attribute_price;

        private ItemViewHolder(View view) {
            super(view);
            this.view = view;
            title = (TextView) view.findViewById(R.id.tv_title);
            rbSelect = (RadioButton) view.findViewById(R.id.radio1);
            image = (ImageView) view.findViewById(R.id.iv_image);
            title = (TextView) view.findViewById(R.id.tv_title);
            tv_attribute_price = (TextView) view.findViewById(R.id.tv_attribute_price);
            tv_attribute_price.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }
    }
}
