/*
 * Robolectric tests of the 3.0 transfer of offline entries. The first test feeds two manual-entry
 * windows through OfflineSessionTest.windowAfterEntry and checks which screen's Intent results;
 * the second passes a reply packet straight to OfflineActivity_3_Dot_0.onPacket and reads the
 * dialog it shows; the third reuses OfflineActivityLogTest for the 3.0 screen.
 */
package de.solraria.DTCO_3_DOT_0;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import de.solraria.hmi.OfflineActivityLogTest;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.trip.OfflineSessionTest;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.service.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The 3.0 transfer of offline entries: OfflineSessionChecker's choice, a short refusal, and an edit. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTransfer3Test {

    /**
     * H is one hour in milliseconds; S is a fixed base instant, and every time below is a whole
     * number of hours from it.
     */
    private static final long S = 1797310800000L, H = 3600000L;

    @Test
    public void overlappingEntriesOpenTheTransferElseTheGapGoesToTheChangeScreen() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The entry from S+H to S+4H overlaps the window S to S+3H, so the transfer screen opens
        // with send_commands_active set.
        Intent next = OfflineSessionTest.windowAfterEntry(home, S + H, S + 4 * H, S, S + 3 * H, true);
        assertEquals(OfflineActivity_3_Dot_0.class.getName(), next.getComponent().getClassName());
        assertEquals("true", next.getStringExtra("send_commands_active"));

        // An entry from S-3H to S-2H lies before the window, so the change screen opens with the
        // window's end, S+3H.
        next = OfflineSessionTest.windowAfterEntry(home, S - 3 * H, S - 2 * H, S, S + 3 * H, true);
        assertEquals(ChangeActivity_3_Dot_0.class.getName(), next.getComponent().getClassName());
        assertEquals(S + 3 * H, next.getLongExtra("end_time", 0));
    }

    @Test
    public void aShortNegativeReplyEndsInTheConditionsMessage() {
        Intent transfer = new Intent().putExtra("send_commands_active", "true").putExtra("card_slot", "00");
        OfflineActivity_3_Dot_0 screen = Robolectric.buildActivity(OfflineActivity_3_Dot_0.class, transfer).setup().get();
        // The packet is given without a session; the screen answers with the
        // conditions-not-correct dialog.
        screen.onPacket(null, new Packet(BtUtils.hexToBytes("00FFFF00037F312200")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.conditions_not_Correct),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void editingOneLoggedActivityKeepsTheRegionOfTheOthers() {
        // After the first of two logged activities is edited, both keep their regions, "09" and
        // "02".
        assertEquals(Arrays.asList("09", "02"),
                OfflineActivityLogTest.regionsAfterEditingTheFirstOfTwo(OfflineActivity_3_Dot_0.class));
    }
}
