package au.jallemex.app.activity;

/**
 * The host of EditInvNumDialog sends the typed invoice number and drives the dialog's progress,
 * error line and dismissal.
 */
public interface EditInvNumDialogCallback {
    void returnInvoiceNum(String myString, EditInvNumDialog dialog);
}
