/*
 * Robolectric tests of the 3.0 remote-control screens, driven through Launcher steps such as
 * "tap:", "button:" and "pick:" against the DTCO state in stubs/smartlink.properties. Each test
 * calls start, which resets the static link state, clears the session key, sets the DTCO version
 * to 3.0, optionally stores the driver card number, launches and opens the remote control. Tests
 * change properties in state between steps to change what the DTCO reports next, and the After
 * method stops the phone.
 */
package de.solraria.DTCO_3_DOT_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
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
public class EjectCard_3_Dot_0Test {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh launcher.
     */
    private final Launcher phone = new Launcher();
    /**
     * The DTCO's state that the tests change between steps, e.g. clearing slot.1.card to empty the
     * slot.
     */
    private Properties state;

    /** A 3.0 DTCO as J1's chain left it, with or without the driver slot's card number stored. */
    private void start(boolean driverCard) throws Exception {
        // Home.connectionState is static, so each test starts from the unconnected value.
        Home.connectionState = 0;
        SessionData.getInstance().setSessionKey(null); // no card paired (J19)
        state = SmartLinkStandIn.load("stubs/smartlink.properties");
        Application app = RuntimeEnvironment.getApplication();
        // Set before phone.start so that the version is 3.0 from the launch on.
        state.setProperty("phone.dtco.version", "3.0");
        if (driverCard) {
            // With the driver card number stored, Home.getCardSlot stores and returns "00";
            // without it, it stores "".
            Preferences.putString(app, MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, state.getProperty("slot.1.card"));
        }
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /**
     * Reads the text of a TextView in the most recently shown dialog.
     */
    private String message(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void cardCheckRefusesAnUnpairedCardAndAnEmptySlot() throws Exception {
        start(true);
        phone.step("tap:" + phone.top().getString(R.string.eject_card));
        phone.step("tap:ejectonly_eject");
        assertEquals(phone.top().getString(R.string.card_not_paired), message(R.id.message));

        phone.step("button:buton_cancel");
        // The slot is emptied after the first check was cancelled, so that the second eject
        // reaches the empty-slot message.
        state.setProperty("slot.1.card", "");
        phone.step("tap:" + phone.top().getString(R.string.eject_card));
        phone.step("tap:eject_printutc_eject");
        assertEquals(phone.top().getString(R.string.card_not_present), message(R.id.message));
    }

    @Test
    public void endCountryWithoutACardSlotIsUnmapped() throws Exception {
        // No card number is stored here, so the entry screen opens without a card slot.
        start(false);
        phone.step("tap:" + phone.top().getString(R.string.entry_driver));
        phone.step("tap:" + phone.top().getString(R.string.end_country));
        assertTrue(phone.top() instanceof EntryDriver_3_Dot_0);
        assertEquals(phone.top().getString(R.string.hmi_unmapped), message(R.id.msg));
    }

    @Test
    public void beginCountryStopsAtItsCardCheck() throws Exception {
        start(true);
        phone.step("tap:" + phone.top().getString(R.string.entry_driver));
        phone.step("tap:" + phone.top().getString(R.string.begin_country));
        phone.step("pick:begcountry_command_list=" + phone.top().getString(R.string.austria));
        assertTrue(phone.top() instanceof BeginCountry_3_dot_0);
        assertEquals(phone.top().getString(R.string.card_not_paired), message(R.id.message));
        // The refusal must not drop the link; Home.connectionState is still 1.
        assertEquals("the link stays up for the other screens", 1, Home.connectionState);
    }

    @Test
    public void vehicleEntriesReadTheOutStatusOnConnect() throws Exception {
        start(true);
        // Set after start but before the screen opens, because the screen reads the OUT status
        // when it connects.
        state.setProperty("vehicle.out", "true");
        phone.step("tap:" + phone.top().getString(R.string.entry_vehicle));
        assertEquals(phone.top().getString(R.string.out_e), ((TextView) phone.top().findViewById(R.id.ioslistrow_item)).getText().toString());
    }
}
