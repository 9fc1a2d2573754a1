/*
 * Reports a clicked list item by position with a key and value.
 */
package au.jallemex.app.interfaces;

public interface OfficeUserCallback {
    void itemClicked(int position, String key, String value);
}
