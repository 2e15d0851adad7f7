/*
 * Shows a settings screen with a list of country names under a custom top bar. onCreate loads
 * three string arrays from resources, passes only the names to StartEndCountryAdapter, and reads
 * the stored "end_country" value into a static field. The top bar's status icon is set from the
 * stored "is dtco connected" flag, and tapping the icon shows a toast with the stored
 * "connectionestablished" text. The static countryEdited flag is cleared on every create. The back
 * button, the back image and a result code of 101 from a started activity each close the screen.
 */
package de.solraria.settings;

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

import de.solraria.adapter.StartEndCountryAdapter;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

public class SettingsStartEndCountry extends Activity {
	private StartEndCountryAdapter countryAdapter = null;
	private ListView countryList;
	/**
	 * Filled from resources in onCreate; of these three arrays, only countryNames is handed to the
	 * adapter in this class.
	 */
	public String[] countryCodes;
	public String[] countryHexCodes;
	public String[] countryNames;
	SharedPreferences prefs;
	private Button backButton, editButton;
	private ImageView backImage;
	private ImageView statusImageNew;
	private TextView head, title;
	/**
	 * Static, so it outlives this activity instance; onCreate sets it back to false every time the
	 * screen is built.
	 */
	public static boolean countryEdited;
	/**
	 * Static copy of the stored "end_country" preference, read again on every onCreate.
	 */
	private static String endCountry = "";

	/**
	 * onCreate passes View.GONE here, which hides the lenierlayout view and also frees its space
	 * in the layout.
	 */
	public void setLayoutVisibility(int visibility) {
		findViewById(R.id.lenierlayout).setVisibility(visibility);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		// A result code of 101 from any activity started here closes this screen too; every other
		// code, RESULT_OK and RESULT_CANCELED included, leaves it open.
		switch (resultCode) {
		case 101:
			this.finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * Only re-applies the system language to this activity; it does not change the list or any
	 * stored value.
	 */
	public void onClick(View v) {
		DtcoUtils.applySystemLanguage(this);

	}

	/**
	 * Safe to call from a worker thread because the image change is posted to the UI thread; the
	 * null check skips the update when the status view has not been looked up yet.
	 */
	private void updateSmartlinkIcon(final boolean isDtcoConnected) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (statusImageNew != null) {
					if (true == isDtcoConnected) {
						statusImageNew.setImageResource(R.drawable.smartlink_online_small);
					} else {
						statusImageNew.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DtcoUtils.applySystemLanguage(this);
		// requestWindowFeature has to run before setContentView, and its return value decides
		// below whether the custom top bar layout is installed.
		boolean isFeatureRequested = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.begin_country_list);

		backButton = (Button) findViewById(R.id.back_Button_begcountry);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		countryNames = getResources().getStringArray(R.array.countries);
		countryHexCodes = getResources().getStringArray(R.array.countries_hex);
		countryCodes = getResources().getStringArray(R.array.country_code);
		title = (TextView) findViewById(R.id.begcountry_head);
		countryAdapter = new StartEndCountryAdapter(this, countryNames);
		countryList = (ListView) findViewById(R.id.begcountry_command_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		countryList.setAdapter(countryAdapter);
		endCountry = Preferences.getString2(this,
				"end_country");
		title.setText(getResources().getString(R.string.start_end_country));
		setLayoutVisibility(View.GONE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Installs custom_top_bar as the title. The edit, back and status views looked up after
		// this live in that bar, so those lookups have to stay below this call.
		if (isFeatureRequested) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}

		editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		backImage = (ImageView) findViewById(R.id.back_button_custom);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		statusImageNew = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		head = (TextView) findViewById(R.id.head_custom);
		head.setSelected(true);

		head.setText(getResources().getString(R.string.start_end_country));
		statusImageNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is the last-updated label, two spaces, then the stored
				// "connectionestablished" value, or nothing if none is stored; duration 1 is
				// Toast.LENGTH_LONG.
				Toast.makeText(
						SettingsStartEndCountry.this,
						getResources().getString(R.string.lastupdatedon)
								+ "  "
								+ prefs.getString("connectionestablished", ""), 1).show();
			}
		});
		// The key contains spaces and must match, character for character, the key under which the
		// flag is stored.
		boolean isDtcoConnected = Preferences.getBoolean2(this,
				"is dtco connected");
		updateSmartlinkIcon(isDtcoConnected);
		countryEdited = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
