/*
 * Builds the main menu list from NameValue entries and starts a screen when a row is tapped. The
 * screen depends only on the row position: 0 EntryDriver_3_Dot_0, 1 EntryVehicle_3_Dot_0, 2
 * PrintDriver_3_Dot_0, 3 PrintVehicle_3_Dot_0 and 4 EjectCard_3_Dot_0. Any other position falls
 * back to EntryDriver_3_Dot_0.
 */
package de.solraria.DTCO_3_DOT_0.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.EjectCard_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.EntryDriver_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.EntryVehicle_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.PrintDriver_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.PrintVehicle_3_Dot_0;
import de.solraria.main.activity.R;
import de.solraria.model.NameValue;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	/**
	 * Null until setItems is called, and getCount, itemAt and getView all read it directly, so
	 * setItems must come before the list is shown.
	 */
	private ArrayList<NameValue> items;
	private final Context context;
	public MainMenuAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public NameValue itemAt(int position)
	{
		return items.get(position);
	}
	
	public void setItems(ArrayList<NameValue> items)
	{
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final NameValue mainItem = items.get(position);
		View view = convertView;
		MainRowHolder holder;

		if (view == null) {
			holder = new MainRowHolder();
			view = inflater.inflate(R.layout.list_inflater, parent, false);
			holder.remarks = (TextView) view.findViewById(R.id.ioslistrow_remarks);
			holder.item = (TextView) view.findViewById(R.id.ioslistrow_item);

			view.setTag(holder);
		} else {
			holder = (MainRowHolder) view.getTag();
		}
		
		
		// A null entry skips setting the texts, which leaves a recycled row showing its earlier
		// text.
		if(mainItem != null)
		{
			holder.remarks.setText(">");
			holder.item.setText(mainItem.getValue());
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i;
				
				// The row's text plays no part in the choice. For example, a tap on position 3
				// starts PrintVehicle_3_Dot_0 whatever that row shows.
				if 		(position == 0) 	i = new Intent(context,EntryDriver_3_Dot_0.class);
				else if (position == 1)   	i = new Intent(context,EntryVehicle_3_Dot_0.class);
				else if (position == 2) 	i = new Intent(context,PrintDriver_3_Dot_0.class);
				else if (position == 3)   	i = new Intent(context,PrintVehicle_3_Dot_0.class);
				else if (position == 4)   	i = new Intent(context,EjectCard_3_Dot_0.class);
				else 						i = new Intent(context,EntryDriver_3_Dot_0.class);
				
				context.startActivity(i);
			}
		});
		
		return view;
	}

	@Override
	public boolean isEnabled(int position){
		// Rows report as disabled so the list does not handle taps itself; navigation happens only
		// through the click listener set on each row view.
		return false;
	}
	
	public class MainRowHolder {
		TextView remarks;
		TextView item;
	}
}
