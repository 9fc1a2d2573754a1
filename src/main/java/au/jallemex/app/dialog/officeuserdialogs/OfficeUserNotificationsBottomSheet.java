package au.jallemex.app.dialog.officeuserdialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.interfaces.OfficeUserCallback;

/**
 * The office user's notifications sheet: notifications, SMS notifications and discussions, at
 * positions 1, 2 and 3. A tap hands the row to the callback and closes the sheet.
 */
public class OfficeUserNotificationsBottomSheet extends BottomSheetDialogFragment {
    private static final String[] KEYS = {"notifications", "sms_notifications", "discussions"};
    private static final int[] LABELS = {R.string.office_notifications, R.string.office_sms_notifications,
            R.string.office_discussions};

    private OfficeUserCallback callback;

    public static OfficeUserNotificationsBottomSheet getInstanceOFOfficeUserNotifications(OfficeUserCallback callback) {
        OfficeUserNotificationsBottomSheet sheet = new OfficeUserNotificationsBottomSheet();
        sheet.callback = callback;
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return OfficeUserAddBottomSheet.rows(this, callback, KEYS, LABELS, 1);
    }
}
