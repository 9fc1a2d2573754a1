/*
 * Notified of connectivity changes: one method for online, one for offline.
 */
package au.jallemex.app.interfaces;

public interface OnInternetChangeListener {
    void OnInternetOn();

    void OnInternetOff();
}
