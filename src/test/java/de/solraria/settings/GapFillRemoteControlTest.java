/*
 * Checks the remote-control setting end to end. With nothing stored, a filled short gap is rest
 * (00). Turning the switch off stores 0 and makes the same gap unknown (04). The switch shows the
 * stored state again when its screen reopens.
 */
package de.solraria.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.trip.RestSplitter;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J6: the remote-control switch decides whether a short gap is filled as rest or as unknown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class GapFillRemoteControlTest {

    private final Launcher phone = new Launcher();

    @After
    public void phoneOff() {
        phone.stop();
    }

    @Test
    public void switchIsStoredAndDecidesTheStatusOfAFilledGap() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.settings));
        // SHORT_GAP is the 30-minute gap from DefaultCountryTest, and each new RestSplitter
        // refills the static records.
        new RestSplitter(DefaultCountryTest.SHORT_GAP, phone.top());
        assertEquals("nothing stored: rest", "00", RestSplitter.records.get(0).getStatus());

        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        assertTrue(phone.top() instanceof GapFillRemoteControl);
        // With nothing stored, the switch starts checked, which matches the rest result above.
        assertTrue(((CompoundButton) phone.top().findViewById(R.id.sb_ios)).isChecked());
        phone.step("tap:sb_ios");
        // Lets the work queued by the toggle run before the stored value is read.
        phone.step("wait:1");
        assertEquals(0, Preferences.getIntOrOne(phone.top(), MessagingConstants.SettingKeys.gapFillRemoteControlKey));
        new RestSplitter(DefaultCountryTest.SHORT_GAP, phone.top());
        assertEquals("switched off: unknown", "04", RestSplitter.records.get(0).getStatus());

        // Leaving and reopening builds the switch anew, so its state can only come from the stored
        // 0.
        phone.step("back");
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        assertFalse("read back when the screen opens again", ((CompoundButton) phone.top().findViewById(R.id.sb_ios)).isChecked());
    }
}
