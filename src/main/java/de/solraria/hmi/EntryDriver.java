/*
 * Shows a two-row menu, begin country and end country, through an EntryCountryAdapter, and sets up
 * the custom title bar, the back buttons and the SmartLink status icon. onCreate builds the
 * NameValue list, attaches it to the ListView, reads the card slot from preferences, and sets the
 * status icon from the stored connection flag. It opens no device session.
 */
package de.solraria.hmi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.adapter.EntryCountryAdapter;
import de.solraria.model.NameValue;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.LocationTracker;
import de.solraria.util.Preferences;

import java.util.ArrayList;

public class EntryDriver extends FragmentActivity {
	private Button editButton;
	private ImageView customBackButton;
	private TextView headTitle;
	private LocationTracker dtcoHelper;
	/**
	 * Public field filled in onCreate from the "card_slot" preference.
	 */
	public String cardSlot="";
	private Button backButton;
	private ListView entryList;
	private EntryCountryAdapter entryAdapter = null;
	private ArrayList<NameValue> entries = null;
	private ImageView statusIcon;
	/**
	 * Static flag, reset to false on every onCreate.
	 */
	public static boolean reloadNeeded = false;
	SharedPreferences prefs;

	protected void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	public void setLayoutVisibility(int ui) {
		View layout = findViewById(R.id.lenierlayout);
		layout.setVisibility(ui);
	}

	/**
	 * Show dialog fragment with given message
	 */
	public void showDialog(String message) {
		// Only one dialog tagged "dialog" shows at a time; a message that arrives while one is
		// open is dropped.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev == null) {
			DtcoMessageDialog.newInstance(message).show(getSupportFragmentManager(),
					"dialog");
		}
	}
	/**
	 * Dismisses the tagged dialog if present, but unlike EndCountry.closeDialog leaves the
	 * activity open.
	 */
	public void dismissDialog() {
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			DtcoMessageDialog dialog = (DtcoMessageDialog) prev;
			dialog.dismiss();
		}
	}
	/**
	 * Initialise entry driver list items
	 */
	private void populateEntries(final Bundle savedInstanceState) {
		// The row keys are the strings "1" and "2", and the values are localized labels; entries
		// must already be created, which onCreate does before calling this.
		NameValue beginCountry = new NameValue();
		beginCountry.setKey(String.valueOf(1));
		beginCountry.setValue(getString(R.string.begin_country));
		entries.add(beginCountry);

		NameValue endCountry = new NameValue();
		endCountry.setKey(String.valueOf(2));
		endCountry.setValue(getString(R.string.end_country));
		entries.add(endCountry);
	}

	private void refreshList() {
		// Hands the list to the adapter before attaching the adapter to the ListView.
		entryAdapter.setEntries(entries);
		entryList.setAdapter(entryAdapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void onClick(View view) {

		DtcoUtils.applySystemLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView; the custom title layout is
		// applied later with setFeatureInt, and only if the feature was granted.
		boolean customTitleWindow = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		DtcoUtils.applySystemLanguage(this);
		setContentView(R.layout.entry_driver_screen);
		entryAdapter = new EntryCountryAdapter(this);
		entryList = (ListView) findViewById(R.id.entrydr_command_list);
		entries = new ArrayList<NameValue>();
		backButton = (Button)findViewById(R.id.back_Button_entrydr);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Cleared on each creation of this screen.
		reloadNeeded = false;
		dtcoHelper = LocationTracker.getInstance(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Has to come after the adapter, list view and entries list are created above, because
		// both calls use them.
		populateEntries(savedInstanceState);
		refreshList();
		cardSlot=Preferences.getString2(this,"card_slot");
		
		if (customTitleWindow) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}
		editButton = (Button) findViewById(R.id.edit_button_custom);
		OnClickListener editClicklistener = new OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		};
		editButton.setOnClickListener(editClicklistener);

		customBackButton = (ImageView) findViewById(R.id.back_button_custom);
		customBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		statusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		headTitle = (TextView) findViewById(R.id.head_custom);
		headTitle.setText(getResources().getString(R.string.entry_driver));
		headTitle.setSelected(true);
		statusIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showToast(getResources().getString(R.string.lastupdatedon) + "  "
						+ prefs.getString("connectionestablished", ""));
			}
		});
		setLayoutVisibility(View.GONE);
		// The status icon reflects the stored flag once, at creation; onResume here does not
		// refresh it.
		boolean isConnected = Preferences.getBoolean2(this, "is dtco connected");
		updateStatusIcon(isConnected);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	private void updateStatusIcon(final boolean flag) {
		// Posts to the UI thread; the null check skips the update when the icon view is not set.
		runOnUiThread(new Runnable() {
			public void run() {
			
				if (statusIcon != null) {
					statusIcon
					.setImageResource(true == flag ? R.drawable.smartlink_online_small
							: R.drawable.smartlink_offline_small);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
