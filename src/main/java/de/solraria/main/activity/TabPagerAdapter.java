/*
 * ViewPager adapter that serves up to three prebuilt views by page position, for a pager with one,
 * two or three tabs. instantiateItem attaches the view for a position to the pager and returns
 * that view as the page key. destroyItem detaches the same object, and isViewFromObject matches a
 * page to its key by identity. getCount reports the tab count given at construction, and that
 * count also decides which positions instantiateItem serves.
 */
package de.solraria.main.activity;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

class TabPagerAdapter extends PagerAdapter {
	Activity activity;
	View firstView;
	View secondView;
	View thirdView;
	int pageCount;

	public TabPagerAdapter(Activity context, View firstView, View secondView, View thirdView, int tabCount) {
		this.activity = context;
		this.firstView = firstView;
		this.secondView = secondView;
		this.thirdView = thirdView;
		this.pageCount = tabCount;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		// The count limits the positions served. For example, with pageCount 2, position 0 gives
		// firstView, position 1 gives secondView, and any other position falls through to null.
		if (pageCount == 3) {
			switch (position) {
			case 0:
				((ViewPager) collection).addView(firstView);
				return firstView;
			case 1:
				((ViewPager) collection).addView(secondView);
				return secondView;
			case 2:
				((ViewPager) collection).addView(thirdView);
				return thirdView;
			}
		} else if (pageCount == 2) {
			switch (position) {
			case 0:
				((ViewPager) collection).addView(firstView);
				return firstView;
			case 1:
				((ViewPager) collection).addView(secondView);
				return secondView;
			}
		}
		 else if (pageCount == 1) {
			switch (position) {
			case 0:
				((ViewPager) collection).addView(firstView);
				return firstView;
		}
		}

		// Reached for a count outside 1 to 3 or a position beyond the count, and no view is added
		// to the pager then.
		return null;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View collection, Object view) {
		// Identity check, which works because the key returned by instantiateItem is the view
		// itself.
		return (collection == (View) view);
	}

	@Override
	public int getCount() {
		return pageCount;
	}
}
