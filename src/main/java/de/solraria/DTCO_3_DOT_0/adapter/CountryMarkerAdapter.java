/*
 * Shows a short list of NameValue entries, with the begin-country icon on the first row and the
 * end-country icon on the second. A tap on any row goes to the MarkerItemListener as its position.
 * setItems must be called before the list asks for its count or rows, because items starts as
 * null.
 */
package de.solraria.DTCO_3_DOT_0.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.main.activity.R;
import de.solraria.model.NameValue;

import java.util.ArrayList;

public class CountryMarkerAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<NameValue>items;
	private MarkerItemListener listener;
	
	public CountryMarkerAdapter(Context context,MarkerItemListener listener){
		this.listener = listener;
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
		final NameValue marker = items.get(position);
		View view = convertView;
		MarkerRowHolder holder;

		if (view == null) {
			holder = new MarkerRowHolder();
			view = inflater.inflate(R.layout.list_inflater, parent, false);
			holder.remarks = (TextView) view.findViewById(R.id.ioslistrow_remarks);
			holder.item = (TextView) view.findViewById(R.id.ioslistrow_item);
			holder.icon = (ImageView) view.findViewById(R.id.remotelist_image);
			view.setTag(holder);
		} else {
			holder = (MarkerRowHolder) view.getTag();
		}
		
		// The arrow text is set below, but the remarks view stays hidden.
		holder.remarks.setVisibility(View.GONE);
	
		// A null entry leaves the row's item text unchanged, which on a recycled row is the text
		// of an earlier entry.
		if(marker != null)
		{
			holder.remarks.setText(">");
			holder.item.setText(marker.getValue());
		}
		
		// Only positions 0 and 1 get an icon here; other positions keep whatever icon the inflated
		// or recycled row already has.
		switch (position) {

		case 0:
			holder.icon.setImageResource(R.drawable.begin_country);
			break;

		case 1:
			holder.icon.setImageResource(R.drawable.end_country);
			break;
		}

		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onItemClick(position);
				}
		});
		
		return view;
	}

	@Override
	public boolean isEnabled(int position){
		// Disabled rows keep the list from handling taps itself, so clicks arrive only through the
		// listener set on each row view.
		return false;
	}
	
	private class MarkerRowHolder {
		TextView remarks;
		TextView item;
		ImageView icon;
	}
	
	public interface MarkerItemListener{
		void onItemClick(int position);
	}
}
