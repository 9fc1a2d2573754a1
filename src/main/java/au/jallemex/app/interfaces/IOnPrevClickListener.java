/*
 * Back-step counterpart of IOnNextClickListener for MakeBookingActivity pages: a boolean form and
 * one given the host.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.activity.newbooking.MakeBookingActivity;

public interface IOnPrevClickListener {
    boolean onPrevClick();

    void onPrevClick(MakeBookingActivity activity);
}
