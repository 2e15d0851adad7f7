/*
 * Lets the user pick a start and end date-time, an activity type code and a country for one
 * activity entry, and returns them to the caller in the launching Intent. onCreate reads the time
 * bounds and mode flags from extras and fills three wheels: dates, hours and minutes. It
 * preselects the end time and then clicks the From or To button. That click decides which label
 * the wheels edit. When a wheel settles, onScrollingFinished rebuilds dateTimeValue, toMillis
 * converts it, and updateLabels writes it into that label's text. Confirm parses both label texts
 * back, checks them against limits that depend on mode and modifyMode, then puts times, shifts,
 * duration, type and country into the intent and finishes with RESULT_OK. The country button
 * starts a picker for request 101, which onActivityResult handles.
 */
package de.solraria.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

/**
 * Implements the click and wheel listeners itself, so one onClick switch serves every button, and
 * the wheel callbacks share the selection fields with the labels and the confirm logic.
 */
public class SetActivityDateTime extends Activity implements View.OnClickListener,
		kankan.wheel.widget.OnWheelChangedListener, kankan.wheel.widget.OnWheelScrollListener {
	private DateAdapter dateAdapter;
	private HourAdapter hourAdapter;
	private MinuteAdapter minuteAdapter;

	private WheelView dateWheel, hourWheel, minuteWheel;

	private Button confirmButton, cancelButton, restButton, workingButton,
			availableButton, selectCountryButton, unknownButton, fromButton,
			toButton, backButton;
	private TextView countryNameView;
	private LinearLayout datePickerLayout;
	private RelativeLayout datePickerRelativeLayout;
	/**
	 * Times in milliseconds since the epoch, read from extras in onCreate; 0 means the extra was
	 * absent. When activityStart is 0, onCreate replaces it with activityStartDisplay. maxTime and
	 * minTime bound edits only in modify mode.
	 */
	private long activityStart, activityStartDisplay, activityEndDisplay,
			maxTime, minTime;
	/**
	 * Row indices of the wheels as they last settled; each adapter draws the row whose index
	 * matches in bold black and the rest in gray.
	 */
	int selectedDateIndex, selectedHourIndex, selectedMinuteIndex;
	/**
	 * countries is filled by splitting "countries_selected" on ";" and stays empty when that extra
	 * has no ";". A single code therefore leaves it empty, and the five-country limit in
	 * onActivityResult counts only this split list.
	 */
	private String[] amPmItems, dayItems, hourItems, minuteItems, countries = new String[0];
	private ArrayList<String> dateItems, hourListItems, minuteListItems;
	/**
	 * The From and To clicks set fromSelected and toSelected as a pair, so at most one is true.
	 * They decide which label updateLabels rewrites and whether a settled wheel stores "datetime".
	 */
	private boolean dateChanged, amPmChanged, hourChanged, minuteChanged,
			fromSelected, toSelected;
	/**
	 * modifyMode is compared with "true", and mode with "online" and "offline". activityType holds
	 * a two-digit code. countryCode holds the plain code until confirm replaces it with the hex
	 * form read from the intent.
	 */
	private String amPmValue, selectedHour, selectedDate, selectedMinute,
			mode, modifyMode, dateTimeValue, activityType,
			countryCode, region, countriesSelected;

	/**
	 * The launching intent itself, not a copy, so any extras the caller passed (such as "country"
	 * or "datetime") travel back in the result unless they are overwritten here.
	 */
	Intent resultIntent;
	private int position;
	/**
	 * Static, so all instances share it; onCreate resets it to false.
	 */
	public static boolean updatesPending = false;
	private SharedPreferences preferences;
	
	// For Custom Navigation Bar 
	private Button editButton;
	private ImageView customBackButton,smartlinkStatusIcon;
	private TextView headerText ;	
	
	// For Remembering last selected activity type
	private String initialActivityType;
	
	/**
	 * The end time formatted the same way as the wheel rows; onCreate uses these texts to find the
	 * wheels' starting rows.
	 */
	String endDateText,endHourText,endMinuteText;
	int initialDateIndex =0,initialHourIndex = 0,initialMinuteIndex = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 101 is handled, and it is the country picker started by the select_country
		// button.
		switch (requestCode) {
		case 101: {
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns the plain country code under "country" and the region under
				// "selected_reigon", spelled as it is here.
				Bundle SelectedCountry = data.getExtras();
				countryCode = SelectedCountry.getString("country");
				region = SelectedCountry.getString("selected_reigon");

				// With five countries already listed, a country whose hex form is not among them
				// is rejected with a toast and the intent stays unchanged. A country already in
				// the list is accepted like any other.
				if (countries.length == 5) {
					if (!Arrays.asList(countries).contains(DtcoUtils
							.getCountryHex(countryCode, this))) {
						Toast.makeText(
								this,
								this.getResources().getString(
										R.string.max_countries), Toast.LENGTH_LONG).show();
					}
					else{

							// A null code falls back to the "start_country" preference. The label
							// refresh only changes the country name, since the times come from the
							// current wheel selection.
							if (countryCode == null)
								countryCode = Preferences.getString2(this,"start_country");			
							updateLabels(toMillis(dateTimeValue), activityType, DtcoUtils
									.getCountryNameFromCode(countryCode,this));
							// The intent stores the hex form of the code. A region is kept only
							// when the plain code is "ES"; all others get "00".
							resultIntent.putExtra("country", DtcoUtils
									.getCountryHex(countryCode, this));
							if(countryCode.equals("ES"))
								resultIntent.putExtra("region", region);
							else
								resultIntent.putExtra("region", "00");						
				
					}
				}else{					
					if (countryCode == null)
						countryCode = Preferences.getString2(this,"start_country");			
					updateLabels(toMillis(dateTimeValue), activityType, DtcoUtils
							.getCountryNameFromCode(countryCode,this));
					resultIntent.putExtra("country", DtcoUtils
							.getCountryHex(countryCode, this));
					if(countryCode.equals("ES"))
						resultIntent.putExtra("region", region);
					else
						resultIntent.putExtra("region", "00");
				}


			}
			break;
		}
		}
	}
	
	/** Highlights the active activity type button */
	private void highlightActivityType(String type){
		// Maps "00", "02", "01" and "04" to the Rest, Working, Available and Unknown buttons; any
		// other string, including "", leaves every background as it was.
		if (type.equals("00")) {
			restButton
					.setBackgroundResource(R.drawable.blue_button_drawables);
			workingButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			availableButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			unknownButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			// setBackgroundResource can replace a view's padding with the drawable's own, so the
			// tab padding is reapplied after every background change.
			applyTabPadding();
		} else if (type.equals("02")) {
			restButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			workingButton
					.setBackgroundResource(R.drawable.blue_button_drawables);
			availableButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			unknownButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			applyTabPadding();
		} else if (type.equals("01")) {
			restButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			workingButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			availableButton
					.setBackgroundResource(R.drawable.blue_button_drawables);
			unknownButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			applyTabPadding();
		} else if(type.equals("04")){
			restButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			workingButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			availableButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			unknownButton
					.setBackgroundResource(R.drawable.blue_button_drawables);
			applyTabPadding();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirmactivities_button:
			// The button labels serve as the store of the chosen times: the localized From/To
			// prefix and all spaces are removed and the rest is parsed. A result of 0 is treated
			// below as "no time chosen".
			String start = (fromButton.getText() + "").trim()
					.replace(getResources().getString(R.string.from), "")
					.replace(" ", "");
			String end = (toButton.getText() + "").trim()
					.replace(getResources().getString(R.string.to), "")
					.replace(" ", "");
			long startTime = DtcoUtils.parseDashedDateTime(start);
			long endTime = DtcoUtils.parseDashedDateTime(end);

			// Both branches give startTime - activityStart, so the shift is positive when the
			// start moved later. For example, 1000 and 4000 give +3000, and 4000 and 1000 give
			// -3000. The end shift likewise equals endTime - activityEndDisplay.
			long diffStartTime;
			if (activityStart < startTime)
				diffStartTime = Math.abs(activityStart - startTime);
			else
				diffStartTime = -(activityStart - startTime);
			long diffEndTime;
			if (endTime < activityEndDisplay)
				diffEndTime = -(activityEndDisplay - endTime);
			else
				diffEndTime = Math.abs(activityEndDisplay - endTime);
			resultIntent.putExtra("starttimediff", diffStartTime);
			resultIntent.putExtra("endtimediff", diffEndTime);

			// A missing end falls back to the end bound. This runs after the shifts are stored, so
			// "endtimediff" still uses the parsed value.
			if (endTime == 0)
				endTime = activityEndDisplay;
			
				
			// If no settled To wheel has stored "datetime" yet, the end bound is stored as a
			// decimal string.
			if(null == resultIntent.getStringExtra("datetime"))
				resultIntent.putExtra("datetime", activityEndDisplay
					+ "");
			
			String notification = "";
			// The checks run in order and the first failure shows a toast and returns, keeping the
			// screen open. Because of the fallback above, this first branch is reached only when
			// activityEndDisplay is also 0.
			if (endTime == 0 && !modifyMode.equals("true")){
				notification = getResources().getString(
						R.string.select_end_time);
				Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
				return;	
				
			}

			else if ((startTime == 0) && !modifyMode.equals("true")){
				notification = getResources().getString(
						R.string.select_start_time);
				Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
				return;	
			}

			else if (endTime > DtcoUtils.getNowPlusWeekMillis()
					&& !modifyMode.equals("true") && mode.equals("offline")){
				notification = getResources().getString(
						R.string.not_allowed)
						+ DtcoUtils.formatDateTime(DtcoUtils
								.getNowPlusWeekMillis());
				Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
				return;	
			}

			else if (endTime > activityEndDisplay && !modifyMode.equals("true")
					&& mode.equals("online")){
				notification = getResources().getString(
						R.string.not_allowed)
						+ DtcoUtils.formatDateTime(activityEndDisplay);
				Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
				return;	
			}

			else if (endTime > startTime) {
				if (modifyMode.equals("true")) {
					
					// In modify mode, an online end is capped by maxTime and an offline end by now
					// plus a week. Only entries with position > 0 have the lower bound minTime;
					// position 0 may start at any time.
					if (endTime > maxTime && mode.contains("online")){
						notification = getResources().getString(
								R.string.not_allowed)
								+ DtcoUtils.formatDateTime(maxTime);
						Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
						return;	}

					else if (endTime>DtcoUtils.getNowPlusWeekMillis() && mode.contains("offline")){
						notification = getResources().getString(
								R.string.not_allowed)
								+ DtcoUtils.formatDateTime(DtcoUtils
										.getNowPlusWeekMillis());
						Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
						return;	}
						
					else if (startTime < minTime && position > 0){
						notification = getResources().getString(
								R.string.not_allowed_from)
								+ DtcoUtils.formatDateTime(minTime);
						Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
						return;}
						 
					
					// Whole minutes between the two times. For example, 5,400,000 ms gives
					// duration 90, mins 30 and hour 1, so "duration" becomes "01:30" and
					// "duration_value" becomes 90.
					int duration = (int) ((endTime - startTime) / 60000);
					int mins = duration % 60;
					int hour = duration / 60;

					// The "country" extra holds the hex form. Only when it is null is the
					// preference code converted. The region is then kept only when that hex form
					// is "0F", unlike the plain-code "ES" test in onActivityResult.
					countryCode = resultIntent.getStringExtra("country");
					if (countryCode == null) {
						countryCode = Preferences.getString2(this,"start_country");
						countryCode = DtcoUtils.getCountryHex(countryCode, this);
						resultIntent.putExtra("country", countryCode);
						if(countryCode.equals("0F"))
							resultIntent.putExtra("region", region);
						else
							resultIntent.putExtra("region", "00");
					}

					resultIntent.putExtra("duration", String.format("%02d:%02d",
							hour, mins));
					resultIntent.putExtra("duration_value", duration);					
					// An unchosen type ("" or "0") becomes "00", the same code as the Rest button,
					// so a confirmed result always carries a type code.
					if(activityType.equals("0") || activityType.equals("")){
						activityType = "00";	
					}
					
				} else {
					
				
					
					// Outside modify mode the duration and country handling is the same as above;
					// only the earlier limit checks differ.
					int duration = (int) ((endTime - startTime) / 60000);
					int mins = duration % 60;
					int hour = duration / 60;

					countryCode = resultIntent.getStringExtra("country");
					if (countryCode == null) {
						countryCode = Preferences.getString2(this,"start_country");
						countryCode = DtcoUtils.getCountryHex(countryCode, this);
						resultIntent.putExtra("country", countryCode);
						if(countryCode.equals("0F"))
							resultIntent.putExtra("region", region);
						else
							resultIntent.putExtra("region", "00");
					}

					resultIntent.putExtra("duration", String.format("%02d:%02d",
							hour, mins));
					resultIntent.putExtra("duration_value", duration);					
					if(activityType.equals("0") || activityType.equals("")){
						activityType = "00";	
					}
				}
				// The extras are written and setResult is called before finish, so the caller
				// receives them with RESULT_OK.
				resultIntent.putExtra("activity_type", activityType);
				resultIntent.putExtra("endtime", endTime);
				resultIntent.putExtra("starttime", startTime);

				SetActivityDateTime.this
						.setResult(Activity.RESULT_OK, resultIntent);
				SetActivityDateTime.this.finish();
			} else if (endTime < startTime) {
				notification = getResources().getString(
						R.string.end_time_less_then_start);
				Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
			} else if (endTime == startTime) {
				notification = getResources().getString(
						R.string.end_time_equals_start_time);
				Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.cancel:
			// The cancelled result still carries the launching intent with any country or
			// "datetime" extras written so far.
			setResult(RESULT_CANCELED, resultIntent);
			SetActivityDateTime.this.finish();
			break;

		case R.id.rest:
			// Each type button sets its code and repeats the styling of highlightActivityType for
			// that code.
			activityType = "00";
			restButton
					.setBackgroundResource(R.drawable.blue_button_drawables);
			workingButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			availableButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			unknownButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			applyTabPadding();
			break;
		case R.id.working:
			activityType = "02";
			restButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			workingButton
					.setBackgroundResource(R.drawable.blue_button_drawables);
			availableButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			unknownButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			applyTabPadding();
			break;
		case R.id.available:
			activityType = "01";
			restButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			workingButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			availableButton
					.setBackgroundResource(R.drawable.blue_button_drawables);
			unknownButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			applyTabPadding();
			break;
		case R.id.unknown:
			activityType = "04";
			restButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			workingButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			availableButton
					.setBackgroundResource(R.drawable.transparent_button_drawable);
			unknownButton
					.setBackgroundResource(R.drawable.blue_button_drawables);
			applyTabPadding();
			break;
		case R.id.select_country:
			// Passes the current code so the picker can show it; the answer arrives in
			// onActivityResult under 101.
			Intent intent = new Intent(SetActivityDateTime.this,
					ChangeCountry.class);
			intent.putExtra("from_set_activity", "1");
			intent.putExtra("change_country", countryCode);
			startActivityForResult(intent, 101);
			break;
		case R.id.back_Button: // back
			onBackPressed();
			finish();
			break;

		case R.id.from:
			// Moves the highlight to From and shows the picker. Only one of the two picker layout
			// fields is assigned in onCreate, hence the null checks. The fixed 15-pixel padding is
			// set after the background change for the same reason as applyTabPadding.
			fromButton.setBackgroundResource(R.drawable.blue_outline_solid_black);
			toButton.setBackgroundColor(Color.TRANSPARENT);
			fromButton.setPadding(15, 15, 15, 15);
			toButton.setPadding(15, 15, 15, 15);
			if (datePickerLayout != null)
				datePickerLayout.setVisibility(View.VISIBLE);
			if (datePickerRelativeLayout != null)
				datePickerRelativeLayout.setVisibility(View.VISIBLE);

			fromSelected = true;
			toSelected = false;
			break;

		case R.id.to:
			// Mirror of the From case for the end time. With toSelected set, a settled wheel also
			// stores "datetime".
			fromButton.setBackgroundColor(Color.TRANSPARENT);
			toButton.setBackgroundResource(R.drawable.blue_outline_solid_black);
			fromButton.setPadding(15, 15, 15, 15);
			toButton.setPadding(15, 15, 15, 15);
			if (datePickerLayout != null)
				datePickerLayout.setVisibility(View.VISIBLE);
			if (datePickerRelativeLayout != null)
				datePickerRelativeLayout.setVisibility(View.VISIBLE);

			fromSelected = false;
			toSelected = true;

			break;
		default:

			break;

		}
	}
	
	/** Updates the from and to labels
	 * @param datTime not used; the labels are built from the current selection
	 * @param type activity type
	 * @param country country name
	 */
	private void updateLabels(String datTime, String type, String country) {
		
		// Both labels are built from dateTimeValue, not from the first argument. The From label is
		// rewritten only when the value is nonzero, so its placeholder stays until a wheel
		// settles. The To label falls back to the end bound when the value is 0.
		if(fromSelected){
		long selectedStart = Long
				.parseLong(toMillis(dateTimeValue));
		if (selectedStart != 0)
		fromButton.setText(getResources().getString(R.string.from)
				+ " "
				+ DtcoUtils.formatDateTime(selectedStart));
		}else if(toSelected){
			long selectedTime = Long
					.parseLong(toMillis(dateTimeValue));
			if (selectedTime == 0)
				selectedTime = activityEndDisplay;

			toButton.setText(getResources().getString(R.string.to)
					+ " " + DtcoUtils.formatDateTime(selectedTime));

		}
		
		// The country label is refreshed on every call, whichever label was updated.
		countryNameView.setText(country);
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
		// These flags are set while a wheel moves, and onScrollingFinished clears them for the
		// date, hour and minute wheels.
		switch (wheel.getId()) {
		case R.id.hour:
			hourChanged = true;
			break;
		case R.id.minute:
			minuteChanged = true;
			break;
		case R.id.date:
			dateChanged = true;
			break;
		case R.id.am_pm:
			amPmChanged = true;
			break;
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
	}

	
	@Override
	public void onScrollingFinished(WheelView wheel) {
		
		// Copies the settled row's text and index for the wheel that stopped. The other two fields
		// keep their last values, which onCreate presets to the end time.
		switch (wheel.getId()) {
		case R.id.hour:
			hourChanged = false;
			selectedHour = hourItems[hourWheel.getCurrentItem()];
			selectedHourIndex =  hourWheel.getCurrentItem();
			break;
		case R.id.minute:
			minuteChanged = false;
			selectedMinute = minuteItems[minuteWheel.getCurrentItem()];
			selectedMinuteIndex =  minuteWheel.getCurrentItem();
			break;
		case R.id.date:
			dateChanged = false;
			selectedDate = dateItems.get(dateWheel.getCurrentItem());
			selectedDateIndex =  dateWheel.getCurrentItem();
			break;
		}
		
		// Reassigning the adapters makes the wheels rebuild their rows, so the new selected index
		// is drawn in bold.
		dateWheel.setViewAdapter(dateAdapter);
		minuteWheel.setViewAdapter(minuteAdapter);
		hourWheel.setViewAdapter(hourAdapter);

		// The pattern carries no year, so the year placing the day nearest now is used. Example: "Mon 5 Jan"
		// with hour "07" and minute "30" gives "<year>-1-5 07:30". The "yyyy-MM-dd HH:mm" parse
		// still accepts the single-digit month and day, since SimpleDateFormat ignores digit
		// counts for non-adjacent numeric fields.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM");
		Date d;
		try {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int nowMonth = cal.get(Calendar.MONTH);
			d = sdf.parse(selectedDate);
			cal.setTime(d);
			int month = cal.get(Calendar.MONTH);
			// Month indices more than six apart move the year by one. For example, now = 0 and
			// selected = 11 gives 11 - 0 > 6, so the previous year is used. Now = 11 and selected
			// = 0 gives the next year.
			if (month - nowMonth > 6)
				year--;
			else if (nowMonth - month > 6)
				year++;
			dateTimeValue = year + "-" + (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DATE) + " " + selectedHour + ":"
					+ selectedMinute;	
			// Only the To side records its choice in the intent, as a millisecond string.
			if (toSelected)
				resultIntent.putExtra("datetime",toMillis(dateTimeValue));
			updateLabels(toMillis(dateTimeValue), activityType, DtcoUtils
					.getCountryNameFromCode(countryCode,this));

		} catch (ParseException e) {
			// Log.getStackTraceString only returns the trace as a string, so a failure leaves
			// dateTimeValue and the labels as they were.
			Log.getStackTraceString(e);
		}catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Android requires window features to be requested before content is set, so this call
		// must stay before setContentView.
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Screens whose diagonal is under four inches get the compact layout; see
		// getScreenDiagonal for how the diagonal is computed.
		if (getScreenDiagonal() < 4)
			setContentView(R.layout.setactivities_date_time);
		else
			setContentView(R.layout.setactivities_date_time_new);

		resultIntent = getIntent();
		initialActivityType = resultIntent.getStringExtra("activity_type");
		activityStart = resultIntent.getLongExtra("activity_start", 0);
		activityStartDisplay = resultIntent.getLongExtra("activity_start_disp",
				0);
		activityEndDisplay = resultIntent.getLongExtra("activity_end_disp", 0);
		maxTime = resultIntent.getLongExtra("activity_max", 0);
		minTime = resultIntent.getLongExtra("activity_min", 0);
		countriesSelected = resultIntent.getStringExtra("countries_selected");
		// The default is -1 when the caller gave no position; writing it back ensures "position"
		// is always in the result.
		position = resultIntent.getIntExtra("position", -1);
		modifyMode = resultIntent.getStringExtra("formodification");
		mode = getIntent().getStringExtra("mode");
		if(modifyMode == null)
			modifyMode = "";
		
		resultIntent.putExtra("position", position);
		if (countriesSelected != null && countriesSelected.contains(";"))
			countries = countriesSelected.split(";");

		dateWheel = (WheelView) findViewById(R.id.date);
		hourWheel = (WheelView) findViewById(R.id.hour);
		minuteWheel = (WheelView) findViewById(R.id.minute);
		confirmButton = (Button) findViewById(R.id.confirmactivities_button);
		cancelButton = (Button) findViewById(R.id.cancel);
		restButton = (Button) findViewById(R.id.rest);
		workingButton = (Button) findViewById(R.id.working);
		availableButton = (Button) findViewById(R.id.available);
		unknownButton = (Button) findViewById(R.id.unknown);
		selectCountryButton = (Button) findViewById(R.id.select_country);
		fromButton = (Button) findViewById(R.id.from);
		toButton = (Button) findViewById(R.id.to);
		backButton = (Button) findViewById(R.id.back_Button);

		// On small screens the same id refers to a RelativeLayout, so exactly one of the two
		// picker fields is non-null.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
			datePickerRelativeLayout = (RelativeLayout) findViewById(R.id.date_picker_layout);
		else
			datePickerLayout = (LinearLayout) findViewById(R.id.date_picker_layout);

		countryNameView = (TextView) findViewById(R.id.country_name_eject);

		amPmItems = getResources().getStringArray(R.array.am_pm);
		dayItems = getResources().getStringArray(R.array.days);
		hourItems = getResources().getStringArray(R.array.hh);
		minuteItems = getResources().getStringArray(R.array.mm);

		// The picker stays hidden until the From or To click further down shows it.
		if (datePickerLayout != null)
			datePickerLayout.setVisibility(View.GONE);
		if (datePickerRelativeLayout != null)
			datePickerRelativeLayout.setVisibility(View.GONE);

		dateItems = new ArrayList<String>(31);
		hourListItems = new ArrayList<String>(24);
		minuteListItems = new ArrayList<String>(60);

		dateChanged = false;
		hourChanged = false;
		minuteChanged = false;
		amPmChanged = false;

		// These are placeholders until the wheels report a change or an end time is passed. "00000000" does not match the
		// toMillis pattern, so toMillis hands it back and parseLong reads it as 0.
		dateTimeValue = "00000000";
		selectedDate = "Sun Jan 1";
		selectedHour = "00";
		selectedMinute = "00";
		amPmValue = "PM";
		countryCode = "";
		region = "";
		activityType = "";

		dateWheel.addChangingListener(this);
		dateWheel.addScrollingListener(this);
		hourWheel.addChangingListener(this);
		hourWheel.addScrollingListener(this);
		minuteWheel.addChangingListener(this);
		minuteWheel.addScrollingListener(this);
		fromButton.setOnClickListener(this);
		toButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		restButton.setOnClickListener(this);
		workingButton.setOnClickListener(this);
		availableButton.setOnClickListener(this);
		unknownButton.setOnClickListener(this);
		selectCountryButton.setOnClickListener(this);
		// The date rows run from the first day of the previous month to seven days after the end
		// of the current month. In a 31-day month, for example, that is the 1st of the previous
		// month through the 7th of the next month.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		Calendar maxDate = Calendar.getInstance();
		maxDate.set(Calendar.DATE,
				Calendar.getInstance().getActualMaximum(Calendar.DATE));
		maxDate.add(Calendar.DATE, 7);

		// The same pattern and default locale parse selectedDate in onScrollingFinished(WheelView),
		// so change both together.
		SimpleDateFormat format1 = new SimpleDateFormat("EEE d MMM");
		SimpleDateFormat format2 = new SimpleDateFormat("HH");
		SimpleDateFormat format3 = new SimpleDateFormat("mm");
		// When activityEndDisplay is 0 these texts describe the epoch; they are used only under
		// the activityEndDisplay > 0 check below.
		Date td = new Date(activityEndDisplay);
		endDateText = format1.format(td);
		endHourText = format2.format(td);
		endMinuteText = format3.format(td);

		// Both Calendars carry the current time of day, and calendar was created first, so on the
		// last day it is not after maxDate and that day is included.
		while (true) {
			Date currentDate = calendar.getTime();
			if (calendar.after(maxDate)) {
				break;
			}

			dateItems.add(format1.format(currentDate));
			calendar.add(Calendar.DATE, 1);
		}
		
		// indexOf gives -1 when the end day lies outside the date list or the hour or minute text
		// is not in the hh or mm arrays.
		initialDateIndex = dateItems.indexOf(endDateText);
		initialHourIndex = Arrays.asList(hourItems).indexOf(endHourText);
		initialMinuteIndex = Arrays.asList(minuteItems).indexOf(endMinuteText);
		
		
		dateAdapter = new DateAdapter(this,
				dateItems.toArray(new String[dateItems.size()]),
				0);
		hourAdapter = new HourAdapter(this, hourItems, Arrays.asList(hourItems).indexOf("10"));
		minuteAdapter = new MinuteAdapter(this,
				minuteItems, Arrays.asList(minuteItems).indexOf("12"));
		// These sizes override the 16 set in each adapter's constructor, because they are applied
		// afterwards.
		dateAdapter.setTextSize((int) getResources().getDimension(R.dimen.date_picker_text_size));
		hourAdapter.setTextSize((int) getResources().getDimension(R.dimen.date_picker_text_size));
		minuteAdapter.setTextSize((int) getResources().getDimension(R.dimen.date_picker_text_size));

		dateWheel.setViewAdapter(dateAdapter);
		hourWheel.setViewAdapter(hourAdapter);
		minuteWheel.setViewAdapter(minuteAdapter);
		
		if(activityEndDisplay>0)
		{
			// selectedDate, selectedHour and selectedMinute are preset to the end time. A later
			// settle of any one wheel then combines with the end time's other two fields rather
			// than the "Sun Jan 1 00:00" defaults.
			dateWheel.setCurrentItem(initialDateIndex);
			hourWheel.setCurrentItem(initialHourIndex);
			minuteWheel.setCurrentItem(initialMinuteIndex);
			selectedDate = endDateText;
			selectedHour = endHourText;
			selectedMinute = endMinuteText;
			dateWheel.scroll(1, 10);
			hourWheel.scroll(1, 10);
			minuteWheel.scroll(1, 10);
		}
		
		// The label starts with the "start_country" preference, replacing the empty default.
		countryCode = Preferences.getString2(SetActivityDateTime.this,"start_country");
		countryNameView.setText(DtcoUtils.getCountryNameFromCode(countryCode,
				this));

		// A nonzero start in either extra marks an existing activity. When both are 0 the entry is
		// new and editing starts on From.
		if (activityStartDisplay != 0 && activityStart == 0)
			activityStart = activityStartDisplay;
		if (activityStartDisplay == 0 && activityStart == 0) { // New activity
			fromSelected = true;
			toSelected = false;
			fromButton.setText(getResources().getString(R.string.from)
					+ " "+"--:-- --/--/----");
			toButton.setText(getResources().getString(R.string.to) + " "
					+ DtcoUtils.formatDateTime(activityEndDisplay));
			fromButton
					.setBackgroundResource(R.drawable.blue_outline_solid_black);
			toButton.setBackgroundColor(Color.TRANSPARENT);
			fromButton.setPadding(15, 15, 15, 15);
			toButton.setPadding(15, 15, 15, 15);
			
			// performClick goes through onClick, so the listeners registered above must already be
			// in place. It shows the picker and sets the From/To flags.
			fromButton.performClick();

		} else
		// existing activity
		{
			// The preference "time_last_card_withdrawal" is the fallback when no last-command time
			// is stored.
			long timeLastCommand = Preferences.getLong2(SetActivityDateTime.this,"time_last_command_sent");
			if (timeLastCommand == 0)
				timeLastCommand = Preferences.getLong2(
						SetActivityDateTime.this, "time_last_card_withdrawal");
			fromSelected = false;
			toSelected = true;
			fromButton.setText(getResources().getString(R.string.from)
					+ " " + DtcoUtils.formatDateTime(activityStart));
			toButton.setText(getResources().getString(R.string.to) + " "
					+ DtcoUtils.formatDateTime(activityEndDisplay));
			// && binds tighter than ||, so From is disabled outside modify mode, or at position 0
			// once either stored time is nonzero.
			if (position == 0 && timeLastCommand != 0 || !modifyMode.equals("true")) 
				fromButton.setEnabled(false);
			else
				fromButton.setEnabled(true);
			
	
			
			toButton
					.setBackgroundResource(R.drawable.blue_outline_solid_black);
			fromButton.setBackgroundColor(Color.TRANSPARENT);
			toButton.setPadding(15, 15, 15, 15);
			fromButton.setPadding(15, 15, 15, 15);
			toButton.performClick();
		}

		updatesPending = false;
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The custom title layout can only be applied when the earlier feature request succeeded.
		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_top_bar);
		}
		
		editButton = (Button) findViewById(R.id.edit_button_custom);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		customBackButton = (ImageView) findViewById(R.id.back_button_custom);
		customBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		smartlinkStatusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
		headerText = (TextView) findViewById(R.id.head_custom);
		headerText.setText(getResources().getString(R.string.add_activities));
		headerText.setSelected(true);
		smartlinkStatusIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(
						SetActivityDateTime.this,
					
						getResources().getString(R.string.lastupdatedon)+"  "+
								preferences.getString(
								"connectionestablished",""), Toast.LENGTH_LONG)
						.show();
			}
		});
		updateSmartlinkIcon(Preferences.getBoolean2(this, "is dtco connected"));
		setLenierLayoutVisibility(View.GONE);
		
		/*If for modify mode highlight the initial activity type*/
		if(!modifyMode.equals("")){
			highlightActivityType(initialActivityType);
			activityType = initialActivityType;
		}
		
	}

		
	/**
	 * Shows the minute strings on the minute wheel and styles each row against the outer
	 * selectedMinuteIndex. onScrollingFinished updates that index and then reassigns the adapter
	 * so the rows are redrawn.
	 */
	private class MinuteAdapter extends kankan.wheel.widget.adapters.ArrayWheelAdapter<String> {
		/**
		 * Holds the index of the row last requested through getItem(int, View, ViewGroup). The styling
		 * below compares it with selectedMinuteIndex to draw that row bold and black and the rest
		 * gray.
		 */
		int currentIndex;
		// Constructor
		public MinuteAdapter(Context context,
                String[] items, int defaultValue) {
				
			super(context, items);
			// This size holds only until onCreate applies the dimension resource.
			this.setTextSize(16);
		}

		
		@Override
		public View getItem(int index, View v, ViewGroup parent) {
			// The index is stored before calling super, so configureTextView, when reached from
			// the base getItem, sees the index of the row being built.
			currentIndex = index;
			return super.getItem(index, v, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			CharSequence item = super.getItemText(index);
			return item;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			
			   int style = Typeface.NORMAL;
	            if (currentIndex == selectedMinuteIndex) {	            	
	            	view.setTextColor(Color.BLACK);       	
	            	style = Typeface.BOLD;
	            }else{
	            	view.setTextColor(Color.GRAY);
	            }
			   view.setTypeface(null, style);
			   view.setTypeface(Typeface.SANS_SERIF);
		}
		
		
	}
	
	/**
	 * Same as MinuteAdapter, but for the hour wheel and against selectedHourIndex.
	 */
	private class HourAdapter extends kankan.wheel.widget.adapters.ArrayWheelAdapter<String> {
		int currentIndex;
		public HourAdapter(Context context,
                String[] items,int defaultValue) {
			super(context, items);
			this.setTextSize(16);
		}

		
		@Override
		public View getItem(int index, View v, ViewGroup parent) {
			// Stored before super for the same reason as in MinuteAdapter.
			currentIndex = index;
			return super.getItem(index, v, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			CharSequence item = super.getItemText(index);
			return item;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			
			   int style = Typeface.NORMAL;
	            if (currentIndex == selectedHourIndex) {	            	
	            	view.setTextColor(Color.BLACK);       	
	            	style = Typeface.BOLD;
	            }else{
	            	view.setTextColor(Color.GRAY);
	            }
			   view.setTypeface(null, style);
			   view.setTypeface(Typeface.SANS_SERIF);
		}
		
		
	}
	
	/**
	 * Same as MinuteAdapter, but for the date wheel and against selectedDateIndex.
	 */
	private class DateAdapter extends kankan.wheel.widget.adapters.ArrayWheelAdapter<String> {
		int currentIndex;

		// Constructor
		public DateAdapter(Context context,
               String[] items, int defaultValue) {
			super(context, items);
			this.setTextSize(16);
		}

		
		@Override
		public View getItem(int index, View v, ViewGroup parent) {
			// Stored before super so the row being built is styled against selectedDateIndex.
			currentIndex = index;
			return super.getItem(index, v, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			CharSequence item = super.getItemText(index);
			return item;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			
			   int style = Typeface.NORMAL;
	            if (currentIndex == selectedDateIndex) {	            	
	            	view.setTextColor(Color.BLACK);       	
	            	style= Typeface.BOLD;
	            }else{
	            	view.setTextColor(Color.GRAY);
	            }
			   view.setTypeface(null, style);
			   view.setTypeface(Typeface.SANS_SERIF);
		}
		
		
	}
	
	/** Updates the smartlink icon 
	 * @param connected if true change icon to smartlinkOnine else to smartlinkOffline*/
	private void updateSmartlinkIcon(final boolean connected) {
		// The icon is posted to the UI thread; the null check covers calls made before onCreate
		// has looked up the icon view.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(null != smartlinkStatusIcon){
				if (true == connected) {
					smartlinkStatusIcon
							.setImageResource(R.drawable.smartlink_online_small);
				} else {
					smartlinkStatusIcon
							.setImageResource(R.drawable.smartlink_offline_small);
				}
				}
			}

		});
	}
	
	/* Converts a date time string to milliseconds since epoch */
	private String toMillis(String dateTime) {
		String value = "";
		// Expects the "yyyy-M-d HH:mm" text built in onScrollingFinished, read in the default time
		// zone, and returns the epoch milliseconds as a decimal string.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		formatter.setTimeZone(TimeZone.getDefault());
		try {
			Date d = formatter.parse(dateTime);
			value = "" + d.getTime();
		} catch (ParseException e) {
			Log.getStackTraceString(e);
		}catch (Exception e) {
			Log.getStackTraceString(e);
		}
		// On a parse failure it returns the field dateTimeValue. Every caller here passes that
		// same field, so an unparsable value comes back unchanged; for example, "00000000" becomes
		// 0 in updateLabels.
		return (!value.equals("")) ? value : dateTimeValue;
	}
	
	/*Sets padding for the tab button*/
	private void applyTabPadding(){
		// Applies one dimension resource to all four sides of each of the four type buttons.
		restButton.setPadding((int)getResources().getDimension(
				R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
						R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
								R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
										R.dimen.hmi_tab_button_padding));
		
		workingButton.setPadding((int)getResources().getDimension(
				R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
				R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
						R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
								R.dimen.hmi_tab_button_padding));
		
		availableButton.setPadding((int)getResources().getDimension(
				R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
				R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
						R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
								R.dimen.hmi_tab_button_padding));
		
		unknownButton.setPadding((int)getResources().getDimension(
				R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
				R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
						R.dimen.hmi_tab_button_padding), (int)getResources().getDimension(
								R.dimen.hmi_tab_button_padding));
	}
	/* Calculates the screen diagonal size in inches */
	double getScreenDiagonal() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int dens = dm.densityDpi;
		// Pixels divided by dots per inch give inches. For example, 480 x 800 at 240 dpi is 2 x
		// 3.33 inches, and sqrt(4 + 11.11) ≈ 3.89, which is below 4, so the compact layout is
		// used.
		double wi = (double) width / (double) dens;
		double hi = (double) height / (double) dens;
		double x = Math.pow(wi, 2);
		double y = Math.pow(hi, 2);
		double screenInches = Math.sqrt(x + y);
		return screenInches;
	}
	
	public void setLenierLayoutVisibility(int visibility)
	{
		// Both layouts chosen in onCreate must contain a view with this id for the call to
		// succeed.
		View ll = findViewById(R.id.lenierlayout);
		ll.setVisibility(visibility);
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	

	@Override
	protected void onResume() {
		// The icon is refreshed from the stored flag on every resume, so a change made while the
		// screen was in the background becomes visible.
		updateSmartlinkIcon(Preferences.getBoolean2(this, "is dtco connected"));
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	

}
