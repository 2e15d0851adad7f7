/*
 * Shows the list of country names from a string-array resource under a custom title bar, with an
 * icon for the device link's state. When a child activity returns result code 101, it finishes and
 * gives its caller RESULT_OK with country "0F" and the region code it received. EjectCard starts
 * it with request 101 and reads those two extras back. The link icon is set from a stored flag in
 * onCreate and again in every onResume.
 */
package de.solraria.hmi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.solraria.adapter.CountryListAdapter;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

public class ChangeEndCountry extends Activity {
	/**
	 * Filled in onCreate from the countries_hex and country_code array resources.
	 */
	public String[] countryHexCodes, countryCodes;
	public String countryName;
	private SharedPreferences preferences;
	private ImageView smartLinkStatusView;

	/**
	 * Posts to the UI thread, so it may be called from any thread. The null check covers calls
	 * made before onCreate has looked up the icon view.
	 */
	private void setSmartLinkStatusIcon(final boolean isConnected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (smartLinkStatusView != null) {
					if (isConnected) {
						smartLinkStatusView.setImageResource(R.drawable.smartlink_online_small);
					} else {
						smartLinkStatusView.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	/**
	 * Requires the current layout to contain a lenierlayout view, because findViewById returns
	 * null otherwise.
	 */
	public void setLenierLayoutVisibility(int visibility) {
		View lay = findViewById(R.id.lenierlayout);
		lay.setVisibility(visibility);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the result code is checked, not requestCode, and data must be non-null here. The
		// country is fixed to "0F" because EjectCard keeps the region only when the country equals
		// "0F".
		if (resultCode == 101) {
			String reigon_code = data.getStringExtra("reigon_code");
			Intent i = new Intent();
			i.putExtra("selected_country", "0F");
			i.putExtra("selected_reigon", reigon_code);
			setResult(RESULT_OK, i);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void onClick(View view) {
		DtcoUtils.applySystemLanguage(ChangeEndCountry.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean custom_layout = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		DtcoUtils.applySystemLanguage(ChangeEndCountry.this);
		setContentView(R.layout.begin_country_list);
		final Button backButton = (Button) findViewById(R.id.back_Button_begcountry);

		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();

			}

		});

		final String[] countries = getResources().getStringArray(R.array.countries);
		countryHexCodes = getResources().getStringArray(R.array.countries_hex);
		countryCodes = getResources().getStringArray(R.array.country_code);

		// Only the display names go to the adapter.
		CountryListAdapter countryListAdapter = new CountryListAdapter(this, countries);

		final ListView lv = (ListView) findViewById(R.id.begcountry_command_list);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		lv.setAdapter(countryListAdapter);

		final Intent intent = getIntent();
		// EjectCard puts its current country hex code under this key.
		countryName = intent.getStringExtra("countryName");

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		setLenierLayoutVisibility(android.view.View.GONE);

		if (custom_layout != false) {
			// After this call, edit_button_custom, back_button_custom, smartlinkstatus_new_custom
			// and head_custom are looked up in custom_top_bar. If the feature was refused, those
			// lookups find nothing.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);

		}

		final Button btneditMenu = (Button) this.findViewById(R.id.edit_button_custom);
		btneditMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		final ImageView backButtonCustom = (ImageView) this.findViewById(R.id.back_button_custom);
		backButtonCustom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		smartLinkStatusView = (ImageView) this.findViewById(R.id.smartlinkstatus_new_custom);

		final TextView head = (TextView) this.findViewById(R.id.head_custom);
		head.setSelected(true);
		head.setText(this.getResources().getString(R.string.change_end_country));

		smartLinkStatusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The time text comes from the "connectionestablished" preference, which is empty
				// if that was never stored.
				Toast.makeText(ChangeEndCountry.this,
						ChangeEndCountry.this.getResources().getString(R.string.lastupdatedon) + "  "
								+ preferences.getString("connectionestablished", ""), Toast.LENGTH_LONG).show();
			}
		});

		// Reads the flag that EjectCard.onClosed sets to false.
		boolean dtcoConnected = Preferences.getBoolean2(ChangeEndCountry.this, "is dtco connected");
		setSmartLinkStatusIcon(dtcoConnected);
		setLenierLayoutVisibility(android.view.View.GONE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		DtcoUtils.applySystemLanguage(ChangeEndCountry.this);

		SharedPreferences.Editor editor = preferences.edit();
		// Written again on every resume. commit writes synchronously before the status icon is
		// refreshed.
		editor.putString("SplashScreenStatus", "true");
		editor.commit();
		boolean dtcoConnected = Preferences.getBoolean2(ChangeEndCountry.this, "is dtco connected");
		setSmartLinkStatusIcon(dtcoConnected);

		super.onResume();
	}

}
