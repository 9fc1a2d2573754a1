package au.jallemex.app.interfaces;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;

/**
 * Result of the rejected-questions dialog: a declined job request, or a declined/missed visit.
 */
public interface AlarmCallback {
    void onJobRequestSuccess(AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse, boolean is_for_suggestion_availability);

    void refresh(String result, Utils.MessageType type);
}
