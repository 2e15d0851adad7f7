/*
 * Checks printouts started from the remote control's menu, where the app walks the DTCO's menu by
 * sending key commands. The DTCO state in Properties records the state reached and what was
 * printed. openPrintouts applies KEY, VALUE pairs to that state before the start, so a test can
 * empty a slot or override a menu transition; progressMessage polls the printout dialog. The last
 * two tests use StateModelReader and DriverPrintSequence directly, without the launcher.
 */
package de.solraria.dtcorc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import de.solraria.main.activity.Home;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J26: printouts that the remote control's menu starts by walking the DTCO's menu with its keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class SequenceManagerTest {

    private final Launcher phone = new Launcher();
    private Properties dtco;

    @Before
    public void freshProcess() throws Exception {
        Home.connectionState = 0;
        // PrintoutPreferences.instance and GatewayConnection's private instance are static
        // singletons; clearing both keeps a stored option or connection from a previous test out
        // of this one.
        PrintoutPreferences.instance = null;
        Field gateway = GatewayConnection.class.getDeclaredField("instance");
        gateway.setAccessible(true);
        gateway.set(null, null);
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    /** Home, the remote control, its menu's printout screen; the DTCO's state changed by the pairs KEY, VALUE. */
    private void openPrintouts(String... changes) throws Exception {
        dtco = SmartLinkStandIn.load("stubs/smartlink.properties");
        // Arguments are read two at a time, so changes must hold an even count.
        for (int i = 0; i < changes.length; i += 2) {
            dtco.setProperty(changes[i], changes[i + 1]);
        }
        phone.start(dtco);
        phone.step("tap:home_remote_display");
        phone.step("wait:1");
        phone.step("menu:Printout");
    }

    /** The message of the printout's dialog once it is the given one, or after 20 seconds. */
    private String progressMessage(String expected) throws Exception {
        String message = "";
        // Makes up to 20 one-second waits and reads the latest dialog each time, so a dialog
        // replaced during the printout is still followed.
        for (int i = 0; i < 20 && !message.equals(expected); i++) {
            phone.step("wait:1");
            Dialog dialog = ShadowDialog.getLatestDialog();
            message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        }
        return message;
    }

    private static String day(int daysBack) {
        // 86400000 ms is one day, so day(0) gives today's date and day(1) yesterday's, as
        // dd.MM.yyyy in the default time zone.
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - 86400000L * daysBack));
    }

    @Test
    public void driverPrintoutWalksTheMenuToThePrintAndBack() throws Exception {
        openPrintouts();
        assertTrue(phone.top() instanceof SequenceManager);

        phone.step("tap:Driver 24h printout");
        assertEquals("Printout finished.", progressMessage("Printout finished."));
        assertEquals("24h driver 1, " + day(0) + ", UTC", dtco.getProperty("display.printed"));
        // display.state back at 0000 shows that the sequence walked back to the start menu after
        // printing.
        assertEquals("0000", dtco.getProperty("display.state"));
        phone.step("button:positive");
        assertTrue(phone.top() instanceof RemoteControlActivity);
    }

    @Test
    public void longPressOptionsGoIntoThePrintout() throws Exception {
        openPrintouts();

        phone.step("hold:Vehicle v-diagram printout");
        phone.step("pick:select_dialog_listview=UTC time");
        phone.step("pick:select_dialog_listview=Current day");
        phone.step("button:positive");
        assertEquals("Printout finished.", progressMessage("Printout finished."));
        // The printed line holds yesterday's date and "local", and the stored option for the
        // vehicle diagram answers false for UTC, so the dialog picks reach both the printout and
        // PrintoutPreferences.
        assertEquals("v-diagram, " + day(1) + ", local", dtco.getProperty("display.printed"));
        assertFalse(PrintoutPreferences.getInstance(phone.top()).isUtcTime(PrintoutSequence2.SequenceId.eSequenceID_VehicleDiagramPrintout));
    }

    @Test
    public void aStepThatFindsAnotherMenuStateStops() throws Exception {
        // on this DTCO, OK on "print driver 1" opens another state than the app's menu model says
        openPrintouts("display.keys.1400", "0105>1440 0106>1470 0108>1450 0107>0000");

        phone.step("tap:Driver 24h printout");
        String stopped = "The menu was changed on the tachograph. Printout stopped.";
        assertEquals(stopped, progressMessage(stopped));
        assertEquals("", dtco.getProperty("display.printed"));
    }

    @Test
    public void noDriverCardStopsBeforeAnyKey() throws Exception {
        openPrintouts("slot.1.card", "");

        phone.step("tap:Driver activities printout");
        assertEquals("No driver card inserted.", progressMessage("No driver card inserted."));
        // With slot 1 empty the check fails before any key is sent, so display.state stays at
        // 0000.
        assertEquals("0000", dtco.getProperty("display.state"));
    }

    @Test
    public void stateModelReaderReadsTheMenuModel() {
        StateModelReader model = new StateModelReader(RuntimeEnvironment.getApplication().getResources());

        // The first hasItems call answers false and the second true; the next test calls it once
        // before it uses the model.
        assertFalse(model.hasItems());
        assertTrue(model.hasItems());
        State print = (State) model.findByName("1400");
        // Commands are "BB" plus a key code: from 1400, BB0108 leads to 2200 and BB0107 back to
        // 0000, while 4444 is not in the model.
        assertEquals("BB0108", print.getSuccessorCommand((State) model.findByName("2200")));
        assertEquals("BB0107", print.getPredecessorCommand((State) model.findByName("0000")));
        assertTrue(model.findByName("5002") != null);
        assertNull(model.findByName("4444"));
    }

    @Test
    public void aKeySequenceReachesItsPrintoutState() {
        StateModelReader model = new StateModelReader(RuntimeEnvironment.getApplication().getResources());
        model.hasItems();
        // The sequence is built with null arguments and given the model through nodeMap, so only
        // the path search runs.
        DriverPrintSequence sequence = new DriverPrintSequence(null, null, null);
        sequence.nodeMap = model;
        List<State> path = new ArrayList<State>();

        sequence.findPathWithRange("0000", null, "2440", path);
        List<String> steps = new ArrayList<String>();
        for (int i = 0; i + 1 < path.size(); i++) {
            // Ids are printed in hex, so the start state prints as "0", and each step pairs a
            // state with the command that leads to its successor.
            steps.add(Integer.toHexString(path.get(i).getId()) + " " + path.get(i).getSuccessorCommand(path.get(i + 1)));
        }
        // The path to 2440 is 0000, 1400, 1440, 2440, taken by BB0108, then BB0105, then BB0108
        // again.
        assertEquals("[0 BB0108, 1400 BB0105, 1440 BB0108]", steps.toString());
        assertEquals(0x2440, (int) path.get(path.size() - 1).getId());
    }
}
