package com.dev.callblocker.pager;

import android.support.v4.a.m;
import android.support.v4.a.r;
import android.support.v4.a.v;

import java.util.List;

public class TabPagerAdapter extends v {
	private List<m> pages;

	public TabPagerAdapter(r fm, List<m> pages) {
		super(fm);
		this.pages = pages;
	}

	// Forces pages to be recreated whenever the data set changes
	@Override
	public int a(Object object) {
		return -2;
	}

	@Override
	public m a(int position) {

		return pages.get(position);
	}

	@Override
	public int b() {
		return pages.size();
	}

	@Override
	public CharSequence c(int position) {
		// Titles follow page order: index 0 is the blacklist, index 1 the blocked call log, and
		// any other index gets an empty title.
		String title = "";
		if (position == 0) {
			title = "Black List";
		} else if (position == 1) {
			title = "Blocked Call Log";
		}
		return title;
	}
}
