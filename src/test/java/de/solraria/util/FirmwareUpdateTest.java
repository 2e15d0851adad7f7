package de.solraria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J2: the firmware check that pairing runs, against the firmware server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class FirmwareUpdateTest {

    private final Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        Home.connectionState = 0;
    }

    /** The process ends: the version check's result and the download flag go with it. */
    @After
    public void phoneOff() {
        phone.stop();
        DtcoUtils.versionCheckSucceeded = false;
        DtcoUtils.firmwareDownloaded = false;
    }

    /** A new user pairs the adapter (firmware 0107) while the server offers the given version. */
    private void pairWithServerOffering(String newest) throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        state.setProperty("phone.pin", "");
        state.setProperty("server.firmware", newest);
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.settings));
        phone.step("tap:" + phone.top().getString(R.string.about));
        phone.step("pick:paired_devices=0");
        phone.step("type:editSlPin=123456");
        phone.step("tap:button1");
        // Two seconds of simulated time let the pairing chain reach the firmware check.
        phone.step("wait:2");
    }

    @Test
    public void newerFirmwareIsDownloadedAndEveryBlockReachesTheAdapter() throws Exception {
        pairWithServerOffering("0108");
        // Accepting the offer starts the download and the transfer, and five seconds let both
        // complete.
        phone.step("tap:alert_button_yes");
        phone.step("wait:5");

        byte[] firmware = Files.readAllBytes(Paths.get("stubs/firmware.bin"));
        assertArrayEquals(firmware, Files.readAllBytes(new File(phone.top().getFilesDir(), "firmware.bin").toPath()));
        // Blocks are 256 bytes with the last one partial; for example, a 1000-byte file gives
        // (1000+255)/256 = 4.
        String blocks = String.valueOf((firmware.length + 255) / 256);
        assertEquals(blocks, phone.standIn().get("adapter.update.blocks"));
        assertEquals(blocks, phone.standIn().get("adapter.update.taken"));
        assertEquals(phone.top().getString(R.string.firmware_updated), ShadowToast.getTextOfLatestToast());
        // reconnected with the stored pairing, the chain goes on after the update
        assertEquals(1, Home.connectionState);
        assertEquals("B-XY 1234    ", Preferences.getString2(phone.top(), MessagingConstants.dtcoVrnKey));
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        pairWithServerOffering("0107");

        assertEquals(phone.top().getString(R.string.firmware_up_to_date), ShadowToast.getTextOfLatestToast());
        // The latest dialog has no yes button, so no update was offered.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_yes));
        // An empty count means the adapter took no block.
        assertEquals("", phone.standIn().get("adapter.update.taken"));
        // The DTCO version is still read, so the pairing chain went on past the check.
        assertEquals("2", Preferences.getString2(phone.top(), "DTCOVersion1"));
    }
}
