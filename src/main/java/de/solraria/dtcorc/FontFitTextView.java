package de.solraria.dtcorc;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that auto adjusts text size to fit within the view's width.
 */
public class FontFitTextView  extends TextView
{
	private Paint measurePaint;

	public FontFitTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}

	/**
	 * Copies the view's paint so that trial sizes never alter the paint used for drawing.
	 */
	private void initPaint()
	{
        measurePaint = new Paint();
        measurePaint.set(this.getPaint());
	}

	/**
	 * Resize the text size to fit the specified width
	 * @param text
	 * @param widthLimit
	 */
	private void fitTextToWidth(String text, int widthLimit)
	{
        // Width is 0 before layout, e.g. in onTextChanged during construction, so nothing is
        // fitted then.
        if(widthLimit <=0 )
        	return;
        
		float scaledTextSize = 0;
		int targetWidth = widthLimit - this.getPaddingLeft()
				- this.getPaddingRight();

		// Binary search between 2 and 100 px stops once the gap is within 0.5 px. 98 / 2^8 ≈ 0.38,
		// so it runs 8 rounds.
		float hi = 100;
		float lo = 2;
		final float threshold = 0.5f; // How close we have to be

		measurePaint.set(this.getPaint());

		while ((hi - lo) > threshold) {
			float size = (hi + lo) / 2;
			measurePaint.setTextSize(size);
			// Text that exactly fills the width counts as too big.
			if (measurePaint.measureText(text) >= targetWidth)
				hi = size; // too big
			else
				lo = size; // too small
		}

		// Use lo so that we undershoot rather than overshoot
		scaledTextSize = lo;
		// Pixels, to match the units of measureText.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
	    int height = getMeasuredHeight();
	    fitTextToWidth(getText().toString(), parentWidth);
	    // Takes the spec's width whatever its mode, keeping the height super measured.
	    setMeasuredDimension(parentWidth, height);
	}
	 
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	    if (w != oldw)		
	    {
	        fitTextToWidth(getText().toString(), w);		
	    }
	}
	 
	@Override
	protected void onTextChanged(final CharSequence text, final int start,
	    final int before, final int after)
	{
	    fitTextToWidth(text.toString(), this.getWidth());
	}
}
