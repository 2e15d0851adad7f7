/*
 * A list adapter that shows Entry objects as two kinds of row: entries with code 0 become group
 * headers and entries with code 1 become item rows with an icon, a label, remarks and a status
 * icon. getView inflates a layout only when the list hands it no recycled view, and keeps that
 * row's child views in a CommandRowHolder stored as the view's tag. getItemViewType and
 * getViewTypeCount let the list recycle headers and item rows separately, so a recycled view
 * always carries the holder fields its kind needs. Item rows at position 8 or later hide the item
 * icon and pick a status image from the entry's tag string.
 */
package de.solraria.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.main.activity.R;
import de.solraria.model.Entry;

import java.util.ArrayList;

/**
 * Adapter which contains a custom data structure refer {@link Entry} class and
 * display its corresponding views.
 * 
 */

public class CommandListAdapter extends BaseAdapter {

	private ArrayList<Entry> commands;
	private LayoutInflater inflater;
	boolean enabled = true;
	/**
	 * Written by getItemViewType on every call; getView works from the entry's code directly
	 * instead.
	 */
	private int viewType;

	public CommandListAdapter(Context context,
			ArrayList<Entry> group) {
		commands = group;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the child views found once per inflated row so recycled rows skip the lookups. A
	 * header row fills only groupName and an item row fills the other four fields.
	 */
	public static class CommandRowHolder {
		public ImageView statusIcon;
		public ImageView itemIcon;
		public TextView groupName;
		public TextView remarksText;
		public TextView itemText;
	}

	/**
	 * Reads straight from the backing list, so a position outside 0..size-1 throws from
	 * ArrayList.get.
	 */
	public Entry getCommand(int pos) {
		return commands.get(pos);

	}

	/**
	 * Returns the amount of elements the adapter can hold.
	 */
	@Override
	public int getCount() {
		return commands.size();
	}

	/**
	 * Returns the Entry object based on specific position.
	 */
	@Override
	public Object getItem(int position) {
		Entry commandEntry = getCommand(position);
		return commandEntry;
	}

	/**
	 * Always returns 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns 0 if its parent item else returns 1 as a child item.
	 */
	@Override
	public int getItemViewType(int position) {
		// Code 0 maps to type 0 (header) and any other code maps to type 1, which matches the two
		// types reported by getViewTypeCount.
		Entry commandEntry = commands.get(position);
		viewType = commandEntry.getCode() == 0 ? 0
				: 1;
		return viewType;
	}

	/**
	 * This method creates view for each row as well as its child.
	 * 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommandRowHolder holder = null;
		Entry obj = commands.get(position);
		int objType = obj.getCode();
		View view = convertView;

		// A layout is inflated only for a fresh row; a recycled view already has a holder of the
		// matching kind as its tag.
		if (view == null) {
			holder = new CommandRowHolder();
			switch (objType) {
			case 0:
				view = inflater.inflate(R.layout.commandlistgroup, parent,
						false);
				holder.groupName = (TextView) view
						.findViewById(R.id.vc_group_name_commandlist);

				break;
			case 1:
				view = inflater.inflate(R.layout.listrow_ios_mppdr, parent,
						false);
				holder.itemIcon = (ImageView) view
						.findViewById(R.id.ioslistrow_item_mppdr);
				holder.remarksText = (TextView) view
						.findViewById(R.id.ioslistrow_remarks_mppdr);
				holder.itemText = (TextView) view
						.findViewById(R.id.ioslistrow_text_mppdr);
				holder.statusIcon = (ImageView) view
						.findViewById(R.id.mppdr_param_result);

				break;

			}

			view.setTag(holder);

		}
		// Read back from the tag for both new and recycled views, so the binding below is the same
		// in both cases.
		CommandRowHolder commandHolder = (CommandRowHolder) view.getTag();
		switch (objType) {
		case 0:
			Entry glc = (Entry) commands
					.get(position);
			commandHolder.groupName.setText(glc.getName());
			commandHolder.groupName.setBackgroundResource(R.color.DarkGrey);
			break;
		case 1:
			Entry commandEntry = (Entry) commands
					.get(position);
			
			// A flagged entry shows the status icon in place of the remarks text; an unflagged one
			// shows the remarks and hides the status icon.
			if (commands.get(position).isFlagged()) {
				commandHolder.statusIcon.setVisibility(View.VISIBLE);
				commandHolder.remarksText.setVisibility(View.GONE);
			} else {
				commandHolder.statusIcon.setVisibility(View.GONE);
				commandHolder.remarksText.setVisibility(View.VISIBLE);
			}
			// The entry's index is used directly as a drawable resource id.
			commandHolder.itemIcon.setImageResource(commandEntry.getIndex());
			commandHolder.remarksText.setText(commandEntry.getTag());
			commandHolder.itemText.setText(commandEntry.getName());

			// Positions 0 to 7 keep the item icon visible. From position 8 the icon is hidden and
			// cleared, and the status image follows the tag. For example, position 9 with tag
			// "RED" shows radio_red.
			if (position >= 8) {
				commandHolder.itemIcon.setVisibility(View.INVISIBLE);
			} else {
				commandHolder.itemIcon.setVisibility(View.VISIBLE);
			}

			if (position >= 8) { 
				// An exception here, for example a null tag reaching equals, is caught below, so
				// the row is still returned.
				try {
					commandHolder.itemIcon.setImageResource(0);
					// NA, OFF and RESERVED map to grey, RED to red, YELLOW to yellow and INFO to
					// green. Any other tag leaves the image the status icon already had.
					if (commands.get(position).getTag().equals("NA")) {
						commandHolder.statusIcon
								.setImageResource(R.drawable.radio_grey);
					} else if (commands.get(position).getTag().equals("OFF")) {
						commandHolder.statusIcon
								.setImageResource(R.drawable.radio_grey);
					} else if (commands.get(position).getTag().equals("RED")) {
						commandHolder.statusIcon
								.setImageResource(R.drawable.radio_red);
					} else if (commands.get(position).getTag().equals("YELLOW")) {
						commandHolder.statusIcon
								.setImageResource(R.drawable.radio_yellow);
					} else if (commands.get(position).getTag().equals("INFO")) {
						commandHolder.statusIcon
								.setImageResource(R.drawable.radio_green);
					} else if (commands.get(position).getTag()
							.equals("RESERVED")) {
						commandHolder.statusIcon
								.setImageResource(R.drawable.radio_grey);
					}
				} catch (Exception e) {
					Log.getStackTraceString(e);
				}

			}

			break;
		}

		return view;
	}

	/**
	 * Returns the amount of ViewTypeCount 2 which is parent and child row.
	 */
	@Override
	public int getViewTypeCount() {
		// One type for headers and one for item rows, matching the two values getItemViewType
		// returns.
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
