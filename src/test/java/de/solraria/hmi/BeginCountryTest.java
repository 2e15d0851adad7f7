package de.solraria.hmi;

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
public class BeginCountryTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /** Paired, with the card number of the driver slot stored as the driver history or the counter stores it. */
    static Properties connectedWithDriverCard(Launcher phone) throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        Application app = RuntimeEnvironment.getApplication();
        Preferences.putString(app, MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, state.getProperty("slot.1.card"));
        phone.start(state);
        return state;
    }

    static String dialogText(Launcher phone) {
        // Reads the message of the most recently created dialog, whether or not it is still
        // showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString();
    }

    @Test
    public void beginCountryIsStoredForTheDriverSlot() throws Exception {
        Properties state = connectedWithDriverCard(phone);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.entry_driver));
        phone.step("tap:" + phone.top().getString(R.string.begin_country));
        // A "pick:" step names the list by its id and the row by its label.
        phone.step("pick:begcountry_command_list=" + phone.top().getString(R.string.austria));
        assertEquals("0100", state.getProperty("slot.1.beginCountry"));
        assertEquals(phone.top().getString(R.string.hmi_entry_store_to_dtco), dialogText(phone));
    }

    @Test
    public void withNoCardReportedNoSlotIsMappedAndNothingIsSent() throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.entry_driver));
        phone.step("tap:" + phone.top().getString(R.string.end_country));
        assertTrue(phone.top() instanceof EntryDriver);
        assertEquals(phone.top().getString(R.string.hmi_unmapped), dialogText(phone));

        phone.step("button:confirm_button");
        phone.step("tap:" + phone.top().getString(R.string.begin_country));
        phone.step("pick:begcountry_command_list=" + phone.top().getString(R.string.austria));
        assertEquals(phone.top().getString(R.string.hmi_unmapped), dialogText(phone));
        assertEquals(null, state.getProperty("slot.1.beginCountry"));
    }

    @Test
    public void coDriverSlotIsPassedOnAndTheDtcoRefusesItWhenEmpty() throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        Preferences.putString(RuntimeEnvironment.getApplication(),
                MessagingConstants.DtcoIdentifiers.dtcoCoDriverCardNumberKey, "DF00000999999900");
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        assertEquals("01", Preferences.getString2(phone.top(), "card_slot"));
        phone.step("tap:" + phone.top().getString(R.string.entry_driver));
        phone.step("tap:" + phone.top().getString(R.string.begin_country));
        phone.step("pick:begcountry_command_list=" + phone.top().getString(R.string.austria));
        assertEquals(phone.top().getString(R.string.hmi_entry_22), dialogText(phone));
    }
}
