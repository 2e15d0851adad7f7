package de.solraria.DTCO_3_DOT_0;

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

import de.solraria.DTCO_3_DOT_0.adapter.CountryListAdapter;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

/**
 * ChangeEndCountry_3_Dot_0.java
 *
 * This Activity displays list of country names.
 * 
 * 
 */
public class ChangeEndCountry_3_Dot_0 extends Activity {

	/**
	 * Country name passed in by the starting activity
	 * 
	 */
	public String countryName;

	/**
	 * List of String for storing HexCodes for the countries
	 * 
	 */
	public String [] countryHexCodes;

	/**
	 * List of String for storing Country Codes for the countries
	 * 
	 */
	public String [] countryCodes;

	/**
	 * Default shared preferences of the application
	 * 
	 */
	private SharedPreferences preferences;
	
	/**
	 * It is used to update Smart Link status image, wheather it is red or green
	 * 
	 */
	private ImageView smartLinkStatusImage;
	
	/**
	 * <p>
	 * Hide a lenier layout becuase it has list of options which comes when click on settings
	 * button. It is only need to custom menu, not for this screen.
	 * </p>
	 * 
	 * @param visible : navigation bar visibility
	 */
	private void setLenierLayoutVisibility(int visible) {
		findViewById(R.id.lenierlayout).setVisibility(visible);
	}

	/**
	 * Sets the SmartLink status icon on the UI thread.
	 * 
	 * @param online : true shows the online icon, false the offline icon
	 */
	private void setSmartLinkStatusImage(final boolean online) {
		// The icon can be updated from any thread, because the change is always posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// This check covers a call that arrives before the status view has been looked up.
				if (smartLinkStatusImage != null) {
					if (online) {
						smartLinkStatusImage
								.setImageResource(R.drawable.smartlink_online_small);
					} else {
						smartLinkStatusImage
								.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 101 from a child screen is handled, and its Intent is read without a
		// null check. The extra keys keep the "reigon" spelling, so the sending and receiving
		// screens must use exactly the same strings.
		if(resultCode==101){
			String str=data.getStringExtra("reigon_code");
			/*
			 * Return the region code together with the country code 0F
			 */
			Intent intent=new Intent();
			// The country code is always "0F" on this path; only the region varies.
			intent.putExtra("selected_country", "0F");
			intent.putExtra("selected_reigon", str);
			setResult(RESULT_OK,intent);
			finish();
		}
		// The superclass call runs even after finish(), so result handling and the default
		// behaviour both take place.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * <p>
	 * Click handler; re-applies the application language.
	 * </p>
	 * 
	 * @param v
	 */
	public void onClick(View v) {
		
		DtcoUtils.applySystemLanguage(this);
	}

	/**
	 * This function will show screen containing list of Country names.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or it throws. Its return value
		// decides whether the custom title bar is installed further down.
		boolean result = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		DtcoUtils.applySystemLanguage(this);
/**
 * resource identifier of the layout for the begin country
 */
		setContentView(R.layout.begin_country_list);
		Button back_Button_begcountry = (Button) findViewById(R.id.back_Button_begcountry);
		back_Button_begcountry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		String[] countries = getResources().getStringArray(R.array.countries);
		countryHexCodes = getResources()
				.getStringArray(R.array.countries_hex);
		countryCodes = getResources().getStringArray(R.array.country_code);
		/** adapter will store all the countries **/
		CountryListAdapter adapter = new CountryListAdapter(this,
				countries);
		ListView begCommandList = (ListView) findViewById(R.id.begcountry_command_list);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		begCommandList.setAdapter(adapter);
		/**
		 * Getting the countryname from previous activity
		 */
		countryName = getIntent().getStringExtra("countryName");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setLenierLayoutVisibility(View.GONE);

		// setFeatureInt is only valid when the custom title feature was granted, and it must come
		// after setContentView.
		if (result) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}
		/* EditButton (Setting button) OnClick functionality */
		Button editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				openOptionsMenu();
			}
		});

		/* Back Button OnClick functionality */
		ImageView backButton = (ImageView) findViewById(R.id.back_button_custom);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				finish();
			}
		});
		smartLinkStatusImage = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		/* To display Title */
		TextView head_text = (TextView) findViewById(R.id.head_custom);
		head_text.setSelected(true);
		head_text.setText(getResources().getString(
				R.string.change_end_country));
		smartLinkStatusImage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// If "connectionestablished" was never stored, the toast shows only the label
				// followed by two spaces.
				Toast.makeText(
						ChangeEndCountry_3_Dot_0.this,
						getResources().getString(R.string.lastupdatedon)
								+ "  "
								+ preferences.getString(
										"connectionestablished", ""),
						Toast.LENGTH_LONG).show();
			}
		});

		boolean mDtcoConnected = Preferences.getBoolean2(this,
				"is dtco connected");
		setSmartLinkStatusImage(mDtcoConnected);

		setLenierLayoutVisibility(View.GONE);
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
	
		DtcoUtils.applySystemLanguage(this);
		// The splash flag is written on every resume. commit() writes synchronously on the UI
		// thread.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("SplashScreenStatus", "true");
		editor.commit();
		// The link status is read again here so the icon reflects changes made while another
		// screen was in front.
		boolean mDtcoConnected = Preferences.getBoolean2(this,
				"is dtco connected");
		setSmartLinkStatusImage(mDtcoConnected);
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {

		super.onStart();
	}
	
}
