/*
 * Binds the settings rows from NameValue entries, using each key as the title and each value as
 * the description. The title, compared against string resources, picks the row's icon and decides
 * which of the check box, description and tick mark are shown. The Context must be the
 * ApplicationSettingsFront activity, which is cast for dialogs and device connection. The check
 * box controls sending GPS data: checking it saves the choice and starts country tracking,
 * unchecking it stops location updates and releases the CountryDetector. Row taps open a screen
 * chosen by position, so the order of items given to setItems must match that mapping.
 */
package de.solraria.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import de.solraria.application.ApplicationObject;
import de.solraria.location.CountryDetector;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.model.NameValue;
import de.solraria.settings.ApplicationSettings;
import de.solraria.settings.ApplicationSettingsFront;
import de.solraria.settings.GapFillRemoteControl;
import de.solraria.settings.SettingsStartEndCountry;
import de.solraria.settings.TimePickerActivity;
import de.solraria.util.LocationTracker;
import de.solraria.util.Preferences;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter 
{
	private Context context = null;
	private ArrayList<NameValue> item;
	private LayoutInflater inflater = null;
	View lastView;
	/**
	 * Created on the first check-box change and then reused by the listeners of every row.
	 */
	private LocationTracker locationHelper;

	private static class ViewHolder 
	{
		public TextView title;
		public ImageView leftImage;
		public TextView tickmark;
		public TextView desc;
		public CheckBox check;
	}

	/**
	 * Returns false at the first permission in MessagingConstants.locationPermissions that is not
	 * granted, and true only when all are granted. The caller reaches this only above
	 * LOLLIPOP_MR1, where Context.checkSelfPermission exists.
	 */
	private boolean hasLocationPermissions()
	{
		for (String per : MessagingConstants.locationPermissions) 
		{
			if (context.checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public SettingsAdapter(Context context) 
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public NameValue getEntry(int pos) 
	{
		return item.get(pos);
	}

	/**
	 * Starts ApplicationSettings through startActivity, called from a newly started thread rather
	 * than the caller's thread.
	 */
	public void openDtcoSettings()
	{
		new Thread(new Runnable() {
			public void run() {

				Intent intent = new Intent(context, ApplicationSettings.class);
				context.startActivity(intent);

			}
		}).start();
	}

	/**
	 * Keeps the caller's list reference. It must be set before binding, because getCount and
	 * getView read it directly.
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


	public View getView(final int position, View vi, ViewGroup parent) 
	{
		final NameValue nv = item.get(position);
		lastView = vi;
		ViewHolder holder;

		if (vi == null) 
		{
			holder = new ViewHolder();
			vi = inflater.inflate(R.layout.settings_front_list_row, null);
			holder.title = (TextView) vi.findViewById(R.id.title);
			holder.desc = (TextView) vi.findViewById(R.id.desc);
			holder.tickmark = (TextView) vi.findViewById(R.id.tickmark);
			holder.leftImage = (ImageView) vi.findViewById(R.id.left_image);
			holder.check = (CheckBox) vi.findViewById(R.id.checkBox_set);
		
			vi.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) vi.getTag();
		}

		// The listener is replaced on every bind, before the setChecked call further down for the
		// GPS row. So binding that row with a changed state also runs this listener: it saves the
		// same value again and starts or stops tracking.
		holder.check.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{

			@Override
			 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{

				if(locationHelper == null)
				locationHelper = LocationTracker.getInstance(context);
				
				// The preference is saved first, whether or not permissions and GPS later allow
				// tracking to start.
				Preferences.setSendGpsData(context, isChecked);

				if (isChecked) 
				{
					buttonView.setChecked(true);
					// Up to API 22, permissions are granted at install time, so only the GPS state
					// is checked. On newer levels all location permissions must be granted;
					// otherwise only the saved preference changes.
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || hasLocationPermissions())
					{
						// When GPS is off, the info dialog is shown through the activity. When GPS
						// is on, tracking starts only if the CountryDetector reports itself
						// enabled.
						if (!locationHelper.isGpsEnabled()) 
						{
							((ApplicationSettingsFront) context).showInfoDialog(context.getString(R.string.gps_enable_head), context.getString(R.string.gpspermission));
						}
						else if (CountryDetector.getInstance(ApplicationObject.getAppContext()).isEnabled())
							CountryDetector.getInstance(ApplicationObject.getAppContext()).startTracking();
					}
				} 
				else 
				{
					// Unchecking zeroes the static coordinates held in LocationTracker, stops
					// updates and releases the detector.
					LocationTracker.latitude=0;
					LocationTracker.longitude=0;
					locationHelper.stopUpdates();
					buttonView.setChecked(false);
					CountryDetector.getInstance(ApplicationObject.getAppContext()).release();
				}

			}

		});

		// With a null entry, the row keeps the recycled view's content and visibility.
		if (nv != null)
		{
			holder.title.setText(nv.getKey());
			holder.desc.setText(nv.getValue());

			// Rows are told apart by comparing the title with localized strings. The country,
			// working time and remote control rows show the description and tick mark and hide the
			// check box. A title matching none of the cases leaves the recycled view's visibility
			// unchanged.
			if (holder.title.getText().equals(context.getString(R.string.country)))
			{
				holder.leftImage.setImageDrawable(context.getResources().getDrawable(R.drawable.country_icon));
				holder.check.setVisibility(View.GONE);
				holder.desc.setVisibility(View.VISIBLE);
				holder.tickmark.setVisibility(View.VISIBLE);
			} 
			else if (holder.title.getText().equals(context.getString(R.string.working_time))) 
			{
				holder.leftImage.setImageDrawable(context.getResources().getDrawable(R.drawable.worktime_icon));
				holder.check.setVisibility(View.GONE);
				holder.desc.setVisibility(View.VISIBLE);
				holder.tickmark.setVisibility(View.VISIBLE);
			}
			else if (holder.title.getText().equals(context.getString(R.string.remotecontrol))) 
			{
				holder.leftImage.setImageDrawable(context.getResources().getDrawable(R.drawable.settings_rc));
				holder.check.setVisibility(View.GONE);
				holder.desc.setVisibility(View.VISIBLE);
				holder.tickmark.setVisibility(View.VISIBLE);
			}
			else if (holder.title.getText().equals(context.getString(R.string.sendgpsdata_Driver_app))) 
			{

				holder.leftImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_left_icon));
				holder.check.setVisibility(View.VISIBLE);
				holder.tickmark.setVisibility(View.INVISIBLE);
				holder.desc.setVisibility(View.GONE);

				// The check state is read from Preferences only when the entry value is
				// "showCheckbox". Otherwise the box stays visible with whatever state the recycled
				// view had.
				if(nv.getValue().equalsIgnoreCase("showCheckbox")){
					holder.check.setVisibility(View.VISIBLE);
					boolean checked = Preferences.isSendGpsData(context);
					holder.check.setChecked(checked);
				}

			}
			else if(holder.title.getText().equals(context.getString(R.string.about)))
			{
				holder.leftImage.setImageDrawable(context.getResources().getDrawable(R.drawable.about_icon));
				holder.check.setVisibility(View.GONE);
				holder.tickmark.setVisibility(View.VISIBLE);
				// INVISIBLE hides the description but keeps its space in the layout.
				holder.desc.setVisibility(View.INVISIBLE);
			}

		}

		vi.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Position 4 opens the settings screen when the stored "is dtco connected" flag is
				// true, and otherwise asks the activity to connect the stored device. Positions 0,
				// 1 and 3 open SettingsStartEndCountry, TimePickerActivity (for result 101) and
				// GapFillRemoteControl. Any other position, including 2, does nothing on tap.
				if(position == 4)
				{
					if(Preferences.getBoolean2(context, "is dtco connected"))
						openDtcoSettings();
					else
					{
						((ApplicationSettingsFront)context).connectStoredDevice();
					}
				}
				else if (position==0) 
				{
					Intent intent1= new Intent(context, SettingsStartEndCountry.class);
					context.startActivity(intent1);
				} 
				else if (position==1) 
				{
					Intent intent2 = new Intent(context, TimePickerActivity.class);
					((Activity)context).startActivityForResult(intent2, 101);
				}

				else if (position==3) 
				{
					Intent intent4= new Intent(context, GapFillRemoteControl.class);
					((Activity) context).startActivity(intent4);
				} 
			}
		});

		return vi;
	}

	/**
	 * Returning false for every row keeps the list's own item-click handling from applying. Taps
	 * reach only the listener set on each row view.
	 */
	@Override
	public boolean isEnabled(int position) 
	{
		return false;
	}
}
