/*
 * Builds the office user's "add" bottom sheet in code from two parallel tables, one of keys and
 * one of label strings. onCreateView hands both tables to rows. rows makes one padded text row per
 * key and wires each row to dismiss the sheet and report its position, key and shown text to the
 * callback. rows is static and package-visible, and it takes the sheet, the tables and a starting
 * position as arguments.
 */
package au.jallemex.app.dialog.officeuserdialogs;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.interfaces.OfficeUserCallback;

/**
 * The office user's "add new" sheet: one row per kind of item the admin can create. A tap hands
 * the row's position, key and label to the callback and closes the sheet.
 */
public class OfficeUserAddBottomSheet extends BottomSheetDialogFragment {
    /**
     * Parallel to LABELS: entry i of each table describes the same row, so both must keep equal
     * length and order.
     */
    private static final String[] KEYS = {"new_customer", "new_booking", "new_inquiry", "new_estimate",
            "new_invoice", "new_gift", "new_message"};
    private static final int[] LABELS = {R.string.office_new_customer, R.string.office_new_booking,
            R.string.office_new_inquiry, R.string.office_new_estimate, R.string.office_new_invoice,
            R.string.office_new_gift, R.string.office_new_message};

    OfficeUserCallback callback;

    public static OfficeUserAddBottomSheet getInstanceOFOfficeUserAddBottomSheet(OfficeUserCallback callback) {
        OfficeUserAddBottomSheet sheet = new OfficeUserAddBottomSheet();
        sheet.callback = callback;
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Positions start at 0 here, so new_customer reports 0 and new_message reports 6.
        return rows(this, callback, KEYS, LABELS, 0);
    }

    /**
     * A vertical list of tappable rows; the position given to the callback starts at firstPosition.
     */
    static View rows(BottomSheetDialogFragment sheet, OfficeUserCallback callback, String[] keys, int[] labels, int firstPosition) {
        LinearLayout list = new LinearLayout(sheet.requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, used on all four sides of every row.
        int padding = Utils.dp2pxInt(16);
        for (int i = 0; i < keys.length; i++) {
            TextView row = new TextView(sheet.requireContext());
            row.setTag(keys[i]);
            row.setText(labels[i]);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            // Example: with firstPosition 1, the third row (i = 2) reports position 3.
            final int position = firstPosition + i;
            final String key = keys[i];
            row.setOnClickListener(v -> {
                // The sheet is dismissed first, and the callback runs only when one was given;
                // with a null callback, a tap just closes the sheet.
                sheet.dismiss();
                if (callback != null) {
                    // Reports the row's displayed text, so the third argument is the localized
                    // label, not the key.
                    callback.itemClicked(position, key, row.getText().toString());
                }
            });
            list.addView(row);
        }
        return list;
    }
}
