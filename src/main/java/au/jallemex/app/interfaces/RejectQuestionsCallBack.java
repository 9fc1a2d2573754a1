package au.jallemex.app.interfaces;

/**
 * The host of the rejected-questions dialog is told what was declined.
 */
public interface RejectQuestionsCallBack {
    void rejectServices();

    void declineVisit(int visit_id);

    void missedVisit(int visit_id);
}
