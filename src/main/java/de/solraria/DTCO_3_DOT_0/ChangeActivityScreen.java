/*
 * Lets the driver pick rest, work or available on screen, sends the choice to the paired device
 * over a SmartLink session, and reports the device's answers. onStart decrypts the stored device
 * address and pin and binds SmartLinkService; serviceConnection then opens a DeviceSession, keeps
 * it in callback and registers this activity as its listener. Button presses set activityState,
 * and the set-activity button starts the exchange. Each reply arrives in onPacket, which either
 * sends the next command or shows a dialog or toast on the UI thread. onStop removes the listener
 * and unbinds, so each visible period gets its own session.
 */
package de.solraria.DTCO_3_DOT_0;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

public class ChangeActivityScreen extends Activity implements View.OnClickListener, SessionListener, Notifier.MessageListener
{

	/**
	 * Rest, work and available select the activity; setActivity starts the exchange, while
	 * backToMain and cancelButton only close the screen.
	 */
	private Button rest, work, available, backToMain, setActivity, cancelButton;

	private SharedPreferences sp;

	/**
	 * Read once in onCreate from the flag that onDisconnected clears; it only chooses the initial
	 * status icon.
	 */
	private boolean isConnected;

	// Status image

	private ImageView connectionImage;

	// This variable stores the data received from card

	private String cardData;


	/**
	 * Code placed at the end of each command. The default equals restActivity, so rest is the
	 * choice until a button or the DrivingState extra changes it.
	 */
	private String activityState = "00"; // To set the activity state

	/**
	 * Set to "00" in onCreate; it comes just before activityState in every command built in
	 * onPacket.
	 */
	private String sessionPrefix = null;

	private String deviceAddress = null;

	private String pin = null;


	/**
	 * Open device session. It is null until onServiceConnected and again after onStop or
	 * onServiceDisconnected, so every send first checks it.
	 */
	private DeviceSession callback = null;
	/**
	 * True only after bindService was actually called, so onStop unbinds only a connection that
	 * exists.
	 */
	private boolean serviceBound = false;


	private String restActivity = "00";

	private String workActivity = "02";

	private String availableActivity = "01";

	/**
	 * Shared singleton that also ChangeActivityService uses; it holds the session key checked
	 * against the vehicle serial and receives the serial from each matching packet.
	 */
	private SessionData sessionData;

	private SmartLinkService smartLinkService;


	/**
	 * Swaps the status icon between online and offline. The change is posted to the UI thread
	 * because session callbacks call it, and it does nothing before the view is found.
	 */
	private void updateMainActivityUI(final boolean isOnline)	{
		this.runOnUiThread(new Runnable()	{
			@Override
			public void run()	{

				if(connectionImage != null)
				{
					if(isOnline)	{
						connectionImage.setImageResource(R.drawable.smartlink_online_small);

					}
					else	{
						connectionImage.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}


	/**
	 * Shows a title-less dialog with the given message. Its only button closes both the dialog and
	 * this screen, so every error path in onPacket ends the activity once the driver acknowledges
	 * it.
	 */
	public void showDialog(Context instance, String mssgStr)
	{
		final Dialog dialog = new Dialog(instance);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm_hmi_dialog);

		Button cancel = (Button) dialog.findViewById(R.id.buton_cancel);

		TextView text = (TextView) dialog.findViewById(R.id.message);
		text.setText(mssgStr);

		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();

				finish();

			}
		});

		// Any exception from show(), such as when the window is already going away, is swallowed
		// and the dialog simply does not appear.
		try
		{
			dialog.show();
		}
		catch (Exception e)
		{

		}
	}


	/**
	 * Connect and status events are not used here; the exchange starts only from the set-activity
	 * button.
	 */
	@Override
	public void onConnected(DeviceSession arg0) {

	}

	@Override
	public void onStatus(DeviceSession arg0, int arg1) {

	}

	@Override
	public void onError(DeviceSession arg0, SmartLinkError arg1) {

	}

	/**
	 * Handles each reply from the device. The hex form loses its first ten and last two digits, so
	 * a 30-digit packet leaves 18 digits to inspect, and a packet under 12 digits makes substring
	 * throw. Each branch either answers the device through callback or gives feedback through
	 * runOnUiThread, so this callback does not need to run on the main thread.
	 */
	@Override
	public void onPacket(DeviceSession arg0, Packet responsePacket) {

		this.cardData = responsePacket.toHexString();
		this.cardData = cardData.substring(10, cardData.length() -2);


		// With no card present, the not-present dialog is shown and the screen closes when it is
		// dismissed.
		if (this.cardData.equalsIgnoreCase(""))
		{
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showDialog(
							ChangeActivityScreen.this,
							(ChangeActivityScreen.this.getResources().getString(R.string.card_not_present)));

				}

			});
		}
		else if (this.cardData.contains(""))
		{
			/** Check if the vehicle serial matches the stored session key **/

			String vehicleSerial = this.cardData.substring(6, 42);
			// The 36 digits at positions 6 to 41 are stored as the vehicle serial before the
			// check, so sessionData holds the latest serial even when pairing fails. Data shorter
			// than 42 digits makes substring throw.
			this.sessionData.setVehicleSerial(vehicleSerial);

			// A reply goes out only when the serial matches the stored session key, ignoring case,
			// and a session is open; otherwise the not-paired dialog is shown.
			if(!vehicleSerial.equalsIgnoreCase(sessionData.getSessionKey()) || this.callback == null )	{

				this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showDialog(ChangeActivityScreen.this, (ChangeActivityScreen.this.getResources().getString(R.string.card_not_paired)));

					}
				});

			}
			else
			{
				this.callback.sendTagged(this.callback.write(BtUtils.hexToBytes("")), 2);

			}
		}
		else if (this.cardData.contains(""))
		{

			/** response code of the activity change **/

			String activity = this.cardData.substring(8, 10);

			// The two digits at positions 8 and 9 give the response code. Code "00" answers
			// straight back to the device when a session is open.
			if (activity.equals("00") && this.callback != null)
			{
				this.callback.sendTagged(this.callback.write(BtUtils.hexToBytes("")), 2);
			}
			else if (activity.equals("10") && this.callback != null){
				// While SessionTokenHolder's token is fresh for the current time, the command is
				// sessionPrefix followed by activityState, so with work chosen it ends in "0002",
				// and it is sent together with that token. A stale token writes to the device
				// again instead.
				if (SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())){
					String prepPin = "" + this.sessionPrefix + this.activityState;
					String currenttoken = SessionTokenHolder.getInstance().getToken();
					HmiCommandSender.sendWithOptionalChecksum(this, prepPin, true, currenttoken);
				}
				else
					this.callback.sendTagged(this.callback.write(new byte[]{}), 2);

			}
			else if (activity.equals("01"))
			{
				// Code "01" shows the confirm message, and closing it ends the screen.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showDialog(
								ChangeActivityScreen.this,
								getString(R.string.confirm_hmi_message));

					}

				});

			}
			else if (activity.equals("") || activity.equals("20") || (activity.equals("21")))
			{
				// Codes "20" and "21" show the session-rejected dialog.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showDialog(
								ChangeActivityScreen.this,
								(ChangeActivityScreen.this.getResources()
										.getString(R.string.session_rejected)));

					}
				});

			}
			else
			// for all other response codes
			{
				// Any response code not handled above shows the conditions dialog.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showDialog(
								ChangeActivityScreen.this,
								getString(R.string.conditions_not_Correct));

					}
				});
			}

		}
		else if (this.cardData.contains("") && this.callback != null)
		{
			// Uses the same token check as response code "10": a fresh token sends the selected
			// activity, and a stale one writes to the device again.
			if (SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())){
				String prepPin = "" + this.sessionPrefix + this.activityState;
				String currenttoken = SessionTokenHolder.getInstance()
						.getToken();
				HmiCommandSender.sendWithOptionalChecksum(this, prepPin, true, currenttoken);
			}
			else
				this.callback.sendTagged(this.callback.write(new byte[]{}), 2);
		}
		else if (this.cardData.contains(""))
		{
			// Here the received data itself is passed in the token position, with the flag false
			// instead of true.
			String prepPin = "" + this.sessionPrefix + this.activityState;
			HmiCommandSender.sendWithOptionalChecksum(this, prepPin, false, this.cardData);
		}
		else if (this.cardData.equalsIgnoreCase(""))
		{
			// The success path shows a long toast and closes the screen without a dialog.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(ChangeActivityScreen.this,
							ChangeActivityScreen.this.getResources().getString(R.string.activity_changed),
							Toast.LENGTH_LONG).show();
					finish();
				}
			});
		}
		else
		{
			// Any other reply shows a short failure toast and then the conditions dialog, which
			// closes the screen when dismissed.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(ChangeActivityScreen.this,
							getString(R.string.activity_not_changed),
							Toast.LENGTH_SHORT).show();
					showDialog(
							ChangeActivityScreen.this,
							getString(R.string.conditions_not_Correct));
				}
			});
		}
	}

	/**
	 * Relays a hex command from Notifier to the device; the command is dropped when no session is
	 * open.
	 */
	@Override
	public void onMessage(String command){
		if (this.callback != null)
			this.callback.sendTagged(this.callback.write(BtUtils.hexToBytes(command)), 2);
	}

	/**
	 * On timeout only the icon changes; the stored connection flag is left as it is.
	 */
	@Override
	public void onConnectionLost(DeviceSession arg0) {		// On timeout

		updateMainActivityUI(false);
		
	}

	/**
	 * Marks the link as down both for Home and in Preferences, so the next onCreate shows the
	 * offline icon.
	 */
	@Override
	public void onDisconnected(DeviceSession arg0) {

		updateMainActivityUI(false);
		Home.connectionState = 0; 

		Preferences.putBoolean(ChangeActivityScreen.this, "is dtco connected", false);
	}

	@Override
	public void onClosed(DeviceSession arg0) {

	}

	/**
	 * The three activity buttons store their code and move the blue highlight to themselves, then
	 * break to the shared padding line below. Every other button returns before reaching it.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		switch (id)
		{
		case R.id.rest:

			this.activityState = this.restActivity;
			this.rest.setBackgroundResource(R.drawable.blue_button_drawables);
			this.rest.setPadding(20, 20, 20, 20);
			this.work.setBackgroundResource(R.drawable.transparent_button_drawable);
			this.work.setPadding(20, 20, 20, 20);
			this.available.setBackgroundResource(R.drawable.transparent_button_drawable);
			break;

		case R.id.work:

			this.activityState = this.workActivity;
			this.rest.setBackgroundResource(R.drawable.transparent_button_drawable);
			this.rest.setPadding(20, 20, 20, 20);
			this.work.setBackgroundResource(R.drawable.blue_button_drawables);
			this.work.setPadding(20, 20, 20, 20);
			this.available.setBackgroundResource(R.drawable.transparent_button_drawable);
			break;

		case R.id.available:
			this.activityState = this.availableActivity;
			this.rest.setBackgroundResource(R.drawable.transparent_button_drawable);
			this.rest.setPadding(20, 20, 20, 20);
			this.work.setBackgroundResource(R.drawable.transparent_button_drawable);
			this.work.setPadding(20, 20, 20, 20);
			this.available.setBackgroundResource(R.drawable.blue_button_drawables);
			break;

		// Tapping the status icon shows the text stored under connectionestablished.
		case R.id.sl_on_off:

			Toast.makeText(this, this.sp.getString("connectionestablished", ""),
					Toast.LENGTH_LONG).show();

			return;

		// Starts the exchange with the device, and later steps continue in onPacket. Without an
		// open session the tap does nothing.
		case R.id.set_activity:

			if (this.callback != null)
			{
				this.callback.sendTagged(this.callback.write(new byte[]{}), 2);
			}

			return;

		case R.id.cancel_activity:
			finish();

			return;
		case R.id.back_Button:
			finish();
			return;

		default:
			return;

		}

		// Only the rest, work and available cases reach this line.
		this.available.setPadding(20, 20, 20, 20);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_activity);

		this.sessionData = SessionData.getInstance();


		/** Findiing activity related values **/

		this.rest = (Button) findViewById(R.id.rest);
		this.work = (Button) findViewById(R.id.work);
		this.available = (Button) findViewById(R.id.available);
		this.connectionImage = (ImageView) findViewById(R.id.sl_on_off);
		this.backToMain = (Button) findViewById(R.id.back_Button);
		this.setActivity = (Button)findViewById(R.id.set_activity);
		this.cancelButton = (Button)findViewById(R.id.cancel_activity);

		this.setActivity.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);

		this.connectionImage.setOnClickListener(this);
		this.rest.setOnClickListener(this);
		this.work.setOnClickListener(this);
		this.available.setOnClickListener(this);
		this.backToMain.setOnClickListener(this);
		this.sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Uses the flag that onDisconnected writes to choose the starting icon.
		this.isConnected = Preferences.getBoolean2(ChangeActivityScreen.this, "is dtco connected");

		if (this.isConnected)
		{
			this.connectionImage
					.setImageResource(R.drawable.smartlink_online_small);
		}
		else
		{
			this.connectionImage
			.setImageResource(R.drawable.smartlink_offline_small);
		}


		this.sessionPrefix = "00";

		Intent i = null;
		i = getIntent();
		// DrivingState chooses the preselected activity: 3 selects work, 4 selects available, and
		// any other value except 1 selects rest. When the extra is missing (-1) or is 1, the
		// layout stays as it is and activityState keeps its default rest code.
		int dState = i.getIntExtra("DrivingState", -1);

		if (dState != -1 && dState != 1)
		{
			if (dState == 3)
			{
				this.activityState = this.workActivity;

				this.rest.setBackgroundResource(R.drawable.transparent_button_drawable);
				this.rest.setPadding(20, 20, 20, 20);
				this.work.setBackgroundResource(R.drawable.blue_button_drawables);
				this.work.setPadding(20, 20, 20, 20);
				this.available.setBackgroundResource(R.drawable.transparent_button_drawable);
			}
			else if (dState == 4)
			{
				this.activityState = this.availableActivity;

				this.rest.setBackgroundResource(R.drawable.transparent_button_drawable);
				this.rest.setPadding(20, 20, 20, 20);
				this.work.setBackgroundResource(R.drawable.transparent_button_drawable);
				this.work.setPadding(20, 20, 20, 20);
				this.available.setBackgroundResource(R.drawable.blue_button_drawables);
			}
			else
			{
				/** Setting Default Activity to REST **/

				this.activityState = this.restActivity;

				this.rest.setBackgroundResource(R.drawable.blue_button_drawables);
				this.rest.setPadding(20, 20, 20, 20);
				this.work.setBackgroundResource(R.drawable.transparent_button_drawable);
				this.work.setPadding(20, 20, 20, 20);
				this.available.setBackgroundResource(R.drawable.transparent_button_drawable);
			}

			// Applied in all three preselect cases, matching the padding onClick sets.
			this.available.setPadding(20, 20, 20, 20);

		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		// Binds only when no session is held. The address and pin are read from Preferences and
		// decrypted with the device id, and binding happens only when both are non-null. Any
		// failure is printed and leaves the screen without a session, so sends are skipped.
		if (this.callback == null)
		{
			/** Checking if device is paired **/

			try
			{
				this.deviceAddress=	AesCipher.decrypt(DtcoUtils.getDeviceId(ChangeActivityScreen.this), Preferences.getString2(ChangeActivityScreen.this, "device address"));
				this.pin=	AesCipher.decrypt(DtcoUtils.getDeviceId(ChangeActivityScreen.this), Preferences.getString2(ChangeActivityScreen.this, "pin"));

				if(null!=this.deviceAddress && null!=this.pin){
					BtUtils.writeLog("SERVICE BINDING - ChangeActivity -> onStart ", "binder.txt");
					bindService(new Intent(ChangeActivityScreen.this, SmartLinkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
					// Recorded so that onStop unbinds only what was bound here.
					serviceBound = true;
				}

			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
			}

		}
		super.onStart();

	}

	@Override
	protected void onStop(){
		try{
			if(serviceBound){
				BtUtils.writeLog("UNBINDING Service - ChangeActivityScreen -" + BtUtils.getTimestamp(), "binder.txt");
				// The listener is removed before unbinding so no reply reaches a stopped screen.
				// Clearing callback and smartLinkService then lets the next onStart bind again.
				if(this.callback!=null) this.callback.removeListener(this);
				serviceBound = false;
				unbindService(serviceConnection);
				this.callback = null;
				this.smartLinkService = null;
			}
		}
		catch (Exception e){
			// Any exception during unbinding is logged to binder.txt and otherwise ignored.
			BtUtils.writeLog("UNBINDING Service - ChangeActivityScreen -> Exception .. no harm -" + BtUtils.getTimestamp(), "binder.txt");
			Log.getStackTraceString(e);
		}


		super.onStop();
	}

	private final ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Opens a session on the paired device and listens to it

			ChangeActivityScreen.this.smartLinkService = ((SmartLinkService.LocalBinder) service).getService();


			try
			{

				// Opens a session with the decrypted address and pin, turns notifying off and
				// registers this activity for its callbacks. If openSession throws, callback stays
				// null and every later send is skipped.
				ChangeActivityScreen.this.callback = ChangeActivityScreen.this.smartLinkService.openSession(ChangeActivityScreen.this.deviceAddress, ChangeActivityScreen.this.pin, true);
				ChangeActivityScreen.this.callback.setNotifying(false);
				ChangeActivityScreen.this.callback.addListener(ChangeActivityScreen.this);


			}
			catch (Exception e)
			{
				Log.getStackTraceString(e);
			}

		}
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{

			// The service went away, so both references are dropped and sends stop until the next
			// bind.
			ChangeActivityScreen.this.callback = null;
			ChangeActivityScreen.this.smartLinkService = null;

		}

	};

}
