// Stand-in (own code, written from its callers) for the text adapter base of a third-party wheel
// picker widget that no registry serves: it turns each item into a TextView row of a WheelView.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Text rows over an array of items. Subclasses restyle each row in {@link #configureTextView(TextView)}.
 */
public class ArrayWheelAdapter<T> {

	private static final int DEFAULT_TEXT_SIZE = 16;
	private static final int ROW_PADDING_DP = 4;

	private final Context context;
	private final T[] items;
	private int textSize = DEFAULT_TEXT_SIZE;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	/** Number of items, hence of rows. */
	public int getItemsCount() {
		return items.length;
	}

	/**
	 * The row for index: convertView when it is a TextView, else a new one, holding the item's
	 * text and styled by {@link #configureTextView(TextView)}.
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		// An index outside the items still gives a row, with no text, while the kankan text
		// adapter returns null for it.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setText(getItemText(index));
		configureTextView(view);
		return view;
	}

	/** The item's text, or null for an index outside the items. */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length)
			return null;
		return String.valueOf(items[index]);
	}

	/** Default row style: the text size set by {@link #setTextSize(int)} in sp, one centred line. */
	protected void configureTextView(TextView view) {
		int padding = Math.round(ROW_PADDING_DP * context.getResources().getDisplayMetrics().density);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		view.setGravity(Gravity.CENTER);
		view.setMaxLines(1);
		view.setPadding(0, padding, 0, padding);
	}

	/** Sets the text size in sp used for the rows built from now on. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
}
