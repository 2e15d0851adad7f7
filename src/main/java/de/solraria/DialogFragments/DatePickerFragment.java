/*
 * Shows a bottom-anchored dialog with day, month and year wheels, starting on today, that lets the
 * user pick a date and hands it to the hosting print activity. The bounds come from newInstance's
 * arguments and are read in onCreate. When a wheel stops scrolling, its value is stored, and the
 * wheels are redrawn so the chosen rows stand out. Impossible day and month pairs raise a toast;
 * any other pair is parsed to UTC midnight milliseconds and shown in timeText. Save passes that
 * value, as digit text, to whichever of four activity types hosts the dialog, but only if it lies
 * within the bounds.
 */
package de.solraria.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.solraria.DTCO_3_DOT_0.PrintDriver_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.PrintVehicle_3_Dot_0;
import de.solraria.hmi.PrintDriver;
import de.solraria.hmi.PrintVehicle;
import de.solraria.util.DtcoUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;

public class DatePickerFragment extends DialogFragment implements View.OnClickListener, OnWheelChangedListener, OnWheelScrollListener {

	/**
	 * Both bounds are epoch milliseconds, stored under the keys that onCreate reads back, and Save
	 * compares selectedMillis against them; renaming a key on one side only makes onCreate fall
	 * back to 0.
	 */
	public static DatePickerFragment newInstance(long oldestPrintoutDateLong, long newestPrintoutDateLong) {
		DatePickerFragment frag = new DatePickerFragment();

		Bundle args = new Bundle();
		args.putLong("newestPrintoutDateLong", newestPrintoutDateLong);
		args.putLong("oldestPrintoutDateLong", oldestPrintoutDateLong);
		frag.setArguments(args);

		return frag;
	}

	private WheelView dayWheel, monthWheel, yearWheel;
	/**
	 * todayMonth is the 1-based month number taken from the "MM" text, while the other fields are
	 * wheel positions. The three selected*Index fields are written only in onScrollingFinished and
	 * are read by the adapters to choose which row to highlight, so they stay 0 until the matching
	 * wheel first stops.
	 */
	private int todayDayIndex, todayMonth, todayYearIndex, selectedDayIndex, selectedMonthIndex, selectedYearIndex;
	private int spareFirst = 0, spareSecond = 0;
	List<String> monthNames, dayNames, yearNames;
	private DayWheelAdapter dayAdapter;
	private MonthWheelAdapter monthAdapter;
	private YearWheelAdapter yearAdapter;
	private Button cancelButton, saveButton;
	/**
	 * onCreateView sets selectedDay, selectedMonth and selectedYear to today, so a date built
	 * before every wheel has stopped takes today's values for the others.
	 */
	private String defaultDate = "00000000", selectedDay = "", selectedMonth = "00", selectedYear = "00", selectedDateText = "";
	private boolean dayChanged = false, monthChanged = false, yearChanged = false;
	private Point screenSize;
	private int screenWidth, screenHeight, rotation;
	private TextView timeText;

	/**
	 * selectedMillis stays 0 until a date has been parsed, so pressing Save before any wheel stops
	 * compares 0 with the bounds.
	 */
	private long selectedMillis, oldestMillis, newestMillis;
	private SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A window feature must be requested before the dialog's content is set, so this call
		// comes before anything is inflated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(de.solraria.main.activity.R.layout.start_date_picker_dialog, container, false);

		dayWheel = (WheelView) view.findViewById(de.solraria.main.activity.R.id.day);
		monthWheel = (WheelView) view.findViewById(de.solraria.main.activity.R.id.month);
		yearWheel = (WheelView) view.findViewById(de.solraria.main.activity.R.id.year);
		cancelButton = (Button) view.findViewById(de.solraria.main.activity.R.id.cancel);
		saveButton = (Button) view.findViewById(de.solraria.main.activity.R.id.save);
		timeText = (TextView) view.findViewById(de.solraria.main.activity.R.id.time);

		dayWheel.addChangingListener(this);
		dayWheel.addScrollingListener(this);

		monthWheel.addChangingListener(this);
		monthWheel.addScrollingListener(this);

		yearWheel.addChangingListener(this);
		yearWheel.addScrollingListener(this);

		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// Each adapter and the matching list below are built from the same string array, so wheel
		// position i and list entry i always name the same value.
		dayAdapter = new DayWheelAdapter(getActivity(), getResources().getStringArray(de.solraria.main.activity.R.array.day), 0);
		monthAdapter = new MonthWheelAdapter(getActivity(), getResources().getStringArray(de.solraria.main.activity.R.array.month_array), 0);
		yearAdapter = new YearWheelAdapter(getActivity(), getResources().getStringArray(de.solraria.main.activity.R.array.year), 0);

		// Today is formatted in the device time zone and split on "/", so "07/03/yyyy" gives
		// ["07", "03", "yyyy"]. The day and year are then found by text, so the day array must
		// hold zero-padded entries like "07", and the year array must hold four-digit years.
		SimpleDateFormat dtfrmt = new SimpleDateFormat("dd/MM/yyyy");
		String currentDateTime = dtfrmt.format(new Date());
		String[] splitDate = currentDateTime.split("/");

		monthNames = Arrays.asList(getResources().getStringArray(de.solraria.main.activity.R.array.month_array));
		dayNames = Arrays.asList(getResources().getStringArray(de.solraria.main.activity.R.array.day));
		yearNames = Arrays.asList(getResources().getStringArray(de.solraria.main.activity.R.array.year));

		todayDayIndex = dayNames.indexOf(splitDate[0]);
		todayMonth = Integer.parseInt(splitDate[1]);
		todayYearIndex = yearNames.indexOf(splitDate[2]);
		selectedDay = splitDate[0];
		selectedMonth = splitDate[1];
		selectedYear = splitDate[2];

		dayWheel.setViewAdapter(dayAdapter);
		dayWheel.setVisibleItems(20);

		monthWheel.setViewAdapter(monthAdapter);
		monthWheel.setVisibleItems(20);

		yearWheel.setViewAdapter(yearAdapter);
		yearWheel.setVisibleItems(20);

		// The month wheel is positioned at todayMonth - 1 because the first month sits at index 0;
		// for "03" that is position 2.
		dayWheel.setCurrentItem(todayDayIndex);
		monthWheel.setCurrentItem(todayMonth - 1);
		yearWheel.setCurrentItem(todayYearIndex);

		dayWheel.scroll(1, 10);
		monthWheel.scroll(1, 10);
		yearWheel.scroll(1, 10);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		timeText.setText(getResources().getString(de.solraria.main.activity.R.string.select_dt_tm));

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the arguments of the dialog:
		Bundle mArgs = getArguments();
		// A missing argument reads as 0.
		oldestMillis = mArgs.getLong("oldestPrintoutDateLong", 0);
		newestMillis = mArgs.getLong("newestPrintoutDateLong", 0);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Committing with commitAllowingStateLoss lets the dialog be added even after the host has
		// saved its state. Any exception is swallowed, and the dialog then just does not appear.
		try {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Left empty on purpose: the selection is read only once a wheel stops, in
	 * onScrollingFinished.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {

	}

	// here we only set true for the wheel that runs
	@Override
	public void onScrollingStarted(WheelView wheel) {
		switch (wheel.getId()) {

		case de.solraria.main.activity.R.id.day:
			dayChanged = true;
			break;
		case de.solraria.main.activity.R.id.month:
			monthChanged = true;
			break;
		case de.solraria.main.activity.R.id.year:
			yearChanged = true;
			break;
		default:
			break;
		}
	}

	/**
	 * this method finds the wheel that scrolls, set the variables accordingly,
	 * and set the adapters
	 */
	@Override
	public void onScrollingFinished(WheelView wheel) {
		// Only the wheel that stopped is read. The other two keep their last stored strings, which
		// start as today's values.
		switch (wheel.getId()) {

		case de.solraria.main.activity.R.id.day:
			dayChanged = false;
			selectedDay = dayNames.get(dayWheel.getCurrentItem());
			/* seve the day index value */
			selectedDayIndex = dayWheel.getCurrentItem();
			break;
		case de.solraria.main.activity.R.id.month:
			monthChanged = false;
			selectedMonth = monthNames.get(monthWheel.getCurrentItem());
			// The month name becomes a zero-padded 1-based number, so position 2 gives "03" and
			// position 11 gives "12". The later checks compare against these strings, such as "02"
			// and "04".
			selectedMonth = monthNames.indexOf(selectedMonth) < 10 ? "0" + (monthNames.indexOf(selectedMonth) + 1) : "" + (monthNames.indexOf(selectedMonth) + 1);
			/* seve the month index value */
			selectedMonthIndex = monthWheel.getCurrentItem();
			break;
		case de.solraria.main.activity.R.id.year:
			yearChanged = false;
			selectedYear = yearNames.get(yearWheel.getCurrentItem());
			/* seve the year index value */
			selectedYearIndex = yearWheel.getCurrentItem();
			break;
		default:
			break;
		}
		/* set adapters again to show the colored text */
		dayWheel.setViewAdapter(dayAdapter);
		monthWheel.setViewAdapter(monthAdapter);
		yearWheel.setViewAdapter(yearAdapter);

		// Leap year and more crosschecks with month and day (Like feb 30th didnt exist since the beginning of the universe..
		if ((Integer.parseInt(selectedYear) % 4 == 0) && selectedMonth.equals("02")) {
			// CASE: Feburary for leap year
			if (selectedDay.equals("31") || selectedDay.equals("30")) {
				// For a year divisible by 4, February 30 and 31 are rejected and 29 is allowed. A
				// rejected date leaves selectedMillis and selectedDateText at their last accepted
				// values.
				Toast.makeText(getActivity(), getResources().getString(de.solraria.main.activity.R.string.month_feb), Toast.LENGTH_LONG).show();
			} else {
				try {
					// The date is rebuilt as dd/MM/yyyy and parsed as UTC. If parsing fails,
					// parseToMillis returns defaultDate, which now holds this slash text.
					// Long.parseLong then throws, and the earlier selection stays in place.
					defaultDate = selectedDay + "/" + selectedMonth + "/" + selectedYear;
					selectedDateText = parseToMillis(defaultDate);
					selectedMillis = Long.parseLong(selectedDateText);
					// timeText shows the new millis value, formatted by DtcoUtils with the pattern
					// it returns for the activity.
					timeText.setText(DtcoUtils.formatDateTimeWithPattern(DtcoUtils.getLocalDatePattern(getActivity()), Long.parseLong(selectedDateText)));
				} catch (Exception e1) {
					// Log.getStackTraceString only builds a string here. Nothing more happens, so
					// the previous selectedMillis and selectedDateText remain.
					Log.getStackTraceString(e1);
				}
			}
		}

		else if ((Integer.parseInt(selectedYear) % 4 != 0) && selectedMonth.equals("02")) {
			// CASE: Feburary for not leap year
			if (selectedDay.equals("31") || selectedDay.equals("30") || selectedDay.equals("29")) {
				// In other years, February 29, 30 and 31 are all rejected.
				Toast.makeText(getActivity(), getResources().getString(de.solraria.main.activity.R.string.month_29), Toast.LENGTH_LONG).show();
			} else {
				try {
					defaultDate = selectedDay + "/" + selectedMonth + "/" + selectedYear;
					selectedDateText = parseToMillis(defaultDate);
					selectedMillis = Long.parseLong(selectedDateText);
					timeText.setText(DtcoUtils.formatDateTimeWithPattern(DtcoUtils.getLocalDatePattern(getActivity()), Long.parseLong(selectedDateText)));
				} catch (Exception e1) {
					Log.getStackTraceString(e1);
				}
			}
		}

		else if (selectedDay.equals("31") && (selectedMonth.equals("04") || selectedMonth.equals("06") || selectedMonth.equals("09") || selectedMonth.equals("11"))) {
			// CASE: 30 day months
			Toast.makeText(getActivity(), getResources().getString(de.solraria.main.activity.R.string.month_31), Toast.LENGTH_LONG).show();
		} else {
			// This branch covers every month other than February, except day 31 in April, June,
			// September or November.
			try {
				defaultDate = selectedDay + "/" + selectedMonth + "/" + selectedYear;
				selectedDateText = parseToMillis(defaultDate);
				selectedMillis = Long.parseLong(selectedDateText);
				timeText.setText(DtcoUtils.formatDateTimeWithPattern(DtcoUtils.getLocalDatePattern(getActivity()), Long.parseLong(selectedDateText)));
			} catch (Exception e1) {
				Log.getStackTraceString(e1);
			}
		}
	}

	// parses a dd/MM/yyyy date as UTC into milliseconds, as text
	private String parseToMillis(String toSubmit) {
		// Both paths below overwrite this initial value before it is returned.
		String startDateValue = "00000000";

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		// Parsing in UTC gives midnight UTC whatever the device zone is; for example, "01/01/1970"
		// gives "0". SimpleDateFormat is lenient by default, so a pair that got past the checks
		// would roll over into the next month rather than fail.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = formatter.parse(toSubmit);
			startDateValue = date.getTime() + "";
		} catch (Exception e) {
			Log.getStackTraceString(e);
			// The caller assigns defaultDate just before calling, so on failure this returns the
			// input text, which is not numeric.
			startDateValue = defaultDate;
		}

		return startDateValue;
	}

	// sizing the dialog window by screen size and rotation
	@Override
	public void onStart() {
		// In ROTATION_0 the window spans the full width and a third of the height, so a 1080x1920
		// display gives 1080x640. At 90 or 270 degrees it takes half the height. At 180 degrees
		// the layout size is left unchanged.
		super.onStart();
		Dialog dialog = getDialog();
		Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
		rotation = display.getRotation();
		screenSize = new Point();
		display.getSize(screenSize);
		screenWidth = screenSize.x;
		screenHeight = screenSize.y;
		getDialog().getWindow().setWindowAnimations(de.solraria.main.activity.R.style.DialogAnimation);

		if (rotation == Surface.ROTATION_0) {
			getDialog().getWindow().setLayout(screenWidth, screenHeight / 3);
		} else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			getDialog().getWindow().setLayout(screenWidth, screenHeight / 2);
		}

		getDialog().getWindow().setGravity(Gravity.BOTTOM);
	}

	@Override
	public void onDestroyView() {
		// For a retained fragment, clearing the dismiss message keeps the dialog from being
		// dismissed when its view is torn down on a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	// home-made dayAdapter class
	private class DayWheelAdapter extends kankan.wheel.widget.adapters.ArrayWheelAdapter<String> {

		/**
		 * getItem records the index of the item being built before it delegates, so
		 * configureTextView, which runs while that item is built, compares this index with
		 * selectedDayIndex. The same field is reused for every item.
		 */
		int selectedIndex;

		public DayWheelAdapter(Context context, String[] items, int current) {
			super(context, items);
			setTextSize(16);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			selectedIndex = index;

			return super.getItem(index, cachedView, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			return super.getItemText(index);
		}

		/** text style */
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			boolean isSelectedIndex = selectedIndex == selectedDayIndex;

			// coloring the selected index day
			view.setTextColor(isSelectedIndex ? Color.BLACK : Color.GRAY);
			// text will be bold if index is right
			view.setTypeface(null, isSelectedIndex ? Typeface.BOLD : Typeface.NORMAL);
			view.setTypeface(Typeface.SANS_SERIF);

		}
	}

	// home-made MonthAdapter class
	private class MonthWheelAdapter extends kankan.wheel.widget.adapters.ArrayWheelAdapter<String> {

		/**
		 * Works the same way as the day adapter, but checks against selectedMonthIndex.
		 */
		int selectedIndex;

		public MonthWheelAdapter(Context context, String[] items, int current) {
			super(context, items);
			setTextSize(16);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			selectedIndex = index;

			return super.getItem(index, cachedView, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			return super.getItemText(index);
		}

		/** text style */
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			boolean isSelectedIndex = selectedIndex == selectedMonthIndex;

			// coloring the selected index month
			view.setTextColor(isSelectedIndex ? Color.BLACK : Color.GRAY);
			// text will be bold if index is right
			view.setTypeface(null, isSelectedIndex ? Typeface.BOLD : Typeface.NORMAL);
			view.setTypeface(Typeface.SANS_SERIF);
		}
	}

	// home-made yearAdapter class
	private class YearWheelAdapter extends kankan.wheel.widget.adapters.ArrayWheelAdapter<String> {

		/**
		 * Works the same way as the day adapter, but checks against selectedYearIndex.
		 */
		int selectedIndex;

		public YearWheelAdapter(Context context, String[] items, int current) {
			super(context, items);
			setTextSize(16);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			selectedIndex = index;

			return super.getItem(index, cachedView, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			return super.getItemText(index);
		}

		/** text style */
		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			boolean isSelectedIndex = selectedIndex == selectedYearIndex;

			// coloring the selected index year
			view.setTextColor(isSelectedIndex ? Color.BLACK : Color.GRAY);
			// text will be bold if index is right
			view.setTypeface(null, isSelectedIndex ? Typeface.BOLD : Typeface.NORMAL);
			view.setTypeface(Typeface.SANS_SERIF);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the clicked button from the inflated layout.
		switch (v.getId()) {

		case de.solraria.main.activity.R.id.cancel:
			// If getActivity() is none of these four types, Cancel does nothing.
			if (getActivity() instanceof PrintDriver) {
				((PrintDriver) getActivity()).closeStartDatePicker();
			} else if (getActivity() instanceof PrintDriver_3_Dot_0) {
				((PrintDriver_3_Dot_0) getActivity()).dismissDatePicker();
			} else if (getActivity() instanceof PrintVehicle) {
				((PrintVehicle) getActivity()).dismissDatePicker();
			} else if (getActivity() instanceof PrintVehicle_3_Dot_0) {
				((PrintVehicle_3_Dot_0) getActivity()).dismissDatePicker();
			}

			break;

		case de.solraria.main.activity.R.id.save:
			// Both bounds are inclusive. Because selectedMillis is always a UTC midnight, a bound
			// that is not midnight matters: if oldestMillis is 10:00 UTC on some day, choosing
			// that same day gives 00:00, which is below the bound, so the toast appears.
			if (selectedMillis >= oldestMillis && selectedMillis <= newestMillis) {

				// PrintDriver and PrintVehicle receive the millis text through onDateSelected and
				// setSelectedDate, the 3.0 types through showPrintDialogForDate and onDateSelected; the
				// value is the same UTC midnight as digits.
				if (getActivity() instanceof PrintDriver) {
					((PrintDriver) getActivity()).onDateSelected(selectedDateText);
				} else if (getActivity() instanceof PrintDriver_3_Dot_0) {
					((PrintDriver_3_Dot_0) getActivity()).showPrintDialogForDate(selectedDateText);
				} else if (getActivity() instanceof PrintVehicle) {
					((PrintVehicle) getActivity()).setSelectedDate(selectedDateText);
				} else if (getActivity() instanceof PrintVehicle_3_Dot_0) {
					((PrintVehicle_3_Dot_0) getActivity()).onDateSelected(selectedDateText);
				}
			}
			else {
				// This toast also appears when no date has been parsed yet, if oldestMillis is
				// above 0 or newestMillis is below 0.
				Toast.makeText(getActivity(), getResources().getString(de.solraria.main.activity.R.string.selected_date_wrong), Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
	}

}
