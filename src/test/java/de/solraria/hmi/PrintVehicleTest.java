package de.solraria.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import de.solraria.DTCO_3_DOT_0.PrintVehicle_3_Dot_0;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.Preferences;

import org.junit.After;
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

/** J13, the vehicle printout, from Home's remote-control cell through the hub's printout row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class PrintVehicleTest {

    /**
     * A new Launcher per test instance; it is stopped after each test.
     */
    private final Launcher phone = new Launcher();

    @After
    public void phoneOff() {
        phone.stop();
    }

    /**
     * Reads the msg view of the most recent dialog whether or not it is still showing, and fails
     * with an exception if no dialog exists.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.msg)).getText().toString();
    }

    @Test
    public void dayAndUndatedPrintoutsArePrinted() throws Exception {
        // Resets the static connection state that earlier tests in the same process may have
        // changed.
        Home.connectionState = 0;
        // Stores a driver card number so the printout has a card to go with.
        Preferences.putString(RuntimeEnvironment.getApplication(), MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, "DF00000123456700");
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.printout_vehicle));
        assertTrue(phone.top() instanceof PrintVehicle);

        phone.step("tap:" + phone.top().getString(R.string.day));
        phone.step("tap:local");
        phone.step("tap:confirm_button");
        // The request records the printout's code, the zone chosen in the dialog and the newest
        // printable day.
        assertEquals("07 local 2026-12-14", phone.standIn().get("print.last"));
        assertEquals(phone.top().getString(R.string.hmi_print_started), message());
        // Dismisses the print-started message so the next row can be tapped on the list.
        phone.step("tap:confirm_button");

        // technical data has no day: the settings dialog hides the range and sends no day
        phone.step("tap:" + phone.top().getString(R.string.TechnicalData));
        phone.step("tap:confirm_button");
        // A request without a day ends after the zone, and the zone stays at its UTC default.
        assertEquals("09 UTC", phone.standIn().get("print.last"));
        assertEquals(phone.top().getString(R.string.hmi_print_started), message());
    }

    @Test
    public void dtco3VehiclePrintoutStopsAtItsCardCheck() throws Exception {
        Home.connectionState = 0;
        Preferences.putString(RuntimeEnvironment.getApplication(), MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, "DF00000123456700");
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        // Overriding one property of the loaded state selects the 3.0 screens for the whole run.
        state.setProperty("phone.dtco.version", "3.0");
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.printout_vehicle));
        assertTrue(phone.top() instanceof PrintVehicle_3_Dot_0);

        // its requests are empty in this checkout: the refusal is read as a card that is not paired
        phone.step("tap:" + phone.top().getString(R.string.day));
        // This dialog shows its text in the message view, not in msg, so it is read directly here.
        assertEquals(phone.top().getString(R.string.card_not_paired),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // Nothing was sent, so "print.last" is still empty.
        assertEquals("", phone.standIn().get("print.last"));
    }
}
