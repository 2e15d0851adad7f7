/*
 * Lets the user pick a country from the same three parallel resource arrays and returns the choice
 * to the launching activity as a result, without talking to a device. Rows with hex code "0F"
 * start Regions, and onActivityResult forwards the region code; any other row puts its country
 * code into the launch intent and finishes with RESULT_OK. The static currentCountryCode starts
 * from the change_country extra, decides the initial check mark and is overwritten on each tap.
 * The connection icon is refreshed from the stored flag on create and on every resume.
 */
package de.solraria.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

public class ChangeCountry extends Activity {

	private String[] countryNames;
	private String[] countryHexCodes;
	private String[] countryCodes;
	private SharedPreferences prefs;
	/**
	 * Static, so it outlives one instance; onCreate overwrites it from the extra, possibly with
	 * null, in which case no row matches.
	 */
	private static String currentCountryCode = "";
	/**
	 * Holds the tapped row's hex code only until the branch is chosen; cleared for rows that
	 * finish at once.
	 */
	private static String selectedCountryHex = "";
	/**
	 * Reused as the result intent, so any extras the caller sent come back along with the chosen
	 * country.
	 */
	private Intent launchIntent;
	public static boolean selectionDone = false;
	private ImageView smartLinkIcon;

	/**
	 * Posted to the UI thread; a null icon is ignored.
	 */
	private void updateSmartLinkIcon(final boolean status) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (smartLinkIcon != null) {
					if (true == status) {
						smartLinkIcon
								.setImageResource(R.drawable.smartlink_online_small);
					} else {
						smartLinkIcon
								.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}
	
	public void setLayoutVisibility(int visibility) {
		View layout = (View) findViewById(R.id.lenierlayout);

		layout.setVisibility(visibility);

	}

	/**
	 * Same row layout and flag lookup as the start-country list, but a tap ends the screen with a
	 * result instead of sending a command.
	 */
	private class ChangeCountryListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private int selectedPosition = -1;

		public ChangeCountryListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return countryNames.length;
		}

		@Override
		public Object getItem(int index) {
			return countryNames[index];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ChangeCountryRowHolder holder;
			View rowView = convertView;

			if (rowView == null) {
				holder = new ChangeCountryRowHolder();
				rowView = inflater.inflate(R.layout.countrydata_listrow, null);
				holder.codeView = (TextView) rowView
						.findViewById(R.id.country_code);
				holder.nameView = (TextView) rowView
						.findViewById(R.id.country_name);
				holder.checkView = (ImageView) rowView
						.findViewById(R.id.selectcheck);
				holder.flagView = (ImageView) rowView
						.findViewById(R.id.countryflag);
				rowView.setTag(holder);
			} else {
				holder = (ChangeCountryRowHolder) convertView.getTag();
			}

			holder.codeView.setText(countryCodes[position]);
			holder.nameView.setText(countryNames[position]);
			String instrname = countryNames[position];
			instrname = instrname.replace(" ", "_");
			String flagName = "fl_" + instrname;
			flagName = flagName.toLowerCase();
			holder.flagView.setImageResource(getResources().getIdentifier(
					flagName, "drawable", getPackageName()));

			rowView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedPosition = position;
					// Redraw happens first so the check mark moves to the tapped row, which stays
					// visible while Regions is open.
					notifyDataSetChanged();
					currentCountryCode = countryCodes[selectedPosition];
					selectedCountryHex = countryHexCodes[position];
					// trim() allows surrounding whitespace in the resource value before comparing.
					if (selectedCountryHex.trim().equals("0F")) {
						Intent intent = new Intent(ChangeCountry.this,
								Regions.class);
						startActivityForResult(intent, 101);
					}

					else {
						selectedCountryHex = "";
						// The chosen code goes back under "country".
						launchIntent.putExtra("country",
								countryCodes[selectedPosition]);
						setResult(Activity.RESULT_OK, launchIntent);
						finish();
					}
				
				}
			});

			// Without a change_country extra (the hubs start it so) no row is checked.
			if (selectedPosition != position
					&& !countryCodes[position]
							.equalsIgnoreCase(currentCountryCode))
				holder.checkView.setVisibility(View.GONE);
			else
				holder.checkView.setVisibility(View.VISIBLE);

			return rowView;
		}
	}

	/**
	 * Caches the four child views of one row in its tag.
	 */
	private static class ChangeCountryRowHolder {
		public TextView codeView;
		public TextView nameView;
		public ImageView checkView;
		public ImageView flagView;
	}

	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		de.solraria.util.DtcoUtils.applySystemLanguage(this);

		setContentView(R.layout.begin_country_list);

		Button backButton = (Button) findViewById(R.id.back_Button_begcountry);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		countryNames = this.getResources().getStringArray(R.array.countries);

		countryHexCodes = this.getResources().getStringArray(
				R.array.countries_hex);

		countryCodes = this.getResources().getStringArray(R.array.country_code);

		TextView headerView = (TextView) findViewById(R.id.begcountry_head);

		ChangeCountryListAdapter countryAdapter = new ChangeCountryListAdapter(
				this);
		ListView commandListView = (ListView) findViewById(R.id.begcountry_command_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		commandListView.setAdapter(countryAdapter);
		launchIntent = getIntent();
		// Null when the extra is absent.
		currentCountryCode = launchIntent.getStringExtra("change_country");
		// Only the presence of from_set_activity counts, not its value; it picks the change header
		// over the begin header.
		boolean checkFlow = launchIntent.getStringExtra("from_set_activity") != null;
		String strtCountry = checkFlow ? getResources().getString(
				R.string.change_begin_country) : getResources().getString(
				R.string.begin_country);
		headerView.setText(strtCountry);
		selectionDone = false;
		// Custom action bar
		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}

		Button editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();

			}
		});

		ImageView backImageButton = (ImageView) findViewById(R.id.back_button_custom);
		backImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		smartLinkIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		final TextView customHeadView = (TextView) findViewById(R.id.head_custom);
		customHeadView.setText(strtCountry);
		customHeadView.setSelected(true);
		smartLinkIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(
						ChangeCountry.this,
						getResources().getString(R.string.lastupdatedon)
								+ "  "
								+ prefs.getString("connectionestablished", ""),
						Toast.LENGTH_LONG).show();

			}
		});
		boolean str = Preferences.getBoolean2(this, "is dtco connected");
		updateSmartLinkIcon(str);
		setLayoutVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Region results carry resultCode 101; the answer is a new intent with the fixed country
		// "ES" and the region code under selected_reigon.
		if (resultCode == 101) {
			String reigonID = data.getStringExtra("reigon_code");

			Intent intentResult = new Intent();
			intentResult.putExtra("country", "ES");
			intentResult.putExtra("selected_reigon", reigonID);
			setResult(Activity.RESULT_OK, intentResult);
			finish();

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		
		// Refreshes on each resume because the stored flag may change while another screen is in
		// front.
		updateSmartLinkIcon(de.solraria.util.Preferences.getBoolean2(this, "is dtco connected"));
		
		super.onResume();

	}
	
	
	/**
	 * Reapplies the system language when a view is clicked.
	 */
	public void onClick(View v) {
		de.solraria.util.DtcoUtils.applySystemLanguage(this);
	}

}
