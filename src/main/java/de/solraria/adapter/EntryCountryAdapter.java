/*
 * Shows the begin-country and end-country rows from a list of name/value entries supplied after
 * construction, and opens the matching screen on a tap. Each row shows its entry's value, picks an
 * icon by position and gets a click listener: row 0 starts BeginCountry and row 1 starts
 * EndCountry. Row 1 needs the context to be an EntryDriver; when its cardSlot is empty, a dialog
 * with the hmi_unmapped string appears instead.
 */
package de.solraria.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.hmi.BeginCountry;
import de.solraria.hmi.EndCountry;
import de.solraria.hmi.EntryDriver;
import de.solraria.main.activity.R;
import de.solraria.model.NameValue;

import java.util.ArrayList;

public class EntryCountryAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * Null until setEntries is called, so getCount and getView need it set first.
	 */
	private ArrayList<NameValue> entries;
	/**
	 * Set to the view passed into each getView call, which is null whenever a new row has to be
	 * inflated.
	 */
	View lastView;

	public EntryCountryAdapter(Context context) {

		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	public NameValue getEntry(int position) {

		return entries.get(position);
	}
	
	public  void setEntries(ArrayList<NameValue> entries){
		
		this.entries = entries;
	}
	
	@Override
	public int getCount() {

		return entries.size();
	}

	@Override
	public Object getItem(int position) {

		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		EntryViewHolder holder;
		NameValue entry = entries.get(position);
		lastView = view;
		if (view == null) {
			holder = new EntryViewHolder();

			view = inflater.inflate(R.layout.list_inflater, null);

			holder.remarksView = (TextView) view
					.findViewById(R.id.ioslistrow_remarks);
			holder.itemView = (TextView) view
					.findViewById(R.id.ioslistrow_item);
			holder.iconView = (ImageView) view
					.findViewById(R.id.remotelist_image);

			view.setTag(holder);

		} else {
			holder = (EntryViewHolder) view.getTag();
		}
		// The remarks view always ends up hidden, even though ">" is written into it below.
		holder.remarksView.setVisibility(View.GONE);
		// A null entry leaves a recycled row showing the previous item text.
		if (entry != null) {

			holder.remarksView.setText(">");
			entry.getValue(); holder.itemView.setText(entry.getValue());
		}
		
		// Set Icons w.r.t position
		switch(position){
		
		// Positions beyond 1 get no icon here, so a recycled row would keep its earlier icon.
		case 0:
			holder.iconView.setImageResource(R.drawable.begin_country);
			break;
		case 1:
			holder.iconView.setImageResource(R.drawable.end_country);
			break;
		}
		
		
		view.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				Intent intent = null;
				switch(position){
				
				case 0:
					intent = new Intent(context, BeginCountry.class);
					break;
				case 1:
					// An empty cardSlot shows the dialog and returns, so no screen is started.
					if (((EntryDriver) context).cardSlot
							.equals("")) {
						
						((EntryDriver) context)
								.showDialog(context
										.getResources()
										.getString(
												R.string.hmi_unmapped));
						return;
					}

					intent = new Intent(context,
							EndCountry.class);
					break;
					// Every other position returns, so intent is always set when startActivity
					// runs.
					default:
						return;
				}
				context.startActivity(intent);

			}
		});

		return view;
	}

	private class EntryViewHolder {

		TextView remarksView;
		TextView itemView;
		ImageView iconView;
	}

	@Override
    public boolean isEnabled(int position) {
        return false;
    }
//EntryCountryAdapter
}
