/*
 * One lazily created shared holder keeps a single address-edit listener; setting a new one
 * replaces the old, and the getter returns null until a listener is set.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;

/**
 * Holds the one listener that is told when a booking's address was edited elsewhere.
 */
public class EditBookingCallBack {

    public interface EditAddressCallBack {
        void onSuccessEditAddress(Booking booking);
    }

    private static EditBookingCallBack instance;
    private EditAddressCallBack editBookingListener;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized EditBookingCallBack getInstance() {
        if (instance == null) {
            instance = new EditBookingCallBack();
        }
        return instance;
    }

    public void setEditBookingListener(EditAddressCallBack editBookingListener) {
        this.editBookingListener = editBookingListener;
    }

    public EditAddressCallBack getEditBookingListener() {
        return editBookingListener;
    }
}
