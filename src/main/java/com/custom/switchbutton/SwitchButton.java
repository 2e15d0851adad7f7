/*
 * Draws an on/off switch as a rounded track with a white round thumb, and moves the thumb in steps
 * instead of jumping. toggle starts SwitchAnimator toward the end for the opposite state. The
 * listener callbacks move thumbOffset and redraw. onAnimateEnd then commits the state through
 * setChecked. The animating flag tells setChecked whether to snap the thumb or leave it to the
 * running animation.
 */
package com.custom.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch drawn as a rounded track with a round thumb. A tap slides the thumb with
 * SwitchAnimator and changes the checked state when the thumb arrives.
 */
public class SwitchButton extends CompoundButton implements SwitchAnimator.OnAnimateListener {

	private static final int WIDTH_DP = 52;
	private static final int HEIGHT_DP = 32;
	private static final int TRACK_OFF_COLOR = Color.LTGRAY;
	private static final int TRACK_ON_COLOR = Color.parseColor("#07a30e");

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private SwitchAnimator animator;
	private boolean animating = false;
	private boolean targetChecked;

	/** Thumb position, 0 at the off side and getMaxOffset() at the on side. */
	private int thumbOffset;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		animator = SwitchAnimator.create().setOnAnimateListener(this);
	}

	private int getMaxOffset() {
		// The thumb's diameter equals the height, so it travels width minus height: a 104x64 px
		// view gives 0 to 40, and a view taller than wide gives 0.
		return Math.max(0, getWidth() - getHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps the dp size unless the parent's spec limits it: at density 2 the wish
		// is 104x64 px, but an AT_MOST width of 90 gives 90.
		int width = resolveSize((int) (WIDTH_DP * density), widthMeasureSpec);
		int height = resolveSize((int) (HEIGHT_DP * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An offset kept from the old width could fall outside the new range, so the thumb is put
		// back at the end that matches the current state.
		thumbOffset = isChecked() ? getMaxOffset() : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight();
		float radius = height / 2f;
		track.set(0, 0, getWidth(), height);
		paint.setStyle(Paint.Style.FILL);
		// The track turns green once the thumb is past halfway: with a maximum of 40, offset 21
		// gives 42 > 40 and counts as on; with no travel the checked state decides.
		boolean on = getMaxOffset() > 0 ? thumbOffset * 2 > getMaxOffset() : isChecked();
		paint.setColor(on ? TRACK_ON_COLOR : TRACK_OFF_COLOR);
		canvas.drawRoundRect(track, radius, radius, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(thumbOffset + radius, radius, radius - 2, paint);
	}

	@Override
	public void toggle() {
		// With no animator or no room to slide, the state flips at once through CompoundButton.
		if (animator == null || getMaxOffset() == 0) {
			super.toggle();
			return;
		}
		targetChecked = !isChecked();
		animator.animate(thumbOffset, targetChecked ? getMaxOffset() : 0);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The constructor of CompoundButton calls this before the animator exists.
		if (animator != null && !animating) {
			animator.stop();
			thumbOffset = checked ? getMaxOffset() : 0;
			invalidate();
		}
	}

	@Override
	public void onAnimateStart() {
		animating = true;
	}

	@Override
	public boolean shouldContinue() {
		return targetChecked ? thumbOffset < getMaxOffset() : thumbOffset > 0;
	}

	@Override
	public void onAnimate(int speed) {
		// Clamping to 0..getMaxOffset() stops an overshooting step exactly at the end, which makes
		// shouldContinue return false.
		thumbOffset = Math.max(0, Math.min(getMaxOffset(), thumbOffset + speed));
		invalidate();
	}

	@Override
	public void onAnimateEnd() {
		animating = false;
		setChecked(targetChecked);
	}
}
