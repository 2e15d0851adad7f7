/*
 * Shows the driving-time counters of a tachograph record together with an hour-glass drawing.
 * setCounterData(), or onActivityCreated() when no activity was attached yet, first runs
 * applyCounterData(). That method fills HourGlassParams, has SegmentPlanner build the segment list
 * and colours the driving views. It then runs updateDisplay(), which hands those segments to the
 * HourGlassView and sets the remaining texts and icons. From onCreateView() until onDestroyView()
 * a handler task asks the hour glass to redraw every second. A local broadcast resets the reminder
 * button, and presses on that button go to the host's ReminderListener.
 */
package de.solraria.vdocounter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.codec.TachoRecord;
import de.solraria.util.hourglass.HourGlassParams;
import de.solraria.util.hourglass.HourGlassView;
import de.solraria.util.hourglass.SegmentPlanner;
import de.solraria.util.hourglass.TimeSegment;

import java.util.LinkedList;

/**
 * Tab with the driving-time counters and the hour glass. The host activity must implement
 * ReminderListener, and the column clicks cast getActivity() to VdoCounter.
 */
public class DrivingTimeFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

	/**
	 * Input for SegmentPlanner; applyCounterData() overwrites every field of it for each record.
	 */
	private HourGlassParams hourGlassData;
	/**
	 * Built by applyCounterData() and handed to the view by updateDisplay(); the refresh task
	 * empties it after each redraw request.
	 */
	private LinkedList<TimeSegment> hourGlassSegments;

	private HourGlassView hourGlassView;
	private TextView remainingCurrentDrivingTimeView;
	private TextView consumedDrivingTimeView;
	private TextView durationOfNextRestBreakView;
	private TextView remainingTimeTillNextRestBreakView;
	private TextView durationOfNextDrivingPeriodView;
	private TextView timeBeforeNextDrivingPeriodView;
	private ImageView extendedDrivingDaysImage;
	private ImageView drivingSwitchImage;
	private TextView remainingBreakRestDurationView;
	private ImageView nextRestTypeImage;
	private ImageView exceptionRestImage;

	private TextView nextRestTypeLabel;
	/**
	 * Record type of the last applied record, used to choose the consumed-time colour for types 3
	 * and 4.
	 */
	private int currentDrivingState = 0;
	/**
	 * Last record passed to setCounterData(); onActivityCreated() applies it when it arrived
	 * before an activity was attached.
	 */
	private TachoRecord counterData;
	private LinearLayout row4Layout;
	private LinearLayout column1Layout, column2Layout, column3Layout, column4Layout,
			column5Layout, column6Layout, column7Layout;

	private Button reminderButton;
	/**
	 * Created together with the fragment, so the refresh task runs on the thread that constructed
	 * it, normally the main thread.
	 */
	private Handler handler = new Handler();
	private boolean refreshing = false;
	private ReminderListener reminderListener;

	private SharedPreferences preferences;

	/**
	 * Last parsed extended-days count; it stays -1 until updateDisplay() has run, and the col5
	 * dialog shows it as it is.
	 */
	private int extendedDaysValue = -1;

	/**
	 * Last parsed reduced-rests count, -1 before the first record, shown as it is in the col5
	 * dialog.
	 */
	private int reducedRestsValue = -1;

	public static DrivingTimeFragment newInstance(String msg) {
		DrivingTimeFragment f = new DrivingTimeFragment();
		Bundle b = new Bundle();
		b.putString("msg", msg);
		f.setArguments(b);
		return f;
	}

	/**
	 * Returns 0 when the tag is null (unboxing throws) or is not an Integer (the cast throws), so
	 * a missing tag is saved as 0.
	 */
	private int getValueOfTag(ImageView imageView) {
		int value = 0;
		try {
			value = (Integer) imageView.getTag();
		} catch (Exception e) {
			value = 0;
		}
		return value;

	}

	/**
	 * Called when the reminder button is pressed, so the host can open its reminder dialog.
	 */
	public interface ReminderListener {
		void onReminderRequested();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.vdo_tab_1, container, false);
		column1Layout = (LinearLayout) view.findViewById(R.id.col1);
		column2Layout = (LinearLayout) view.findViewById(R.id.col2);
		column3Layout = (LinearLayout) view.findViewById(R.id.col3);
		column4Layout = (LinearLayout) view.findViewById(R.id.col4);

		column5Layout = (LinearLayout) view.findViewById(R.id.col5);
		column6Layout = (LinearLayout) view.findViewById(R.id.col6);
		column7Layout = (LinearLayout) view.findViewById(R.id.col7);

		column1Layout.setOnClickListener(this);
		column2Layout.setOnClickListener(this);
		column3Layout.setOnClickListener(this);
		column4Layout.setOnClickListener(this);
		column5Layout.setOnClickListener(this);
		column6Layout.setOnClickListener(this);
		column7Layout.setOnClickListener(this);

		row4Layout = (LinearLayout) view.findViewById(R.id.row4);
		// An empty version leaves row 4 as the layout defines it. Otherwise "2.2" matches through
		// contains(); any other version string must parse as a number. For example "3.1" shows the
		// row and "2.1" hides it.
		if (!DtcoUtils.getDtcoVersion(getActivity()).isEmpty()) {
			if (DtcoUtils.getDtcoVersion(getActivity()).contains("2.2")
					|| Double.parseDouble(DtcoUtils.getDtcoVersion(getActivity())) >= 3.0)
				row4Layout.setVisibility(View.VISIBLE);
			else
				row4Layout.setVisibility(View.GONE);
		}
		consumedDrivingTimeView = (TextView) view.findViewById(R.id.consumedTime);
		remainingCurrentDrivingTimeView = (TextView) view
				.findViewById(R.id.remainingCurrentDrivingTime);
		durationOfNextRestBreakView = (TextView) view.findViewById(R.id.durationofnextrestbreak);
		remainingTimeTillNextRestBreakView = (TextView) view
				.findViewById(R.id.remainigtimetillnextrestbreak);
		durationOfNextDrivingPeriodView = (TextView) view.findViewById(R.id.extendeddrivingdays);
		timeBeforeNextDrivingPeriodView = (TextView) view
				.findViewById(R.id.timeBeforeStartOfNextDrivingPeriod);
		extendedDrivingDaysImage = (ImageView) view.findViewById(R.id.imageView7);

		// Every icon change below also sets the tag to the same drawable id. onSaveInstanceState() saves these tags
		// and the dialogs use them as icon ids, so an image set without its tag would be restored
		// or shown wrong.
		extendedDrivingDaysImage
				.setTag(R.drawable.exception_driving);

		remainingBreakRestDurationView = (TextView) view
				.findViewById(R.id.remainingdurationofcurrentbreakrest);
		exceptionRestImage = (ImageView) view.findViewById(R.id.imageView9);

		exceptionRestImage.setTag(R.drawable.exception_rest);

		reminderButton = (Button) view.findViewById(R.id.reminder_time_button);
		reminderButton.setOnClickListener(this);
		reminderButton.setEnabled(true);
		drivingSwitchImage = (ImageView) view.findViewById(R.id.switchImage);
		drivingSwitchImage.setImageResource(R.drawable.driving);

		drivingSwitchImage.setTag(R.drawable.driving);
		nextRestTypeImage = (ImageView) view.findViewById(R.id.typeOfnextrestimage);
		nextRestTypeImage.setImageResource(R.drawable.exception_rest);
		nextRestTypeImage.setTag(R.drawable.exception_rest);
		nextRestTypeLabel = (TextView) view.findViewById(R.id.typeOfnextrest_label);

		// The hour glass is nested inside the progressbar view. setWillNotDraw(false) makes sure
		// its onDraw() runs, and the transparent background lets the layout behind it show
		// through.
		hourGlassView = (HourGlassView) view.findViewById(R.id.progressbar).findViewById(
				R.id.hourGlassView1);
		hourGlassView.setBackgroundColor(Color.TRANSPARENT);
		hourGlassView.setWillNotDraw(false);

		// refresh hour glass on startup
		startRefreshing();
		// Restores what onSaveInstanceState() saved. The keys must match it exactly. A missing int key gives 0 as
		// the image resource and tag.
		if (savedInstanceState != null) {

			nextRestTypeLabel.setText(savedInstanceState.getString("typeOfNextRestLabel"));
			nextRestTypeImage.setImageResource(savedInstanceState.getInt("typeOfNextBreakRest"));
			nextRestTypeImage.setTag(savedInstanceState.getInt("typeOfNextBreakRest"));
			remainingBreakRestDurationView.setText(savedInstanceState
					.getString("remainingDurationOfCurrentBreakRest"));
			drivingSwitchImage.setImageResource(savedInstanceState.getInt("switchImageView"));
			drivingSwitchImage.setTag(savedInstanceState.getInt("switchImageView"));
			remainingCurrentDrivingTimeView.setText(savedInstanceState
					.getString("remainingCurrentDrivingTime"));
			consumedDrivingTimeView
					.setText(savedInstanceState.getString("consumedCurrentDrivingTime"));
			durationOfNextRestBreakView.setText(savedInstanceState
					.getString("durationOfNextRestBreak"));
			remainingTimeTillNextRestBreakView.setText(savedInstanceState
					.getString("remainingTimeTillNextRestBreak"));
			durationOfNextDrivingPeriodView.setText(savedInstanceState
					.getString("durationOfNextDrivingPeriod"));
			timeBeforeNextDrivingPeriodView.setText(savedInstanceState
					.getString("timeBeforeStartOfNextDrivingPeriod"));
			extendedDrivingDaysImage.setImageResource(savedInstanceState
					.getInt("extendeddrivingdaysImageView"));
			extendedDrivingDaysImage.setTag(savedInstanceState.getInt("extendeddrivingdaysImageView"));
			exceptionRestImage.setImageResource(savedInstanceState.getInt("exceptionRest"));
			exceptionRestImage.setTag(savedInstanceState.getInt("exceptionRest"));

		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement ReminderListener fails here with a ClassCastException at
		// attach time.
		reminderListener = (ReminderListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hourGlassSegments = new LinkedList<TimeSegment>();
		hourGlassData = new HourGlassParams();
		// The receiver listens for the "screenRefersh" action; onDestroy() unregisters it, so the
		// register and unregister calls must stay paired.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reminderReceiver, new IntentFilter("screenRefersh"));

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	/**
	 * Both apply steps write to views that exist only after onCreateView(), so a record that
	 * arrives while the activity is set but the view is not built yet would hit null fields.
	 */
	public void setCounterData(final TachoRecord data) {
		// Kept so that onActivityCreated() can apply the data later when getActivity() was still null at this point.
		this.counterData = data;

		if (getActivity() != null) {
			refreshing = false;
			applyCounterData(data);
			updateDisplay(data);
		}
	}

	/**
	 * This method will update view from counter data
	 */
	private void updateDisplay(TachoRecord data) {

		// Both calls matter for their side effects. reducedRestIcon() sets the exception rest
		// image, and both store the parsed counts that the col5 dialog shows.
		reducedRestIcon(data.getCounters().getExceptions().getReducedRests());
		extendedDaysIcon(data.getCounters().getExceptions().getExtendedDays());
		// Uses the segments and activity that applyCounterData() just set, so that method must run
		// first.
		hourGlassView.updatePrediction(hourGlassSegments, data.getEndTime(),
				hourGlassData.activity);
		durationOfNextRestBreakView.setText(data.getCounters().getDurationOfNextRestBreak());
		remainingTimeTillNextRestBreakView.setText(data.getCounters().getRemainingTimeTillNextRestBreak());
		durationOfNextDrivingPeriodView.setText(data.getCounters().getDurationOfNextDrivingPeriod());
		timeBeforeNextDrivingPeriodView.setText(data.getCounters().getTimeBeforeStartOfNextDrivingPeriod());
		// onCreateView() starts with the plain exception_driving icon; the first received record
		// switches it to the connected variant.
		extendedDrivingDaysImage
				.setImageResource(R.drawable.exception_driving_connected);

		extendedDrivingDaysImage
				.setTag(R.drawable.exception_driving_connected);
		if (!DtcoUtils.getDtcoVersion(getActivity()).isEmpty()) {
			if (DtcoUtils.getDtcoVersion(getActivity()).contains("2.2")
					|| Double.parseDouble(DtcoUtils.getDtcoVersion(getActivity())) >= 3.0) {

				// A missing value is written back into the record as "0", so it counts as no rest
				// taken.
				if (data.getText10() == null) {
					data.setText10("0");
				}

				// Text10 is compared in ranges. 0 gives the plain exception rest icon, 1 to 15
				// gives rest_15_min, 16 to 30 gives rest_30_min and 31 to 45 gives the connected
				// icon, all with the short-rest label. For example 20 matches only the 16 to 30
				// range.
				if (Integer.parseInt(data.getText10()) == 0) {
					nextRestTypeImage.setImageResource(R.drawable.exception_rest);
					nextRestTypeImage.setTag(R.drawable.exception_rest);
					nextRestTypeLabel.setText(getResources().getString(R.string.vdo_short_rest));
				}
				if (Integer.parseInt(data.getText10()) > 0
						&& Integer.parseInt(data.getText10()) <= 15) {
					nextRestTypeImage.setImageResource(R.drawable.rest_15_min);
					nextRestTypeImage.setTag(R.drawable.rest_15_min);

					nextRestTypeLabel.setText(getResources().getString(R.string.vdo_short_rest));
				}

				if (Integer.parseInt(data.getText10()) > 15
						&& Integer.parseInt(data.getText10()) <= 30) {
					nextRestTypeImage.setImageResource(R.drawable.rest_30_min);
					nextRestTypeImage.setTag(R.drawable.rest_30_min);

					nextRestTypeLabel.setText(getResources().getString(R.string.vdo_short_rest));
				}

				if (Integer.parseInt(data.getText10()) > 30
						&& Integer.parseInt(data.getText10()) <= 45) {

					nextRestTypeImage
							.setImageResource(R.drawable.exception_rest_conneced);
					nextRestTypeImage
							.setTag(R.drawable.exception_rest_conneced);

					nextRestTypeLabel.setText(getResources().getString(R.string.vdo_short_rest));
				}
				// Above 45 only the label changes to long rest; the image and tag keep whatever an
				// earlier record or onCreateView() set.
				if (Integer.parseInt(data.getText10()) > 45) {

					nextRestTypeLabel.setText(getResources().getString(R.string.vdo_long_rest));

				}
			}
		}

	}

	/*
	 * This method will return icon resource for extended days
	 */
	private int extendedDaysIcon(String ext) {

		// If ext is null or not a number the parse fails, and the default 1 is kept and stored in
		// extendedDaysValue.
		int value = 1;
		int extendedDaysInt[] = { 0, 1, 2 };
		int extendedDaysImage[] = { R.drawable.plus0, R.drawable.plus1, R.drawable.plus2 };
		int result = 0;
		try {
			value = Integer.parseInt(ext);
		} catch (Exception ex) {

		}
		extendedDaysValue = value;
		for (int i = 0; i < extendedDaysInt.length; i++) {
			// Values 0 to 2 select plus0 to plus2 by index; for example "2" returns
			// R.drawable.plus2. Negative or larger values match no entry and return 0.
			if (value < extendedDaysInt.length) {
				if (value == extendedDaysInt[i]) {
					if (i < extendedDaysImage.length)
						result = extendedDaysImage[i];
				}
			}
		}

		return result;
	}

	/**
	 * This method will return icon resource for reduced rests and updates the
	 * exception rest image
	 */
	private int reducedRestIcon(String rr) {

		// If rr is null or not a number the default 1 is kept, so the exception rest icon and the
		// col5 dialog then show one reduced rest.
		int value = 1;
		int reducedRestInt[] = { 0, 1, 2, 3 };
		int reducedRestImage[] = { R.drawable.minus0, R.drawable.minus1, R.drawable.minus2,
				R.drawable.minus3 };
		int result = 0;
		try {
			value = Integer.parseInt(rr);
		} catch (Exception ex) {

		}
		reducedRestsValue = value;
		// 3, 2 and 1 pick the connected icon variants. Any other value, including 0, negatives and
		// values above 3, falls back to the plain exception rest icon.
		if (reducedRestsValue == 3) {
			exceptionRestImage
					.setImageResource(R.drawable.exception_rest_conneced);

			exceptionRestImage
					.setTag(R.drawable.exception_rest_conneced);

		} else if (reducedRestsValue == 2) {

			exceptionRestImage
					.setImageResource(R.drawable.exception_rest_conneced_2);

			exceptionRestImage
					.setTag(R.drawable.exception_rest_conneced_2);

		} else if (reducedRestsValue == 1) {

			exceptionRestImage
					.setImageResource(R.drawable.exception_rest_conneced_1);
			exceptionRestImage
					.setTag(R.drawable.exception_rest_conneced_1);

		} else {

			exceptionRestImage
					.setImageResource(R.drawable.exception_rest);

			exceptionRestImage.setTag(R.drawable.exception_rest);

		}

		// Values 0 to 3 select minus0 to minus3; anything else returns 0.
		for (int i = 0; i < reducedRestInt.length; i++) {
			if (value < reducedRestInt.length) {
				if (value == reducedRestInt[i]) {
					if (i < reducedRestImage.length)
						result = reducedRestImage[i];
				}
			}
		}
		return result;
	}

	/**
	 * This method fills the hour glass data and the driving time views from
	 * counter data
	 */
	private void applyCounterData(TachoRecord value) {

		// Copies the hour-glass times from the record; the activity doubles as the mode.
		hourGlassData.startTime = value.getHourGlassTimes().getStartTime();
		hourGlassData.drivingTime = value.getHourGlassTimes().getDrivingTime();
		hourGlassData.breakTime = value.getHourGlassTimes().getBreakTime();
		hourGlassData.restTime = value.getHourGlassTimes().getRestTime();
		hourGlassData.workTime = value.getHourGlassTimes().getWorkTime();
		hourGlassData.availabilityTime = value.getHourGlassTimes().getAvailabilityTime();
		hourGlassData.remainingTime = value.getHourGlassTimes().getRemainingTime();
		hourGlassData.activity = value.getRecordType();
		hourGlassData.mode = hourGlassData.activity;
		// peekLast() is dereferenced below without a check, so build() must return at least one
		// segment for this method to complete.
		hourGlassSegments = SegmentPlanner.build(hourGlassData);

		// The last segment's overtime flag picks the display. When it is true the duration is
		// shown in red; when it is false the duration is shown in green. When it is null only the
		// colour changes to blue and the previous text stays.
		if (hourGlassSegments.peekLast().overtime != null && hourGlassSegments.peekLast().overtime) {
			remainingCurrentDrivingTimeView
					.setText(DtcoUtils.formatMinutes((int) hourGlassSegments.peekLast().duration));
			remainingCurrentDrivingTimeView.setTextColor(Color
					.parseColor("#DB4F60"));

		} else {
			if (hourGlassSegments.peekLast().overtime != null) {
				remainingCurrentDrivingTimeView.setText(DtcoUtils
						.formatMinutes((int) hourGlassSegments.peekLast().duration));
				remainingCurrentDrivingTimeView.setTextColor(Color
						.parseColor("#006400"));
			} else {
				remainingCurrentDrivingTimeView.setTextColor(Color
						.parseColor("#1768A6"));
			}
		}
		remainingCurrentDrivingTimeView.setVisibility(View.VISIBLE);

		currentDrivingState = value.getRecordType();
		
		// Record types 1 to 4 map to red, green, blue and yellow; any other type keeps the
		// previous colour of the consumed time.
		if ((value.getRecordType() == 1)
				|| (value.getRecordType() == 2)) {
			if (value.getRecordType() == 1) {
				consumedDrivingTimeView.setTextColor(Color
						.parseColor("#DB4F60"));
			} else {
				consumedDrivingTimeView.setTextColor(Color
						.parseColor("#006400"));
			}
		} else {
			if (currentDrivingState == 3) {
				consumedDrivingTimeView.setTextColor(Color
						.parseColor("#1768A6"));
			} else if (currentDrivingState == 4) {
				consumedDrivingTimeView.setTextColor(Color
						.parseColor("#ffde00"));
			}
		}

		if (value.getRecordType() == 1) {
			consumedDrivingTimeView
					.setTextColor(Color.parseColor("#DB4F60"));
		} else if (value.getRecordType() == 2) {
			consumedDrivingTimeView
					.setTextColor(Color.parseColor("#006400"));
		} else if (value.getRecordType() == 3) {
			consumedDrivingTimeView
					.setTextColor(Color.parseColor("#1768A6"));
		} else if (value.getRecordType() == 4) {
			consumedDrivingTimeView
					.setTextColor(Color.parseColor("#ffde00"));
		}

		consumedDrivingTimeView.setVisibility(View.VISIBLE);
		consumedDrivingTimeView.setText(value.getConsumedTime());

		// Record type 2 is treated as driving, and every other type as break or rest. Both
		// branches show the same remaining-duration counter and differ only in the icon and the
		// preference they write.
		if (value.getRecordType() != 2) {
			remainingBreakRestDurationView.setText(value.getCounters().getRemainingCurrentDuration());
			drivingSwitchImage.setImageResource(R.drawable.rest_vdodriving);

			drivingSwitchImage.setTag(R.drawable.rest);

			drivingSwitchImage.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = preferences.edit();
			// Outside driving, the stored break/rest value is reset to an empty string.
			editor.putString(getString(R.string.remainingdurationofcurrentbreakrest), "");

			editor.apply();

		} else {
			remainingBreakRestDurationView.setText(value.getCounters().getRemainingCurrentDuration());
			drivingSwitchImage.setImageResource(R.drawable.driving);
			drivingSwitchImage.setTag(R.drawable.driving);

			drivingSwitchImage.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = preferences.edit();
			// While driving, the remaining duration is kept in the default preferences under the
			// remaining-driving-time key.
			editor.putString(getString(R.string.remainingcurrentdrivingtime), value.getCounters().getRemainingCurrentDuration());

			editor.apply();
		}

	}

	/**
	 * Does nothing until onCreateView() has found the button.
	 */
	public void setReminderText(String text, Drawable textIcon) {
		if (reminderButton != null) {
			reminderButton.setText(text);
			reminderButton.setCompoundDrawablesWithIntrinsicBounds(null, textIcon, null, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Applies a record that setCounterData() stored while getActivity() was still null.
		if (counterData != null) {

			refreshing = false;

			applyCounterData(counterData);
			updateDisplay(counterData);
		}
	}

	// Broadcast receiver resetting the reminder button when the reminder has finished
	private BroadcastReceiver reminderReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action name is reused as the extra key; only the value "reminderfinished" resets
			// the button text, and any other value leaves it unchanged.
			Bundle b = intent.getExtras();

			String val = b.getString("screenRefersh");

			if (val.equals("reminderfinished")) {
				reminderButton.setText("-:-:-");
			}

		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("durationOfNextRestBreak", durationOfNextRestBreakView
				.getText().toString());
		outState.putString("remainingTimeTillNextRestBreak", remainingTimeTillNextRestBreakView
				.getText().toString());
		outState.putString("durationOfNextDrivingPeriod", durationOfNextDrivingPeriodView
				.getText().toString());
		outState.putString("timeBeforeStartOfNextDrivingPeriod", timeBeforeNextDrivingPeriodView
				.getText().toString());

		// Icons are saved as their tag ids; a missing tag becomes 0, which onCreateView() then
		// uses as both the image resource and the tag.
		outState.putInt("extendeddrivingdaysImageView",
				getValueOfTag(extendedDrivingDaysImage));
		outState.putString("typeOfNextRestLabel", nextRestTypeLabel
				.getText().toString());
		outState.putInt("typeOfNextBreakRest",
				getValueOfTag(nextRestTypeImage));
		outState.putString("remainingDurationOfCurrentBreakRest", remainingBreakRestDurationView
				.getText().toString());

		outState.putInt("switchImageView",
				getValueOfTag(drivingSwitchImage));

		outState.putString("remainingCurrentDrivingTime", remainingCurrentDrivingTimeView
				.getText().toString());
		outState.putString("consumedCurrentDrivingTime", consumedDrivingTimeView
				.getText().toString());
		outState.putInt("exceptionRest",
				getValueOfTag(exceptionRestImage));

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the one-second refresh chain; a later onCreateView() starts a new one.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reminderReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.reminder_time_button:

			// The static Home.reminderDialogShown flag lets only one request through until
			// something clears it again.
			if (reminderListener != null && !Home.reminderDialogShown) {
				reminderListener.onReminderRequested();
				Home.reminderDialogShown = true;
			}

			break;

		case R.id.col1:
			((VdoCounter) getActivity()).showInfoDialog(
					durationOfNextDrivingPeriodView.getText().toString(),
					getString(R.string.durationofnextdrivingperiod),
					R.drawable.extendeddrivingdays);
			break;
		case R.id.col2:
			((VdoCounter) getActivity()).showInfoDialog(
					timeBeforeNextDrivingPeriodView.getText().toString(),
					getString(R.string.timebeforestartofnextdrivingperiod),
					R.drawable.timebeforestartofnextdrivingperiod);
			break;
		case R.id.col3:
			((VdoCounter) getActivity()).showInfoDialog(
					durationOfNextRestBreakView.getText().toString(),
					getString(R.string.durationofnextrestbreak),
					R.drawable.durationofnextrestbreak);
			break;
		case R.id.col4:
			((VdoCounter) getActivity()).showInfoDialog(
					remainingTimeTillNextRestBreakView.getText().toString(),
					getString(R.string.remainingtimetillnextrestbreak),
					R.drawable.remainingdurationofcurrentbreakrest);
			break;
		case R.id.col5:

			((VdoCounter) getActivity()).showIconDialog(
					getResources().getString(R.string.exceptions),
					getResources().getString(
							R.string.extendeddays)
							+ " "
							+ getResources().getString(R.string.colon)
							+ " "
							+ extendedDaysValue
							+ "\n"
							+ getResources().getString(
									R.string.reducedrests)
							+ " "
							+ getResources().getString(R.string.colon)
							+ " " + reducedRestsValue,
					getValueOfTag(extendedDrivingDaysImage),
					getValueOfTag(exceptionRestImage));

			break;
		case R.id.col6:
			((VdoCounter) getActivity()).showInfoDialog(

					remainingBreakRestDurationView.getText().toString(),
					getString(R.string.remainingdurationofcurrentbreakrest),
					getValueOfTag(drivingSwitchImage));

			break;

		case R.id.col7:
			((VdoCounter) getActivity()).showInfoDialog(
					nextRestTypeLabel.getText().toString(),
					getString(R.string.type_of_next_rest),
					getValueOfTag(nextRestTypeImage));

			break;
		}
	}

	// Runnable task for continuously refreshing hour glass
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// Redraws through postInvalidate() and schedules itself again after 1000 ms, so the
			// task keeps running until onDestroyView() removes it.
			boolean refReshingOnGoing = refreshing;
			hourGlassView.postInvalidate();
			handler.postDelayed(refreshTask, 1000);

			// Empties the list handed to the view after each redraw request; applyCounterData()
			// later replaces it with a freshly built list.
			hourGlassSegments.clear();

		}

	};

	private void startRefreshing() {
		handler.post(refreshTask);
	}

}
