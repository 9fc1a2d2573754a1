/*
 * Receives the server's response after the working hours were changed.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.api.respone.AddWorkingHourResponse;

public interface OnChangeWorkingHours {
    void onSuccess(AddWorkingHourResponse addWorkingHourResponse);
}
