package de.solraria.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class EjectCardTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    @Test
    public void ejectWithChangedEndCountryAndUtcPrintoutStoresTheWithdrawalTime() throws Exception {
        Properties state = BeginCountryTest.connectedWithDriverCard(phone);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.eject_card));
        // These steps tap by view id name instead of by label: change_button_eject leads to the
        // country list, and eject_printutc_eject ends the eject with the printout.
        phone.step("tap:change_button_eject");
        phone.step("pick:begcountry_command_list=" + phone.top().getString(R.string.austria));
        phone.step("tap:eject_printutc_eject");

        assertEquals(EjectCard.class, phone.top().getClass());
        assertEquals("", state.getProperty("slot.1.card"));
        assertEquals("0100", state.getProperty("slot.1.endCountry"));
        assertEquals(phone.top().getString(R.string.press_ok_dtco), BeginCountryTest.dialogText(phone));
        long withdrawal = Preferences.getLong2(phone.top(), "time_last_card_withdrawal");
        // The withdrawal time is stored in milliseconds from the device clock. A window of 120000
        // ms (two minutes) allows for run time without pinning the exact instant.
        assertTrue(Math.abs(System.currentTimeMillis() - withdrawal) < 120000);
    }
}
