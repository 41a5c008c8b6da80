/*
 * Supplies a two-page pager: page 0 is a UnitFragment titled Lessons and page 1 is an AppsFragment
 * titled More Subjects.
 */
package com.torsarel.subject;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;
    private String tabTitles[] = new String[] { "Lessons", "More Subjects" };
    private Context context;

    public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Pages receive 1-based numbers, so page 0 gets 1 and page 1 gets 2.
        return position == 0? UnitFragment.newInstance(position + 1) : AppsFragment.newInstance(position + 1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes tabTitles directly, so PAGE_COUNT must stay equal to the array's length.
        return tabTitles[position];
    }

}
