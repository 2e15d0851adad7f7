/*
 * Resizes a cell of the home GridView whenever its size changes so that the cells fill the grid's
 * height. In landscape a cell takes half the grid height minus an offset; in portrait it is fitted
 * to about a third of the grid. Both offsets are 10 dp, converted to pixels once in the
 * constructor. After the new layout params are set, a layout request is posted so that they take
 * effect.
 */
package de.solraria.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;

public class HomeGridCellLayout extends RelativeLayout {

	private float fLandscapeOffset;
	private float fPortraitOffset;
	private Context context;

	public HomeGridCellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimensions(context);
	}

	private void initDimensions(Context context) {
		this.context = context;
		// 10 dp in pixels; e.g. density 2.0 gives 20 px for both orientations.
		fLandscapeOffset = 10 * this.context.getResources().getDisplayMetrics().density;
		fPortraitOffset = 10 * this.context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		View parentView = ((View) getParent());
		if (parentView instanceof GridView) {
			GridView parentGridView = ((GridView) parentView);
			int parentGridViewHeight = parentGridView.getMeasuredHeight();
			int orientation = context.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Two rows fill the landscape grid: a 1000 px grid with a 20 px offset gives 480
				// px cells.
				int layoutHeight = (int) ((parentGridViewHeight / 2) - fLandscapeOffset);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, layoutHeight);
				setLayoutParams(params);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Three rows in portrait, with a 1200 px grid and a 20 px offset: h 500 (1500 in
				// total, too tall) becomes 400; h 300 (900, too short) becomes 300 + 100 - 20 =
				// 380; an exact fit keeps h.
				int gridViewsHeight = h * 3;
				int layoutHeight = h;
				if (gridViewsHeight > parentGridViewHeight) {
					layoutHeight = parentGridViewHeight / 3;
				} else if (gridViewsHeight < parentGridViewHeight) {
					layoutHeight = (int) (h
							+ ((parentGridViewHeight - gridViewsHeight) / 3 - fPortraitOffset));
				}
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, layoutHeight);
				setLayoutParams(params);
			} else {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h);
				setLayoutParams(params);
			}
			// onSizeChanged runs inside a layout pass, so requestLayout is posted to run after
			// that pass ends.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
