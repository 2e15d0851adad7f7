/*
 * Lists region names, each with a code, a flag image and a hidden check mark, and returns the
 * tapped region to the calling screen. The Context must be the Regions activity. The adapter reads
 * that activity's regionCodes and regionHex arrays by row position, so both arrays must line up
 * index for index with the names passed in. A tap stores the code and the hex value in
 * Preferences, puts the hex value on the activity's intent, sets result 101 and finishes the
 * activity.
 */
package de.solraria.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.hmi.Regions;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants.HexCodes;
import de.solraria.util.Preferences;

import java.util.Arrays;

public class RegionListAdapter extends BaseAdapter 
{

	private Context context;
	private LayoutInflater inflater = null;
	private String[] items;
	private int selectedPos = -1;

	/**
	 * A null array becomes an empty one, so getCount returns 0. Otherwise a copy is kept, so later
	 * changes to the caller's array do not reach the list.
	 */
	public RegionListAdapter(Context context, String[] items) 
	{
		inflater = LayoutInflater.from(context);
		if (items == null)
			this.items = new String[0];
		else
			this.items = Arrays.copyOf(items, items.length);

		this.context = context;
	}

	@Override
	public int getCount() 
	{
		return items.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return items[position];
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder holder;
		
		if (convertView == null)
		{
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.countrydata_listrow, null);
			
			holder.countryCode = (TextView) convertView.findViewById(R.id.country_code);
			holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
			holder.checkImage  = (ImageView)convertView.findViewById(R.id.selectcheck);
			holder.flagImage   = (ImageView)convertView.findViewById(R.id.countryflag);
			
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Casting the Context to Regions throws ClassCastException for any other Context. The code
		// shown comes from the same index as the name.
		holder.countryCode.setText(((Regions) context).regionCodes[position]);
		holder.countryName.setText(items[position]);
		
		// The flag drawable name is built from the region name: spaces become underscores, "fl_"
		// is prefixed and the result is lowercased. For example, "Upper Area" becomes
		// "fl_upper_area". getIdentifier returns 0 when no drawable of that name exists.
		String flagName = "fl_"+items[position].replace(" ", "_");
			flagName = flagName.toLowerCase();
		
		int resId = context.getResources().getIdentifier(flagName, "drawable", context.getPackageName());
		holder.flagImage.setImageResource(resId);
		
		convertView.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// One position indexes both regionCodes and regionHex. The hex value is saved and
				// also sent back as an intent extra, with result code 101 for the caller's
				// onActivityResult.
				Preferences.putString(context, HexCodes.regionKey, ((Regions) context).regionCodes[position]);
				Preferences.putString(context, HexCodes.regionHexKey, ((Regions) context).regionHex[position]);
				Intent i = ((Activity) context).getIntent();
				i.putExtra("reigon_code", ((Regions) context).regionHex[position]);
				((Regions) context).setResult(101, i);
				((Regions) context).finish();
			}
		});
		
		
		// The check mark is hidden on every row, whatever the recycled view showed.
		holder.checkImage.setVisibility(View.GONE);
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) 
	{
		return false;
	}

	private static class ViewHolder 
	{
		public TextView countryCode;
		public TextView countryName;
		public ImageView checkImage;
		public ImageView flagImage;
	}

}
