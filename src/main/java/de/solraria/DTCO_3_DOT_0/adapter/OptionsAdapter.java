/*
 * Lists option strings with an icon for each position and passes taps to an OptionListener by
 * position. Whether a row is greyed out and disabled depends on two static flags read from
 * EntryVehicle_3_Dot_0 each time a row is bound. A change to those flags therefore shows only
 * after the list is redrawn.
 */
package de.solraria.DTCO_3_DOT_0.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.EntryVehicle_3_Dot_0;
import de.solraria.main.activity.R;

import java.util.ArrayList;

public class OptionsAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private final ArrayList<String> options;
	private OptionListener listener;
	
	public OptionsAdapter(Context context,ArrayList<String> options,OptionListener listener){
		this.options = options;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
	}
	
	public String optionAt(int position)
	{
		return options.get(position);
	}
	
	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return optionAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String option = options.get(position);
		View view = convertView;
		OptionRowHolder holder;

		if (view == null) {
			holder = new OptionRowHolder();
			view = inflater.inflate(R.layout.list_inflater, parent, false);
			holder.remarks = (TextView) view.findViewById(R.id.ioslistrow_remarks);
			holder.item = (TextView) view.findViewById(R.id.ioslistrow_item);
			holder.icon = (ImageView) view.findViewById(R.id.remotelist_image);
			view.setTag(holder);
		} else {
			holder = (OptionRowHolder) view.getTag();
		}

		// The remarks view is hidden, so its arrow text is not shown.
		holder.remarks.setVisibility(View.GONE);
		holder.remarks.setText(">");
		holder.item.setText(option);

		// With outStateReady set, rows 0 and 1 are greyed out and disabled only when
		// correctionConfirmed is also set, and every other row is enabled. Without it, only row 1
		// is disabled. Example: outStateReady false at position 1 gives gray text and a disabled
		// row. Each branch sets both colour and enabled state because a recycled row may carry the
		// state of another position.
		if (EntryVehicle_3_Dot_0.outStateReady) {
			if ((EntryVehicle_3_Dot_0.correctionConfirmed) && ((position == 0) || (position == 1))) {
				holder.item.setTextColor(Color.GRAY);
				view.setEnabled(false);
			} else {
				holder.item.setTextColor(Color.WHITE);
				view.setEnabled(true);
			}
		} else {
			if (position != 1) {
				holder.item.setTextColor(Color.WHITE);
				view.setEnabled(true);
			} else {
				holder.item.setTextColor(Color.GRAY);
				view.setEnabled(false);
			}
		}

		// Only positions 0 to 3 get an icon; any later position keeps the icon already on the row.
		switch (position) {
		case 0:
			holder.icon.setImageResource(R.drawable.out_begin_end);
			break;

		case 1:
			holder.icon.setImageResource(R.drawable.ferry_train);
			break;

		case 2:
			holder.icon.setImageResource(R.drawable.local_time);
			break;

		case 3:
			holder.icon.setImageResource(R.drawable.utc_correct);
			break;
		}

		// The listener is attached to disabled rows as well. A disabled view does not deliver
		// clicks, so only enabled rows reach onOptionSelected.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onOptionSelected(position);
			}
		});
		
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Reporting every row as disabled keeps the list from handling taps, leaving the per-row
		// listener and enabled state in control.
		return false;
	}
	
	private class OptionRowHolder {
		TextView remarks;
		TextView item;
		public ImageView icon;
	}
	
	public interface OptionListener
	{
		void onOptionSelected(int id);
	}
}
