package com.torsarel.subject;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	CharSequence Titles[];
	int NumbOfTabs;
	
	/**
	 * Titles must hold at least mNumbOfTabs entries, or getPageTitle throws.
	 */
	public ViewPagerAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabs) {
		super(fm);

		this.Titles = mTitles;
		this.NumbOfTabs = mNumbOfTabs;
	}

	@Override
	public Fragment getItem(int position) {
		// Tab 0 is the unit list and every other tab is an AppsFragment. Page numbers are 1-based.
		return (position == 0) ? UnitFragment.newInstance(position+1) : AppsFragment.newInstance(position+1);
	}

	// This method return the titles for the Tabs in the Tab Strip
	
	@Override
	public CharSequence getPageTitle(int position) {
		return Titles[position];
	}

	// This method return the Number of tabs
	
	@Override
	public int getCount() {
		return NumbOfTabs;
	}
}
