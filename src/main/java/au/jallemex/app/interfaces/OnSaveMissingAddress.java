/*
 * Reports a saved missing address with state, address text and BookingAddress, or a deletion by
 * id.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.BookingAddress;

public interface OnSaveMissingAddress {
    void onSave(String state, String address, BookingAddress bookingAddress);

    void onDelete(int id);
}
