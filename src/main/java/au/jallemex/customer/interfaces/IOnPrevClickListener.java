/*
 * A booking page's back hooks: a boolean check and an overload that takes the host.
 */
package au.jallemex.customer.interfaces;

import au.jallemex.customer.activity.MakeBookingActivity;

public interface IOnPrevClickListener {
    boolean onPrevClick();

    void onPrevClick(MakeBookingActivity activity);
}
