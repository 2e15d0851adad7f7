// Stand-in (own code, written from its callers) for the wheel picker view of a third-party widget
// that no registry serves: a vertical list of its adapter's rows with the current one centred and
// highlighted, moved by dragging (snapping to a row) or by scroll(items, time).
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Shows the rows of an {@link ArrayWheelAdapter} and keeps a current item. Tells its
 * {@link OnWheelChangedListener}s of each change of the current item, and its
 * {@link OnWheelScrollListener}s when a scroll starts and ends.
 */
public class WheelView extends View {

	private static final int HIGHLIGHT_COLOR = 0x22000000;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<View> rows = new ArrayList<View>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint highlight = new Paint();
	private final int touchSlop;
	private ArrayWheelAdapter<?> adapter;
	private int visibleItems = 5;
	private int currentItem;
	private int rowHeight;
	/** How far a drag has moved the rows, in pixels, beyond the current item. */
	private float offset;
	private float lastY;
	private boolean dragging;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		highlight.setColor(HIGHLIGHT_COLOR);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/** Binds the adapter and builds every row anew, so its styling follows the current selection. */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		List<View> old = new ArrayList<View>(rows);
		rows.clear();
		this.adapter = adapter;
		if (adapter != null) {
			for (int i = 0; i < adapter.getItemsCount(); i++) {
				View row = adapter.getItem(i, i < old.size() ? old.get(i) : null, null);
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				rows.add(row);
			}
		}
		requestLayout();
		invalidate();
	}

	/** Rows that fit the height when the layout leaves it to the wheel. */
	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Selects the row at index without scrolling; an index outside the rows is ignored. */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= rows.size() || index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, index);
	}

	/**
	 * Scrolls by itemsToScroll rows (stopping at the first or last row) within timeMillis: the
	 * {@link OnWheelScrollListener}s hear that it starts now, the {@link OnWheelChangedListener}s
	 * hear of each row passed and the {@link OnWheelScrollListener}s hear that it has finished. A
	 * wheel not drawn yet has no row height, so the scroll covers no distance and only its start
	 * and end are heard (the screens call this in onCreate right after selecting the row they mean
	 * to show).
	 */
	public void scroll(final int itemsToScroll, int timeMillis) {
		// Here the rows change one by one all at once when timeMillis has passed, with no
		// animation, while the kankan wheel animates the scroll and reports each row as it passes.
		final int distance = rowHeight == 0 ? 0 : itemsToScroll;
		fireScrollingStarted();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int target = Math.max(0, Math.min(rows.size() - 1, currentItem + distance));
				while (rows.size() > 0 && currentItem != target)
					setCurrentItem(currentItem + (target > currentItem ? 1 : -1));
				fireScrollingFinished();
			}
		}, timeMillis);
	}

	private void fireScrollingStarted() {
		for (OnWheelScrollListener listener : scrollingListeners)
			listener.onScrollingStarted(this);
	}

	private void fireScrollingFinished() {
		for (OnWheelScrollListener listener : scrollingListeners)
			listener.onScrollingFinished(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		for (View row : rows) {
			row.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			width = Math.max(width, row.getMeasuredWidth());
			height = Math.max(height, row.getMeasuredHeight());
		}
		// a drag can move the rows before they are first drawn
		rowHeight = height;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		rowHeight = 0;
		for (View row : rows) {
			row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			rowHeight = Math.max(rowHeight, row.getMeasuredHeight());
		}
		if (rowHeight == 0)
			return;
		float centreTop = (getHeight() - rowHeight) / 2f;
		canvas.drawRect(0, centreTop, width, centreTop + rowHeight, highlight);
		for (int i = 0; i < rows.size(); i++) {
			float top = centreTop + offset + (i - currentItem) * rowHeight;
			if (top + rowHeight < 0 || top > getHeight())
				continue;
			View row = rows.get(i);
			row.layout(0, 0, width, rowHeight);
			canvas.save();
			canvas.translate(0, top);
			row.draw(canvas);
			canvas.restore();
		}
	}

	/** Dragging moves the rows; the row nearest the centre becomes current, and on release it snaps there. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || rowHeight == 0)
			return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			if (!dragging && Math.abs(offset) > touchSlop) {
				dragging = true;
				fireScrollingStarted();
			}
			if (dragging) {
				int target = Math.max(0, Math.min(rows.size() - 1, currentItem - Math.round(offset / rowHeight)));
				offset += (target - currentItem) * rowHeight;
				setCurrentItem(target);
				offset = Math.max(-rowHeight / 2f, Math.min(rowHeight / 2f, offset));
				invalidate();
			}
			return true;
		// No fling here: release only snaps back to the current row, while the kankan wheel goes
		// on scrolling at the fling's speed.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			if (dragging) {
				dragging = false;
				fireScrollingFinished();
			}
			return true;
		default:
			return true;
		}
	}
}
