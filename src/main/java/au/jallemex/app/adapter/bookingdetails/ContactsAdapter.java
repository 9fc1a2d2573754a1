/*
 * Edits a list of contact numbers in place. Each row's spinner, country code and number fields
 * write straight into the ContactNumber the row is bound to, through listeners created once per
 * holder. Binding first sets which number a holder writes to, then fills the views. The count
 * methods scan the same list, so they reflect edits and removals made through the rows. Rows are
 * deleted from the caller's list directly.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.entities.ContactNumber;

import java.util.List;

/**
 * Editable contact numbers: each row has its kind (mobile, phone or fax), country code and number,
 * written straight into the list's ContactNumber, the server's complaint about it if any, and a
 * delete button when rows may be deleted.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

    private final Activity activity;
    /**
     * The caller's list, not a copy. Edits and removals made here change it.
     */
    private final List<ContactNumber> numbers;
    private final boolean isDeletable;

    public ContactsAdapter(Activity activity, List<ContactNumber> numbers, boolean isDeletable) {
        this.activity = activity;
        this.numbers = numbers;
        this.isDeletable = isDeletable;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_contact_number, parent, false));
        // The entries must stay in the order of ContactNumber.Type's constants. Binding selects by
        // ordinal(), and the listener maps a position back with values()[position].
        holder.sprType.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{activity.getString(R.string.contact_mobile), activity.getString(R.string.contact_phone), activity.getString(R.string.contact_fax)}));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactNumber number = numbers.get(position);
        // bound is set before any setText. setText fires the watchers, so they write the same
        // values back into this number instead of into the number the holder showed before.
        holder.bound = number;
        holder.etCode.setText(number.getCountry_code());
        holder.etNumber.setText(number.getNumber());
        holder.sprType.setSelection(number.getType().ordinal());
        holder.tvError.setVisibility(number.isHasError() ? View.VISIBLE : View.GONE);
        holder.tvError.setText(number.getErrorMsg());
        holder.tvDelete.setVisibility(isDeletable ? View.VISIBLE : View.GONE);
        holder.tvDelete.setOnClickListener(v -> {
            // The position is read at click time because earlier removals shift the rows.
            // NO_POSITION means the row is already leaving the list.
            int at = holder.getAbsoluteAdapterPosition();
            if (at != RecyclerView.NO_POSITION) {
                numbers.remove(at);
                notifyItemRemoved(at);
            }
        });
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    public int getMobileCount() {
        return count(ContactNumber.Type.MOBILE);
    }

    public int getPhoneCount() {
        return count(ContactNumber.Type.PHONE);
    }

    public int getFaxCount() {
        return count(ContactNumber.Type.FAX);
    }

    /**
     * Scans the whole list on every call. For example, [MOBILE, FAX, MOBILE] gives 2 for MOBILE, 1
     * for FAX and 0 for PHONE.
     */
    private int count(ContactNumber.Type type) {
        int count = 0;
        for (ContactNumber number : numbers) {
            if (number.getType() == type) {
                count++;
            }
        }
        return count;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final Spinner sprType;
        final EditText etCode, etNumber;
        final TextView tvError, tvDelete;
        /**
         * The number this row shows; the listeners below write into it.
         */
        ContactNumber bound;

        ViewHolder(View itemView) {
            super(itemView);
            sprType = itemView.findViewById(R.id.item_contact_number_sprType);
            etCode = itemView.findViewById(R.id.item_contact_number_etCode);
            etNumber = itemView.findViewById(R.id.item_contact_number_etNumber);
            tvError = itemView.findViewById(R.id.item_contact_number_tvError);
            tvDelete = itemView.findViewById(R.id.item_contact_number_tvDelete);
            // The watchers live as long as the holder and follow whatever bound points to. The
            // null check skips changes made before the first bind.
            etCode.addTextChangedListener(new Watcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (bound != null) bound.setCountry_code(s.toString());
                }
            });
            etNumber.addTextChangedListener(new Watcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (bound != null) bound.setNumber(s.toString());
                }
            });
            sprType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (bound != null) bound.setType(ContactNumber.Type.values()[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Empty before and on hooks, so the row watchers need to override only afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
        }
    }
}
