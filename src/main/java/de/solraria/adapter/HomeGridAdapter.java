/*
 * A grid adapter that builds the home screen's menu cells from MenuItem2 objects, each with an
 * icon, a title, an optional info count and a progress spinner, and styles each cell by the item's
 * id. It shares state with the Home activity: it casts the context to Home, writes lastCommand and
 * reminderCalendar, reads reminderCountdownText, and reads and advances the static
 * Home.pendingRequestCode. For id 8 the due state is computed from three stored timestamps, but
 * only when a new cell view is inflated. A recycled cell therefore colours itself from whatever
 * lastCommand already holds. Id 1 shows its order value as a count, and id 12 follows a reminder
 * preference.
 */
package de.solraria.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.model.MenuItem2;
import de.solraria.ui.HomeGridCellLayout;
import de.solraria.util.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HomeGridAdapter extends BaseAdapter {

	/**
	 * This must be the Home activity, because getView casts it to Home.
	 */
	private final Context context;
	private ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
	int cellLimit = 6;
	/**
	 * Set to the last position passed to getView.
	 */
	int selectedPosition;

	public HomeGridAdapter(Context context, ArrayList<MenuItem2> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Only swaps the list; it does not notify observers itself.
	 */
	public void setItems(ArrayList<MenuItem2> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as a boxed Integer, not the MenuItem2 at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// holder pattern

		selectedPosition = position;
		// Only id 1 gets a non-zero value, its order. For example, order 3 gives myVal "3" and a
		// visible count; any other id keeps 0.
		int val = 0;

		if (items.get(position).getId() == 1) {
			val = items.get(position).getOrder();
		}
		final String myVal = String.valueOf(val);

		HomeCellHolder holder = null;
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.grid_view_param, parent, false);

			// The due state for the id 8 cell is computed here, inside the fresh-view branch, and
			// stored on Home.lastCommand for the styling further down.
			if (items.get(position).getId() == 8) {
				Long plannedTime = Preferences.getLong2(context,
						"PlannedDownloadDate");
				final Long lastTime = Preferences.getLong2(context,
						"LastDownloadDate");
				final Long nextTime = Preferences.getLong2(context,
						"NextDownloadDate");

				try {
					if (plannedTime == 0 || plannedTime == null) {
						if (lastTime != 0 && lastTime != null && nextTime != 0
								&& nextTime != null) {
							((Home) context).lastCommand = "NotDue";
						}
					}

					// Compare today with the planned download date
					((Home) context).reminderCalendar = Calendar.getInstance();
					((Home) context).reminderCalendar
							.setTime(((Home) context)
									.timestampToDate(plannedTime));
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					// Compares today with the planned date by year, then month, then day. A later
					// date is OverDue, the same day is Due and an earlier date is NotDue. For
					// example, planned on the 10th of this month and today the 12th gives OverDue.
					// A planned year of 1970 is excluded only in the year comparison.
					if (cal.get(Calendar.YEAR) > ((Home) context).reminderCalendar
							.get(Calendar.YEAR)
							&& ((Home) context).reminderCalendar
									.get(Calendar.YEAR) != 1970) {
						((Home) context).lastCommand = "OverDue";
					} else if (cal.get(Calendar.YEAR) == ((Home) context).reminderCalendar
							.get(Calendar.YEAR)) {
						if (cal.get(Calendar.MONTH) > ((Home) context).reminderCalendar
								.get(Calendar.MONTH)) {
							((Home) context).lastCommand = "OverDue";
						} else if (cal.get(Calendar.MONTH) == ((Home) context).reminderCalendar
								.get(Calendar.MONTH)) {
							if (cal.get(Calendar.DAY_OF_MONTH) > ((Home) context).reminderCalendar
									.get(Calendar.DAY_OF_MONTH)) {
								((Home) context).lastCommand = "OverDue";
							} else if (cal.get(Calendar.DAY_OF_MONTH) == ((Home) context).reminderCalendar
									.get(Calendar.DAY_OF_MONTH)) {
								((Home) context).lastCommand = "Due";
							} else {
								((Home) context).lastCommand = "NotDue";
							}
						} else {
							((Home) context).lastCommand = "NotDue";
						}
					} else {
						((Home) context).lastCommand = "NotDue";
					}

					// When all three stored times are 0, the result is forced to Due, overriding
					// the date comparison above.
					if ((plannedTime == 0 || plannedTime == null)
							&& (lastTime == 0 || lastTime == null)
							&& (nextTime == 0 || nextTime == null)) {
						((Home) context).lastCommand = "Due";
					}

				} catch (Exception e) {
					Log.getStackTraceString(e);
				}

			}

			holder = new HomeCellHolder();
			holder.iconView = (ImageView) row
					.findViewById(R.id.imageView1); // Icon
			holder.nameText = (TextView) row
					.findViewById(R.id.home_cell_name); // title name
			holder.infoText = (TextView) row
					.findViewById(R.id.home_cell_info);
			holder.progressView = (ImageView) row
					.findViewById(R.id.progressBar);
			holder.cellLayout = (HomeGridCellLayout) row
					.findViewById(R.id.HomeGridCellLayout1);
			row.setTag(holder);
		} else {
			holder = (HomeCellHolder) row.getTag();
		}

		// For id 4, preference values 1 and 0 both hide the info text; any other value leaves its
		// visibility unchanged.
		if (items.get(position).getId() == 4) {
			if (Preferences.getInt2(context, "driveCardDownload") == 1) {
				holder.infoText.setVisibility(View.GONE);
			} else if (Preferences.getInt2(context,
					"driveCardDownload") == 0) {
				holder.infoText.setVisibility(View.GONE);
			}
		}

		// These ids never show the info text.
		if (items.get(position).getId() == 2
				|| (items.get(position).getId() == 3)
				|| (items.get(position).getId() == 5)
				|| (items.get(position).getId() == 6)
				|| (items.get(position).getId() == 7)
				|| (items.get(position).getId() == 8)
				|| (items.get(position).getId() == 11)
				|| (items.get(position).getId() == 10)
				|| (items.get(position).getId() == 9)
				|| (items.get(position).getId() == 12)
				|| (items.get(position).getId() == 13)
				|| (items.get(position).getId() == 13)) {
			holder.infoText.setVisibility(View.GONE);
		}

		if (val > 0) {
			if (items.get(position).getId() == 1) {
				holder.infoText.setVisibility(View.VISIBLE);

			}

			holder.infoText.setText(myVal);
		}

		// For id 1 the count is shown only when it is positive and is hidden otherwise, so a
		// recycled cell does not keep an old count.
		if (items.get(position).getId() == 1) {

			if (val > 0) {
				holder.infoText.setVisibility(View.VISIBLE);
				holder.infoText.setText(myVal);
			} else {
				holder.infoText.setVisibility(View.GONE);
			}
		}

		items.get(position).getId();

		// The id 8 cell is red for OverDue, grey for Due and green for anything else, using the
		// state left in Home.lastCommand.
		if (items.get(position).getId() == 8) {
			if (((Home) context).lastCommand.equalsIgnoreCase("OverDue")) {
				holder.iconView.setImageResource(R.drawable.dcd_icon);
				holder.cellLayout
						.setBackgroundResource(R.drawable.curved_grid_red);
			} else if (((Home) context).lastCommand.equalsIgnoreCase("Due")) {
				holder.iconView.setImageResource(R.drawable.dcd_icon);
				holder.cellLayout
						.setBackgroundResource(R.drawable.curved_grid_grey);
			} else {
				holder.iconView.setImageResource(R.drawable.dcd_icon);
				holder.cellLayout
						.setBackgroundResource(R.drawable.curved_grid_green);
			}

			// Request code 2 clears the stored planned date, turns the cell green and advances the
			// code to 4. From then on, every bind keeps the cell green through the check below.
			if (Home.pendingRequestCode == 2) {
				Preferences.putLong(context, "PlannedDownloadDate", 0L);
				holder.iconView.setImageResource(R.drawable.dcd_icon);
				holder.cellLayout
						.setBackgroundResource(R.drawable.curved_grid_green);
				Home.pendingRequestCode = 4;
			}

			if (Home.pendingRequestCode == 4) {
				holder.iconView.setImageResource(R.drawable.dcd_icon);
				holder.cellLayout
						.setBackgroundResource(R.drawable.curved_grid_green);
			}

		} else {
			holder.iconView.setImageResource(items.get(position).getIconRes());
			holder.cellLayout.setBackgroundResource(R.drawable.curved_grid_blue);
		}

		holder.nameText.setText(items.get(position).getTitle());

		if (items.get(position).getId() == 8) {
			// Codes 1 and 3 show the animated spinner and disable the cell. Code 1 also shows the
			// uploading toast and becomes 3, so later binds keep the spinner without repeating the
			// toast.
			if (Home.pendingRequestCode == 1
					|| Home.pendingRequestCode == 3) {
				holder.progressView.setVisibility(View.VISIBLE);
				holder.progressView.setBackgroundResource(R.drawable.spinner);
				// The cast holds only if the spinner drawable set just above is an
				// AnimationDrawable.
				AnimationDrawable frameAnimation = (AnimationDrawable) holder.progressView
						.getBackground();
				frameAnimation.start();

				if (Home.pendingRequestCode == 1) {
					Toast.makeText(context,
							context.getResources()
									.getString(R.string.uploading_to_tisWeb),
							Toast.LENGTH_LONG).show();
					Home.pendingRequestCode = 3;
				}

				row.setEnabled(false);
			} else {
				// Every other case hides the spinner, so a recycled cell does not keep one.
				holder.progressView.setVisibility(View.GONE);
			}
		} else {
			holder.progressView.setVisibility(View.GONE);
		}

		// When the manual alarm preference reads "true", the id 12 cell shows Home's countdown
		// text and the white icon; otherwise it shows its own title and the normal icon.
		if (items.get(position).getId() == 12) {

			if (Preferences
					.getString2(context, MessagingConstants.manualAlarmSetKey)
					.equalsIgnoreCase("true")) {
				holder.nameText.setText(((Home) context).reminderCountdownText);
				holder.iconView
						.setImageResource(R.drawable.reminder_icon_white_home);
			} else {
				holder.nameText.setText(items.get(position).getTitle());
				holder.iconView.setImageResource(R.drawable.reminder_icon_home);
			}

		}

		return row;
	}

	/**
	 * Holds the views of one grid cell, found once at inflation and reused through the row tag.
	 */
	private static class HomeCellHolder {
		public ImageView iconView;
		public HomeGridCellLayout cellLayout;
		public TextView nameText;
		public TextView infoText;
		public ImageView progressView;
	}

}
