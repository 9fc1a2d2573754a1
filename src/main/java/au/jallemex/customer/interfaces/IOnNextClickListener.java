package au.jallemex.customer.interfaces;

import au.jallemex.customer.activity.MakeBookingActivity;

/**
 * A page of the customer's new-booking flow: onNextClick() says whether the page is valid to
 * leave; the overload lets the page act through its host.
 */
public interface IOnNextClickListener {
    boolean onNextClick();

    void onNextClick(MakeBookingActivity activity);
}
