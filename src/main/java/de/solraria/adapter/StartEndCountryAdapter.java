/*
 * Lists countries with a code, a flag and a check mark for the current choice, and saves a tapped
 * country as both the start and the end country in Preferences. The Context must be the
 * SettingsStartEndCountry activity. Its countryCodes array is read at the same position as the
 * names passed in. After a tap, the country's hex value from DtcoUtils decides whether the
 * activity opens Regions for result 101 or finishes.
 */
package de.solraria.adapter;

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
import de.solraria.settings.SettingsStartEndCountry;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.util.Arrays;

public class StartEndCountryAdapter extends BaseAdapter 
{
	private Context context = null;
	private String[] countries;
	private LayoutInflater inflater = null;
	/**
	 * Holds the position last tapped in this adapter instance, or -1 before any tap. getView marks
	 * that row along with the row for the stored end country.
	 */
	private int selectedPosition = -1;

	/**
	 * A null array becomes an empty one, so getCount returns 0. Otherwise a copy is kept, so later
	 * changes to the caller's array do not reach the list.
	 */
	public StartEndCountryAdapter(Context context, String[] countries) 
	{
		inflater = LayoutInflater.from(context);
		if (countries == null)
			this.countries = new String[0];
		else
			this.countries = Arrays.copyOf(countries, countries.length);

		this.context = context;
	}

	@Override
	public int getCount() 
	{
		return countries.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return countries[position];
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
		
		// Casting the Context to SettingsStartEndCountry throws ClassCastException for any other
		// Context.
		holder.countryCode.setText(((SettingsStartEndCountry) context).countryCodes[position]);
		holder.countryName.setText(countries[position]);
		
		// The flag drawable name comes from the country name: spaces become underscores, "fl_" is
		// prefixed and the result is lowercased. For example, "New Land" becomes "fl_new_land". A
		// missing drawable gives id 0.
		String flagName = "fl_"+this.countries[position].replace(" ", "_");
			flagName = flagName.toLowerCase();
		
		int resId = context.getResources().getIdentifier(flagName, "drawable", context.getPackageName());
		holder.flagImage.setImageResource(resId);
		
		convertView.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The position is recorded before the activity is left, so a later rebind of this
				// adapter marks the tapped row.
				selectedPosition = position;
				
				// Both keys receive the same code, so start and end country are always chosen
				// together here.
				Preferences.putString(context, "end_country", ((SettingsStartEndCountry) context).countryCodes[position]);
				Preferences.putString(context, "start_country", ((SettingsStartEndCountry) context).countryCodes[position]);
				
				// hex code 0F opens the region list for further selection
				String hexValue = DtcoUtils.getCountryHex(((SettingsStartEndCountry) context).countryCodes[position], context);
				if (hexValue.equals("0F"))
				{
					Intent intent = new Intent(context, Regions.class);
					((SettingsStartEndCountry) context).startActivityForResult(intent, 101);
				}
				else
					((SettingsStartEndCountry) context).finish();
			}
		});
		
		// A row is marked when it was tapped here or when its code matches the stored end country,
		// ignoring case. Binding a marked row also writes its code back to both keys, so showing
		// the list can rewrite these preferences.
		if (selectedPosition == position || (Preferences.getString2(context, "end_country").equalsIgnoreCase(((SettingsStartEndCountry) context).countryCodes[position])))
		{
			holder.checkImage.setVisibility(View.VISIBLE);
			
			Preferences.putString(context, "end_country", ((SettingsStartEndCountry) context).countryCodes[position]);
			Preferences.putString(context, "start_country", ((SettingsStartEndCountry) context).countryCodes[position]);
		}
		else 
		{
			// Unmarked rows must hide the check explicitly, because a recycled view may still show
			// the check of another row.
			holder.checkImage.setVisibility(View.GONE);
		}
		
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
