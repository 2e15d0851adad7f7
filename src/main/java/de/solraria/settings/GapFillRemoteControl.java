/*
 * Lets the user turn the gap-fill remote control setting on or off with a switch that stores 1 or
 * 0 under gapFillRemoteControlKey. onCreate sets up the custom top bar with a back button, a title
 * and a SmartLink status icon. It then sets the switch from the stored value and only afterwards
 * attaches the listener, so each later toggle writes the preference at once.
 */
package de.solraria.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.switchbutton.SwitchButton;

import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.Preferences;

public class GapFillRemoteControl extends FragmentActivity implements CompoundButton.OnCheckedChangeListener {
	private SwitchButton remoteControlSwitch;
	private ImageView    smartLinkStatusImage;
	private ImageView    backButton;
	private TextView     headTextView;

	private SharedPreferences preferences;

	/**
	 * @param flag Status of DTCO device
	 */

	private void setSmartLinkIcon(boolean flag) {
		final boolean flag1 = flag;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The posted change does nothing while the icon view has not been found.
				if(smartLinkStatusImage != null){
					if (true == flag1) {
						smartLinkStatusImage.setImageResource(R.drawable.smartlink_online_small);
					} else {
						smartLinkStatusImage.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Feature id 7 is the value of Window.FEATURE_CUSTOM_TITLE; it must be requested before
		// setContentView, and its layout is set only if the request is granted.
		boolean flag = requestWindowFeature(7);
		setContentView(R.layout.gapfillscreen);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (flag) {
			getWindow().setFeatureInt(7, R.layout.custom_top_bar);
		}

		smartLinkStatusImage    = (ImageView)findViewById(R.id.smartlinkstatus_new_custom);    
		backButton              = (ImageView)findViewById(R.id.back_button_custom);   
		headTextView            = (TextView)findViewById(R.id.head_custom);
		remoteControlSwitch     = (SwitchButton) findViewById(R.id.sb_ios);   

		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				GapFillRemoteControl.this.finish();
			}
		});

		headTextView.setSelected(true);
		headTextView.setText(getResources().getString(R.string.remotecontrol));
		smartLinkStatusImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Shows the stored time of the last established connection.
				Toast.makeText(
						GapFillRemoteControl.this,
						(CharSequence) (GapFillRemoteControl.this.getResources()
								.getString(R.string.lastupdatedon)
								+ "  " + preferences.getString("connectionestablished", "")), Toast.LENGTH_LONG)
								.show();
			}
		});


		// Only a stored value of 1 checks the switch; any other value leaves it off.
		if (1 == Preferences.getIntOrOne(GapFillRemoteControl.this, MessagingConstants.SettingKeys.gapFillRemoteControlKey))
			remoteControlSwitch.setChecked(true);
		else
			remoteControlSwitch.setChecked(false);


		// Attached after the switch is set, so the initial setChecked does not write the
		// preference back.
		remoteControlSwitch.setOnCheckedChangeListener(this);

		// The icon is set once here from the stored connected flag.
		setSmartLinkIcon(Preferences.getBoolean2(this, "is dtco connected"));

	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Writes 1 for on and 0 for off, the values onCreate reads back.
		if(isChecked){
			Preferences.putInt(GapFillRemoteControl.this, MessagingConstants.SettingKeys.gapFillRemoteControlKey, 1);
		}else{
			Preferences.putInt(GapFillRemoteControl.this, MessagingConstants.SettingKeys.gapFillRemoteControlKey, 0);
		}
	}
}
