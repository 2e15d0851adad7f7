package de.solraria.hmi;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.Properties;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.service.Packet;
import stubs.Launcher;
import stubs.SmartLinkSocketShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class EndCountryTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // Home.connectionState is static, so it is reset before each test and every test starts
        // with no link, whatever an earlier test left.
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    @Test
    public void regionalEndCountryGoesThroughRegions() throws Exception {
        Properties state = BeginCountryTest.connectedWithDriverCard(phone);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.entry_driver));
        phone.step("tap:" + phone.top().getString(R.string.end_country));
        ((ListView) phone.top().findViewById(R.id.begcountry_command_list)).setSelection(14);
        phone.settle();
        phone.step("pick:begcountry_command_list=" + phone.top().getString(R.string.spain));
        // After the country, the same list is picked again, this time by position rather than
        // text. The screen is still EndCountry afterwards, so this second pick is handled within
        // it.
        phone.step("pick:begcountry_command_list=1");
        assertEquals(EndCountry.class, phone.top().getClass());
        assertEquals("0F02", state.getProperty("slot.1.endCountry"));
        assertEquals(phone.top().getString(R.string.hmi_entry_store_to_dtco), BeginCountryTest.dialogText(phone));
        assertEquals("the link stays up for the other screens", 1, Home.connectionState);
    }

    @Test
    public void twoRepliesBeforeTheScreenRunsEachShowTheirOwnMessage() throws Exception {
        BeginCountryTest.connectedWithDriverCard(phone);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        phone.step("tap:" + phone.top().getString(R.string.entry_driver));
        phone.step("tap:" + phone.top().getString(R.string.end_country));
        final EndCountry screen = (EndCountry) phone.top();
        // Counts the dialogs already shown, so the check below reads the first dialog opened by
        // the two replies.
        int shown = ShadowDialog.getShownDialogs().size();
        // the link's reader thread hands on a refusal and then a confirmation before the screen runs either
        Thread reader = new Thread(() -> {
            screen.onPacket(null, Packet.dataPacket(0, BtUtils.hexToBytes("7F3193")));
            screen.onPacket(null, Packet.dataPacket(0, BtUtils.hexToBytes("7101F003")));
        });
        reader.start();
        // join only waits for the reader thread to finish; the screen's handling of the replies
        // still needs settle on the main looper.
        reader.join();
        phone.settle();
        assertEquals(screen.getString(R.string.hmi_entry_93),
                ((TextView) ShadowDialog.getShownDialogs().get(shown).findViewById(R.id.msg)).getText().toString());
    }
}
