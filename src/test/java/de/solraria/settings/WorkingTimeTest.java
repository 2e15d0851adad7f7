/*
 * Sets the working time on the minute wheel and checks three things: it is stored in minutes, it
 * is shown on the second settings row, and RestSplitter uses it as the work length at both ends of
 * a long gap. A second test builds the picker directly and saves before the wheel moves, passing
 * its result to the settings screen by hand.
 */
package de.solraria.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;

import de.solraria.main.activity.R;
import de.solraria.trip.RestSplitter;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J5: the working time, chosen on the wheel, stored and used to split a long gap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class WorkingTimeTest {

    private final Launcher phone = new Launcher();

    @After
    public void phoneOff() {
        phone.stop();
    }

    @Test
    public void chosenWorkingTimeIsShownStoredAndSplitsAGap() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.settings));
        phone.step("tap:" + phone.top().getString(R.string.working_time));
        // Where the wheel settles after the drag decides the value, so the test reads the shown
        // value rather than predicting it.
        phone.step("drag:minute=-330");
        String shown = ((TextView) phone.top().findViewById(R.id.time)).getText().toString();
        phone.step("tap:save");

        assertTrue(phone.top() instanceof ApplicationSettingsFront);
        int minutes = Integer.parseInt(shown);
        assertEquals(minutes, Preferences.getInt2(phone.top(), "configurable_work_period"));
        assertEquals(shown + " " + phone.top().getString(R.string.minutes), DefaultCountryTest.row(phone.top(), 1));
        // a gap of 600 minutes: work, rest, work
        new RestSplitter("000000000000" + "60000000" + Long.toHexString(0x60000000L + 600 * 60) + "0D00", phone.top());
        // The end is 0x60000000 + 36000 seconds, still eight hex digits, so a chosen 240 would
        // give 240 work, 120 rest, 240 work.
        assertEquals(minutes, RestSplitter.records.get(0).getDuration());
        assertEquals(600 - 2 * minutes, RestSplitter.records.get(1).getDuration());
        assertEquals(minutes, RestSplitter.records.get(2).getDuration());
    }

    @Test
    public void saveBeforeTheWheelSettlesSavesTheShownValue() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.settings));
        Activity settings = phone.top();
        // the picker as it is just shown, its wheel not settled yet
        TimePickerActivity picker = Robolectric.buildActivity(TimePickerActivity.class, new Intent(settings, TimePickerActivity.class)).create().get();
        // Built without a minutes extra, the picker starts at its initial wheel position, and save
        // is pressed before any drag.
        assertFalse(picker.getIntent().hasExtra("minutes"));
        // The expected value is the mm_new entry at the wheel's current item.
        String shown = picker.getResources().getStringArray(R.array.mm_new)[((WheelView) picker.findViewById(R.id.minute)).getCurrentItem()];
        picker.findViewById(R.id.save).performClick();

        ((ApplicationSettingsFront) settings).onActivityResult(101, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        // The result is handed over by hand because the picker was not started from the settings
        // screen; the preference is already written when onActivityResult returns.
        assertEquals(Integer.parseInt(shown), Preferences.getInt2(settings, "configurable_work_period"));
        // settle lets the list redraw before its row text is read.
        phone.settle();
        assertEquals(shown + " " + settings.getString(R.string.minutes), DefaultCountryTest.row(settings, 1));
    }
}
