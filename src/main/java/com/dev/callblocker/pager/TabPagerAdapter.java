/*
 * Feeds a pager with the fragments in the given list, kept by reference, and titles the first two
 * positions. POSITION_NONE makes every data-set change rebuild all pages.
 */
package com.dev.callblocker.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
	private List<Fragment> pages;

	public TabPagerAdapter(FragmentManager fm, List<Fragment> pages) {
		super(fm);
		this.pages = pages;
	}

	// Forces pages to be recreated whenever the data set changes
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {

		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions other than 0 and 1 get an empty title.
		String title = "";
		if (position == 0) {
			title = "Black List";
		} else if (position == 1) {
			title = "Blocked Call Log";
		}
		return title;
	}
}
