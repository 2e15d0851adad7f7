/*
 * Simulates a Bluetooth scan that ends without finding the adapter. The device list closes back to
 * ApplicationSettingsFront with a dialog showing. The dialog's more-info button starts a view
 * intent for the purchase link.
 */
package de.solraria.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;

import evnoria.continental.dtco.bt.activities.BtDeviceListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J30: a device list whose scan finds no adapter leads to the no-device dialog and its link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class NoDeviceFoundTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // connectionState is static, so each test resets it to 0, the value a failed pairing
        // leaves.
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    @Test
    public void scanWithoutAdapterOffersTheNoDeviceDialog() throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        // An empty PIN makes this a user with no stored pairing.
        state.setProperty("phone.pin", "");
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.settings));
        ((ApplicationSettingsFront) phone.top()).startDeviceList();
        // The device list above is started by calling the settings screen directly, and a tenth of
        // a second of simulated time lets it come up.
        phone.step("wait:0.1");
        assertTrue(phone.top() instanceof BtDeviceListActivity);
        phone.step("tap:button_scan");
        // the phone's part: the scan ends without finding an adapter
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Another tenth of a second lets the list react to the finished discovery and close.
        phone.step("wait:0.1");

        assertTrue(phone.top() instanceof ApplicationSettingsFront);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        phone.step("button:moreinfo");
        // getNextStartedActivity returns the intent the button started, here a VIEW of the
        // purchase link.
        Intent browser = Shadows.shadowOf(phone.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(phone.top().getString(R.string.purchaselink), browser.getDataString());
    }
}
