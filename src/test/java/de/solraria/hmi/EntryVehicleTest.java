/*
 * Exercises the vehicle entry screen reached from remote control: the out begin/end and
 * ferry/train rows, their confirm dialogs, and which rows are enabled afterwards. EntryVehicle
 * keeps its online and status flags in static fields, so they are reset before each test along
 * with connectionState. The helpers read rows of the screen currently on top of the launcher.
 */
package de.solraria.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class EntryVehicleTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        Home.connectionState = 0;
        // These static flags would otherwise carry a previous test's online state or pending
        // status request into the next one.
        EntryVehicle.isOnline = true;
        EntryVehicle.statusChanged = false;
        EntryVehicle.awaitingStatus = false;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    private ListView rows() {
        return (ListView) phone.top().findViewById(R.id.entryveh_command_list);
    }

    /**
     * getChildAt indexes the children that are laid out, not adapter positions, so this works only
     * for rows on screen.
     */
    private String label(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.ioslistrow_item)).getText().toString();
    }

    @Test
    public void outBeginIsConfirmedAndStored() throws Exception {
        Properties state = BeginCountryTest.connectedWithDriverCard(phone);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.entry_vehicle));
        // Before an out entry, row 0 offers out begin; once the entry is stored it becomes out
        // end, as checked below.
        assertEquals(phone.top().getString(R.string.out_b), label(0));
        phone.step("tap:" + phone.top().getString(R.string.out_b));
        assertEquals(phone.top().getString(R.string.press_ok), BeginCountryTest.dialogText(phone));
        phone.step("button:confirm_button");

        assertEquals("true", state.getProperty("vehicle.out"));
        assertEquals(phone.top().getString(R.string.hmi_entry_stored), BeginCountryTest.dialogText(phone));
        assertEquals(phone.top().getString(R.string.out_e), label(0));
        assertFalse(rows().getChildAt(1).isEnabled());
        assertEquals("the link stays up for the other screens", 1, Home.connectionState);
    }

    @Test
    public void ferryTrainEntryDisablesTheOutAndFerryRows() throws Exception {
        // After a ferry/train entry, rows 0 and 1 must be disabled while row 2 stays enabled.
        Properties state = BeginCountryTest.connectedWithDriverCard(phone);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.entry_vehicle));
        phone.step("tap:" + phone.top().getString(R.string.ferry_Train));
        phone.step("button:confirm_button");

        assertEquals("true", state.getProperty("vehicle.ferryTrain"));
        assertEquals(phone.top().getString(R.string.hmi_entry_stored), BeginCountryTest.dialogText(phone));
        assertFalse(rows().getChildAt(0).isEnabled());
        assertFalse(rows().getChildAt(1).isEnabled());
        assertTrue(rows().getChildAt(2).isEnabled());
    }

    @Test
    public void whileDrivingTheRowsAreDisabledAndTheDtcoRefusesTheEntry() throws Exception {
        Properties state = BeginCountryTest.connectedWithDriverCard(phone);
        // The activity is set to driving before the screen opens, so rows 0 and 1 start disabled.
        // The tap on out_b still gets the hmi_specific_22 answer, and vehicle.out stays "false".
        state.setProperty("activity", "driving");
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.entry_vehicle));
        assertFalse(rows().getChildAt(0).isEnabled());
        assertFalse(rows().getChildAt(1).isEnabled());

        phone.step("tap:" + phone.top().getString(R.string.out_b));
        assertEquals("false", state.getProperty("vehicle.out"));
        assertEquals(phone.top().getString(R.string.hmi_specific_22), BeginCountryTest.dialogText(phone));
    }
}
