/*
 * Tells the host which DialogFragment of the rejected-questions flow was dismissed.
 */
package au.jallemex.app.interfaces;

import androidx.fragment.app.DialogFragment;

public interface OnDismissListenerRejectQuestionsDialog {
    void onDismiss(DialogFragment dialog);
}
