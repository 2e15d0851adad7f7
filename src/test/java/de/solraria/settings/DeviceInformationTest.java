package de.solraria.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J3: the device information screen, opened from Settings while the adapter is connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class DeviceInformationTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // connectionState is static and outlives a single test, so resetting it starts each test
        // as a fresh process would.
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /**
     * The PIN from smartlink.properties is kept. Because of that, About leads to
     * ApplicationSettings rather than to the device list that a new user without a PIN gets.
     */
    private void openDeviceInformation(String hmiSession, String storedVersion) throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        state.setProperty("dtco.hmi.session", hmiSession);
        state.setProperty("phone.dtco.version", storedVersion);
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.settings));
        phone.step("tap:" + phone.top().getString(R.string.about));
        assertTrue(phone.top() instanceof ApplicationSettings);
    }

    private String shown(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    @Test
    public void showsWhatTheAdapterAndTheDtcoAnswerBeforeAVersionIsStored() throws Exception {
        openDeviceInformation("", "");

        assertEquals("1.7", shown(R.id.smartlinkvalue1));
        assertEquals("18/11/2024", shown(R.id.smartlinkvalue2));
        assertEquals("02/06/2025", shown(R.id.smartlinkvalue3));
        assertEquals("123456", shown(R.id.smartlinkvalue4));
        assertEquals("40512345", shown(R.id.smartlinkvalue5));
        // The VRN is shown without the trailing spaces it is stored with.
        assertEquals("B-XY 1234", shown(R.id.dtcovalue3));
        assertEquals(View.GONE, phone.top().findViewById(R.id.hmi_status_value).getVisibility());
    }

    @Test
    public void hmiSessionOfA3Dot0DtcoIsShown() throws Exception {
        openDeviceInformation("open", "3.0");

        assertEquals("3.0", shown(R.id.dtcovalue1));
        assertEquals(phone.top().getString(R.string.yes), shown(R.id.hmi_status_value));
    }
}
