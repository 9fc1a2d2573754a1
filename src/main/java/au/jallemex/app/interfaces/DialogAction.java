package au.jallemex.app.interfaces;

/**
 * Called when a dialog flow (such as a status change) reports that it is done.
 */
public interface DialogAction {
    void okLister();
}
