/*
 * Completion callback giving string data on success, or a bare failure.
 */
package au.jallemex.app.interfaces;

public interface GeneralCallbackString {
    void onSuccess(String data);

    void onFail();
}
