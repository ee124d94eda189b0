/*
 * Feeds a caller-supplied fragment list to a ViewPager and lets a caller force a page's fragment
 * to be swapped in again. setFragmentUpdateFlag marks a position. The next time the pager calls
 * instantiateItem for that position, the fragment the base class found is removed, the list's
 * current fragment is added under the same tag, and the mark is cleared. destroyItem takes the
 * page view out of the container before the base class runs.
 */
package com.evredex.fulibao.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fm;
    private ArrayList<Fragment> mFragments;
    /**
     * One flag per page slot, so only positions 0 to 3 can be marked.
     */
    private boolean[] fragmentsUpdateFlag = {false, false, false, false};

    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> mFragments) {
        super(fm);
        this.fm = fm;
        this.mFragments = mFragments;

    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (((Fragment) object).getView() != null) {
            container.removeView(((Fragment) object).getView());
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        String tag = fragment.getTag();
        // Positions wrap by the array length, so position 5 reads and clears flag 1.
        if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            fragment = mFragments.get(position % mFragments.size());
            // Reusing the old tag keeps the replacement findable under the tag the base class
            // used.
            ft.add(container.getId(), fragment, tag);
            ft.attach(fragment);
            ft.commit();
            fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
        }
        return fragment;
    }

    public void setFragmentUpdateFlag(int position, boolean flag) {
        // Positions of 4 or more are ignored, and no flag changes.
        if (position < fragmentsUpdateFlag.length) {
            fragmentsUpdateFlag[position] = flag;
        }
    }
}
