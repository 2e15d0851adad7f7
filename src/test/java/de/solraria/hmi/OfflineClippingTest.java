/*
 * Stores two consecutive offline entries, opens the offline screen in transfer mode, feeds it a
 * DTCO packet that carries a time window, and renders the entries it then shows. The cases place
 * the stored entries inside, around, or across the edges of a fixed three-hour window. They check
 * that the first entry always starts at the window start, the last always ends at the window end,
 * and the shared boundary is kept.
 */
package de.solraria.hmi;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.main.activity.R;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.service.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The transfer screen fits the stored offline entries to the window the DTCO asks for. */
@RunWith(RobolectricTestRunner.class)
public class OfflineClippingTest {

    /**
     * S is the window start, H is one hour in milliseconds, and E = S + 3H is the window end, so
     * the window spans 180 minutes.
     */
    private static final long S = 1797310800000L, H = 3600000L, E = S + 3 * H;

    /** Two stored entries a..m (work) and m..b (rest); the window S..E arrives; the entries shown. */
    private static String clip(long a, long m, long b) {
        ManualEntryDatabase db = ManualEntryDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.deleteManualEntries();
        // Both rows share the middle time m, so the stored entries touch with no gap.
        long[][] rows = {{a, m}, {m, b}};
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            row.put("activity_type", i == 0 ? "02" : "00");
            row.put("start_time", "" + rows[i][0]);
            row.put("end_time", "" + rows[i][1]);
            row.put("start_country", "0D");
            db.insertManualEntry(row);
        }
        Intent transfer = new Intent().putExtra("send_commands_active", "true").putExtra("card_slot", "00");
        OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class, transfer).setup().get();
        // S and E go into the packet as seconds, each as eight hex digits; the rest of the hex is
        // used exactly as written.
        String window = String.format("00FFFF000F7103F0000210%08X%08X0D0000", S / 1000, E / 1000);
        // onPacket is called directly with null as its first argument, standing in for the window
        // request arriving.
        screen.onPacket(null, new Packet(BtUtils.hexToBytes(window)));
        ListAdapter shown = ((ListView) screen.findViewById(R.id.activities)).getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < shown.getCount(); i++) {
            TimeRecord r = (TimeRecord) shown.getItem(i);
            // Each entry is written as its code, then its start and end in minutes from S, so "02
            // 0-120" is the first two hours of the window.
            sb.append(r.getStatus()).append(' ').append((r.getStartTime() - S) / 60000).append('-')
                    .append((r.getEndTime() - S) / 60000).append(i + 1 < shown.getCount() ? ", " : "");
        }
        return sb.toString();
    }

    /**
     * Traced for the first case: a = 60, m = 120, b = 150 minutes after S. The shown entries are
     * 0-120 and 120-180, so the first start moves back to 0, the last end moves out to 180, and m
     * stays at 120.
     */
    @Test
    public void storedEntriesAreStretchedOrCutToTheWindow() {
        // inside the window: the first starts at its start, the last ends at its end
        assertEquals("02 0-120, 00 120-180", clip(S + H, S + 2 * H, S + 150 * 60000L));
        // around the window: cut at both ends
        assertEquals("02 0-60, 00 60-180", clip(S - H, S + H, S + 4 * H));
        // across its start: the first begins at the window, the last runs to its end
        assertEquals("02 0-60, 00 60-180", clip(S - H, S + H, S + 2 * H));
        // across its end: the first begins at the window, the last ends at its end
        assertEquals("02 0-120, 00 120-180", clip(S + H, S + 2 * H, S + 4 * H));
    }
}
