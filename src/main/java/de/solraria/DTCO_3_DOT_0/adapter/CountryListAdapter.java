/*
 * Lists country names with a code, a flag image and a check mark inside a ChangeEndCountry_3_Dot_0
 * screen. That screen must be the Context passed in, because getView and the click handler cast it
 * to read its countryCodes, countryHexCodes and countryName fields. Tapping a row marks it, then
 * either opens Regions for a result or returns the chosen hex code and finishes the screen.
 */
package de.solraria.DTCO_3_DOT_0.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.ChangeEndCountry_3_Dot_0;
import de.solraria.hmi.Regions;
import de.solraria.main.activity.R;

import java.util.Arrays;

public class CountryListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private final String countries[];
	private final Context context;
	
	/**
	 * Position of the row tapped last. The value -1 means none has been tapped yet, so only a
	 * countryName match can show a check mark.
	 */
	private int selectedIndex = -1;
	private CountryRowHolder holder;
	
	public CountryListAdapter(final Context context, final String countries[]) {
		this.inflater = LayoutInflater.from(context);
		// A null array becomes empty, which gives a count of zero. Otherwise a copy is kept, so
		// later changes to the caller's array are not seen.
		this.countries = (countries == null ? new String[] {} : Arrays.copyOf(countries, countries.length));
		this.context = context;
	}

	@Override
	public int getCount() {
		return countries.length;
	}

	@Override
	public Object getItem(int position) {
		return countries[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view;
	
		if (convertView == null)
		{
			holder = new CountryRowHolder();
			view = this.inflater.inflate(R.layout.countrydata_listrow, parent, false);
			holder.code = (TextView) view.findViewById(R.id.country_code);
			holder.name = (TextView) view.findViewById(R.id.country_name);
			holder.check = (ImageView) view.findViewById(R.id.selectcheck);
			holder.flag = (ImageView) view.findViewById(R.id.countryflag);
			view.setTag(holder);
			
		}
		else
		{
			holder = (CountryRowHolder) convertView.getTag();
			view =convertView;
		}
		
		holder.code.setText(((ChangeEndCountry_3_Dot_0)context).countryCodes[position]);
		holder.name.setText(countries[position]);
		
		// The drawable name is built from the country name and looked up by name at run time; for
		// example, "United Kingdom" becomes fl_united_kingdom.
		String flag = "fl_" + countries[position].replace(" ", "_");
		flag = flag.toLowerCase();
		holder.flag.setImageResource(context.getResources().getIdentifier(flag, "drawable", context.getPackageName()));
		
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedIndex = position;
				notifyDataSetChanged();
				
				((ChangeEndCountry_3_Dot_0)context).countryName=((ChangeEndCountry_3_Dot_0)context).countryHexCodes[position];
				
				// "0F" needs a region to be chosen first
				if(((ChangeEndCountry_3_Dot_0)context).countryName.trim().equals(("0F")))
				{
					// Regions is started for a result under request code 101, so the region choice
					// goes back to the screen's own result handling rather than through this
					// adapter.
					Intent regionsIntent = new Intent(context, Regions.class);
					((ChangeEndCountry_3_Dot_0)context).startActivityForResult(regionsIntent, 101);
				}
				else
				{
					((ChangeEndCountry_3_Dot_0)context).countryName="";
					Intent intent = new Intent();
					intent.putExtra("selected_country", ((ChangeEndCountry_3_Dot_0)context).countryHexCodes[position]);
					((ChangeEndCountry_3_Dot_0)context).setResult(Activity.RESULT_OK, intent);
					((ChangeEndCountry_3_Dot_0)context).finish();
				}
			}
		});
		
		// A row is checked when it was tapped last or when its hex code equals countryName,
		// ignoring case.
		if (selectedIndex == position || ((ChangeEndCountry_3_Dot_0)context).countryName.equalsIgnoreCase(((ChangeEndCountry_3_Dot_0)context).countryHexCodes[position])) {
			holder.check.setVisibility(View.VISIBLE);
		} else {
			holder.check.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows report as disabled so the list does not handle taps itself; selection works only
		// through the click listener set on each row view.
		return false;
	}
		
	public static class CountryRowHolder
	{
		public TextView code;
		public TextView name;
		public ImageView check;
		public ImageView flag;
	}

}
