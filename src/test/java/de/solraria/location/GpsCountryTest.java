/*
 * Checks that with "Send GPS data" checked, a precise enough GPS fix sets both the start and the
 * end country, and that nothing changes once it is unchecked. LocationTracker and CountryDetector
 * keep static singletons, so each test clears them by reflection before and after it runs. Fixes
 * come either from a Launcher "gps:" step or from a simulated Location whose place GeocoderShadow
 * maps to a country. The countries are read back from the preferences.
 */
package de.solraria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import de.solraria.main.activity.R;
import de.solraria.util.LocationTracker;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.GeocoderShadow;
import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

/** J7: with "Send GPS data" checked, a GPS fix sets the start and end country. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SmartLinkSocketShadow.class, GeocoderShadow.class})
public class GpsCountryTest {

    // A new Launcher per test instance; it is stopped after each test.
    private final Launcher phone = new Launcher();

    /** The tracker and detector are singletons of the process; each test is a new one, and so are the tests after it. */
    @Before
    @After
    public void freshProcess() throws Exception {
        // Sets the private static field "instance" of both classes to null, so the next use builds
        // a new object in place of one left by an earlier test.
        for (Class<?> type : new Class<?>[] {LocationTracker.class, CountryDetector.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    // Joins the stored start and end country with "/", as in "FR/FR".
    private String country() {
        return Preferences.getString2(phone.top(), "start_country") + "/" + Preferences.getString2(phone.top(), "end_country");
    }

    @Test
    public void aFixSetsTheCountryUntilUnchecked() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        phone.step("tap:" + phone.top().getString(R.string.settings));
        // The step carries the coordinates and the country that the geocoder is to report for
        // them.
        phone.step("gps:48.85,2.35=FR");
        assertEquals("FR/FR", country());

        // a fix coarser than 300 m is not used
        Location coarse = new Location(LocationManager.GPS_PROVIDER);
        coarse.setLatitude(50.85);
        coarse.setLongitude(4.35);
        // An accuracy of 450 m is coarser than the 300 m limit, so this fix is ignored.
        coarse.setAccuracy(450);
        // Stamping the fix with the current elapsed time leaves its accuracy as its only flaw.
        coarse.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The place is registered, so if the coarse fix were used the countries would turn into
        // BE.
        GeocoderShadow.place(50.85, 4.35, "BE");
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(coarse);
        assertEquals("FR/FR", country());

        // Unchecking the box turns off sending GPS data, after which fixes no longer change the
        // countries.
        phone.step("tap:checkBox_set");
        assertFalse(Preferences.isSendGpsData(phone.top()));
        phone.step("gps:50.85,4.35=BE");
        assertEquals("FR/FR", country());
        phone.step("back");
        // Reopening the settings shows the first row still naming France, so the stored country
        // outlives the unchecking.
        phone.step("tap:" + phone.top().getString(R.string.settings));
        assertEquals(phone.top().getString(R.string.france), ((android.widget.TextView) ((android.widget.ListView) phone.top()
                .findViewById(R.id.command_list_setfront)).getChildAt(0).findViewById(R.id.desc)).getText().toString());
    }

    @Test
    public void gpsOffAsksToTurnItOn() throws Exception {
        phone.start(SmartLinkStandIn.load("stubs/smartlink.properties"));
        // The GPS provider is disabled before the settings open, so opening them asks for GPS.
        Shadows.shadowOf((LocationManager) phone.top().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.step("tap:" + phone.top().getString(R.string.settings));

        assertEquals(phone.top().getString(R.string.gps_enable_head), ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.value)).getText().toString());
    }
}
