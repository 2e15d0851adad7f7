/*
 * Robolectric tests of the time-correction dialog on the vehicle-entry screen, driven through
 * Launcher steps against the DTCO state in stubs/smartlink.properties. The Before method resets
 * the static link state, launches and opens the remote control and then the vehicle entries. The
 * tests press the dialog's buttons and read the resulting DTCO state (dtco.localOffset,
 * dtco.clockShift) and the message shown.
 */
package de.solraria.DialogFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class TimeCorrectDialogTest {

    private final Launcher phone = new Launcher();
    private Properties state;

    @Before
    public void toTheVehicleEntries() throws Exception {
        // Home.connectionState is static, so each test starts unconnected.
        Home.connectionState = 0;
        state = SmartLinkStandIn.load("stubs/smartlink.properties");
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.entry_vehicle));
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString();
    }

    @Test
    public void localTimeIsCorrectedByThirtyMinutesAndTheAppliedDirectionIsDisabled() throws Exception {
        phone.step("tap:" + phone.top().getString(R.string.localtime));
        // Before any correction only the local direction can be chosen; after a stored local
        // correction, local is disabled and UTC enabled.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.utc).isEnabled());
        phone.step("button:confirm_button");
        assertEquals("90", state.getProperty("dtco.localOffset"));
        assertEquals(phone.top().getString(R.string.local_min), message());

        // the message's OK asks the OUT status again and confirms the store, as after an OUT entry
        phone.step("button:confirm_button");
        assertEquals(phone.top().getString(R.string.hmi_entry_stored), message());
        phone.step("button:confirm_button");
        phone.step("tap:" + phone.top().getString(R.string.localtime));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.local).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.utc).isEnabled());
    }

    @Test
    public void utcIsSetBackByAboutAMinute() throws Exception {
        phone.step("tap:" + phone.top().getString(R.string.UTCcorrect));
        phone.step("button:confirm_button");
        long shift = Long.parseLong(state.getProperty("dtco.clockShift"));
        // A range rather than exactly -60 s: the shift must be about one minute back.
        assertTrue("shift " + shift, shift <= -58 && shift > -70);
        assertEquals(phone.top().getString(R.string.utc_correction), message());
    }

    @Test
    public void eachPressOffersOneMinuteFromTheDtcoClock() throws Exception {
        // the DTCO's clock at half past the hour, so that a minute more stays in the hour
        long halfPast = 1800 - System.currentTimeMillis() / 1000 % 3600;
        // E.g. if now is 600 s past the hour, halfPast is 1200, moving the DTCO's clock to 30
        // minutes past.
        state.setProperty("dtco.clockShift", String.valueOf(halfPast));
        phone.step("tap:" + phone.top().getString(R.string.UTCcorrect));
        phone.step("button:utc");
        phone.step("button:confirm_button");
        // Measured from halfPast, so only the change made by the dialog counts.
        long shift = Long.parseLong(state.getProperty("dtco.clockShift")) - halfPast;
        assertTrue("shift " + shift, shift <= -58 && shift > -70);

        // Both confirms close the messages, so the next tap opens the dialog again.
        phone.step("button:confirm_button");
        phone.step("button:confirm_button");
        // Sets the clock back to half past before the second press, so both checks start from the
        // same reading.
        state.setProperty("dtco.clockShift", String.valueOf(halfPast));
        phone.step("tap:" + phone.top().getString(R.string.UTCcorrect));
        phone.step("button:local");
        phone.step("button:local");
        phone.step("button:confirm_button");
        shift = Long.parseLong(state.getProperty("dtco.clockShift")) - halfPast;
        // After two presses of local, the confirmed shift must lie just under one minute forward,
        // between 51 and 60 s.
        assertTrue("shift " + shift, shift <= 60 && shift > 50);
    }
}
