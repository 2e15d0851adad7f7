package de.solraria.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarimex.main.SplashScreen;

import de.solraria.DTCO_3_DOT_0.EntryDriverActivity3_Dot_0;
import de.solraria.hmi.EntryDriverActivity;
import de.solraria.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import stubs.Launcher;
import stubs.SmartLinkSocketShadow;
import stubs.SmartLinkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLinkSocketShadow.class)
public class HomeTest {

    /**
     * Not final, because one test stops this launcher and replaces it with a new one.
     */
    private Launcher phone = new Launcher();

    @Before
    public void freshProcess() {
        // Home.connectionState is static, so each test starts from 0 regardless of earlier tests.
        Home.connectionState = 0;
    }

    @After
    public void phoneOff() {
        phone.stop();
    }

    private Properties state(String storedPin) throws Exception {
        Properties state = SmartLinkStandIn.load("stubs/smartlink.properties");
        state.setProperty("phone.pin", storedPin);
        return state;
    }

    @Test
    public void startReachesHomeAndShowsTheMenuGrid() throws Exception {
        phone.start(state(""));

        assertTrue(phone.top() instanceof Home);
        List<String> titles = new ArrayList<String>();
        GridView grid = (GridView) phone.top().findViewById(R.id.home_grid);
        ListAdapter cells = grid.getAdapter();
        for (int i = 0; i < cells.getCount(); i++) {
            // Reads each title from a view the adapter builds for that position.
            titles.add(((TextView) cells.getView(i, null, grid).findViewById(R.id.home_cell_name)).getText().toString());
        }
        assertEquals(6, titles.size());
        assertTrue(titles.contains(phone.top().getString(R.string.remotecontrol)));
    }

    @Test
    public void homeLogsInWithTheStoredPin() throws Exception {
        phone.start(state("123456"));

        assertEquals(1, Home.connectionState);
        assertTrue(Preferences.getBoolean2(phone.top(), "is dtco connected"));
    }

    @Test
    public void wrongStoredPinIsRefusedAndCleared() throws Exception {
        phone.start(state("654321"));

        // A refused PIN leaves the state at 0, empties the stored device address and PIN, and
        // shows the wrong-PIN toast.
        assertEquals(0, Home.connectionState);
        assertFalse(Preferences.getBoolean2(phone.top(), "is dtco connected"));
        assertEquals("", Preferences.getString2(phone.top(), "device address"));
        assertEquals("", Preferences.getString2(phone.top(), "pin"));
        assertEquals(phone.top().getString(R.string.bluetooth_dlg_wrong_pin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteControlCellOpensTheScreensOfTheDtcoVersion() throws Exception {
        phone.start(state("123456"));
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        assertTrue(phone.top() instanceof EntryDriverActivity);
        // The from_home extra is set to "true" when the entry screen is opened from the Home grid.
        assertEquals("true", phone.top().getIntent().getStringExtra("from_home"));
        phone.step("back");

        // a phone on which a former connection stored a 3.0 DTCO
        phone.stop();
        Properties state = state("123456");
        // With version 3.0 stored, the same cell opens the 3.0 entry screen instead.
        state.setProperty("phone.dtco.version", "3.0");
        phone = new Launcher();
        phone.start(state);
        phone.step("tap:" + phone.top().getString(R.string.remotecontrol));
        assertTrue(phone.top() instanceof EntryDriverActivity3_Dot_0);
    }

    @Test
    public void aSplashScreenTurnedWhileShownStillOpensHome() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // recreate stands in for a configuration change, such as turning the phone while the
        // splash is shown; idling three seconds then runs the splash screen's delayed work.
        splash.recreate();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertTrue(splash.get().isFinishing());
        assertEquals(Home.class.getName(), org.robolectric.Shadows.shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
