/*
 * Reports an Unavailable entry that was edited, or one that was deleted.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Unavailable;

public interface OnUpdateUnavailableListener {
    void updateUnavailable(Unavailable unavailable);

    void deleteUnavailable(Unavailable unavailable);
}
