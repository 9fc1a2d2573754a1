/*
 * Turns a flat list of attribute pages into pager pages, one per standalone attribute or per
 * attribute group, followed by a quote estimate page. The constructor runs filterPagesByGroupID,
 * which fills groupIDList and rebuilds the activity's groupAttributesListHashMap; getItem then
 * reads each page's attributes from that shared map by the page's key. Fragments are cached by
 * position both when created and when the pager restores them, so getFragment can reach the live
 * fragment of a page.
 */
package au.jallemex.app.adapter.newbooking;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import au.jallemex.app.activity.newbooking.GetQuoteActivity;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.AttributeEstimateFragment;
import au.jallemex.app.fragment.newbooking.NewAttributeFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AttributeServiceAdapter extends FragmentStatePagerAdapter {

    private GetQuoteActivity activity;
    private List<Serializable> pages;
    /**
     * Fragments are cached at their pager position. Positions not yet created hold null.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private List<String> groupIDList = new ArrayList<>();
    public NewBookingServices bookingService;

    public AttributeServiceAdapter(FragmentManager fm, GetQuoteActivity activity, List<Serializable> pages, NewBookingServices bookingService) {
        // With this behavior only the visible page's fragment is resumed; the others are held at
        // the started state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.pages = pages;
        this.bookingService = bookingService;
        filterPagesByGroupID();
    }

    /**
     * Returns null for a position whose fragment has not been created or restored yet.
     */
    public Fragment getFragment(int position) {
        return position < fragmentList.size() ? fragmentList.get(position) : null;
    }

    /** A page the pager restored from its saved state is cached too, as getItem caches a new one. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return cacheFragment(position, (Fragment) super.instantiateItem(container, position));
    }

    private Fragment cacheFragment(int position, Fragment fragment) {
        // Pads with nulls so that set works for any position; caching position 3 in an empty list
        // first adds four nulls.
        while (fragmentList.size() <= position) {
            fragmentList.add(null);
        }
        fragmentList.set(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // The key "-1" marks the quote estimate page, which filterPagesByGroupID adds after all
        // attribute pages; any other key names an attribute page whose list is looked up in the
        // activity's map.
        if (!groupIDList.get(position).equalsIgnoreCase("-1")) {
            // A cached fragment, including one the pager restored through instantiateItem, is
            // returned instead of building a second one.
            if (fragmentList.size() - 1 < position || fragmentList.get(position) == null) {
                Fragment fragment = NewAttributeFragment.newInstance(activity, bookingService, activity.groupAttributesListHashMap.get(groupIDList.get(position)), groupIDList.get(position), position);
                return cacheFragment(position, fragment);
            } else {
                return fragmentList.get(position);
            }
        } else {
            if (fragmentList.size() - 1 < position || fragmentList.get(position) == null) {
                Fragment fragment = AttributeEstimateFragment.newInstance(activity);
                return cacheFragment(position, fragment);
            } else {
                return fragmentList.get(position);
            }

        }
    }

    @Override
    public int getCount() {
        return groupIDList.size();
    }

    /**
     * Walks pages in order and keeps only ContractorAttribute items whose is_dependent is 0. An
     * ungrouped attribute gets its own page keyed by its service id and attribute id joined as
     * text (service 12, attribute 5 gives "125"); grouped attributes share one page keyed by the
     * group id. Example: A (service 3, attribute 7, no group) and B and C in group 40 give keys
     * ["37", "40", "-1"], with A at position 0 and both B and C at position 1.
     */
    public void filterPagesByGroupID() {
        try {
            // The shared map is cleared but groupIDList is not, so each call appends its keys
            // after those already listed.
            activity.groupAttributesListHashMap.clear();
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i) instanceof ContractorAttribute) {
                    if (((ContractorAttribute) pages.get(i)).getIs_dependent() == 0) {
                        ContractorAttribute contractorAttribute = (ContractorAttribute) pages.get(i);
                        if (contractorAttribute.getService_group_id() == 0) {
                            ArrayList<ContractorAttribute> contractorAttributes = new ArrayList<>();
                            groupIDList.add(String.valueOf(contractorAttribute.getService_id()) + String.valueOf(contractorAttribute.getAttribute_id()));
                            contractorAttribute.setPosition_in_pager(groupIDList.size() - 1);
                            contractorAttributes.add(contractorAttribute);
                            activity.groupAttributesListHashMap.put(String.valueOf(contractorAttribute.getService_id()) + String.valueOf(contractorAttribute.getAttribute_id()), contractorAttributes);

                        } else {
                            if (activity.groupAttributesListHashMap.get(String.valueOf(contractorAttribute.getService_group_id())) != null) {
                                activity.groupAttributesListHashMap.get(String.valueOf(contractorAttribute.getService_group_id())).add(contractorAttribute);
                                int index = -1;
                                for (int index1 = 0; index1 < groupIDList.size(); index1++) {
                                    // The group's page is found by parsing each key as a number
                                    // and comparing it with the group id; if no key matches, the
                                    // attribute keeps position -1.
                                    if (Long.parseLong(groupIDList.get(index1)) == contractorAttribute.getService_group_id()) {
                                        index = index1;
                                        break;
                                    }
                                }
                                contractorAttribute.setPosition_in_pager(index);
                            } else {
                                ArrayList<ContractorAttribute> contractorAttributes = new ArrayList<>();
                                groupIDList.add(String.valueOf(contractorAttribute.getService_group_id()));
                                contractorAttribute.setPosition_in_pager(groupIDList.size() - 1);
                                contractorAttributes.add(contractorAttribute);
                                activity.groupAttributesListHashMap.put(String.valueOf(contractorAttribute.getService_group_id()), contractorAttributes);
                            }
                        }
                    }
                }
            }
            groupIDList.add("-1"); // show quote.
        } catch (Exception e) {
            // An exception ends the scan where it occurred, so keys after that point, including
            // the quote page key, are not added.
            e.printStackTrace();
        }
    }
}
