/*
 * Shows a bottom-anchored dialog, one third of the screen tall, holding a single wheel of minute
 * strings from R.array.mm_new. The caller passes the current value as the "time" extra; the text
 * view shows it and the wheel starts at its index. Each time scrolling finishes, the wheel's
 * current string goes into minuteText, into the "minutes" extra of the starting intent, and into
 * the text view. Save returns that intent with RESULT_OK and cancel returns RESULT_CANCELED.
 * onCreate also parses a stored remaining-duration string into milliseconds and records itself in
 * the static instance field.
 */
package de.solraria.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import de.solraria.main.activity.R;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;

public class TimePickerActivity extends Activity implements View.OnClickListener,
		OnWheelChangedListener, OnWheelScrollListener {

	int selectedPosition, hours = 0, minutes = 0, hourTens, hourValue = 0,
			minuteValue = 0;
	private String zeroTime = "00000000", selectedDate = "", hourText = "00",
			minuteText = "00", amPm = "PM", dateText = "", hourValueText = "",
			initialTime, pendingText = "", remainingDuration = "";
	private long dateMillis = 0, timeMillis = 0, dateOffset = 0,
			hourOffsetMillis = 0, minuteOffsetMillis = 0, remainingMillis = 0;
	private int hourOnes = 0, seconds = 0, minuteTens = 0;
	private WheelView minuteWheel;
	private String[] minuteValues;
	private Button cancelButton, saveButton;
	private TextView timeText;
	/**
	 * Static, so all instances share these; onCreate sets all three back to 0.
	 */
	public static int dateIndex, hourIndex, minuteIndex;
	/**
	 * Set to the newest instance at the end of onCreate.
	 */
	public static TimePickerActivity instance;

	private int initialIndex;
	/**
	 * minuteChanged is true from the start to the end of a minute-wheel scroll; dateChanged and
	 * hourChanged are only ever set to true in this class.
	 */
	private boolean initialized, minuteChanged, dateChanged, hourChanged;
	public static String localeCodeEn = "en", localeCodeUk = "uk";
	Intent resultIntent;
	private MinuteWheelAdapter minuteAdapter;

	// Converts an "HH:MM" style duration to milliseconds and keeps its single digits
	private long parseDuration(String duration) {
		// Example "12:34": hours "12" give 43,200,000 ms and minutes "34" give 2,040,000 ms, for
		// 45,240,000 in total. The fields get hourTens 1, hourOnes 2, minuteTens 3, and seconds 4,
		// the digit at index 4. Two hour digits cap the int product at 356,400,000, which is below
		// int overflow.
		long hoursToMillis = (Integer.parseInt(duration.substring(0, 2)) * 3600 * 1000);
		hourTens = Integer.parseInt(duration.substring(0, 1));
		hourOnes = Integer.parseInt(duration.substring(1, 2));

		// substring(3) takes the rest of the string, so trailing text such as "12:34:56" makes
		// parseInt throw NumberFormatException; an input shorter than five characters throws
		// StringIndexOutOfBoundsException.
		long minutesToMillis = Integer.parseInt(duration.substring(3)) * 60
				* 1000;
		minuteTens = Integer.parseInt(duration.substring(3, 4));

		seconds = Integer.parseInt(duration.substring(4));
		long millisTotal = hoursToMillis + minutesToMillis;
		return millisTotal;
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {

		// In onCreate only minuteWheel registers this listener, so in this class only the minute
		// case is reached.
		switch (wheel.getId()) {
		case R.id.date:
			dateChanged = true;
			break;
		case R.id.hour:
			hourChanged = true;
			break;
		case R.id.minute:
			minuteChanged = true;
			break;
		}
	}

	/**
	 * Positions passed during scrolling are ignored; the value is read only once scrolling
	 * finishes.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		if (wheel.getId() == R.id.minute) {
			minuteChanged = false;
			minuteText = minuteValues[minuteWheel.getCurrentItem()];
			selectedPosition = minuteWheel.getCurrentItem();
		}
		// Setting the same adapter again makes the wheel rebuild its item views, so
		// configureTextView restyles them against the new selectedPosition.
		minuteWheel.setViewAdapter(minuteAdapter);
		// These lines run for any wheel and write minuteText, which keeps its previous value, or
		// "00", when the minute branch above did not run.
		resultIntent.putExtra("minutes", minuteText);
		timeText.setText(minuteText);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel returns no data. Save returns the intent that started this activity, so the
		// caller gets its own extras back, plus "minutes", the value the wheel shows.
		case R.id.cancel:
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			break;
		case R.id.save:
			// saved before the wheel has settled: the value that it shows
			if (!resultIntent.hasExtra("minutes"))
				resultIntent.putExtra("minutes", minuteValues[minuteWheel.getCurrentItem()]);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_minute_picker);
		resultIntent = getIntent();
		WindowManager windowManager = getWindowManager();

		int displayheight;
		// Display.getSize needs API 13; older devices fall back to getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			windowManager.getDefaultDisplay().getSize(size);
			displayheight = size.y;
		} else {
			displayheight = windowManager.getDefaultDisplay().getHeight();
		}

		// Full width and a third of the display height, e.g. a 1920 px display gives a 640 px
		// window anchored at the bottom.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, displayheight / 3);
		getWindow().setGravity(Gravity.BOTTOM);
		minuteWheel = (WheelView) findViewById(R.id.minute);
		cancelButton = (Button) findViewById(R.id.cancel);
		saveButton = (Button) findViewById(R.id.save);
		timeText = (TextView) findViewById(R.id.time);
		minuteValues = getResources().getStringArray(R.array.mm_new);
		initialTime = getIntent().getStringExtra("time");
		timeText.setText(initialTime);
		// This is -1 when the "time" extra is missing or is not one of the strings in mm_new.
		initialIndex = Arrays.asList(minuteValues).indexOf(initialTime);

		minuteWheel.addChangingListener(this);
		minuteWheel.addScrollingListener(this);

		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		dateIndex = 0;
		hourIndex = 0;
		minuteIndex = 0;
		minuteAdapter = new MinuteWheelAdapter(this, minuteValues,
				Arrays.asList(minuteValues).indexOf("12"));
		// Replaces the text size of 16 that the adapter's constructor sets with the dimension
		// resource.
		minuteAdapter.setTextSize((int) getResources().getDimension(R.dimen.date_picker_text_size));
		minuteWheel.setViewAdapter(minuteAdapter);
		minuteWheel.setVisibleItems(20);
		minuteWheel.setCurrentItem(initialIndex);
		minuteWheel.scroll(1, 10);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Parsed only when a non-empty value is stored; otherwise remainingMillis stays 0.
		remainingDuration = prefs.getString(getString(R.string.remainingdurationofcurrentbreakrest),
						"");
		if (remainingDuration != null && !remainingDuration.equals("")) {
			remainingMillis = parseDuration(remainingDuration);
		}
		instance = this;
		initialized = false;
	}
	/**
	 * Declared after onCreate, but onCreate assigns it before it is read.
	 */
	SharedPreferences prefs;

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Wheel adapter over the minute strings that colours the row at the activity's
	 * selectedPosition differently from every other row.
	 */
	private class MinuteWheelAdapter extends ArrayWheelAdapter<String> {

		int currentPosition;

		public MinuteWheelAdapter(Context context, String[] array,
				int currentItem) {
			super(context, array);
			setTextSize(16);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Stores the index before delegating. configureTextView(TextView) reads currentPosition
			// to choose bold black or grey styling.
			currentPosition = index;
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			return super.getItemText(index);
		}

		@Override
		protected void configureTextView(TextView textView) {
			super.configureTextView(textView);
			Typeface type = Typeface.DEFAULT;
			// selectedPosition belongs to the outer activity and changes only when minute
			// scrolling finishes; it starts at 0, so the first item is drawn black until then.
			if (currentPosition == selectedPosition) {
				type = Typeface.DEFAULT_BOLD;
				textView.setTextColor(Color.BLACK);

			} else {
				type = Typeface.DEFAULT;
				textView.setTextColor(Color.GRAY);
			}
			textView.setTypeface(type, type.getStyle());
			textView.setTypeface(Typeface.SANS_SERIF);
		}
	}
}
