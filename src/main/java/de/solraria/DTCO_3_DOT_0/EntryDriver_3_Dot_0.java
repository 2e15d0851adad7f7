/*
 * Shows a two-item list, begin country and end country, through CountryMarkerAdapter and opens the
 * matching screen when an item is tapped. This activity is the adapter's MarkerItemListener, so
 * taps arrive in onItemClick. The end-country screen opens only when a card slot is stored in
 * preferences; otherwise a message dialog is shown instead. onCreate requests the custom title
 * feature before setContentView, as Android requires, and installs the custom top bar only if that
 * request succeeded.
 */
package de.solraria.DTCO_3_DOT_0;

import android.content.Intent;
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

import de.solraria.DTCO_3_DOT_0.adapter.CountryMarkerAdapter;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.main.activity.R;
import de.solraria.model.NameValue;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.util.ArrayList;

public class EntryDriver_3_Dot_0 extends FragmentActivity implements CountryMarkerAdapter.MarkerItemListener {

	// EntryDriver Related Views
	private ListView commandList = null;
	private CountryMarkerAdapter adapter = null;
	private ArrayList<NameValue> items = null;
	/**
	 * Loaded from the "card_slot" preference in onCreate. An empty value blocks the end-country
	 * entry.
	 */
	private String cardSlot = "";
	private SharedPreferences prefs;
	private ImageView statusIcon;



	/**
	 * Keys "1" and "2" line up with adapter positions 0 and 1 in onItemClick. The bundle argument
	 * is not read.
	 */
	private void loadItems(Bundle savedInstanceState) {
		NameValue item = null;

				item = new NameValue();
				item.setKey(String.valueOf(1));
				item.setValue(getString(R.string.begin_country));
				this.items.add(item);
				item = new NameValue();
				item.setKey(String.valueOf(2));
				item.setValue(getString(R.string.end_country));
				this.items.add(item);


	}
	
	
	private void updateStatusIcon(boolean smartLinkStatus) {
		final boolean statusOnline = smartLinkStatus;
		runOnUiThread(new Runnable() {
			public void run() {

				if (statusIcon != null) {
					if (statusOnline) {
						statusIcon.setImageResource(R.drawable.smartlink_online_small);
					} else {
						statusIcon.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	private void showToast(final String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Called with View.GONE from onCreate to hide that layout.
	 */
	private void setLayoutVisibility(final int visibility) {

		findViewById(R.id.lenierlayout).setVisibility(visibility);

	}

	private void bindAdapter() {
		this.adapter.setItems(this.items);
		this.commandList.setAdapter(this.adapter);
	}

	public void showDialog(final String message) {

		// The lookup by tag keeps a second dialog from being stacked while one is already showing.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev == null) {

			DtcoMessageDialog newFragment = DtcoMessageDialog.newInstance(message);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}

	
	/**
	 * Only reapplies the system language.
	 */
	public void onClick(View v) {

		DtcoUtils.applySystemLanguage(this);

	}

	
	@Override
	public void onItemClick(final int position) {

		Intent intent = null;
		// Position 0 opens BeginCountry_3_dot_0. Position 1 needs a stored card slot. Any other
		// position leaves intent null, so nothing starts.
		switch (position) {

		case 0:
			intent = new Intent(this, BeginCountry_3_dot_0.class);
			break;
		case 1:
			if (cardSlot.equals("")) {
				showDialog(getResources()
						.getString(R.string.hmi_unmapped));
				return;
			} else {
				intent = new Intent(this, EndCountry_3_Dot_0.class);
			}
			break;
		}
		if (intent != null) {
			this.startActivity(intent);
		}
	}

	public void dismissDialog() {

		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {

			// The cast relies on "dialog" being used only for DtcoMessageDialog, as in
			// showDialog.
			DtcoMessageDialog df = (DtcoMessageDialog) prev;
			df.dismiss();
		}

	}

	public void onBackPressed() {

		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView. Its result decides whether the custom top bar is
		// installed further down.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		DtcoUtils.applySystemLanguage(this);

		setContentView(R.layout.entry_driver_screen);

		this.adapter = new CountryMarkerAdapter(this, this);

		this.commandList = (ListView) this.findViewById(R.id.entrydr_command_list);
		this.items = new ArrayList<NameValue>();

		Button backButton = (Button) findViewById(R.id.back_Button_entrydr);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				finish();

			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		this.loadItems(savedInstanceState);
		this.bindAdapter();

		// Read after the list is bound but before any tap can reach onItemClick.
		cardSlot = Preferences.getString2(this,"card_slot");


		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}

		Button editbutton = (Button) findViewById(R.id.edit_button_custom);
		editbutton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {

				openOptionsMenu();

			}
		});

		ImageView backbutton = (ImageView) findViewById(R.id.back_button_custom);
		backbutton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				finish();

			}
		});

		statusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);

		TextView title = (TextView) findViewById(R.id.head_custom);
		title.setText(getResources().getString(R.string.entry_driver));
		title.setSelected(true);

		statusIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				
				showToast(getResources().getString(R.string.lastupdatedon)+"  "+ prefs.getString("connectionestablished", ""));
			}
		});
		
		this.setLayoutVisibility(View.GONE);
		
		updateStatusIcon(Preferences.getBoolean2(this,
				"is dtco connected"));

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
