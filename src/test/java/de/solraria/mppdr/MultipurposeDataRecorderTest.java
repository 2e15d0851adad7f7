package de.solraria.mppdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.model.Entry;
import de.solraria.util.ConfigRecord;
import de.solraria.util.DtcoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class MultipurposeDataRecorderTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // Resets the static connection state before the phone starts.
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    @Test
    public void vehicleValuesAreShownWithTheirLabels() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.vehicle_data));
        phone.step("wait:5");

        assertTrue(phone.top() instanceof MultipurposeDataRecorder);
        ListView list = (ListView) phone.top().findViewById(R.id.command_list_mppdr);
        // 140000 l used over 412345 km
        assertEquals("34.0 l/100 km", ((Entry) list.getAdapter().getItem(1)).getTag());
        assertEquals("24.5 t", ((Entry) list.getAdapter().getItem(6)).getTag());
        // Rows 8 and 9 are tell-tale rows: the name comes from the app's strings and the tag is
        // the colour.
        Entry red = (Entry) list.getAdapter().getItem(8);
        assertEquals(phone.top().getString(R.string.block_0_red), red.getName());
        assertEquals("RED", red.getTag());
        assertEquals("YELLOW", ((Entry) list.getAdapter().getItem(9)).getTag());
    }

    @Test
    public void telltaleStatusKeepsRedAndYellowWithTheirBlockAndNumber() {
        // blocks 2, 0, 3, 1 as they come; block 0: tell-tale 1 off, 2 red, 3 info; block 1: 20 yellow
        String head = "62FD4B000000000000000000000000000000";
        // All four blocks share the first 34 characters of head and differ only in their last 16
        // characters.
        ArrayList<String> blocks = new ArrayList<String>(Arrays.asList(
                head.substring(0, 34) + "8288888888888888", head.substring(0, 34) + "80B9888888888888",
                head.substring(0, 34) + "8388888888888888", head.substring(0, 34) + "8188A88888888888"));

        ArrayList<ConfigRecord> shown = DtcoUtils.parseStatusEntries(blocks);

        // Of all the tell-tales in the blocks, only the red one and the yellow one are kept.
        assertEquals(2, shown.size());
        // Code is the block, label the colour and name the tell-tale's number. Block 0 comes first
        // in the result although it arrived second.
        assertEquals(Arrays.asList("0", "RED", "2"), Arrays.asList(shown.get(0).getCode(), shown.get(0).getLabel(), shown.get(0).getName()));
        assertEquals(Arrays.asList("1", "YELLOW", "20"), Arrays.asList(shown.get(1).getCode(), shown.get(1).getLabel(), shown.get(1).getName()));
    }
}
