/*
 * Lets a driver fill a time window, passed in by the launching intent, with timed activity
 * entries, shows them as a list and a coloured bar, and sends them as one hex request over a
 * SmartLink device session. onCreate reads the window and the seed records, builds the views,
 * binds SmartLinkService and starts a 30-second poll; the service connection opens the session and
 * registers this activity as its listener. New and edited entries come back from
 * SetActivityDateTime through onActivityResult, which updates activities, redraws the bar and
 * rebuilds requestData through updateEntries. The send button writes requestData and stops
 * polling, and onPacket turns the device's replies into message dialogs.
 */
package de.solraria.hmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.crypto.AesCipher;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants.HexCodes;
import de.solraria.messaging.MessagingConstants.DtcoIdentifiers;
import de.solraria.trip.RestSplitter;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

public class ChangeActivity extends FragmentActivity implements OnClickListener,
		SessionListener, RecordListener {
	
	private LinearLayout barLayout;
	/**
	 * Card slot code from the launching intent, appended to both the poll request and the send
	 * request.
	 */
	private String cardSlot;
	/**
	 * Bounds of the window in epoch milliseconds, read once from the "start_time" and "end_time"
	 * extras; a missing extra gives 0.
	 */
	private long startTimeValue, endTimeValue;
	private Button changeButton, sendButton;
	private ListView activityList;
	/**
	 * Time to offer as the start of the next entry; onActivityResult moves it to the end of each
	 * added entry.
	 */
	private long activityStart;
	private TextView driverNameView, vrnView, startTimeView, endTimeView,
			leftInfoView;
	private PrintEntryAdapter adapter;
	/**
	 * Set by a send and cleared by the first reply that matches the check at offset 4 in onPacket,
	 * so that reply replaces the waiting dialog rather than stacking a second one.
	 */
	private boolean sendPending = false;
	private boolean serviceBound = false;

	/**
	 * Views of the last drawn bar, one per activity plus an optional transparent filler; cleared
	 * and refilled by each drawTimeBar call.
	 */
	private ArrayList<BarSegment> barSegments = new ArrayList<BarSegment>(5);

	/**
	 * Window shown on screen, in epoch milliseconds; the bar width stands for maxTime - minTime.
	 */
	private long minTime = 0;
	private long maxTime = 0;

	/**
	 * Set once an entry has been edited (request 133); from then on onResume and
	 * onConfigurationChanged pass modifiedActivities to updateEntries instead of activities.
	 */
	private boolean hasModified = false;
	public boolean sentFlag = false;

	/**
	 * Entries in time order; the adapter, the bar and the request are all built from this list,
	 * and the last entry's end decides which button is enabled.
	 */
	private ArrayList<TimeRecord> activities = new ArrayList<TimeRecord>();
	private ArrayList<TimeRecord> modifiedActivities = new ArrayList<TimeRecord>();
	/**
	 * One summary per added entry, in the order added.
	 */
	private Set<PrintSummary> recordSet = new LinkedHashSet<PrintSummary>();
	/**
	 * Hex text of the pending send request, rebuilt by updateEntries whenever the list is not
	 * empty and written to the device when the send button is pressed.
	 */
	private String requestData = "";

	/**
	 * Used for the start and end dates stored on each entry; onCreate sets it to the default time
	 * zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * While true, the poll keeps running and onPacket ignores replies that contain "7101F00001"; a
	 * send turns it off for good.
	 */
	private boolean refreshing = true;
	private SharedPreferences prefs;

	private String countriesSelected = "";

	/**
	 * Session opened in onServiceConnected; stays null if binding was skipped or opening failed,
	 * and every write checks for null first.
	 */
	private DeviceSession client = null;
	private SmartLinkService service = null;
	private String deviceAddress = "";
	private String devicePin = "";

	private String lastResponse = "";
	private ImageView smartLinkIcon;
	private Handler refreshHandler;
	private Runnable refreshRunnable;

	// Converts a "dd.MM.yyyy HH:mm" date to epoch seconds in hex
	private String parseDateToHex(String date) {
		String pattern = "dd.MM.yyyy HH:mm";
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getDefault());
		Calendar calendar = Calendar.getInstance();
		try {
			Date d = format.parse(date);
			calendar.setTime(d);
		} catch (ParseException e) {
			Log.getStackTraceString(e);
		}
		// If parsing fails the calendar still holds the current time, so the current moment is
		// encoded instead of the requested one. Dividing by 1000 drops the milliseconds, and
		// toHexString gives lowercase digits with no padding: 4096 seconds gives "1000" and 255
		// seconds gives "ff".
		long y = calendar.getTimeInMillis() / 1000L;
		String hex = Long.toHexString(y);
		return hex + "";
	}

	/**
	 * Listener callbacks may come on another thread, so the icon change is posted to the UI
	 * thread.
	 */
	private void updateSmartLinkIcon(final boolean connected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (smartLinkIcon != null) {
					if (connected) {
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

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			BtUtils.writeLog("SERVICE BINDING - ChangeActivity "
					+ DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			// The cast works only when the service is bound in-process and returns its
			// LocalBinder.
			service = ((SmartLinkService.LocalBinder) binder).getService();
			if (service != null) {
				try {
					// Notifying is switched on so replies from the device reach onPacket
					// through this listener.
					client = service
							.openSession(deviceAddress, devicePin, true);
					client.setNotifying(true);
					client.addListener(ChangeActivity.this);
				} catch (IOException ex) {
					BtUtils.writeLog(
							"IO Exception while .. Trying to fetch a client .."
									+ DtcoUtils.formatCurrentTimestamp(), "binder.txt");
					Log.getStackTraceString(ex);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			BtUtils.writeLog("Service Disconnected .."
					+ DtcoUtils.formatCurrentTimestamp(), "binder.txt");
			// Dropping the references makes the null checks in the poll and send paths skip writes
			// until a new connection is made.
			client = null;
			service = null;
		}
	};

	private void showResponseDialog(String text) {
		// The tag check keeps at most one response dialog open; a second call while one is shown
		// does nothing.
		if (getSupportFragmentManager().findFragmentByTag("response_dialog") == null) {
			DtcoMessageDialog dialog = DtcoMessageDialog.newInstance(text);
			dialog.show(getSupportFragmentManager(), "response_dialog");
		}
	}

	/**
	 * Binds every view of the current layout, so it has to run again after each setContentView. It
	 * fills the header from preferences, picks which of change or send is enabled, and attaches a
	 * fresh adapter and bar for activities.
	 */
	private void setupViews() {
		changeButton = (Button) findViewById(R.id.change_button);
		sendButton = (Button) findViewById(R.id.send_multiple_entries);
		driverNameView = (TextView) findViewById(R.id.driver_name);
		vrnView = (TextView) findViewById(R.id.vrn);
		leftInfoView = (TextView) findViewById(R.id.leftinfo);
		startTimeView = (TextView) findViewById(R.id.start_time);
		endTimeView = (TextView) findViewById(R.id.end_time);
		activityList = (ListView) findViewById(R.id.activities);
		barLayout = (LinearLayout) findViewById(R.id.horizontal_bar);
		barLayout.setOrientation(LinearLayout.HORIZONTAL);

		changeButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		String name = Preferences.getString2(ChangeActivity.this,
				DtcoIdentifiers.dtcoDriverNameKey);

		// Falls back to the server-supplied driver name when no name is stored under the DTCO key.
		if (name.equals("")) {
			name = Preferences.getString2(ChangeActivity.this,
					"DriverNameServer");
		}
		driverNameView.setText(name);
		vrnView.setText(Preferences.getString2(ChangeActivity.this, "vrn"));
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getDefault());
		startTimeView.setText(DtcoUtils.formatDateTime(minTime));
		endTimeView.setText(DtcoUtils.formatDateTime(maxTime));
		// Before any entry is added the untracked span starts at minTime; once activityStart is
		// set it starts there.
		long time = activityStart;
		if (activityStart == 0)
			time = minTime;

		updateTimeLabels(time, maxTime);
		// In landscape the buttons in the layout are hidden and replaced by copies in a footer
		// added under the list, so they scroll with the entries.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			View footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.footer_layout, null, false);
			if (changeButton != null)
				changeButton.setVisibility(View.GONE);
			if (sendButton != null)
				sendButton.setVisibility(View.GONE);
			// From here the fields point at the footer buttons, so updateEntries and onClick work
			// on the buttons that are visible.
			changeButton = (Button) footer.findViewById(R.id.change_button);

			changeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the portrait path through onClick, this listener always offers
					// activityStart as the next start and does not check the 50-entry limit.
					final Intent intent = new Intent(ChangeActivity.this,
							SetActivityDateTime.class);
					intent.putExtra("activity_start", activityStart);
					intent.putExtra("activity_start_disp", minTime);
					intent.putExtra("activity_end_disp", maxTime);
					intent.putExtra("mode", "online");
					startActivityForResult(intent, 101);

				}
			});
			sendButton = (Button) footer
					.findViewById(R.id.send_multiple_entries);

			sendButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stops the poll before sending, so poll replies no longer reach onPacket
					// after the send.
					if (refreshHandler != null) {
						refreshHandler.removeCallbacksAndMessages(null);
						refreshHandler = null;
						refreshRunnable = null;
					}
					refreshing = false;
					sendPending = true;

					if (client != null) {
						Packet packet = client.write(BtUtils.hexToBytes(requestData));
						client.sendTagged(packet, 2);
					}

					showResponseDialog(getResources().getString(
							R.string.press_ok));

				}
			});
			// The entries reach the end of the window only when the end label's text equals the
			// last entry's end text, a space and its end date; this depends on
			// DtcoUtils.formatDateTime producing that same text for maxTime.
			String currentTime = endTimeView.getText().toString();
			String lastTime = "";
			if (activities.size() > 0)
				lastTime = activities.get(activities.size() - 1).getEndText() + " "
						+ activities.get(activities.size() - 1).getEndDate();

			// A full window enables only send; a window with a gap enables only change.
			if (currentTime.equalsIgnoreCase(lastTime)) {
				changeButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setBackgroundResource(R.drawable.blue_button_drawables);
				changeButton
						.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setEnabled(false);
				sendButton.setEnabled(true);
			} else {
				changeButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				sendButton
						.setBackgroundResource(R.drawable.disabled_button);
				changeButton
						.setBackgroundResource(R.drawable.green_button_drawable);
				changeButton.setEnabled(true);
				sendButton.setEnabled(false);
			}
			activityList.addFooterView(footer);

		} else {
			String currentTime = endTimeView.getText().toString();
			String lastTime = "";
			if (activities.size() > 0)
				lastTime = activities.get(activities.size() - 1).getEndText() + " "
						+ activities.get(activities.size() - 1).getEndDate();

			if (currentTime.equalsIgnoreCase(lastTime)) {
				changeButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setBackgroundResource(R.drawable.blue_button_drawables);
				changeButton
						.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setEnabled(false);
				sendButton.setEnabled(true);
			} else {
				changeButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				sendButton
						.setBackgroundResource(R.drawable.disabled_button);
				changeButton
						.setBackgroundResource(R.drawable.green_button_drawable);
				changeButton.setEnabled(true);
				sendButton.setEnabled(false);
			}
		}
		// Entries present push the untracked-time label to the right; with none it sits at the
		// start.
		if (activities.size() > 0)
			leftInfoView.setGravity(Gravity.END);
		else
			leftInfoView.setGravity(Gravity.START);
		adapter = new PrintEntryAdapter(ChangeActivity.this,
				R.layout.manual_entry_item, activities, this);
		activityList.setAdapter(adapter);
		// The span is passed in whole minutes: a window of 10 hours gives 600.
		drawTimeBar(activities, (maxTime - minTime) / 60000L);
	}

	/**
	 * Shows the untracked span from "from" to "to"; a "from" of 0 shows the select-start prompt
	 * instead of a time. The label is hidden when nothing is left, that is when from is greater
	 * than or equal to to.
	 */
	void updateTimeLabels(long from, long to) {
		if (from == 0)
			leftInfoView.setText(getResources().getString(R.string.untracked)
					+ " "
					+ getResources().getString(R.string.select_from_date)
					+ " - " + DtcoUtils.formatDateTime(to));
		else
			leftInfoView.setText(getResources().getString(R.string.untracked)
					+ " " + DtcoUtils.formatDateTime(from) + " - "
					+ DtcoUtils.formatDateTime(to));
		startTimeView.setText(DtcoUtils.formatDateTime(minTime));
		endTimeView.setText(DtcoUtils.formatDateTime(maxTime));

		// After the last entry reaches maxTime, from equals to and the untracked label disappears.
		if (from == to || (from > to))
			leftInfoView.setVisibility(View.GONE);
		else
			leftInfoView.setVisibility(View.VISIBLE);
		if (activities.size() > 0) {
			startTimeView.setVisibility(View.VISIBLE);
			endTimeView.setVisibility(View.VISIBLE);
			leftInfoView.setGravity(Gravity.RIGHT);
		}
	}

	@Override
	public void onConnected(DeviceSession session) {

	}

	@Override
	public void onStatus(DeviceSession session, int state) {

	}

	/**
	 * Strips a fixed 10-character head and 2-character tail from the packet's hex text, then
	 * chooses a message by matching the rest against fixed codes. A reply too short for a
	 * substring throws StringIndexOutOfBoundsException, which is caught and logged, so no dialog
	 * is shown.
	 */
	@Override
	public void onPacket(DeviceSession session, final Packet packet) {
		try {
			lastResponse = packet.toHexString();
			lastResponse = lastResponse.substring(10,
					lastResponse.length() - 2);
			final String firstTwoCharacters = lastResponse.substring(0, 2);
			final String response = lastResponse;
			// The runnable reads a copy of this reply when it runs on the UI thread, outside
			// this try block.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String lastResponse = response;
					// These exact codes are checked first and need no dialog, so they never reach
					// the later contains and prefix tests.
					if (lastResponse.equals("7101F000")
							|| lastResponse.contains("7103F0000320")) {

					} else if (lastResponse.contains("7101F00001")) {
						// Replies that arrive while the poll is still running are ignored, so
						// these messages appear only after a send; the length check keeps
						// substring(10, 12) in range.
						if (refreshing || lastResponse.length() < 12) {
							return;
						}

						// The two characters at offsets 10 and 11 choose the message; any other
						// value shows nothing.
						if (lastResponse.substring(10, 12).equals("00")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_pos_00),
											ChangeActivity.this);
						} else if (lastResponse.substring(10, 12).equals("01")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_pos_01),
											ChangeActivity.this);
						} else if (lastResponse.substring(10, 12).equals("02")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_pos_02),
											ChangeActivity.this);
						}
					} else if (lastResponse.contains("7103F00003")) {
						// This branch is not gated on refreshing, so its messages can also appear
						// in answer to a poll.
						if (lastResponse.length() < 12)
							return;
						if (lastResponse.substring(10, 12).equals("20")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_pos_20),
											ChangeActivity.this);
						} else if (lastResponse.substring(10, 12).equals("21")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_pos_21),
											ChangeActivity.this);
						} else if (lastResponse.substring(10, 12).equals("22")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_pos_22),
											ChangeActivity.this);
						}

					} else if (firstTwoCharacters.equals("71")) {

					} else {
						// Guards the substring(4, 6) read; shorter replies are dropped silently.
						if (lastResponse.length() < 6)
							return;
						String tagLenValue = lastResponse.substring(4, 6);
						if (tagLenValue.equals("22")) {
							// The pending "press OK" dialog is dismissed first.
							// executePendingTransactions applies the dismissal at once, otherwise
							// showResponseDialog would still find the old tag and skip the new
							// dialog.
							if (sendPending) {
								sendPending = false;
								dismissResponseDialog();
								getSupportFragmentManager().executePendingTransactions();
								showResponseDialog(getResources()
										.getString(
												R.string.hmi_manual_entry_neg_22));
							} else {
								DtcoUtils
										.showMessageDialog(
												getResources()
														.getString(
																R.string.hmi_manual_entry_neg_22),
												ChangeActivity.this);
							}
						} else if (tagLenValue.equals("21")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_neg_21),
											ChangeActivity.this);
						} else if (tagLenValue.equals("31")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_neg_31),
											ChangeActivity.this);
						} else if (tagLenValue.equals("24")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_neg_24),
											ChangeActivity.this);
						} else if (tagLenValue.equals("78")) {

						} else if (tagLenValue.equals("93")) {
							DtcoUtils
									.showMessageDialog(
											getResources()
													.getString(
															R.string.hmi_manual_entry_neg_93),
											ChangeActivity.this);
						}
					}
				}
			});
		} catch (StringIndexOutOfBoundsException e) {
			Log.getStackTraceString(e);
		}
	}

	@Override
	public void onRecordSelected(TimeRecord record, int position) {
		Intent i = new Intent(ChangeActivity.this, SetActivityDateTime.class);

		i.putExtra("position", position);
		i.putExtra("formodification", "true");

		i.putExtra("activity_start", activities.get(position).getStartTime());
		i.putExtra("activity_start_disp", activities.get(position)
				.getStartTime());
		i.putExtra("activity_end_disp", activities.get(position).getEndTime());
		i.putExtra("countries_selected", activities.get(position)
				.getCountryCode());
		i.putExtra("activity_min", minTime);
		i.putExtra("activity_max", maxTime);
		i.putExtra("activity_type", activities.get(position).getStatus()); 				//Add type
		i.putExtra("mode", "online"); 												//Add Mode
		startActivityForResult(i, 133);

	}

	/**
	 * Sets the button state from whether the last entry of r ends exactly at maxTime, and rebuilds
	 * requestData from r. An empty r changes neither, so the previous button state and request
	 * stay in place.
	 */
	public void updateEntries(ArrayList<TimeRecord> r) {
		String s1 = "", s2 = "";
		countriesSelected = "";

		if (r.size() > 0) {
			if (r.get(r.size() - 1).getEndTime() != maxTime) {
				sendButton
						.setBackgroundResource(R.drawable.disabled_button);
				changeButton
						.setBackgroundResource(R.drawable.green_button_drawable);
				changeButton.setEnabled(true);
				sendButton.setEnabled(false);
			} else {
				sendButton.setBackgroundResource(R.drawable.blue_button_drawables);
				changeButton
						.setBackgroundResource(R.drawable.disabled_button);
				changeButton.setEnabled(false);
				sendButton.setEnabled(true);
			}

		}
		// Builds the manual entry request: header, card slot, count, then start time and status of each entry
		if (r.size() > 0) {
			// The entry count is left-padded to two hex digits: 5 entries give "05" and 12 give
			// "0c". Counts above 255 would produce three digits.
			if (Integer.toHexString(r.size()).length() < 2)
				s1 = "0" + Integer.toHexString(r.size());
			else
				s1 = Integer.toHexString(r.size());
			// Layout of the request: the fixed header codes, cardSlot and the count, then for each
			// entry its start in hex seconds followed by its status, then "01" and a trailer built
			// from the first entry.
			requestData = "";
			requestData = new StringBuilder(HexCodes.hexThirtyOne)
					.append(HexCodes.hexOne).append(HexCodes.hexF000).append(cardSlot).append(s1)
					.toString();

			String datetime = "";

			// Each entry adds its start as parseDateToHex output followed by its two-character
			// status, so an entry with status "01" adds the hex seconds and then "01".
			for (TimeRecord record : r) {
				datetime += parseDateToHex(record.getStartFormatted())
						+ record.getStatus();
			}
			requestData += datetime;
			String time1 = "";
			if (r.size() > 0) {

				time1 = parseDateToHex(r.get(0).getStartFormatted());

			}

			// For country "0F" the trailer ends with the region code stored in preferences; for
			// any other country it ends with "00".
			if (r.get(0).getCountryCode().equals("0F")) {
				s2 = time1
						+ "00"
						+ r.get(0).getCountryCode()
						+ Preferences.getString2(ChangeActivity.this,
								HexCodes.regionHexKey);
			} else {
				s2 = time1 + "00" + r.get(0).getCountryCode() + "00";
			}
			requestData += "01" + s2;
		}
	}

	/**
	 * Gives each record a layout weight of duration / timeSpan, colours it by status, then pads
	 * the bar with a transparent segment for the remaining share. Example: timeSpan 600 with
	 * durations 120 and 240 gives weights 0.2 and 0.4, so factor is 0.6 and the filler gets 0.4.
	 */
	void drawTimeBar(ArrayList<TimeRecord> r, long timeSpan) {
		barSegments.clear();
		if (barLayout.getChildCount() > 0) {
			barLayout.removeAllViews();
		}

		float factor = 0.0f;
		for (TimeRecord record : r) {
			// Width 0 with a weight lets LinearLayout split the bar by weight alone.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT);

			BarSegment segment = new BarSegment(this);
			int duration = record.getDuration();

			float segmentFactor = (float) duration / timeSpan;
			factor += segmentFactor;
			BtUtils.writeLog("Duration : " + duration + " Total Minutes : "
					+ timeSpan + " factor : " + segmentFactor + " factor_added : "
					+ factor, "bar_file.txt");
			param.weight = segmentFactor;
			segment.setLayoutParams(param);
			// Statuses "00", "01", "02" and "04" each get a colour; any other status leaves the
			// segment uncoloured.
			if (record.getStatus().equals("00"))
				segment.setBackgroundColor(Color.GREEN);
			else if (record.getStatus().equals("01"))
				segment.setBackgroundColor(Color.YELLOW);
			else if (record.getStatus().equals("02"))
				segment.setBackgroundColor(Color.BLUE);
			else if (record.getStatus().equals("04"))
				segment.setBackgroundColor(Color.GRAY);
			barSegments.add(segment);

			// True only when the last record has just been added, so at most one filler is
			// appended. An empty list adds nothing and leaves the bar blank.
			if (barSegments.size() == r.size()) {
				if (factor != 1.0f) {
					// Transparent filler for the untracked rest of the bar
					BarSegment s = new BarSegment(this);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.MATCH_PARENT);
					// The absolute value keeps the weight positive if the entries add up to more
					// than the span.
					params.weight = Math.abs(1.0f - factor);

					s.setLayoutParams(params);
					s.setBackgroundColor(Color.TRANSPARENT);
					barSegments.add(s);
				}
			}

		}
		for (BarSegment segment : barSegments) {
			barLayout.addView(segment);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 101 returns a new entry, which is appended. Any exception, such as a missing
		// "datetime" extra making parseLong throw, is caught, and then nothing is added.
		if (requestCode == 101
				&& resultCode == RESULT_OK) {
			try {
				Bundle extras = data.getExtras();
				long timeStamp = Long.parseLong(extras.getString("datetime"));
				String activityType = extras.getString("activity_type");
				String country = extras.getString("country");
				String duration = extras.getString("duration");
				int durationValue = extras.getInt("duration_value");

				long startTime, endTime;
				endTime = extras.getLong("endtime");
				String region = extras.getString("region");

				startTime = extras.getLong("starttime");

				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				sdf.setTimeZone(TimeZone.getDefault());

				SimpleDateFormat sdf_comb = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				sdf_comb.setTimeZone(TimeZone.getDefault());

				SimpleDateFormat sdate = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				sdate.setTimeZone(TimeZone.getDefault());

				if (timeStamp != 0 && activityType != null && country != null) {
					TimeRecord temp = new TimeRecord();
					PrintSummary summary = new PrintSummary();
					temp.setStatus(activityType);

					// The first entry starts at the window start. Later ones start at the previous
					// entry's end time of day on timeStamp's calendar day: the date part of
					// timeStamp plus a previous end of "14:30" is parsed back into milliseconds.
					if (activities.size() == 0) {
						temp.setStartText(sdf.format(new Date(startTimeValue)));
						temp.setStartFormatted(sdate.format(new Date(startTimeValue)));
						summary.setUpdatedAt(startTimeValue);
					} else {
						temp.setStartText(activities.get(activities.size() - 1)
								.getEndText());
						temp.setStartFormatted(sdate.format(new Date(timeStamp)));
						String olavja = activities.get(activities.size() - 1)
								.getEndText();
						long start = sdf_comb.parse(
								sdf_comb.format(new Date(timeStamp)).substring(0, 10)
										+ " " + olavja).getTime();
						temp.setElapsedMs(start);
						temp.setStartFormatted(sdate.format(new Date(start)));
						summary.setUpdatedAt(start);
					}
					// The end of this entry becomes the start of the untracked span shown in the
					// label.
					this.activityStart = timeStamp;
					summary.setCode(country);
					summary.setValue("00");
					summary.setTitle(region);

					temp.setDurationText(duration);
					temp.setEndText(sdf.format(new Date(timeStamp)));
					temp.setCountryCode(country);
					temp.setPlate(country);
					temp.setDuration(durationValue);
					temp.setRemark(region);

					temp.setStartDate(dateFormat.format(new Date(startTime)));
					temp.setEndDate(dateFormat.format(new Date(endTime)));
					updateTimeLabels(activityStart, maxTime);

					// For the first entry the end comes from "datetime"; later entries use the
					// "endtime" extra.
					if (activities.size() == 0) {
						temp.setStartTime(startTime);
						temp.setEndTime(timeStamp);
					} else {
						temp.setStartTime(startTime);
						temp.setEndTime(endTime);
					}
					activities.add(temp);
					recordSet.add(summary);
					drawTimeBar(activities, (maxTime - minTime) / (60 * 1000));
					// An adapter is created here only if setupViews has not made one yet;
					// otherwise the existing adapter over the same list is refreshed.
					if (adapter == null) {
						adapter = new PrintEntryAdapter(ChangeActivity.this,
								R.layout.manual_entry_item, activities,
								ChangeActivity.this);
						activityList.setAdapter(adapter);
					}

					else
						adapter.notifyDataSetChanged();
					updateEntries(activities);
				}

			} catch (Exception e) {
				Log.getStackTraceString(e);
			}
		} else if (requestCode == 133
				&& resultCode == RESULT_OK) {
			hasModified = true;
			Bundle extras = data.getExtras();
			int pos = extras.getInt("position", 0);
			long addTimeStamp = extras.getLong("starttimediff", 0);
			long endTimeStamp = extras.getLong("endtimediff", 0);
			String activity_type = extras.getString("activity_type");
			String country = extras.getString("country");
			String region = extras.getString("region");
			// The list returned by adjustTimeSegments replaces activities, so a new adapter is
			// built over it rather than refreshing the old one.
			activities = DtcoUtils.adjustTimeSegments(activities, pos,
					addTimeStamp, endTimeStamp,
					activity_type, country, maxTime, region);
			adapter = new PrintEntryAdapter(ChangeActivity.this,
					R.layout.manual_entry_item, activities,
					ChangeActivity.this);
			activityList.setAdapter(adapter);
			// Clears the saved manual entries once an entry has been edited.
			ManualEntryDatabase.getInstance(ChangeActivity.this)
					.deleteManualEntries();
			drawTimeBar(activities, (maxTime - minTime) / (60 * 1000));
			updateEntries(activities);
		}

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The comparison uses the current button fields, which setupViews points at the footer
		// copies in landscape.
		if (v.equals(changeButton)) {
			// A list of more than 50 entries blocks adding and shows a toast; 50 entries still
			// allow one more, up to 51.
			if (activities.size() > 50) {
				Toast.makeText(
						ChangeActivity.this,
						getResources().getString(R.string.max_activities),
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent i = new Intent(ChangeActivity.this,
					SetActivityDateTime.class);

			// The next entry is offered to start where the last one ends, or at activityStart when
			// the list is empty.
			long time = 0;
			if (activities.size() == 0)
				time = activityStart;
			else
				time = activities.get(activities.size() - 1).getEndTime();
			i.putExtra("activity_start", time);
			i.putExtra("activity_start_disp", minTime);
			i.putExtra("activity_end_disp", maxTime);

			i.putExtra("countries_selected", this.countriesSelected);
			i.putExtra("mode", "online");

			startActivityForResult(i, 101);
		} else if (v.equals(sendButton)) {
			if (refreshHandler != null) {
				refreshHandler.removeCallbacksAndMessages(null);
				refreshHandler = null;
				refreshRunnable = null;
			}
			refreshing = false;
			sendPending = true;

			if (client != null) {
				Packet packet = client.write(BtUtils.hexToBytes(requestData));
				client.sendTagged(packet, 2);
			}
			sentFlag = true;

			showResponseDialog(getResources().getString(R.string.press_ok));
		}
	}

	/**
	 * Runs only when the activity handles the rotation itself, so the views are rebuilt here for
	 * the new layout and the list, bar and labels come back from the current fields.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int xml_res = 0;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			xml_res = R.layout.change_activities_land;
			setContentView(xml_res);
			setupViews();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			xml_res = R.layout.change_activities;
			setContentView(xml_res);
			setupViews();
		}
		// The new layout brings its lenier section back, so it is hidden again.
		setLenierVisibility(View.GONE);
		if (!hasModified)
			updateEntries(activities);
		else
			updateEntries(modifiedActivities);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView; its result decides whether
		// the custom title layout is installed below.
		boolean regCheck = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.change_activities);
		dateFormat.setTimeZone(TimeZone.getDefault());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		cardSlot = getIntent().getStringExtra("card_slot");
		startTimeValue = getIntent().getLongExtra("start_time", 0);
		endTimeValue = getIntent().getLongExtra("end_time", 0);

		// The untracked span and the window both start at the intent's start time until entries
		// are added.
		activityStart = minTime = startTimeValue;
		maxTime = endTimeValue;

		// A new list over the shared records, so adding or removing entries here leaves
		// RestSplitter.records' list unchanged.
		activities = new ArrayList<TimeRecord>(RestSplitter.records);
		setupViews();

		// Polls the SmartLink every 30 seconds while refreshing is on
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (refreshing) {
					if (client != null) {
						String requestData = "3103F00001" + cardSlot;
						Packet packet = client.write(BtUtils
								.hexToBytes(requestData));
						client.sendTagged(packet, 2);
					}
					// Reposts itself every 30 seconds. Once refreshing is false it clears the
					// handler queue instead of reposting, which ends the loop.
					refreshHandler.postDelayed(refreshRunnable, 30 * 1000);
				} else
					refreshHandler.removeCallbacksAndMessages(null);
			}
		};
		refreshHandler = new Handler();
		// A delay of 0 runs the first poll as soon as the main looper is free; client may still be
		// null then, and that round skips the write.
		refreshHandler.postDelayed(refreshRunnable, 0);

		if (regCheck) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}

		Button editMenuButton = (Button) findViewById(R.id.edit_button_custom);
		editMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		ImageView backButton = (ImageView) findViewById(R.id.back_button_custom);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		smartLinkIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		TextView headText = (TextView) findViewById(R.id.head_custom);
		headText.setSelected(true);
		headText.setText(getResources()
				.getString(
						R.string.confirm_activities));
		smartLinkIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(
						ChangeActivity.this,
						getResources().getString(R.string.lastupdatedon)
								+ "  "
								+ prefs.getString("connectionestablished", ""),
						Toast.LENGTH_LONG).show();
			}
		});
		updateSmartLinkIcon(Preferences
				.getBoolean2(ChangeActivity.this, "is dtco connected"));

		setLenierVisibility(View.GONE);

		BtUtils.writeLog("BINDING SERVICE - ChangeActivity ", "binder.txt");
		try {
			// Address and pin are stored encrypted with the device id as key; a failure leaves
			// both empty.
			deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(ChangeActivity.this),
					Preferences.getString2(ChangeActivity.this,
							"device address"));
			devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(ChangeActivity.this),
					Preferences.getString2(ChangeActivity.this,
							"pin"));
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		// The service is bound only when both values are present; otherwise the activity runs
		// without a session and sends do nothing.
		if (!deviceAddress.equals("") && !devicePin.equals("")) {
			Intent smartLinkIntent = new Intent(this, SmartLinkService.class);
			bindService(smartLinkIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}

	}

	/**
	 * Stops the poll before unbinding and closing, so no queued poll runs against a closed
	 * session.
	 */
	@Override
	protected void onDestroy() {
		BtUtils.writeLog("UNBINDING SERVICE - ChangeActivity ", "binder.txt");

		refreshing = false;
		if (refreshHandler != null) {
			refreshHandler.removeCallbacksAndMessages(null);
			refreshHandler = null;
			refreshRunnable = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		// Removing the listener before close keeps later session callbacks from reaching this
		// finished activity.
		if (client != null) {
			client.removeListener(this);
			client.close();
			client = null;
			service = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateSmartLinkIcon(Preferences
				.getBoolean2(ChangeActivity.this, "is dtco connected"));
		// Rebuilds the request and the button state each time the activity returns to the
		// foreground.
		if (!hasModified)
			updateEntries(activities);
		else
			updateEntries(modifiedActivities);

	}

	@Override
	public void onDisconnected(DeviceSession session) {
		updateSmartLinkIcon(false);
	}

	@Override
	public void onConnectionLost(DeviceSession session) {
		updateSmartLinkIcon(false);
	}

	@Override
	public void onClosed(DeviceSession session) {

	}

	/**
	 * Shows or hides the lenier section of the current layout; it looks the view up each time
	 * because setContentView replaces it.
	 */
	public void setLenierVisibility(final int visibility) {
		findViewById(R.id.lenierlayout).setVisibility(visibility);
	}

	@Override
	public void onError(DeviceSession session, SmartLinkError error) {

	}

	/**
	 * Closes the response dialog if it is open; with none open this does nothing.
	 */
	public void dismissResponseDialog() {

		Fragment prev = getSupportFragmentManager().findFragmentByTag("response_dialog");
		if (prev != null) {
			DtcoMessageDialog dial = (DtcoMessageDialog) prev;
			dial.dismiss();
		}
	}

	/**
	 * Clears sentFlag, closes any response dialog, finishes this activity and opens
	 * EntryDriverActivity.
	 */
	public void returnToEntry() {
		sentFlag = false;
		Fragment prev = getSupportFragmentManager().findFragmentByTag("response_dialog");
		if (prev != null) {
			DtcoMessageDialog dial = (DtcoMessageDialog) prev;
			dial.dismiss();
		}
		Intent i = new Intent(this, EntryDriverActivity.class);
		finish();
		startActivity(i);
	}
}
