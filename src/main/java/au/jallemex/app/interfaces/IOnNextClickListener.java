package au.jallemex.app.interfaces;

import au.jallemex.app.activity.newbooking.MakeBookingActivity;

/**
 * A page of the field worker's new-booking flow: onNextClick() says whether the page is valid
 * to leave; the overload lets the page act through its host.
 */
public interface IOnNextClickListener {
    boolean onNextClick();

    void onNextClick(MakeBookingActivity activity);
}
