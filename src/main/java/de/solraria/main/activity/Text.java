/*
 * TextView subclass that configures a stroke-style border paint when it is built, and when drawing
 * reads its bounds, padding and line height before passing the actual rendering to the standard
 * TextView drawing.
 */
package de.solraria.main.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class Text extends TextView {
	Paint borderPaint = new Paint();

	/**
	 * This two-argument constructor is the one used when the view is inflated from layout XML, and
	 * it sets up borderPaint right after the superclass.
	 */
	public Text(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public void initPaint() {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(R.color.edit_text_boundry);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int left = this.getLeft();
		int right = this.getRight();
		int top = this.getPaddingTop();
		int leftDrawn = this.getPaddingLeft();

		int rightDrawn = this.getPaddingRight();
		int drawnLineHeight = this.getLineHeight();
		for (int i = 0; i < 350; i++) {
		}

		// All visible rendering comes from this superclass call.
		super.onDraw(canvas);
	}

}
