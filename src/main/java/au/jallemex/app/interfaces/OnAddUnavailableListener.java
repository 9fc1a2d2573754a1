/*
 * Hands a newly added Unavailable entry to its listener.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Unavailable;

public interface OnAddUnavailableListener {
    void addUnavailable(Unavailable unavailable);
}
