/*
 * Supplies a ViewPager with a fixed number of full-screen pages that FullScreenActivity.createPage
 * builds on demand. Each page view is itself the page object, so it is added on instantiate,
 * removed on destroy and matched by identity. The adapter records the pager from the first
 * instantiation and the page the pager reports as primary.
 */
package com.evrinex.homestyler;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FullScreenPagerAdapter extends PagerAdapter {

	FullScreenActivity activity;
	int pageCount = 0;

	public FullScreenPagerAdapter(FullScreenActivity activity, int pageCount) {
		this.activity = activity;
		this.pageCount = pageCount;
	}

	public RelativeLayout currentPage;
	public ViewPager pager;

	@Override
	public Object instantiateItem(View collection, int position) {
		pager = (ViewPager) collection;
		RelativeLayout page = activity.createPage(position);
		((ViewPager) collection).addView(page);
		return page;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, so identity is enough.
		return view == (View) object;
	}

	@Override
	public void destroyItem(View container, int position, Object view) {
		((ViewPager) container).removeView((View) view);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Updated by the pager whenever the page in front changes, so callers can read the visible
		// page.
		this.currentPage = (RelativeLayout) object;
	}
}
