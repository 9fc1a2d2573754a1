package au.jallemex.app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import au.jallemex.app.fragment.bookingdetials.BillingFragment;
import au.jallemex.app.fragment.bookingdetials.JobFragment;
import au.jallemex.app.fragment.bookingdetials.PhotosFragment;
import au.jallemex.app.fragment.bookingdetials.ScheduleFragment;

/**
 * The booking details tabs in the order of the titles: Job, Schedule (when have3Tabs), Photos,
 * Billing (when have4Tabs). The fragments are made once, so getItem(i) always gives the same
 * one and the screen can call into it.
 */
public class TabPagerFragmentAdapterBookingDetials extends FragmentPagerAdapter {

    private final CharSequence[] titles;
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public TabPagerFragmentAdapterBookingDetials(FragmentManager fm, CharSequence[] titles, int bookingId, boolean have4Tabs, boolean have3Tabs) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
        fragments.add(JobFragment.newInstance(bookingId));
        if (have3Tabs) {
            fragments.add(ScheduleFragment.newInstance(bookingId));
        }
        fragments.add(PhotosFragment.newInstance(bookingId));
        if (have4Tabs) {
            fragments.add(BillingFragment.newInstance(bookingId));
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
