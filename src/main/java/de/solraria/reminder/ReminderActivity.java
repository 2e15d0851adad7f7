/*
 * Shows a bottom-anchored dialog with an hour wheel and a minute wheel and turns the chosen pair
 * into a delay in milliseconds, which schedules a one-shot wakeup alarm that starts
 * ReminderService. Each finished scroll re-reads both wheels, rebuilds the delay string in
 * reminderTime, updates the time label and stores the delay on resultIntent. Save writes the alarm
 * status and absolute time through Preferences, shows the target time in a toast and closes. Wheel
 * positions survive recreation through the saved-instance bundle, and Home.reminderDialogShown is
 * cleared on every click and on destroy.
 */
package de.solraria.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.OnWheelScrollListener;

public class ReminderActivity extends FragmentActivity implements View.OnClickListener, kankan.wheel.widget.OnWheelChangedListener, OnWheelScrollListener {
    /**
     * Static handle set in onCreate to the most recently created instance of this activity.
     */
    public static ReminderActivity instance = null;
    private Button cancelButton;
    /**
     * Copies of the selected labels from the hh and mm arrays; they are parsed with
     * Integer.parseInt, so every array entry must be a plain decimal number.
     */
    private String hourText = "00";
    private ReminderActivity.HourAdapter hourAdapter;
    private String[] hours;
    private WheelView hourWheel;
    private String minuteText = "00";
    private ReminderActivity.MinuteAdapter minuteAdapter;
    private String[] minutes;
    private WheelView minuteWheel;
    private Button saveButton;
    /**
     * These hold wheel indices, not clock values; they are what onSaveInstanceState writes and
     * restoreState reads back.
     */
    private int savedHour;
    private int savedMinute;
    /**
     * Read by the adapters' configureTextView to decide which row gets the selected styling.
     */
    private int selectedHourIndex;
    private int selectedMinuteIndex;
    private TextView timeText;
    SharedPreferences preferences ;

    /**
     * The intent that launched this activity, reused as the result intent so the caller gets its
     * own extras back plus reminder_time.
     */
    private Intent resultIntent;

    /**
     * Decimal string of the delay in milliseconds; empty until the first finished scroll, and "0"
     * when both wheels show 00.
     */
    private String reminderTime = "";

    AlarmManager am;
    PendingIntent pi;
    private Intent intenttest ;


    public void onScrollingStarted(WheelView wheel) {
    }

    public void onChanged(WheelView wheel, int oldValue, int newValue) {
    }

    /**
     * Both label texts are re-read whichever wheel stopped, so a change on one wheel is always
     * combined with the other wheel's current value.
     */
    public void onScrollingFinished(WheelView wheel) {
        if(wheel.getId() == R.id.hour) {
            this.savedHour = hourWheel.getCurrentItem();
            this.hourText = this.hours[hourWheel.getCurrentItem()];
            this.minuteText = this.minutes[minuteWheel.getCurrentItem()];
            this.selectedHourIndex = hourWheel.getCurrentItem();
        } else if(wheel.getId() == R.id.minute) {
            this.savedMinute = minuteWheel.getCurrentItem();
            this.hourText = this.hours[hourWheel.getCurrentItem()];
            this.minuteText = this.minutes[minuteWheel.getCurrentItem()];
            this.selectedMinuteIndex = minuteWheel.getCurrentItem();
        }

        // Setting the adapters again makes the wheels rebuild their item views, so
        // configureTextView reapplies the highlight for the new selected index.
        this.minuteWheel.setViewAdapter(this.minuteAdapter);
        this.hourWheel.setViewAdapter(this.hourAdapter);
        // Example: hour "02" and minute "30" give 2*3600000 + 30*60000 = 9000000; the 1000L factor
        // moves each product into long arithmetic.
        reminderTime = "" + (Integer.parseInt(hourText) * 60 * 60 * 1000L + Integer.parseInt(minuteText) * 60 * 1000L);
        timeText.setText(hourText + ":" + minuteText);
        resultIntent.putExtra("reminder_time", reminderTime);
    }

    /**
     * Records the moment of saving, schedules the alarm, reports the target time and posts
     * finish() three seconds later, then returns the delay as the RESULT_OK extra.
     */
    public void saveReminder(){
        Preferences.putLong(this,MessagingConstants.alarmTimeSetting,Calendar.getInstance().getTimeInMillis());

        scheduleAlarm();
        SimpleDateFormat  format = new SimpleDateFormat("dd.MM.yyyy hh:mm");

        // alarmTimeMillis was just set by scheduleAlarm, so this order matters; before any
        // scheduling it is still 0 and no toast is shown.
        if(alarmTimeMillis != 0)
            Toast.makeText(getBaseContext(),getString(R.string.savealarmtoast)+" "+  format.format(new Date (alarmTimeMillis)).toString(), 5000).show();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 3000);
        resultIntent.putExtra("reminder_time", reminderTime);
        setResult(RESULT_OK, resultIntent);
    }

    public void onClick(View view) {
        // Cleared before the switch, so even clicks on unknown views reset the flag that Home
        // checks.
        Home.reminderDialogShown = false;
        switch(view.getId()){

            case R.id.cancel:
                this.setResult(RESULT_CANCELED, null);

                break;
            case R.id.save:
                // Both wheels at 00 give a zero delay; the toast explains it and the early return
                // keeps the dialog open.
                if(reminderTime.equals("0")){
                    Toast.makeText(ReminderActivity.this, getResources().getString(R.string.no_reminder), Toast.LENGTH_LONG).show();
                    return;
                }

                this.saveReminder();

                this.setResult(RESULT_OK, resultIntent);
                break;
            default:
                return;

        }

        finish();
    }
    /**
     * Reads the indices written by onSaveInstanceState under the same keys; a missing key yields
     * 0.
     */
    private void restoreState(Bundle bundle) {
        this.savedHour = bundle.getInt(MessagingConstants.hoursSavedKey);
        this.savedMinute = bundle.getInt(MessagingConstants.minutesSavedKey);
    }

    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // Window features must be requested before setContentView, otherwise the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.date_picker_dialog);


        resultIntent = getIntent();
        Display display;
        int ROTATION;
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation picks the dialog height: a third of the screen in natural portrait, half at 90
        // or 270 degrees, for example 640 of 1920 pixels upright; at 180 degrees the layout is
        // left as is.
        ROTATION = display.getRotation();

        display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        if (ROTATION == Surface.ROTATION_0) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height/3);
        }
        else if(ROTATION == Surface.ROTATION_90){
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height/2);
        }
        else if(ROTATION == Surface.ROTATION_270){
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height/2);
        }

        getWindow().setGravity(Gravity.BOTTOM);

        this.hourWheel = (WheelView)findViewById(R.id.hour);
        this.minuteWheel = (WheelView)findViewById(R.id.minute);
        this.cancelButton = (Button)findViewById(R.id.cancel);
        this.saveButton = (Button)findViewById(R.id.save);
        this.timeText = (TextView)findViewById(R.id.time);
        // Wheel labels come from resources; onScrollingFinished parses them as numbers.
        this.hours = this.getResources().getStringArray(R.array.hh);
        this.minutes = this.getResources().getStringArray(R.array.mm);
        // Change and scroll-start callbacks are empty; only onScrollingFinished does work.
        this.hourWheel.addChangingListener(this);
        this.hourWheel.addScrollingListener(this);
        this.minuteWheel.addChangingListener(this);
        this.minuteWheel.addScrollingListener(this);
        this.cancelButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        Calendar.getInstance().set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH));
        Calendar.getInstance().set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH));
        // indexOf returns -1 when the label is absent from the array.
        this.hourAdapter = new ReminderActivity.HourAdapter(this, this.hours, Arrays.asList(this.hours).indexOf("10"));
        this.minuteAdapter = new ReminderActivity.MinuteAdapter(this, this.minutes, Arrays.asList(this.minutes).indexOf("12"));
        // This overrides the size of 16 that the adapter constructors set.
        this.hourAdapter.setTextSize((int)this.getResources().getDimension(R.dimen.date_picker_text_size));
        this.minuteAdapter.setTextSize((int)this.getResources().getDimension(R.dimen.date_picker_text_size));
        this.hourWheel.setViewAdapter(this.hourAdapter);
        this.minuteWheel.setViewAdapter(this.minuteAdapter);
        this.hourWheel.setVisibleItems(20);
        this.minuteWheel.setVisibleItems(20);
        // After recreation the wheels return to the saved indices; on a fresh start hour index 0
        // and minute index 1 are shown.
        if(bundle != null) {
            this.restoreState(bundle);
            this.hourWheel.setCurrentItem(this.savedHour);
            this.minuteWheel.setCurrentItem(this.savedMinute);
        } else {
            this.hourWheel.setCurrentItem(0);
            this.minuteWheel.setCurrentItem(1);
        }

        // Animates each wheel forward by one item; the scrolling listeners registered above are
        // already attached.
        this.hourWheel.scroll(1, 10);
        this.minuteWheel.scroll(1, 10);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.instance = this;
        // Shows the placeholder text until the first finished scroll writes the real time.
        this.timeText.setText(getResources().getString(R.string.hh_mm));
    }

    /**
     * Converts the relative delay into an absolute wall-clock time, e.g. now plus 9000000 ms is
     * two and a half hours ahead, and persists status, time and the manual flag before arming the
     * alarm.
     */
    private void scheduleAlarm(){

        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmTimeMillis = System.currentTimeMillis() + Long.parseLong(reminderTime);

        //Save the alarm on/off state and time (in milliseconds) to SharedPreferences
        Preferences.putBoolean(this, MessagingConstants.alarmStatusKey,true);
        Preferences.putLong(this,MessagingConstants.alarmTimeKey,alarmTimeMillis);
        Preferences.putString(this, MessagingConstants.manualAlarmSetKey,"true");

        /*
         * Configure pending intent that should be called when the alarm goes off.
         */
        intenttest = new Intent(this, ReminderService.class);
        // Request code 0 and flags 0 give the same PendingIntent on every save, and AlarmManager
        // replaces an alarm set with a matching PendingIntent, so only one reminder is pending.
        pi = PendingIntent.getService(this, 0, intenttest, 0);
        // From API 19 plain set() may be delivered late in a batch, so setExact is used to fire at
        // the chosen minute; RTC_WAKEUP wakes the device.
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, alarmTimeMillis, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, alarmTimeMillis, pi);
        }


    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Only wheel indices are saved; label texts and reminderTime are rebuilt by the next finished
     * scroll.
     */
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(MessagingConstants.hoursSavedKey, this.savedHour);
        bundle.putInt(MessagingConstants.minutesSavedKey, this.savedMinute);
    }
    /**
     * Stays 0 until scheduleAlarm runs; saveReminder uses that to decide whether to show the
     * toast.
     */
    private long alarmTimeMillis = 0;
    /**
     * Array adapter for the hour wheel that draws the row at selectedHourIndex with a different
     * color and style from the other rows.
     */
    private class HourAdapter extends ArrayWheelAdapter<String> {
        int currentPosition;

        public HourAdapter(Context context, String[] items, int defaultIndex) {
            super(context, items);
            this.setTextSize(16);
        }

        /**
         * Keeps the position being built so the styling in configureTextView(TextView) can compare
         * it with the selection.
         */
        public View getItem(int position, View convertView, ViewGroup parent) {
            this.currentPosition = position;
            return super.getItem(position, convertView, parent);
        }

        public CharSequence getItemText(int index) {
            return super.getItemText(index);
        }

        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            int style;
            // Set selected and unselected colors and style flags here to change the highlight
            // look; currentPosition comes from getItem just before this call.
            if(this.currentPosition == selectedHourIndex) {
                view.setTextColor(-16777216);
                style = 1;
            } else {
                view.setTextColor(-7829368);
                style = 0;
            }

            view.setTypeface((Typeface)null, style);
            view.setTypeface(Typeface.SANS_SERIF);
        }
    }


    /**
     * Mirrors HourAdapter for the minute wheel, comparing against selectedMinuteIndex.
     */
    private class MinuteAdapter extends ArrayWheelAdapter<String> {
        int currentPosition;

        public MinuteAdapter(Context context, String[] items, int defaultIndex) {
            super(context, items);
            this.setTextSize(16);
        }

        /**
         * Remembers the row being built so configureTextView can compare it with the selected
         * minute.
         */
        public View getItem(int position, View convertView, ViewGroup parent) {
            this.currentPosition = position;
            return super.getItem(position, convertView, parent);
        }

        public CharSequence getItemText(int index) {
            return super.getItemText(index);
        }

        /**
         * Selected minute and other rows get different colors and style flags, set here.
         */
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            int style;
            if(this.currentPosition == selectedMinuteIndex) {
                view.setTextColor(-16777216);
                style = 1;
            } else {
                view.setTextColor(-7829368);
                style = 0;
            }

            view.setTypeface((Typeface)null, style);
            view.setTypeface(Typeface.SANS_SERIF);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also cleared here so leaving by back or system kill, not just by a button, lets Home
        // show the dialog again.
        Home.reminderDialogShown = false;

    }
}
