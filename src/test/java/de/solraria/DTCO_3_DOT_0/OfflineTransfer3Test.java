package de.solraria.DTCO_3_DOT_0;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.trip.OfflineSessionTest;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.service.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The 3.0 transfer of offline entries: OfflineSessionChecker's choice, a short refusal, and an edit. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTransfer3Test {

    private static final long S = 1797310800000L, H = 3600000L;

    @Test
    public void overlappingEntriesOpenTheTransferElseTheGapGoesToTheChangeScreen() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Intent next = OfflineSessionTest.windowAfterEntry(home, S + H, S + 4 * H, S, S + 3 * H, true);
        assertEquals(OfflineActivity_3_Dot_0.class.getName(), next.getComponent().getClassName());
        assertEquals("true", next.getStringExtra("send_commands_active"));

        next = OfflineSessionTest.windowAfterEntry(home, S - 3 * H, S - 2 * H, S, S + 3 * H, true);
        assertEquals(ChangeActivity_3_Dot_0.class.getName(), next.getComponent().getClassName());
        assertEquals(S + 3 * H, next.getLongExtra("end_time", 0));
    }

    @Test
    public void aShortNegativeReplyEndsInTheConditionsMessage() {
        Intent transfer = new Intent().putExtra("send_commands_active", "true").putExtra("card_slot", "00");
        OfflineActivity_3_Dot_0 screen = Robolectric.buildActivity(OfflineActivity_3_Dot_0.class, transfer).setup().get();
        screen.onPacket(null, new Packet(BtUtils.hexToBytes("00FFFF00037F312200")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.conditions_not_Correct),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void editingOneLoggedActivityKeepsTheRegionOfTheOthers() {
        ManualEntryDatabase db = ManualEntryDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.deleteManualEntries();
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            row.put("activity_type", "00");
            row.put("start_time", "" + (S + i * H));
            row.put("end_time", "" + (S + (i + 1) * H));
            row.put("start_country", "0D");
            row.put("region", "0" + (i + 1));
            db.insertManualEntry(row);
        }
        OfflineActivity_3_Dot_0 log = Robolectric.buildActivity(OfflineActivity_3_Dot_0.class).setup().get();
        ListView list = (ListView) log.findViewById(R.id.activities);
        list.getAdapter().getView(0, null, list).findViewById(R.id.row).performClick();
        Intent edit = new Intent().putExtra("position", 0).putExtra("endtimediff", -H / 2)
                .putExtra("activity_type", "02").putExtra("country", "0D").putExtra("region", "09");
        Shadows.shadowOf(log).receiveResult(Shadows.shadowOf(log).getNextStartedActivity(), Activity.RESULT_OK, edit);
        Cursor rows = db.queryManualEntries();
        rows.moveToFirst();
        assertEquals("09", rows.getString(8));
        rows.moveToNext();
        assertEquals("02", rows.getString(8));
    }
}
