package com.selletor.adapter;

import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.p;

import java.util.ArrayList;
import java.util.List;

/**
 * fragments and titles are parallel lists. addFragment is their only writer, so a(position) and
 * c(position) refer to the same page and b() is their common size.
 */
public class TabPagerAdapter extends p {
	private final List<g> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();

	public TabPagerAdapter(l fm) {
		super(fm);
	}

	@Override
	public g a(int position) {
		return fragments.get(position);
	}

	public void addFragment(g fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public int b() {
		return fragments.size();
	}

	@Override
	public CharSequence c(int position) {
		return titles.get(position);
	}
}
