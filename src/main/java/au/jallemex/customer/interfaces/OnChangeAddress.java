/*
 * Callback that receives the new android.location.Address when the address changes.
 */
package au.jallemex.customer.interfaces;

import android.location.Address;

public interface OnChangeAddress {
    void onChangeAddress(Address address);
}
