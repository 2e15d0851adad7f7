/*
 * Checks SessionDatabaseHelper as a store of pairings. It keeps at most eleven rows and drops the
 * oldest on every save past that. deleteSession finds a row by the id even though that id was
 * stored encrypted.
 */
package de.solraria.session;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import de.solraria.crypto.AesCipher;
import de.solraria.util.DtcoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pairings that J19 stores and the 3.0 screens look up and delete. */
@RunWith(RobolectricTestRunner.class)
public class PairingStoreTest {

    /**
     * Counts a query's rows and closes the cursor, so the checks leave no cursor open.
     */
    private static int rows(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void keepsElevenPairingsDroppingTheOldest() {
        SessionDatabaseHelper store = new SessionDatabaseHelper(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 12; i++) {
            store.saveSession("card" + i, "session" + i, "vrn");
        }
        // Twelve saves is one over the limit, so only card1, the first one saved, is gone.
        assertEquals(11, store.getSessionCount());
        assertEquals(0, rows(store.findSession("card1", "vrn")));
        assertEquals(1, rows(store.findSession("card2", "vrn")));
        assertEquals(1, rows(store.findSession("card12", "vrn")));
        // the ids keep being renumbered, so later saves still drop the oldest
        for (int i = 13; i <= 25; i++) {
            store.saveSession("card" + i, "session" + i, "vrn");
        }
        // After 25 saves the eleven newest remain, card15 to card25; card14 is the newest of the
        // dropped ones.
        assertEquals(11, store.getSessionCount());
        assertEquals(0, rows(store.findSession("card14", "vrn")));
        assertEquals(1, rows(store.findSession("card15", "vrn")));
    }

    @Test
    public void deletesThePairingStoredUnderTheEncryptedId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionDatabaseHelper store = new SessionDatabaseHelper(context);
        // The session is stored encrypted with the device id as key, while the deletes below pass
        // the plain value.
        store.saveSession("card", AesCipher.encrypt(DtcoUtils.getDeviceId(context), "1234"), "vrn");

        // A plain id that matches nothing deletes no row; the matching id deletes exactly one,
        // which leaves the store empty.
        assertEquals(0, (int) store.deleteSession("9999"));
        assertEquals(1, (int) store.deleteSession("1234"));
        assertEquals(0, store.getSessionCount());
    }
}
