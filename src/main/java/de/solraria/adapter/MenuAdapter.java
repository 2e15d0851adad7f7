/*
 * Backs a menu list with NameValue entries supplied through setItems and shows each entry's value
 * beside a ">" marker. Each row's tap opens a screen chosen only by the row's position, so the
 * order of the items passed in must match the fixed mapping in getView. Rows are recycled through
 * a ViewHolder kept in the view's tag.
 */
package de.solraria.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.solraria.hmi.EjectCard;
import de.solraria.hmi.EntryDriver;
import de.solraria.hmi.EntryVehicle;
import de.solraria.hmi.PrintDriver;
import de.solraria.hmi.PrintVehicle;
import de.solraria.main.activity.R;
import de.solraria.model.NameValue;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter
{

	private ArrayList<NameValue> item;
	private LayoutInflater inflater = null;
	private Context context ;

	public MenuAdapter(Context context) 
	{
		this.context=context;
		inflater = LayoutInflater.from(context);
	}

	public NameValue getEntry(int pos) 
	{
		return item.get(pos);
	}

	/**
	 * Keeps the caller's list reference. It must be set before the adapter is shown, because
	 * getCount calls size() on it directly.
	 */
	public void setItems(ArrayList<NameValue> items) 
	{
		this.item = items;
	}

	@Override
	public int getCount() 
	{
		return item.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View vi, android.view.ViewGroup parent) 
	{
		NameValue nv;
		nv = item.get(position);
		ViewHolder holder;
		// A null vi means there is no row to recycle. A fresh row is inflated and its two
		// TextViews are cached in a holder stored as the tag, so recycled rows skip the
		// findViewById lookups.
		if (vi == null) 
		{
			holder = new ViewHolder();
			vi = inflater.inflate(R.layout.list_inflater, null);
			holder.remarks = (TextView) vi.findViewById(R.id.ioslistrow_remarks);
			holder.item = (TextView) vi.findViewById(R.id.ioslistrow_item);
			vi.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) vi.getTag();
		}

		// With a null entry, the row keeps whatever text the recycled view showed last.
		if(nv != null)
		{
			holder.remarks.setText(">");
			holder.item.setText(nv.getValue());
		}
		vi.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent;
				// Positions 0 to 4 open EntryDriver, EntryVehicle, PrintDriver, PrintVehicle and
				// EjectCard; any other position falls back to EntryDriver. For example, a tap on
				// position 3 starts PrintVehicle.
				if (position == 1) 
				{
					intent = new Intent(context, EntryVehicle.class);
				} 
				else if (position == 0) 
				{
					intent = new Intent(context, EntryDriver.class);
				} 
				else if (position == 2) 
				{
					intent = new Intent(context, PrintDriver.class);
				} 
				else if(position == 3)
				{
					intent = new Intent(context, PrintVehicle.class);
				}
				else if(position == 4)
				{
					intent = new Intent(context, EjectCard.class);
				}
				else 
				{
					intent = new Intent(context, EntryDriver.class);
				}
				context.startActivity(intent);
			}
		});
		return vi;
	}

	/**
	 * Returning false for every row keeps the list's own item-click handling from applying.
	 * Navigation comes only from the listener set on each row view.
	 */
	@Override
	public boolean isEnabled(int position) 
	{
		return false;
	}

	public class ViewHolder 
	{
		TextView remarks;
		TextView item;

	}
}
