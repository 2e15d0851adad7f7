/*
 * Lists country names with a code, a flag and a check mark, and turns a tap into the choice that
 * the hosting screen returns. The context has to be a ChangeEndCountry, because rows read its
 * countryCodes and countryHexCodes arrays by position and the click handler writes its countryName
 * field and finishes it. Tapping a row marks it selected and redraws the list. The hex code "0F"
 * then opens Regions for a result with request code 101; any other code is sent back as the
 * "selected_country" extra with RESULT_OK.
 */
package de.solraria.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.hmi.ChangeEndCountry;
import de.solraria.hmi.Regions;
import de.solraria.main.activity.R;

import java.util.Arrays;

public class CountryListAdapter extends BaseAdapter{
	
	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * -1 means nothing has been tapped yet, since it matches no position.
	 */
	private int selectedPosition = -1;
	private String[] countries;
	
		public CountryListAdapter(Context context, String[] countries) {
		this.inflater = LayoutInflater.from(context);
		// A null array becomes an empty one, which gives a count of zero; otherwise the rows come
		// from a copy, so later edits to the caller's array do not change them.
		this.countries=countries== null ? new String[0] : Arrays.copyOf(countries, countries.length);

		this.context = context;
		}
		@Override
		public int getCount() {
			return this.countries.length;
		}
		@Override
		public Object getItem(int position) {
			return this.countries[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			
			 final CountryViewHolder holder;
		        if (view == null) {
		            // inflate the row layout
		            holder = new CountryViewHolder();
		            view = inflater.inflate(R.layout.countrydata_listrow, null);
		            holder.codeView = (TextView) view.findViewById(R.id.country_code);
		            holder.nameView = (TextView) view.findViewById(R.id.country_name);
		            holder.checkView = (ImageView) view.findViewById(R.id.selectcheck);
		            holder.flagView = (ImageView) view.findViewById(R.id.countryflag);
		            view.setTag(holder);
		        } else {
		            // recycle the already inflated view 
		        	holder = (CountryViewHolder) view.getTag();
		        }
		       
		        // countryCodes needs at least as many entries as countries, or this index fails.
		        holder.codeView.setText(((ChangeEndCountry)this.context).countryCodes[position]);
		        holder.nameView.setText(this.countries[position]);
		        // The drawable name is built from the country name, so "Czech Republic" becomes
		        // "fl_czech_republic"; getIdentifier returns 0 when no drawable has that name.
		        String drawable = "fl_"+this.countries[position].replace(" ", "_").toLowerCase();
		        int imgres =  this.context.getResources().getIdentifier(drawable, "drawable", this.context.getPackageName());
		        holder.flagView.setImageResource(imgres);
		        
		        view.setOnClickListener(new View.OnClickListener() {
		            
		            @SuppressWarnings("deprecation")
					@Override
		            public void onClick(View v) {

		            	// The position is stored before notifyDataSetChanged, so the redraw moves
		            	// the check mark to this row.
		            	selectedPosition = position;
		            	notifyDataSetChanged();
		                	((ChangeEndCountry)context).countryName = ((ChangeEndCountry)context).countryHexCodes[position];
		                	// trim() lets a code padded with spaces still match "0F".
		                	if(((ChangeEndCountry)context).countryName.trim().equals("0F")){
		                		Intent intent = new Intent(context, Regions.class);
		                		((ChangeEndCountry) context).startActivityForResult(intent, 101);
		                		
		                	}else{
		                		((ChangeEndCountry)context).countryName ="";
		                		// On this path countryName has just been cleared before the result
		                		// is sent, so only the "0F" path leaves it set.
		                		Intent intent = new Intent();
		                		
		                		intent.putExtra("selected_country", ((ChangeEndCountry)context).countryHexCodes[position]);
		                		((ChangeEndCountry) context).setResult(Activity.RESULT_OK, intent);
		                		((ChangeEndCountry) context).finish();
		                	}
		                }
		        });
		        
		        
		        // A row shows the check if it was the last one tapped or if its hex code equals
		        // countryName, ignoring case; all other rows are set to GONE, which also clears a
		        // check left on a recycled row.
		        if(selectedPosition == position || ((ChangeEndCountry)context).countryName.equalsIgnoreCase(((ChangeEndCountry)context).countryHexCodes[position])){
		        	holder.checkView.setVisibility(View.VISIBLE);
		        }else{
		        	holder.checkView.setVisibility(View.GONE);
		        }
		        
		      
			
			return view;
		}
		@Override
	    public boolean isEnabled(int position) {
	        return false;
	    }
	public static class CountryViewHolder {

        public TextView codeView;
        public TextView nameView;
        public ImageView checkView;
        public ImageView flagView;
		
	}
	

}
