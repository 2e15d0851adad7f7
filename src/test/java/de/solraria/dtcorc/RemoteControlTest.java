/*
 * Drives the remote-control screen through the launcher against DTCO state held in Properties. It
 * checks the display rows, what each key code does to that state, the not-connected path, and
 * HexCodeTable's decoding of a display reply. openRemoteControl stores a PIN and a card in slot 2,
 * enables remote control in preferences and taps the Home entry. rows and await read the display
 * and poll it, since the screen only updates after later waits.
 */
package de.solraria.dtcorc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.Supplier;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J25: the remote control of the DTCO's display and keys, opened from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class RemoteControlTest {

    private final Launcher phone = new Launcher();
    private Properties dtco;

    @Before
    public void freshProcess() throws Exception {
        Home.connectionState = 0;
        // GatewayConnection keeps a private static instance; clearing it by reflection keeps a
        // connection from an earlier test in the same process out of this one.
        Field gateway = GatewayConnection.class.getDeclaredField("instance");
        gateway.setAccessible(true);
        gateway.set(null, null);
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    private void openRemoteControl(String storedPin) throws Exception {
        dtco = SmartLinkStandIn.load("stubs/smartlink.properties");
        dtco.setProperty("phone.pin", storedPin);
        dtco.setProperty("slot.2.card", "DF00000765432100");
        phone.start(dtco);
        Preferences.putBoolean(phone.top(), "is remote control enabled", true);
        phone.step("tap:home_remote_display");
    }

    /** The display's two rows, trimmed, as TOP|BOTTOM. */
    private String rows() {
        return ((TextView) phone.top().findViewById(R.id.et_dtcodisplay_top_row)).getText().toString().trim() + "|"
                + ((TextView) phone.top().findViewById(R.id.et_dtcodisplay_bottom_row)).getText().toString().trim();
    }

    /** What the supplier gives once it matches the pattern, or after 10 seconds. */
    private String await(Supplier<String> what, String pattern) throws Exception {
        // Polls up to 20 times with half-second waits, 10 seconds in all. It returns the last
        // value even if it never matched, so the caller's assert shows what was seen.
        for (int i = 0; i < 20 && !what.get().matches(pattern); i++) {
            phone.step("wait:0.5");
        }
        return what.get();
    }

    @Test
    public void homeOpensTheDtcoDisplayAndOkOpensItsMenu() throws Exception {
        openRemoteControl("123456");

        assertTrue(phone.top() instanceof RemoteControlActivity);
        assertTrue(phone.top().getIntent().getBundleExtra(Intent.EXTRA_INTENT).getBoolean("REMOTECONTROLENABLEDKEY"));
        // The first row is two digit pairs split by a colon or a space, then the two activities;
        // the second row is the VRN.
        String standardDisplay = "\\d\\d[: ]\\d\\d REST  AVAI\\|B-XY 1234";
        String shown = await(this::rows, standardDisplay);
        assertTrue(shown, shown.matches(standardDisplay));
        phone.step("tap:OK");
        assertEquals("print|driver 1", await(this::rows, "print\\|driver 1"));
    }

    @Test
    public void eachKeySendsItsCodeToTheDtco() throws Exception {
        openRemoteControl("123456");
        // key, then the DTCO's state key and value after it
        String[][] keys = {{"Activity 1", "activity", "work"}, {"Activity 2", "activity.2", "rest"},
                {"OK", "display.state", "1400"}, {"Down", "display.state", "1440"}, {"Up", "display.state", "1400"},
                {"Left", "display.state", "0000"}, {"Eject 1", "slot.1.card", ""}, {"Eject 2", "slot.2.card", ""}};
        await(this::rows, ".+B-XY 1234");
        // OK moves display.state from 0000 to 1400, Down to 1440, Up back to 1400 and Left to
        // 0000, and each eject empties its slot's card.
        for (String[] key : keys) {
            phone.step("tap:" + key[0]);
            // The DTCO state is polled rather than read once, since it only changes while the
            // launcher steps.
            assertEquals(key[0], key[2], await(() -> dtco.getProperty(key[1]), key[2]));
        }
        String shown = await(this::rows, ".*WORK  REST\\|.*");
        assertTrue(shown, shown.contains("WORK  REST|"));
    }

    @Test
    public void withoutTheAdapterKeysAndPrintoutsSayNotConnected() throws Exception {
        openRemoteControl("");
        String notConnected = phone.top().getString(R.string.bluetooth_conn_not_connected);

        phone.step("tap:OK");
        assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        phone.step("menu:Printout");
        assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof RemoteControlActivity);
        // display.state still at 0000 shows that neither OK nor the printout menu reached the
        // DTCO.
        assertEquals("0000", dtco.getProperty("display.state"));
    }

    @Test
    public void displayCodesDecodeToBothRowsAndShortRepliesToNothing() {
        Application app = RuntimeEnvironment.getApplication();
        HexCodeTable table = new HexCodeTable();
        assertTrue(table.loadCodeTable(app.getAssets(), app.getString(R.string.file_path_mapped_font)));
        // The reply is "62FD02" plus 494 zeros, 500 characters in all; the 32 display characters
        // take four hex digits each, from index 246 to 374.
        StringBuilder reply = new StringBuilder("62FD02" + "0".repeat(494));
        // Each row has 16 characters: "12:30 WORK" padded with six spaces, and "B-XY 1234" with
        // seven.
        String rows = "12:30 WORK" + "      " + "B-XY 1234" + "       ";
        for (int i = 0; i < 32; i++) {
            // A non-space character becomes its char code in four hex digits, e.g. 'W' gives 0057.
            // Spaces alternate between 0120 and 0020, and both must decode to a space.
            String code = rows.charAt(i) == ' ' ? (i % 2 == 0 ? "0120" : "0020") : String.format("%04X", (int) rows.charAt(i));
            reply.replace(246 + 4 * i, 250 + 4 * i, code);
        }

        assertEquals(rows, table.decodeText(reply.toString()));
        // Cut to 498 characters, the reply is too short and decodeText answers null.
        assertNull(table.decodeText(reply.substring(0, 498)));
    }
}
