/*
 * Runs a print screen that asks a device, over a SmartLink session, to print a report, and shows
 * its replies. onStart decrypts the stored device address and pin and binds SmartLinkService. The
 * serviceConnection then opens a DeviceSession and registers this activity as its listener.
 * onPacket parses each reply on the UI thread. An info reply carries a slot and two hex timestamps
 * and opens a PrintSettingsDialog, with or without a date range. onDateSelected reopens that
 * dialog with the chosen date, and sendPrintCommand builds the hex command and sends it tagged 2.
 * The date range, chosen date, printStatus and printOption are shared across these steps and kept
 * in the saved instance state.
 */
package de.solraria.hmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DialogFragments.DatePickerFragment;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.DialogFragments.PrintSettingsDialog;
import de.solraria.adapter.PrintDriverAdapter;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.model.NameValue;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Listens to its own DeviceSession so that device replies arrive in onPacket and link loss arrives
 * in onDisconnected.
 */
public class PrintDriver extends FragmentActivity implements SessionListener {

	private Button backButton;
	/**
	 * The empty defaults also act as a guard: onStart binds the service only when both values are
	 * non-empty after decryption.
	 */
	private String deviceAddress = "", pin = "";
	private TextView headerText;
	private TextView titleText;
	private Button editButton;
	private ImageView backImage;
	private ImageView smartLinkStatusImage;
	private SharedPreferences preferences;
	/**
	 * Holds 0 when the slot from the last info reply needs no date, and 1 when a date within the
	 * oldest and newest printout dates must be appended to the command.
	 */
	private int printStatus;
	private PrintDriverAdapter adapter;
	private ListView commandList;
	private ArrayList<NameValue> printOptions = null;
	public String printInfoCommand = "3101F01001";
	/**
	 * onPacket appends the two hex characters of the reported slot to this prefix to build
	 * printOption.
	 */
	public String printCommand = "3101F01002";
	/**
	 * Replaced in onCreate by the value stored under the "card_slot" preference.
	 */
	public String cardSlot = "00";
	public String printOption;

	public String oldestPrintoutHex = "" ;
	public String newestPrintoutHex = "";
	public String selectedDateText = "";
	public String printParameter = "";
	public String extraText = "";
	public String printMode = "01";

	/**
	 * These tags let each show or close method find an already shown dialog, so at most one of
	 * each kind is shown at a time.
	 */
	public String responseDialogTag = "ResponseDialogTag";
	public String startDatePickerDialogTag = "StartDatePickerDialogTag" ;
	public String showPrintDialogTag = "ShowPrintDialogTag" ;
	// we will show available date range from oldest printout time to newest printout time
	private long oldestPrintoutDate = 0L;
	private long newestPrintoutDate = 0L;

	// date selected from user;
	private long selectedPrintoutDate = 0L;
	/**
	 * Stays null until the service connects and openSession succeeds; the send paths return
	 * without sending while it is null.
	 */
	public DeviceSession session = null ;
	private SmartLinkService smartLinkService = null ;
	/**
	 * Written in onPacket and read again inside the posted runnable, so the runnable sees the
	 * value at the moment it runs.
	 */
	private String packetHex = "" ;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DtcoUtils.applySystemLanguage(this);
		// The custom title must be requested before setContentView; the returned flag decides
		// whether the custom top bar layout is installed further down.
		final boolean requestWindowFeature = requestWindowFeature(
				Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.print_driver_list);
		backButton = (Button) findViewById(R.id.back_Button_printdr);
		adapter = new PrintDriverAdapter(this);
		headerText = (TextView) findViewById(R.id.printdr_head);
		commandList = (ListView) findViewById(R.id.command_list_printdr);
		printOptions = new ArrayList<NameValue>();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The three print options must be in the list before updateCommandList hands that list to
		// the adapter.
		loadPrintOptions(savedInstanceState);
		updateCommandList();
		headerText.setText(getResources().getString(R.string.printdriver));
		cardSlot = Preferences.getString2(this,"card_slot") ;
		preferences = PreferenceManager.getDefaultSharedPreferences(this) ;

		if (requestWindowFeature) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}
		editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				openOptionsMenu();
			}
		});

		backImage = (ImageView) findViewById(R.id.back_button_custom);
		backImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				finish();
			}
		});
		smartLinkStatusImage = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);

		titleText = (TextView) findViewById(R.id.head_custom);
		titleText.setText(getResources().getString(R.string.printdriver));
		titleText.setSelected(true);

		smartLinkStatusImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				showToast(getResources().getString(R.string.lastupdatedon) + "  " + preferences.getString("connectionestablished".toString(),""));
			}
		});
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				finish();
			}
		});

		// Hides the layout identified by lenierlayout from the start.
		setLayoutVisibility(View.GONE);

		// Sets the status icon from the last stored connection flag; onDisconnected updates both
		// the flag and the icon.
		updateSmartLinkStatus(Preferences.getBoolean2(this, "is dtco connected"));

		// read saved dates and print option
		if (savedInstanceState != null) {
			// Reads the same keys that onSaveInstanceState writes, so a recreated activity
			// rebuilds its print dialogs with the same range and option.
			oldestPrintoutDate = savedInstanceState.getLong("oldestPrintoutDateLong");
			newestPrintoutDate = savedInstanceState.getLong("newestPrintoutDateLong");
			selectedPrintoutDate = savedInstanceState.getLong("selectedPrintoutDateLong");
			printStatus = savedInstanceState.getInt("status");
			printOption = savedInstanceState.getString("option");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Unbinding comes before the session cleanup and sits in the same try block as it, so
			// an exception thrown here jumps straight to the catch.
			unbindService(serviceConnection);
			BtUtils.writeLog("UNBINDING SERVICE - PrintDriver " , "binder.txt");
			if (session != null) {
				session.removeListener(this);
				session.close();
				session = null;
				smartLinkService = null;
			}

		} catch (Exception e) {
			Log.getStackTraceString(e);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("oldestPrintoutDateLong", oldestPrintoutDate);
		outState.putLong("newestPrintoutDateLong", newestPrintoutDate);
		outState.putLong("selectedPrintoutDateLong", selectedPrintoutDate);
		outState.putInt("status", printStatus);
		outState.putString("option", printOption);
	}

	@Override
	protected void onStart() {
		super.onStart();


		try{

			// Both values are stored encrypted and are decrypted with the device id as key. If
			// decryption throws, the fields keep their earlier values, which start empty, so the
			// bind below is skipped.
			deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this,"device address"));
			pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this,"pin"));

		}
		catch(Exception e)
		{
			Log.getStackTraceString(e);
		}

	// Binding happens only when the address and pin are known and Home.connectionState is 1;
	// otherwise no session is opened and no command can be sent.
	if(!deviceAddress.equals("") && !pin.equals("") && Home.connectionState == 1)
		bindService(new Intent(this,SmartLinkService.class), serviceConnection, Context.BIND_AUTO_CREATE) ;


	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Passes the current range and chosen date to the new dialog, and does nothing if a dialog
	 * with this tag is already shown.
	 */
	private void showPrintDialog(final int status,final String option) {
		PrintSettingsDialog value = (PrintSettingsDialog) getSupportFragmentManager()
				.findFragmentByTag(showPrintDialogTag);
		if (value == null) {
			PrintSettingsDialog.newInstance(status, option, oldestPrintoutDate, newestPrintoutDate, selectedPrintoutDate)
					.show(getSupportFragmentManager().beginTransaction(), showPrintDialogTag);
		}
	}

	/**
	 * Adds three entries with keys "1", "2" and "3", each with a localized label, in the order the
	 * list shows them.
	 */
	private void loadPrintOptions(Bundle savedInstanceState) {
		final NameValue txt = new NameValue();
		txt.setKey(String.valueOf(1));
		txt.setValue(getString(R.string.day));
		printOptions.add(txt);

		final NameValue bin = new NameValue();
		bin.setKey(String.valueOf(2));
		bin.setValue(getString(R.string.eventsandfaults));
		printOptions.add(bin);

		final NameValue graphic = new NameValue();
		graphic.setKey(String.valueOf(3));
		graphic.setValue(getString(R.string.graphicalactivities));
		printOptions.add(graphic);

	}
	/**
	 * Once the service connects, the session is opened with the decrypted address and pin, and
	 * notifications and this listener are attached in that order.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			BtUtils.writeLog("SERVICE BINDING - PrintDriver " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();

			if (smartLinkService != null) {

				try {
					session = smartLinkService.openSession (deviceAddress, pin,true);
					session.setNotifying (true);
					session.addListener (PrintDriver.this);
				} catch (IOException e) {
					BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
					Log.getStackTraceString(e);
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
			// Dropping both references makes the send paths return without sending until the
			// service is bound again.
			session = null;
			smartLinkService = null;
		}

	};

	/**
	 * Posts the icon change to the UI thread, so this method can be called from any thread.
	 */
	private void updateSmartLinkStatus(final boolean smartlink) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
					if (smartLinkStatusImage != null) {
						if (true == smartlink) {

							smartLinkStatusImage.setImageResource(R.drawable.smartlink_online_small);
						} else {
							smartLinkStatusImage.setImageResource(R.drawable.smartlink_offline_small);
						}
					}
			}
		});
	}


	private void updateCommandList() {

		adapter.setItems(printOptions);
		commandList.setAdapter(adapter);
	}

	/**
	 * Closes the open print dialog first. With status 0 it sends option plus parameter. With any
	 * other status it first checks the chosen date against the range and then appends that date.
	 */
	public void sendPrintCommand (int status, String option, String parameter){
		Fragment dialog = getSupportFragmentManager().findFragmentByTag(showPrintDialogTag);
		if(dialog!=null){
			((PrintSettingsDialog) dialog).dismiss();
		}
		if (status == 0) {
			String command = option + parameter;
		if(session == null)return ;
			else
				session.sendTagged(session.write(BtUtils.hexToBytes(command)),2);
		} else {
			// should send the timestamp in hex too, but only until second
			// precision
			long ts = selectedPrintoutDate;
			// Both bounds are inclusive. A date outside the range gives a toast and no command.
			if(ts < oldestPrintoutDate || ts > newestPrintoutDate){
				showToast(getResources().getString(R.string.selected_date_wrong));
				return;
			}
			// The date is cut to whole seconds and written as hex without leading zeros. For
			// example, ts 16000 gives "10", so the command ends with option, then parameter, then
			// "10".
			String command = option + parameter + Long.toHexString(ts / 1000);
		if(session == null)return ;
			else
				session.sendTagged(session.write(BtUtils.hexToBytes(command)),2);
		}
	}
	/**
	 * Opens the date picker with the given bounds unless one is already shown under its tag.
	 */
	public void showStartDatePicker(long oldestPrintout, long newestPrintout) {
		Fragment startFragment = getSupportFragmentManager()
				.findFragmentByTag(startDatePickerDialogTag);
		if (startFragment == null) {
			DatePickerFragment.newInstance(oldestPrintout, newestPrintout)
					.show(getSupportFragmentManager().beginTransaction(), startDatePickerDialogTag);
		}
	}

	@Override
	public void onConnected(DeviceSession ses) {

	}

	@Override
	public void onDisconnected(DeviceSession ses) {

		// Clears the shared connection state and the stored flag, so onStart will not bind again
		// until these are set elsewhere.
		Home.connectionState = 0;
		Preferences.putBoolean(this, "is dtco connected", false);
		updateSmartLinkStatus(false);

	}

	@Override
	public void onClosed(DeviceSession ses) {

	}


	@Override
	public void onPacket(DeviceSession ses, Packet pack) {


		String rawHex = pack.toHexString();
		// Needs at least 14 hex characters: 10 leading characters and 2 trailing ones are cut off,
		// and the prefix taken below needs 2 more.
		if (rawHex == null || rawHex.length() < 14) {
			// packet too short to carry any payload
			return;
		}
		// Keeps only the payload. For example, a 20-character packet leaves characters 10 to 17,
		// which are 8 hex characters.
		packetHex = rawHex.substring(10, rawHex.length() - 2).toString();


		final String prefix = packetHex.substring(0, 2);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// When the payload is exactly "7E", the activity sends SharedState.buffer again,
				// tagged with SharedState.writeCount.
				if (packetHex.equalsIgnoreCase("7E")) {
					session.sendTagged(session.write(SharedState.buffer), SharedState.writeCount);
				}

				if (packetHex.contains("7101F01001")) {
					// The slot takes characters 10 to 11 of the payload, and the two 8-character
					// timestamps take characters 12 to 27, so 28 characters are needed.
					if (packetHex.length() < 28) {
						// response too short to carry slot and printout dates
						return;
					}
					String slot = packetHex.substring(10, 12).toString();
					oldestPrintoutHex = packetHex.substring(12, 20);
					newestPrintoutHex = packetHex.substring(20, 28);
					// These four slot codes give status 0, which means a print without a date. Any
					// other slot uses the reported date range.
					if (slot.equalsIgnoreCase("03")
							|| slot.equalsIgnoreCase("04")
							|| slot.equalsIgnoreCase("08")
							|| slot.equalsIgnoreCase("09")) {
						// print without date selection
						printStatus = 0;
						printOption = printCommand + slot;
						PrintDriver.this.showPrintDialog(printStatus, printCommand + slot);
					} else {
						// Converts hex seconds to milliseconds. For example, "00000010" gives 16
						// seconds, which is 16000 ms.
						newestPrintoutDate = Long.parseLong(newestPrintoutHex, 16) * 1000L;
						oldestPrintoutDate = Long.parseLong(oldestPrintoutHex, 16) * 1000L;
						// selected start date = latest date
						selectedPrintoutDate = newestPrintoutDate;

						// The dialog first opens with the newest date selected, so sending without
						// picking a date prints the newest period.
						printStatus = 1;
						printOption = printCommand + slot;
						showPrintDialog(printStatus, printCommand + slot);
					}

				}
				else if (packetHex.contains("7101F01002")) {
					showResponseDialog(getResources().getString(
							R.string.hmi_print_started));

				} else if (packetHex.contains("7103F010")) {
					if (packetHex.length() < 10) {
						// response too short to carry a period code
						return;
					}
					// The code at payload characters 8 to 9 picks the message. A code not listed
					// shows nothing.
					if (packetHex.substring(8, 10).equals("61")) {
						showResponseDialog(getResources().getString(R.string.hmi_print_period_61));

					} else if (packetHex.substring(8, 10).equals("63")) {
						showResponseDialog(getResources().getString(
								R.string.hmi_print_period_63));
					} else if (packetHex.substring(8, 10).equals("78")) {
						showResponseDialog(getResources().getString(
								R.string.hmi_print_period_78));
					} else if (packetHex.substring(8, 10).equals("FF")) {
						showResponseDialog(getResources().getString(
								R.string.hmi_print_period_FF));

					}

				} else {
					// Any payload starting with "71" that the branches above did not match is
					// dropped here. So is any payload too short to have characters 4 to 5.
					if (prefix.equals("71") || packetHex.length() < 6) {
						// ignore positive responses and packets too short to carry an error code
						return;
					}

					// Only the listed codes show a dialog. Unlisted codes, and "78", pass without
					// any message.
					String errorCode = packetHex.substring(4, 6);

					if (errorCode.equals("22")) {

						showResponseDialog(getResources().getString(
								R.string.hmi_print_error_22));

					} else if (errorCode.equals("21")) {
						showResponseDialog(getResources().getString(
								R.string.hmi_print_error_21));

					} else if (errorCode.equals("31")) {
						showResponseDialog(getResources().getString(
								R.string.hmi_print_error_31));

					} else if (errorCode.equals("78")) {
						// error 78 is not reported to the user

					} else if (errorCode.equals("92")) {
						showResponseDialog(getResources().getString(
								R.string.hmi_print_error_92));

					} else if (errorCode.equals("93")) {
						showResponseDialog(getResources().getString(
								R.string.hmi_print_error_93));

					}

				}
			}
		});

	}

	/**
	 * Takes the picked date as a decimal string of milliseconds. It stores that date, closes the
	 * picker, and replaces the print dialog with one that carries the new date. A null string
	 * changes nothing.
	 */
	public void onDateSelected(String selectedTime) {
		if (selectedTime != null) {
			selectedPrintoutDate = Long.parseLong(selectedTime);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"dd/MM/yyyy");
			// Formats in UTC, so the text matches the UTC day of the millisecond value. For
			// example, "86400000" gives "02/01/1970".
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			selectedDateText = simpleDateFormat.format(new Date(selectedPrintoutDate));
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			Fragment d = getSupportFragmentManager().findFragmentByTag(
					startDatePickerDialogTag);
			if (d != null) {
				((DatePickerFragment) d).dismiss();
			}
			//Close old print dialog
			Fragment printdg = getSupportFragmentManager().findFragmentByTag(
					showPrintDialogTag);
			if (printdg != null) {
				((PrintSettingsDialog) printdg).dismiss();
			}
			// The transaction is started before the old dialogs are dismissed and is then used to
			// show the new dialog under the same tag.
			PrintSettingsDialog.newInstance(printStatus, printOption, oldestPrintoutDate, newestPrintoutDate, selectedPrintoutDate).show(transaction,
					showPrintDialogTag);
		}
	}

	// Show toast with the given text.
	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets the visibility of the lenierlayout view to the given value.
	 */
	public void setLayoutVisibility(int visible) {

		findViewById(R.id.lenierlayout).setVisibility(visible);
	}

	/**
	 * Does nothing if a response dialog is already shown, so a second reply that arrives before
	 * the first dialog is closed is not shown.
	 */
	public void showResponseDialog(String response) {
		Fragment dialog = getSupportFragmentManager()
				.findFragmentByTag(responseDialogTag);
		if (dialog == null) {
			DtcoMessageDialog.newInstance(response).show(getSupportFragmentManager(), responseDialogTag);

		}
	}




	/**
	 * Dismisses the date picker found by its tag, if one is shown.
	 */
	public void closeStartDatePicker() {
		Fragment d = getSupportFragmentManager().findFragmentByTag(startDatePickerDialogTag);

		if (d != null) {
			((DatePickerFragment) d).dismiss();
		}
	}

	/**
	 * Dismisses the response dialog found by its tag, if one is shown, so the next reply can open
	 * a new one.
	 */
	public void closeResponseDialog() {
		Fragment d = getSupportFragmentManager().findFragmentByTag(responseDialogTag);

		if (d != null) {
			((DtcoMessageDialog) d).dismiss();
		}
	}

	/**
	 * Applies the system language again and does nothing else with the clicked view.
	 */
	public void onClick(View v) {

		DtcoUtils.applySystemLanguage(this);

	}

	@Override
	public void onConnectionLost(DeviceSession arg0) {
		// Returns whether or not a session is set, so a lost connection changes no state here.
		if(session == null)return ;


	}

	@Override
	public void onError(DeviceSession arg0, SmartLinkError arg1) {

	}

	@Override
	public void onStatus(DeviceSession arg0, int arg1) {

	}


}
