package de.solraria.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import evnoria.continental.dtco.bt.activities.BtDeviceListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J1: pairing the SmartLink adapter from Settings as a new user, and the PIN checks on the way. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class SettingsConnectTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() throws Exception {
        // Both resets give each test a fresh process: connectionState and the remembered version
        // check are static.
        Home.connectionState = 0;
        // a version check of an earlier test in this process is remembered
        java.lang.reflect.Field checked = DtcoUtils.class.getDeclaredField("versionCheckSucceeded");
        checked.setAccessible(true);
        // Clearing the flag makes the pairing run the version check again, so the check_fw_fail
        // toast in the first test comes from this run.
        checked.setBoolean(null, false);
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /** A new user, the firmware server down: Settings, the connect row, the device list, the PIN dialog. */
    private void openPinDialog() throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        // The empty PIN makes About open the device list, and the empty firmware entry makes the
        // version check fail.
        state.setProperty("phone.pin", "");
        state.setProperty("server.firmware", "");
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.settings));
        phone.step("tap:" + phone.top().getString(R.string.about));
        assertTrue(phone.top() instanceof BtDeviceListActivity);
        phone.step("pick:paired_devices=0");
    }

    /**
     * Address and PIN are kept encrypted with the device id as key; an empty value is returned as
     * it is instead of being decrypted.
     */
    private static String stored(String key) throws Exception {
        String value = Preferences.getString2(RuntimeEnvironment.getApplication(), key);
        return value.isEmpty() ? "" : AesCipher.decrypt(DtcoUtils.getDeviceId(RuntimeEnvironment.getApplication()), value);
    }

    @Test
    public void pairingStoresTheAdapterAndReadsItAndTheDtco() throws Exception {
        openPinDialog();
        phone.step("type:editSlPin=123456");
        phone.step("tap:button1");
        // Two seconds of simulated time let the connection and the reads that follow it finish
        // before the checks.
        phone.step("wait:2");

        assertEquals(1, Home.connectionState);
        assertEquals("00:0A:3B:12:34:56", stored("device address"));
        assertEquals("123456", stored("pin"));
        assertEquals("40512345", Preferences.getString2(phone.top(), MessagingConstants.smartlinkSerialNoKey));
        // The VRN is stored with trailing spaces, unlike the trimmed form the device information
        // screen shows.
        assertEquals("B-XY 1234    ", Preferences.getString2(phone.top(), MessagingConstants.dtcoVrnKey));
        assertEquals("2", Preferences.getString2(phone.top(), "DTCOVersion1"));
        assertEquals("2", Preferences.getString2(phone.top(), "DTCOVersion2"));
        // The firmware server is down, so the version check ends with the fail toast rather than
        // an update offer.
        assertEquals(phone.top().getString(R.string.check_fw_fail), ShadowToast.getTextOfLatestToast());

        phone.step("back");
        phone.step("back");
        assertTrue(phone.top() instanceof Home);
        ImageView icon = (ImageView) phone.top().findViewById(R.id.sl_on_off);
        // The Home icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.smartlink_online_small, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shortOrCancelledPinStoresNoAdapter() throws Exception {
        openPinDialog();
        phone.step("type:editSlPin=12345");
        phone.step("tap:button1");
        // Five digits are refused with the pincannotbeempty toast, and Settings is back on top
        // without a pairing.
        assertEquals(phone.top().getString(R.string.pincannotbeempty), ShadowToast.getTextOfLatestToast());
        assertEquals("", Preferences.getString2(phone.top(), "device address"));
        assertEquals(0, Home.connectionState);

        phone.step("tap:" + phone.top().getString(R.string.about));
        phone.step("pick:paired_devices=0");
        // While the PIN dialog is open, the picked address is already stored in plain form;
        // backing out removes it again.
        assertEquals("00:0A:3B:12:34:56", Preferences.getString2(phone.top(), "device address"));
        phone.step("back");
        assertEquals("", Preferences.getString2(phone.top(), "device address"));
        assertEquals(0, Home.connectionState);
    }

    @Test
    public void wrongPinClearsThePairingAndOpensTheDeviceListAgain() throws Exception {
        openPinDialog();
        phone.step("type:editSlPin=654321");
        phone.step("tap:button1");

        assertEquals(phone.top().getString(R.string.bluetooth_dlg_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("", Preferences.getString2(phone.top(), "device address"));
        assertEquals("", Preferences.getString2(phone.top(), "pin"));
        assertTrue(phone.top() instanceof BtDeviceListActivity);
    }
}
