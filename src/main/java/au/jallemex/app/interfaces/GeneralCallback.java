/*
 * Completion callback: plain success, success carrying an id, or failure.
 */
package au.jallemex.app.interfaces;

public interface GeneralCallback {
    void onSuccess();

    void onSuccess(int id);

    void onFailed();
}
