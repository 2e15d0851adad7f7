/*
 * Reads vehicle values from a device over a SmartLink session and shows them as rows in a list.
 * onStart decrypts the stored device address and pin and binds SmartLinkService. Once bound, a
 * session is opened and startFetching2 sends the first request. onPacket then walks a fixed chain
 * of request/response pairs: each reply is stored in the shared TachoRecord and sends the next
 * request, and one stage is polled every second until four replies arrive. The final reply calls
 * updateVehicleData, which formats the record into the fixed rows 0 to 7 of commandItems, adds
 * status rows from index 8 and refreshes the adapter.
 */
package de.solraria.mppdr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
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
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.adapter.CommandListAdapter;
import de.solraria.crypto.AesCipher;
import de.solraria.messaging.MessagingConstants.DtcoIdentifiers;
import de.solraria.messaging.MessagingConstants.HexCodes;
import de.solraria.model.Entry;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.CodeUtils;
import de.solraria.util.ConfigRecord;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import de.solraria.util.codec.TachoParser;
import de.solraria.util.codec.TachoRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class is used to view M.P.P.D.R CAN Data.
 */
public class MultipurposeDataRecorder extends Activity implements OnClickListener, SessionListener {

	protected static final String TAG = "MultipurposeDataRecorder";
	private Button backButton;
	private ListView listView;
	private CommandListAdapter adapter;
	/**
	 * Backing list of the adapter; updateVehicleData addresses rows 0 to 7 by fixed index, so
	 * buildCommandList must keep this order.
	 */
	private ArrayList<Entry> commandItems;
	private boolean hasFmsItem = false;
	private ImageView statusImage;
	private SharedPreferences sharedPreferences;
	private Button editButton;
	private ImageView backImage;
	private TextView headTitle;
	/**
	 * Values used by updateVehicleData; the two stored* fields hold the previous readings that
	 * were saved in preferences.
	 */
	double fuelLevel = 0, fuelConsumed = 0, storedConsumed = 0, storedLevel;
	private ArrayList<String> ttlData;
	/**
	 * -1 means no rows past index 7 exist yet, so status rows are appended; 1 means they exist and
	 * are overwritten in place.
	 */
	int listState = -1;

	private DeviceSession client = null;
	private SmartLinkService smartLinkService = null;
	private String deviceAddress = "";
	private String pin = "";
	/**
	 * Hex text of the last packet with its framing characters removed; onPacket dispatches on it.
	 */
	private String receivedData = "";
	private String pendingData = "";

	/**
	 * Created anew in onStart and filled step by step by onPacket before updateVehicleData reads
	 * it.
	 */
	private TachoRecord vehicleData;
	/**
	 * Counts replies to the polled request; together with receivedPackets it collects four replies
	 * before the chain moves on.
	 */
	int fourPacketCount = 0;
	/**
	 * Handler and runnable for the one-second poll loop; both are replaced whenever the poll stage
	 * starts again.
	 */
	private Handler handler = null;
	private Runnable pollRunnable = null;
	private ArrayList<String> receivedPackets = new ArrayList<String>(5);

	private void updateStatusIcon(final boolean connected) {
		// Posted to the UI thread so that session callbacks can call this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (statusImage != null) {
					if (true == connected) {
						statusImage.setImageResource(R.drawable.smartlink_online_small);
					} else {
						statusImage.setImageResource(R.drawable.smartlink_offline_small);
					}
				}
			}
		});
	}

	/**
	 * Builds the eight fixed rows. Code 0 rows are section headings without an icon and code 1
	 * rows are value rows with an icon; their tags are later filled with the formatted values.
	 */
	private void buildCommandList() {
		Entry feulCanEntryName = new Entry();
		Entry feulEntry = new Entry();
		Entry eecCanEntryName = new Entry();
		Entry engineSpeedEntry = new Entry();
		Entry engSpSpeedEntry = new Entry();
		Entry cwvCanEntryName = new Entry();
		Entry vehicleWeightEntry = new Entry();
		Entry fmsCanEntryName = new Entry();
		hasFmsItem = false;

		feulCanEntryName.setName(" " + this.getString(R.string.feul_con_can1));
		feulCanEntryName.setCode(0);
		feulCanEntryName.setTag("");

		feulEntry.setName(this.getString(R.string.feul_con));
		feulEntry.setCode(1);
		feulEntry.setIndex(R.drawable.fuel_consumption);
		feulEntry.setTag("");

		eecCanEntryName.setName(" " + this.getString(R.string.eec_can2));
		eecCanEntryName.setCode(0);
		eecCanEntryName.setTag("");

		engineSpeedEntry.setName(this.getString(R.string.actual_engine));
		engineSpeedEntry.setCode(1);
		engineSpeedEntry.setIndex(R.drawable.actual_engine);
		engineSpeedEntry.setTag("");

		engSpSpeedEntry.setName(this.getString(R.string.eng_sp));
		engSpSpeedEntry.setCode(1);
		engSpSpeedEntry.setIndex(R.drawable.engine_speed);
		engSpSpeedEntry.setTag("");

		cwvCanEntryName.setName(" " + this.getString(R.string.cvw_can3));
		cwvCanEntryName.setCode(0);
		cwvCanEntryName.setTag("");

		vehicleWeightEntry.setName(this.getString(R.string.vehicle_weight));
		vehicleWeightEntry.setCode(1);
		vehicleWeightEntry.setIndex(R.drawable.vehicle_weight);
		vehicleWeightEntry.setTag("");

		fmsCanEntryName.setName(" " + this.getString(R.string.fms_tell_can4));
		fmsCanEntryName.setCode(0);
		fmsCanEntryName.setTag("");

		commandItems = new ArrayList<Entry>();
		commandItems.add(feulCanEntryName);
		commandItems.add(feulEntry);
		commandItems.add(eecCanEntryName);
		commandItems.add(engineSpeedEntry);
		commandItems.add(engSpSpeedEntry);
		commandItems.add(cwvCanEntryName);
		commandItems.add(vehicleWeightEntry);
		commandItems.add(fmsCanEntryName);
		// hasFmsItem stays true once set, so the first row whose name contains the fms heading
		// text and every row after it are flagged, and the rows before it are not.
		for (Entry e : commandItems) {
			if (e.getName().contains(this.getString(R.string.fms_tell_can4))) {
				hasFmsItem = true;
			}
			if (hasFmsItem) {
				e.setFlagged(true);
			} else {
				e.setFlagged(false);
			}
			e.setLevel(1);
		}
	}

	public void setLayoutVisibility(int visibility) {
		// Hides or shows one container of the layout; onCreate hides it.
		findViewById(R.id.lenierlayout).setVisibility(visibility);
	}

	@Override
	public void onBackPressed() {
		finish();// exiting from MPPDR
		super.onBackPressed();
	}

	/**
	 * On connect this opens a session to the decrypted address with the pin, registers this
	 * activity for packets and starts the request chain; on disconnect it drops both references.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			BtUtils.writeLog(new StringBuilder().append("Service Disconnected ..").append(DtcoUtils.formatCurrentTimestamp()).toString(),
					"Datasend_To_TisWeb.txt");
			client = null;
			smartLinkService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			BtUtils.writeLog(new StringBuilder().append("SERVICE BINDING - MPPDR ").append(DtcoUtils.formatCurrentTimestamp()).toString(),
					"binder.txt");

			smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();

			if (smartLinkService != null) {
				try {

					BtUtils.writeLog(new StringBuilder().append("Trying to fetch a client ..").append(DtcoUtils.formatCurrentTimestamp())
							.toString(), "Datasend_To_TisWeb.txt");
					// Any failure to open or set up the session only ends up in the catch blocks,
					// so no request is sent and the chain does not start.
					client = smartLinkService.openSession(deviceAddress, pin, true);
					client.setNotifying(true);
					client.addListener(MultipurposeDataRecorder.this);
					startFetching2();
				} catch (IOException e) {
					BtUtils.writeLog(new StringBuilder()
							.append("IO Exception while trying to fetch a client ..").append(DtcoUtils.formatCurrentTimestamp()).toString(),
							"Datasend_To_TisWeb.txt");
					Log.getStackTraceString(e);
				} catch (Exception ex) {
					Log.getStackTraceString(ex);
				}
			}
		}
	};

	/**
	 * Sends the first request of the chain, but only when the device is marked as connected. If
	 * sending fails, for example because client is still null, it unbinds, decrypts the
	 * credentials again and rebinds. The new binding reaches onServiceConnected and calls this
	 * method again.
	 */
	public void startFetching2() {
		try {
			if (CodeUtils.isDtcoConnected(this)) {
				BtUtils.writeLog(
						new StringBuilder().append("MultipurposeDataRecorder -  startFetching() Data : ").append(" / ")
								.append(DtcoUtils.formatCurrentTimestamp()).toString(), "binder.txt");
				Packet packet = client.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestFD48));
				client.sendTagged(packet, 2);

			}
		} catch (Exception e) {
			try {
				// Unbinding while not bound throws, which is why it gets its own catch and only
				// logs.
				unbindService(serviceConnection);
			} catch (Exception e1) {
				BtUtils.writeLog(new StringBuilder().append("MPPDR - Exception generated.. no harm ").append(" / ")
						.append(DtcoUtils.formatCurrentTimestamp()).toString(), "binder.txt");
			}
			try {
				deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this),
						Preferences.getString2(this, "device address"));
				pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
			} catch (Exception e1) {
				Log.getStackTraceString(e1);
			}
			// Rebinding is skipped when either credential decrypted to empty, so the retry stops
			// there.
			if (!deviceAddress.equals("") && !pin.equals("")) {
				Intent serviceIntent1 = new Intent(this, SmartLinkService.class);
				bindService(serviceIntent1, serviceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onPacket(DeviceSession paramDeviceSession, Packet paramPacket) {
		// get the received packet into local data structure
		this.receivedData = paramPacket.toHexString();
		// Drops the first ten and the last two hex characters of the packet before any check. The
		// four characters at positions 2 to 5 of what remains identify the reply.
		this.receivedData = this.receivedData.substring(10, receivedData.length() - 2);
		BtUtils.writeLog(
				new StringBuilder().append("receive - ").append(this.receivedData).append(" -> ")
						.append(DtcoUtils.formatCurrentTimestamp()).toString(), "MultipurposeDataRecorder.txt");

		Packet nextPacket = null;
		try {

			if (receivedData.substring(2, 6).equals(DtcoIdentifiers.dtcoResponseFD48)) {
				nextPacket = this.client.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestFD49));
				// Points the session parameter at the activity's own client, because the shared
				// send at the end of the try uses it.
				paramDeviceSession = this.client;
			} else if (receivedData.substring(2, 6).equals(DtcoIdentifiers.dtcoResponseFD49)) {
				// The value read from this reply is stored as text22, which updateVehicleData
				// later parses as the consumed amount.
				String secondsSinceCompactMode = DtcoUtils.parseReversedHexSeconds(receivedData);
				vehicleData.setText22(secondsSinceCompactMode);
				nextPacket = client.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestFD4A));
				paramDeviceSession = this.client;
			} else if (receivedData.substring(2, 6).equals(DtcoIdentifiers.dtcoResponseFD4A)) {
				// The first two parsed measurements go to text26 and text27, shown in rows 3 and
				// 4, and text23 stores them joined with a comma.
				ArrayList<String> brakingInfo = DtcoUtils.parseMeasurements(receivedData);
				vehicleData.setText26(brakingInfo.get(0));
				vehicleData.setText27(brakingInfo.get(1));
				vehicleData.setText23(brakingInfo.get(0) + "," + brakingInfo.get(1));

				// The poll loop runs on a Handler made on the UI thread. Any earlier handler is
				// cleared first, so only one loop sends requests at a time.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (handler != null) {
							handler.removeCallbacksAndMessages(null);
							pollRunnable = null;
							handler = null;
						}
						handler = new Handler();
						pollRunnable = new Runnable() {

							@Override
							public void run() {
								try {
									Packet packetFD4B = client
											.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestFD4B));
									client.sendTagged(packetFD4B, 2);
									// The runnable schedules itself again, so a request goes out
									// every second until some code removes the handler's
									// callbacks: the fourth reply, onError or onStop.
									handler.postDelayed(pollRunnable, 1000L);

								} catch (Exception e) {
									// When a poll fails, the loop stops and the same unbind,
									// decrypt and rebind recovery as startFetching2 runs.
									try {
										unbindService(serviceConnection);
										handler.removeCallbacksAndMessages(null);
									} catch (Exception e1) {
										BtUtils.writeLog(
												new StringBuilder().append("MPPDR - Exception generated ")
														.append(" / ").append(DtcoUtils.formatCurrentTimestamp()).toString(),
												"binder.txt");
									}
									try {
										deviceAddress = AesCipher.decrypt(
												DtcoUtils.getDeviceId(MultipurposeDataRecorder.this),
												Preferences.getString2(MultipurposeDataRecorder.this,
														"device address"));
										pin = AesCipher.decrypt(DtcoUtils.getDeviceId(MultipurposeDataRecorder.this),
												Preferences.getString2(MultipurposeDataRecorder.this, "pin"));
									} catch (Exception e1) {
										Log.getStackTraceString(e1);
									}
									if (!deviceAddress.equals("") && !pin.equals("")) {
										Intent serviceIntent1 = new Intent(MultipurposeDataRecorder.this,
												SmartLinkService.class);
										bindService(serviceIntent1, serviceConnection, BIND_AUTO_CREATE);
									}
								}

							}
						};
						if (handler != null) {
							// A delay of 0 sends the first poll at once; this branch returns
							// without the shared send at the end of the try.
							handler.postDelayed(pollRunnable, 0);
						}
					}
				});
				return;
			} else if (receivedData.substring(2, 6).equals(DtcoIdentifiers.dtcoResponseFD4B)) {

				fourPacketCount++;
				receivedPackets.add(receivedData);
				// Replies before the fourth return without sending, since the poll loop keeps
				// issuing requests. Once four replies are in, the counter and buffer reset.
				if (fourPacketCount == 4) {

					// A copy is stored so that clearing receivedPackets just below does not empty
					// the remarks kept on the record.
					ArrayList<String> receivedPacketsCopy = new ArrayList<String>(receivedPackets);
					this.vehicleData.setRemarks(receivedPacketsCopy);

					fourPacketCount = 0;
					receivedPackets.clear();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (handler != null) {
								handler.removeCallbacksAndMessages(null);
							}
						}
					});

					nextPacket = client.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestFD4C));
					paramDeviceSession = this.client;
				} else {
					// ignore them
					return;
				}
			} else if (receivedData.substring(2, 6).equals(DtcoIdentifiers.dtcoResponseFD4C)) {
				// Stored as text24, which updateVehicleData shows in row 6 with the weight unit.
				String fuelLevel = DtcoUtils.parseFormattedValue(receivedData);
				this.vehicleData.setText24(fuelLevel);
				nextPacket = this.client.write(BtUtils.hexToBytes(DtcoIdentifiers.dtcoRequestF912Alt));
				paramDeviceSession = this.client;
			} else if (receivedData.substring(2, 6).equals(DtcoIdentifiers.dtcoResponseF912Alt)) {
				// Last link of the chain: the value goes to text38 and the whole record is
				// rendered; nothing more is sent until the chain starts again.
				String eldSinceStartup = TachoParser.parseElapsedSeconds(receivedData);
				this.vehicleData.setText38(eldSinceStartup);

				updateVehicleData(vehicleData);
				return;
			} else {
				// Replies with any other identifier are ignored and send nothing.
				return;
			}
			// Shared send for the branches that set nextPacket; any exception in the chain,
			// including a missing reply part, is only turned into a stack-trace string.
			paramDeviceSession.sendTagged(nextPacket, 2);
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	/**
	 * Turns the filled record into row tags. Text38 and text22 are read as the current level and
	 * consumed amount. When stored readings from a previous run exist, the usage is taken over the
	 * difference between the two runs. The status rows are then rebuilt on the UI thread.
	 */
	public void updateVehicleData(TachoRecord vehicleData) {
		commandItems.get(0).setTag("");
		fuelLevel = Double.parseDouble(vehicleData.getText38());

		try {
			fuelConsumed = Double.parseDouble(vehicleData.getText22());
		} catch (Exception e) {
			Log.getStackTraceString(e);
			// A value that cannot be parsed counts as 0, which leads to the not-applicable tag
			// below.
			fuelConsumed = 0;
		}
		// The consumed amount is shown as not applicable when it is zero or when its string form
		// equals this literal.
		if (String.valueOf(fuelConsumed).equalsIgnoreCase("4294967.295") || fuelConsumed == 0.0) {
			commandItems.get(1).setTag(getResources().getString(R.string.not_applicable));
		} else {
			if (Preferences.getString2(this, DtcoIdentifiers.fuelConsumptionLastKey).equals("")
					&& Preferences.getString2(this, DtcoIdentifiers.odometerLastKey).equals("")) {
				// No stored readings yet: the ratio of current values is used, e.g. consumed 150
				// and level 1000 give 15.0.
				commandItems.get(1).setTag(String.format("%.1f", ((fuelConsumed / fuelLevel) * 100)) + " "
						+ getResources().getString(R.string.mppdr_unit_litre));
			} else {
				storedConsumed = Double.parseDouble(Preferences.getString2(this, DtcoIdentifiers.fuelConsumptionLastKey));
				storedLevel = Double.parseDouble(Preferences.getString2(this, DtcoIdentifiers.odometerLastKey));
				// If the level has not changed since the stored readings, the difference would be
				// zero, so the plain ratio is used instead.
				if (fuelLevel - storedLevel == 0) {
					commandItems.get(1).setTag(
							String.format("%.1f", ((fuelConsumed / fuelLevel) * 100)) + " "
									+ getResources().getString(R.string.mppdr_unit_litre));
				} else {
					// Example: consumed 150 with 100 stored and level 1000 with 500 stored gives
					// (50 / 500) * 100 = 10.0.
					double feulCon = ((fuelConsumed - storedConsumed) / (fuelLevel - storedLevel)) * 100;
					commandItems.get(1).setTag(String.format("%.1f", feulCon) + " " + getResources().getString(R.string.mppdr_unit_litre));
				}
			}
		}

		// The current readings are always saved, so the next call measures against them.
		Preferences.putString(this, DtcoIdentifiers.fuelConsumptionLastKey, fuelConsumed + "");
		Preferences.putString(this, DtcoIdentifiers.odometerLastKey, fuelLevel + "");

		commandItems.get(2).setTag("");
		if (vehicleData.getText26() == null || vehicleData.getText26().equals("")) {
			commandItems.get(3).setTag(getResources().getString(R.string.not_applicable));
		} else {
			commandItems.get(3).setTag(vehicleData.getText26() + " " + getResources().getString(R.string.mppdr_unit_percentage));
		}

		if (vehicleData.getText27() == null || vehicleData.getText27().equals("")) {
			commandItems.get(4).setTag(getResources().getString(R.string.not_applicable));
		} else {
			commandItems.get(4).setTag(vehicleData.getText27() + " " + getResources().getString(R.string.mppdr_unit_percentage));
		}

		commandItems.get(5).setTag("");
		// Blank values, and values containing this literal, are shown as not applicable.
		if (vehicleData.getText24() == null || vehicleData.getText24().equals("")
				|| vehicleData.getText24().contains("655.4")) {
			commandItems.get(6).setTag(getResources().getString(R.string.not_applicable));
		} else {
			commandItems.get(6).setTag(vehicleData.getText24()+ " " + getResources().getString(R.string.mppdr_unit_weight));
		}
		commandItems.get(7).setTag("");

		ttlData = vehicleData.getRemarks();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BtUtils.writeLog(new StringBuilder().append("TTL data received : ").append(ttlData.size())
						.append(" Time ").append(DtcoUtils.formatCurrentTimestamp()).toString(), "command_can_3.txt");

				// Four distinct replies means a full set; fewer distinct than received means some
				// replies were repeated, and the list gets one no-data row instead.
				java.util.Set<String> uniqueSet = new java.util.HashSet<String>(ttlData);
				if (uniqueSet.size() == 4) {
					ArrayList<ConfigRecord> globalBrakingSummary = DtcoUtils.parseStatusEntries(ttlData);
					ttlData.clear();
					// A LinkedHashSet removes duplicate records while keeping their order, using
					// the records' own equality.
					Set setItems = new LinkedHashSet(globalBrakingSummary);
					globalBrakingSummary.clear();
					globalBrakingSummary.addAll(setItems);
					int i = 8;
					for (ConfigRecord ttlResponse : globalBrakingSummary) {
						Entry ttlResponseEntry = new Entry();
						ttlResponseEntry.setCode(1);
						ttlResponseEntry.setIndex(R.drawable.fuel_consumption);
						ttlResponseEntry.setTag("");
						// Each row name comes from a string resource whose name is built from the
						// record's code and label, in lower case.
						String key = "block" + "_" + ttlResponse.getCode() + "_" + ttlResponse.getLabel();
						key = key.toLowerCase();
						int id = getResources().getIdentifier(key, "string", getPackageName());
						String message = getResources().getString(id);
						ttlResponseEntry.setName(message);
						ttlResponseEntry.setTag(ttlResponse.getLabel());
						ttlResponseEntry.setFlagged(true);
						// listState -1 means no rows exist past index 7, so rows are appended.
						// Otherwise the existing rows are overwritten in place and rows beyond
						// the end of the list are appended.
						if (listState == -1 || i >= commandItems.size()) {
							commandItems.add(ttlResponseEntry);
							i++;
						} else {
							commandItems.set(i++, ttlResponseEntry);
						}
					}
					// If no record produced a row, a single informational row is placed at index 8
					// instead.
					if (commandItems.size() == 8) {
						Entry statusEntry = new Entry();
						statusEntry.setCode(1);
						statusEntry.setIndex(R.drawable.fuel_consumption);
						statusEntry.setTag("INFO");
						statusEntry.setName(getResources().getString(R.string.ttl_green_msg));
						statusEntry.setFlagged(true);
						if (listState == -1) {
							commandItems.add(statusEntry);
						} else {
							commandItems.set(i++, statusEntry);
						}
					}
					listState = 1;
				} else if (uniqueSet.size() < ttlData.size()) {
					// some of the packets are repeated
					ttlData.clear();
					Entry noData = new Entry();
					noData.setCode(1);
					noData.setIndex(R.drawable.fuel_consumption);
					noData.setTag("OFF");
					noData.setName(getResources().getString(R.string.ttl_no_data));
					noData.setFlagged(true);
					if (listState == -1) {
						commandItems.add(noData);
					} else {
						commandItems.set(8, noData);
					}
					// With repeated replies only the no-data row at index 8 stays; rows after it
					// are removed and listState is reset, so new status rows are appended next
					// time.
					if (commandItems.size() > 9) {
						Iterator<Entry> itr = commandItems.iterator();
						int count = 0;
						while (itr.hasNext()) {
							itr.next();
							if (count > 8) {// entries after index 8 are removed
								itr.remove();
							}
							count++;
						}
						listState = -1;
					} else {
						listState = 1;
					}
				}
				// Removes duplicate rows, keeping their order, before the adapter redraws.
				Set setItems2 = new LinkedHashSet(commandItems);
				commandItems.clear();
				commandItems.addAll(setItems2);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		vehicleData = new TachoRecord();
		try {
			deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this),
					Preferences.getString2(this, "device address"));
			pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		if (!deviceAddress.equals("") && !pin.equals("")) {
			Intent serviceIntent = new Intent(this, SmartLinkService.class);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets a shared static counter to 2 each time this screen resumes.
		HexCodes.regionCount = 2;
	}

	@Override
	protected void onStop() {
		// Releases the session only when one was opened, in order: unbind, stop listening, close.
		// The poll loop is stopped even if no session existed.
		super.onStop();
		BtUtils.writeLog(new StringBuilder().append("UNBINDING SERVICE - MPPDR ").toString(), "binder.txt");
		if (client != null) {
			unbindService(serviceConnection);
			client.removeListener(this);
			client.close();
			client = null;
			smartLinkService = null;
		}
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MultipurposeDataRecorder.this);
		// Request a custom title bar
		boolean isTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		DtcoUtils.applySystemLanguage(this);
		// Set the layout of this screen
		setContentView(R.layout.multipurpose_data_recorder);
		// get a reference to the back button
		backButton = (Button) findViewById(R.id.back_Button_mppdr);

		// set an onclick listener for the back button
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();// exiting from MPPDR

			}
		});

		// set the contents of the list view
		listView = (ListView) findViewById(R.id.command_list_mppdr);

		// Rows are built before the adapter is created, since the adapter is given this exact list
		// instance.
		buildCommandList();
		// make sure we have the command items before creating the adapter
		if (commandItems != null) {
			// create the adapter if it isn't yet being used
			if (adapter == null) {
				adapter = new CommandListAdapter(this, commandItems);
			}

			// set the adapter for the list view
			listView.setAdapter(adapter);
		}

		if (isTitleBar) {
			// Installs the custom title bar; its views are only looked up after this.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
		}

		// Assign the id's values for Custom Title Bar variables
		statusImage = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();

			}
		});
		backImage = (ImageView) findViewById(R.id.back_button_custom);
		backImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();// exiting from MPPDR
			}
		});
		headTitle = (TextView) findViewById(R.id.head_custom);
		headTitle.setText(getResources().getString(R.string.vehicle_data));
		headTitle.setSelected(true);
		statusImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Shows the stored last-connection text, or an empty string if none is stored.
				Toast.makeText(MultipurposeDataRecorder.this,
						getResources().getString(R.string.lastupdatedon) + "  "
								+ sharedPreferences.getString("connectionestablished", ""), Toast.LENGTH_LONG).show();
			}
		});

		// updating the smartlink status Icon
		updateStatusIcon(Preferences.getBoolean2(MultipurposeDataRecorder.this, "is dtco connected"));
		setLayoutVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onClosed(DeviceSession session) {

	}

	@Override
	public void onConnectionLost(DeviceSession session) {
		updateStatusIcon(false);
	}

	@Override
	public void onDisconnected(DeviceSession session) {
		// Status image for MPPDR is set to default
		updateStatusIcon(false);
		// Resets the shared connection state and the stored flag that startFetching2 checks before
		// sending.
		Home.connectionState = 0;
		Preferences.putBoolean(this, "is dtco connected", false);
	}

	@Override
	public void onConnected(DeviceSession session) {
		DeviceSession localDeviceSession = client;
	}

	@Override
	public void onStatus(DeviceSession paramDeviceSession, int paramInt) {

	}

	// ---------connection failed data -----------
	@Override
	public void onError(final DeviceSession paramDeviceSession, final SmartLinkError error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
				BtUtils.writeLog(new StringBuilder().append("MPPDR - Error Code -> ").append(error.getErrorCode())
						.append(" / ").append(DtcoUtils.formatCurrentTimestamp()).toString(), "binder.txt");
				if ((error.getErrorCode() == -1 || error.getErrorCode() == -2) && 1 != SharedState.readCount) {
					startFetching2();
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
