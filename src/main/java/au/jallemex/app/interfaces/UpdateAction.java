package au.jallemex.app.interfaces;

import android.content.DialogInterface;

/**
 * The "update needed" dialog's button action.
 */
public interface UpdateAction {
    void onUpdate(DialogInterface dialog);
}
