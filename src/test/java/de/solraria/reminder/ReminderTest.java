/*
 * Checks the reminder: a time set on the wheels schedules an RTC_WAKEUP alarm, Home's reminder
 * cell counts down, and the alarm opens ReminderOverDialog. The dialog ignores the back key and
 * closes by itself after a minute, which clears the alarm and sets manualAlarmSetKey to "false". A
 * zero time schedules nothing, and the VDO counter can set and then delete a reminder. The static
 * Home.reminderDialogShown is reset before each test.
 */
package de.solraria.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import de.solraria.DialogFragments.ReminderOverDialog;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.Preferences;
import de.solraria.vdocounter.VdoCounter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J20: a reminder set on the wheels rings when it is due; 00:00 sets none; it can be deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class ReminderTest {

    /**
     * A new Launcher per test instance; it is stopped after each test.
     */
    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // A flag left true by an earlier test could change whether the reminder dialog appears.
        Home.reminderDialogShown = false;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /**
     * The shadow of the app's AlarmManager, used to read and fire scheduled alarms.
     */
    private static ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The fourth child of the grid is the reminder cell, whose name shows the countdown while a
     * reminder is set.
     */
    private String reminderCell() {
        GridView grid = (GridView) phone.top().findViewById(R.id.home_grid);
        return ((TextView) grid.getChildAt(3).findViewById(R.id.home_cell_name)).getText().toString();
    }

    @Test
    public void aReminderCountsDownRingsWhenDueAndResets() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.reminder));
        // the screen opens on 00:01
        assertEquals("00:01", ((TextView) phone.top().findViewById(R.id.time)).getText().toString());
        // Taken just before saving, so the alarm time can be checked against it.
        long saved = System.currentTimeMillis();
        phone.step("tap:save");

        assertTrue(phone.top() instanceof Home);
        // One minute is left when saving, so the countdown reads 00:01 or, a few seconds later,
        // 00:00 with any seconds; the failure message shows the actual text.
        assertTrue(reminderCell(), reminderCell().matches("00:0[01]:[0-5][0-9]"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm must be due about 60000 ms after saving, within 2 s.
        assertTrue(Math.abs(alarm.triggerAtTime - saved - 60000) < 2000);

        // Fires the alarm at its own trigger time, as when the minute has passed.
        phone.fireAlarms(alarm.triggerAtTime);
        phone.settle();
        assertTrue(phone.top() instanceof ReminderOverDialog);
        phone.step("back");
        assertTrue("the back key doesn't end it", phone.top() instanceof ReminderOverDialog);
        // it rings for a minute, then stops and closes
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        phone.settle();

        assertTrue(phone.top() instanceof Home);
        // Ending the reminder stores "false", which differs from the "" of a reminder never set in
        // the next test.
        assertEquals("false", Preferences.getString2(phone.top(), MessagingConstants.manualAlarmSetKey));
        assertEquals(phone.top().getString(R.string.reminder), reminderCell());
        // No alarm is left scheduled once the reminder has ended.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void zeroTimeSchedulesNothing() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.reminder));
        // Dragging both wheels far enough leaves the time at 00:00.
        phone.step("drag:hour=500");
        phone.step("drag:minute=500");
        phone.step("tap:save");

        // Saving 00:00 keeps the reminder screen open with a toast, and the key is never written.
        assertTrue(phone.top() instanceof ReminderActivity);
        assertEquals(phone.top().getString(R.string.no_reminder), ShadowToast.getTextOfLatestToast());
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("", Preferences.getString2(phone.top(), MessagingConstants.manualAlarmSetKey));
    }

    @Test
    public void theVdoCounterSetsAndDeletesAReminder() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.vdo));
        // The counter opens the same ReminderActivity, and saving returns to the counter with an
        // alarm scheduled.
        phone.step("tap:reminder_time_button");
        assertTrue(phone.top() instanceof ReminderActivity);
        phone.step("tap:save");
        assertTrue(phone.top() instanceof VdoCounter);
        assertTrue(alarms().peekNextScheduledAlarm() != null);

        phone.step("wait:1");
        // After a second the counter's button shows the countdown in place of its label.
        assertTrue(((Button) phone.top().findViewById(R.id.reminder_time_button)).getText().toString().matches("00:0[01]:[0-5][0-9]"));
        phone.step("tap:reminder_time_button");
        // Confirming the deletion cancels the alarm and stores "false".
        phone.step("tap:alert_button_yes");

        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(phone.top().getString(R.string.reminder_deleted_new), ShadowToast.getTextOfLatestToast());
        assertEquals("false", Preferences.getString2(phone.top(), MessagingConstants.manualAlarmSetKey));
    }
}
