/*
 * Runs the main screen: onCreate splits the menu items into grid pages of six cells for a
 * ViewPager, and a tap on a cell starts the screen that the cell's id selects. In onResume it
 * decrypts the stored device address and PIN and, when both are non-empty, binds SmartLinkService;
 * onServiceConnected then opens a DeviceSession and registers Home as its listener. The session
 * callbacks keep the static connectionState, the "is dtco connected" preference and the header
 * icon in step, and start a warning service when the link first comes up. They also route a
 * manual-entry window packet to the offline or change screen for the DTCO's version. While Home is
 * resumed and an alarm is set, reminderCountdownText is updated once a second.
 */
package de.solraria.main.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import de.solraria.DTCO_3_DOT_0.ChangeActivity_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.EntryDriverActivity3_Dot_0;
import de.solraria.DTCO_3_DOT_0.OfflineActivity_3_Dot_0;
import de.solraria.DTCO_3_DOT_0.OfflineSessionChecker;
import de.solraria.DTCO_3_DOT_0.warnings_3_Dot_0.WarningService_3_Dot_0;
import de.solraria.DialogFragments.ConfirmDialog;
import de.solraria.DialogFragments.ProgressDialog2;
import de.solraria.adapter.HomeGridAdapter;
import de.solraria.calendar.download.Calendar_Main;
import de.solraria.crypto.AesCipher;
import de.solraria.dtcorc.RemoteControlActivity;
import de.solraria.history.DriverHistory;
import de.solraria.hmi.EntryDriverActivity;
import de.solraria.hmi.OfflineActivity;
import de.solraria.messaging.MessagingConstants;
import de.solraria.model.MenuItem2;
import de.solraria.mppdr.MultipurposeDataRecorder;
import de.solraria.reminder.ReminderActivity;
import de.solraria.settings.ApplicationSettingsFront;
import de.solraria.trip.OfflineSession;
import de.solraria.trip.RestSplitter;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import de.solraria.vdocounter.VdoCounter;
import de.solraria.warnings.WarningService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Main screen: the menu grid of MenuItem2.buildMenu in pages of six cells, and the SmartLink
 * session opened with the stored address and PIN. The static fields are the link and dialog state
 * that the other screens read and write.
 */
public class Home extends FragmentActivity implements SessionListener {

    /** 1 while the SmartLink session is logged in, else 0. */
    public static int connectionState = 0;
    /**
     * Set by cell 12 just before ReminderActivity starts, so a second tap opens no second reminder
     * screen; nothing in Home sets it back.
     */
    public static boolean reminderDialogShown = false;
    /** A card slot still waiting for pairing, -1 for none. */
    public static int pendingCardSlot = -1;
    public static boolean commandInFlight = false;
    public static boolean cardReadingPaused = false;
    /** Driver-data upload state shown on grid cell 8: 1 started, 3 running, 2 finished, 4 done. */
    public static int pendingRequestCode = 0;
    /** The Home below the hubs: a hub hands it the manual-entry window that the DTCO sent the hub. */
    public static SessionListener windowListener;

    public String lastCommand = "";
    public Calendar reminderCalendar;
    /**
     * Written by the reminder ticker as hh:mm:ss, or "-:-:-" once the alarm time has passed;
     * refreshGrid redraws the cells after each write.
     */
    public String reminderCountdownText = "";

    /**
     * Menu items are cut into pages of this size, e.g. 14 items give pages 0-5, 6-11 and 12-13.
     */
    private static final int CELLS_PER_PAGE = 6;
    /**
     * Request code that onActivityResult matches to recognise the ReminderActivity result.
     */
    private static final int REMINDER_REQUEST = 121;
    /**
     * Tags under which the progress and location dialogs are found again to dismiss them.
     */
    private final String progressDialogTag = "dialog_progress";
    private final String gpsDialogTag = "dialog_gps";

    /**
     * One adapter per grid page, in page order; refreshGrid notifies each of them.
     */
    private ArrayList<HomeGridAdapter> adapters = new ArrayList<HomeGridAdapter>();
    private ImageView smartLinkStatusView;
    /**
     * Created with the activity on the main thread, so the countdown runnables it posts run on the
     * UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The one countdown runnable currently scheduled; it is removed before it is replaced, and on
     * pause, so that no two tickers post in parallel.
     */
    private Runnable reminderTicker;

    /**
     * Decrypted pairing values; bindStoredDevice binds only when both are non-empty.
     */
    private String deviceAddress = "";
    private String devicePin = "";
    /**
     * The result of bindService; while true, onResume does not bind again, and closeSession sets
     * it back to false after unbinding.
     */
    private boolean serviceBound = false;
    private SmartLinkService smartLinkService;
    private DeviceSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the layout has its own header with the SmartLink icon
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        // A newer Home replaces an older one here; onDestroy clears the field only while it still
        // points to this instance.
        windowListener = this;
        smartLinkStatusView = (ImageView) findViewById(R.id.sl_on_off);

        ArrayList<MenuItem2> items = new MenuItem2().buildMenu(this);
        ArrayList<View> pages = new ArrayList<View>();
        for (int first = 0; first < items.size(); first += CELLS_PER_PAGE) {
            // Copies the page's slice into its own list, which the click listener below indexes by
            // grid position.
            final ArrayList<MenuItem2> pageItems = new ArrayList<MenuItem2>(
                    items.subList(first, Math.min(first + CELLS_PER_PAGE, items.size())));
            HomeGridAdapter adapter = new HomeGridAdapter(this, pageItems);
            GridView grid = (GridView) getLayoutInflater().inflate(R.layout.home_grid_page, null);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is relative to this page, so pageItems turns it into the item's
                    // menu id for openCell.
                    openCell(pageItems.get(position).getId());
                }
            });
            adapters.add(adapter);
            pages.add(grid);
        }
        ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
        // TabPagerAdapter takes at most three pages, with null for missing ones and the count
        // capped at 3, e.g. 8 items give two pages and a count of 2; buildMenu must return at
        // least one item, or pages.get(0) throws.
        pager.setAdapter(new TabPagerAdapter(this, pages.get(0),
                pages.size() > 1 ? pages.get(1) : null, pages.size() > 2 ? pages.get(2) : null, Math.min(pages.size(), 3)));
    }

    /** Binds the SmartLink service when an address and PIN are stored, e.g. after pairing in the settings. */
    private void bindStoredDevice() {
        try {
            // The device id is the key for both stored values; if decryption throws, the fields
            // keep whatever values they held before.
            deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
            devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        if (!deviceAddress.equals("") && !devicePin.equals("")) {
            // bindService answers whether the bind was accepted; the session itself opens later,
            // in onServiceConnected.
            serviceBound = bindService(new Intent(this, SmartLinkService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /** Opens the screen of a grid cell, chosen by the cell's id. */
    private void openCell(int id) {
        // The version is read once per tap, and the same choice picks both the offline screen and
        // the entry screen below.
        boolean dtco3 = isDtco3();
        switch (id) {
            case 2:
                startActivity(new Intent(this, VdoCounter.class));
                break;
            case 3:
                // the hubs work only while connected: offline the activities are logged for later
                if (connectionState != 1) {
                    startActivity(new Intent(this, dtco3 ? OfflineActivity_3_Dot_0.class : OfflineActivity.class));
                    break;
                }
                // The entry screen gets the slot from getCardSlot, which falls back to "00" when
                // no card number is stored.
                Intent remote = new Intent(this, dtco3 ? EntryDriverActivity3_Dot_0.class : EntryDriverActivity.class);
                remote.putExtra("card_slot", getCardSlot());
                // Only the older entry screen gets the from_home marker.
                if (!dtco3) {
                    remote.putExtra("from_home", "true");
                }
                startActivity(remote);
                break;
            case 4:
                startActivity(new Intent(this, Calendar_Main.class));
                break;
            case 12:
                if (!reminderDialogShown) {
                    reminderDialogShown = true;
                    startActivityForResult(new Intent(this, ReminderActivity.class), REMINDER_REQUEST);
                }
                break;
            case 9:
                startActivity(new Intent(this, DriverHistory.class));
                break;
            case 10:
                startActivity(new Intent(this, MultipurposeDataRecorder.class));
                break;
            case 6:
                startActivity(new Intent(this, ApplicationSettingsFront.class));
                break;
            default:
                break;
        }
    }

    /** The header's DTCO display button: the remote control, with the adapter's stored remote-control flag. */
    public void openRemoteDisplay(View button) {
        Bundle flags = new Bundle();
        flags.putBoolean("REMOTECONTROLENABLEDKEY", Preferences.getBoolean2(this, "is remote control enabled"));
        startActivity(new Intent(this, RemoteControlActivity.class).putExtra(Intent.EXTRA_INTENT, flags));
    }

    private boolean isDtco3() {
        String version = DtcoUtils.getDtcoVersion(this);
        try {
            // E.g. "3.0" or "3.1" give true, "2.2" gives false, and an empty or non-numeric
            // version gives false as well.
            return !version.isEmpty() && Double.parseDouble(version) >= 3.0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The slot of a card that the DTCO reported (the card numbers that its reads store): "00" driver, "01" co-driver, "" none. */
    private String getCardSlot() {
        String slot = !Preferences.getString2(this, MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey).equals("") ? "00"
                : !Preferences.getString2(this, MessagingConstants.DtcoIdentifiers.dtcoCoDriverCardNumberKey).equals("") ? "01" : "";
        // The stored card_slot stays "" when neither card number is stored, while the returned
        // slot falls back to "00" for the entry screen.
        Preferences.putString(this, "card_slot", slot);
        return slot.equals("") ? "00" : slot;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding in onResume rather than onCreate lets a pairing stored in the settings take
        // effect when the user comes back.
        if (!serviceBound) {
            bindStoredDevice();
        }
        // connectionState is static and may have changed while another screen was in front, so the
        // icon is redrawn on each resume.
        updateSmartLinkIcon();
        // Registered here and unregistered in onPause, so the countdown is stopped by a broadcast
        // only while Home is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(reminderReceiver,
                new IntentFilter("screenRefersh"));
        // onActivityResult runs before onResume, so a reminder time that has just been stored is
        // already picked up by this restart.
        if (Preferences.getString2(this, MessagingConstants.manualAlarmSetKey).equalsIgnoreCase("true")) {
            startReminderCountdown();
        }
        refreshGrid();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reminderReceiver);
        // Stops the countdown while Home is paused; onResume starts it again if the alarm is still
        // set.
        if (reminderTicker != null) {
            uiHandler.removeCallbacks(reminderTicker);
        }
    }

    @Override
    protected void onDestroy() {
        if (windowListener == this) {
            windowListener = null;
        }
        // Removes the listener and unbinds before the activity goes away, so the service keeps no
        // callback to this instance.
        closeSession();
        super.onDestroy();
    }

    private void refreshGrid() {
        for (HomeGridAdapter adapter : adapters) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the reminder screen with data counts; a cancelled reminder leaves
        // reminder_millis unchanged.
        if (requestCode == REMINDER_REQUEST && resultCode == RESULT_OK && data != null) {
            String reminderTime = data.getStringExtra("reminder_time");
            if (reminderTime != null && reminderTime.length() > 0) {
                // reminder_time is taken as a millisecond offset from now, e.g. "60000" makes the
                // alarm due one minute after the result arrives.
                Preferences.putLong(this, "reminder_millis", System.currentTimeMillis() + Long.parseLong(reminderTime));
            }
        }
    }

    /** Shows the time left to the reminder alarm on cell 12, once a second, until it is due. */
    private void startReminderCountdown() {
        // The expiry is read once, so a new reminder time needs a new call to this method.
        final long expiry = Preferences.getLong2(this, "reminder_millis");
        if (reminderTicker != null) {
            uiHandler.removeCallbacks(reminderTicker);
        }
        reminderTicker = new Runnable() {
            public void run() {
                // E.g. 3,725,000 ms left gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, shown as
                // "01:02:05".
                long left = expiry - System.currentTimeMillis();
                if (left >= 0) {
                    reminderCountdownText = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(left),
                            TimeUnit.MILLISECONDS.toMinutes(left) % 60,
                            TimeUnit.MILLISECONDS.toSeconds(left) % 60);
                    // The runnable reschedules itself only while time is left; the first negative
                    // value writes "-:-:-" and ends the chain.
                    uiHandler.postDelayed(this, 1000L);
                } else {
                    reminderCountdownText = "-:-:-";
                }
                refreshGrid();
            }
        };
        // The first tick runs at once, so the text is set without waiting a second.
        uiHandler.post(reminderTicker);
    }

    private final BroadcastReceiver reminderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast on "screenRefersh" stops the countdown and redraws the grid with the
            // last text written.
            if (reminderTicker != null) {
                uiHandler.removeCallbacks(reminderTicker);
            }
            refreshGrid();
        }
    };

    public Date timestampToDate(long ms) {
        return new Date(ms);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            BtUtils.writeLog("SERVICE BINDING - Home " + BtUtils.getTimestamp(), "binder.txt");
            smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();
            try {
                // Address and PIN are the values decrypted in bindStoredDevice; this runs only
                // after a successful bind.
                session = smartLinkService.openSession(deviceAddress, devicePin, true);
                session.setNotifying(true);
                // From here on, the session's callbacks below reach this activity.
                session.addListener(Home.this);
            } catch (Exception e) {
                Log.getStackTraceString(e);
                // A failed open unbinds at once, so the next onResume binds again.
                closeSession();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the references are dropped; serviceBound stays true, so onResume does not bind
            // again until closeSession has run.
            session = null;
            smartLinkService = null;
        }
    };

    private void closeSession() {
        if (session != null) {
            // The listener is removed before the reference is dropped, so the session calls this
            // activity no more.
            session.removeListener(this);
            session = null;
        }
        if (serviceBound) {
            try {
                // unbindService throws if the binding is already gone, which is only logged here
                // so the flag is still reset.
                unbindService(serviceConnection);
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
            serviceBound = false;
        }
        smartLinkService = null;
    }

    private void setLinkState(boolean up) {
        // Other screens read the static field and the preference, so both change together with the
        // icon.
        connectionState = up ? 1 : 0;
        Preferences.putBoolean(this, "is dtco connected", up);
        updateSmartLinkIcon();
    }

    private void updateSmartLinkIcon() {
        // Session callbacks may come off the main thread, and the ImageView may be changed only on
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (smartLinkStatusView != null) {
                    smartLinkStatusView.setImageResource(connectionState == 1
                            ? R.drawable.smartlink_online_small : R.drawable.smartlink_offline_small);
                }
            }
        });
    }

    @Override
    public void onConnected(DeviceSession deviceSession) {
        // Records the time of the connection in local format under "connectionestablished".
        Preferences.putString(this, "connectionestablished", DtcoUtils.formatNowLocalized("", "", this));
    }

    @Override
    public void onStatus(DeviceSession deviceSession, int packetSize) {
        // Read before setLinkState so that a warning service is started only on the change from 0
        // to 1; later status calls only refresh the state.
        boolean wasUp = connectionState == 1;
        setLinkState(true);
        // the warnings poll of the DTCO's version, as after a connection made in the settings
        if (!wasUp && Preferences.getString2(this, MessagingConstants.dtcoVersionKey).contains("2.2")) {
            startService(new Intent(this, WarningService.class));
        } else if (!wasUp && isDtco3()) {
            startService(new Intent(this, WarningService_3_Dot_0.class));
        }
    }

    @Override
    public void onError(DeviceSession deviceSession, final SmartLinkError error) {
        // Only error code -13 is handled; every other error leaves the link state unchanged.
        if (error.getErrorCode() == -13) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Clears both the stored and the in-memory pairing before the session is
                    // closed and the link is marked down.
                    Preferences.putString(Home.this, "device address", "");
                    Preferences.putString(Home.this, "pin", "");
                    deviceAddress = "";
                    devicePin = "";
                    closeSession();
                    setLinkState(false);
                    Toast.makeText(Home.this, getResources().getString(R.string.bluetooth_dlg_wrong_pin),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * A manual-entry window from the DTCO ("7103F00002", status "10", start and end): stored
     * offline entries go to the offline screen, otherwise the gap goes to the change screen.
     */
    @Override
    public void onPacket(DeviceSession deviceSession, Packet packet) {
        String hex = packet.toHexString();
        // Strips the first 10 and the last 2 hex characters of the packet; the reply then starts
        // with the 10-character command.
        final String reply = hex.substring(10, hex.length() - 2);
        // Characters 10-11 hold the status, 12-19 the start and 20-27 the end, so at least 28
        // characters are needed; the check asks for 30.
        if (reply.startsWith("7103F00002") && reply.length() >= 30 && reply.substring(10, 12).equals("10")) {
            // The hand-off shows a dialog and starts activities, which must happen on the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    handOff(reply);
                }
            });
        }
    }

    private void handOff(String reply) {
        // startDtco3Task closes this dialog through dismissProgressDialog.
        ProgressDialog2.newInstance(getString(R.string.connection), getString(R.string.please_wait), 1)
                .show(getSupportFragmentManager(), progressDialogTag);
        // Hex seconds to milliseconds, e.g. "00000E10" is 3600 s, giving 3,600,000 ms.
        long start = Long.parseLong(reply.substring(12, 20), 16) * 1000;
        long end = Long.parseLong(reply.substring(20, 28), 16) * 1000;
        // With stored offline entries ("offline_data" is "true"), the offline screen of the
        // version is opened; otherwise the gap goes to the change screen.
        boolean offline = Preferences.getString2(this, "offline_data").equals("true");
        if (isDtco3()) {
            if (offline) {
                new OfflineSessionChecker(this, start, end, reply).openOfflineActivity();
            } else {
                startDtco3Task(reply);
            }
        } else if (offline) {
            new OfflineSession(this, start, end, reply).openOfflineScreen();
        } else {
            startOfflineRead(reply);
        }
    }

    public void dismissProgressDialog() {
        // the hand-off may come while a hub covers Home, after its state was saved
        getSupportFragmentManager().executePendingTransactions();
        Fragment frag = getSupportFragmentManager().findFragmentByTag(progressDialogTag);
        // A finishing activity is left alone; the removal may happen after the state was saved,
        // hence commitAllowingStateLoss.
        if (frag != null && !isFinishing())
            getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
    }

    /** The gap of a 2.x manual-entry window (the reply handed to OfflineSession) to the change screen. */
    public void startOfflineRead(String reply) {
        new RestSplitter(reply, this).launchChangeActivity();
    }

    /** The gap of a 3.0 manual-entry window (the reply handed to OfflineSessionChecker) to the change screen. */
    public void startDtco3Task(String reply) {
        // RestSplitter fills RestSplitter.records, the list that ChangeActivity_3_Dot_0 shows.
        new RestSplitter(reply, this);
        dismissProgressDialog();
        Intent intent = new Intent(this, ChangeActivity_3_Dot_0.class);
        // The slot is fixed to the driver slot here, unlike the entry screens, which ask
        // getCardSlot.
        intent.putExtra("card_slot", "00");
        // Same hex-seconds decoding as in handOff, so the change screen gets the window in
        // milliseconds.
        intent.putExtra("start_time", Long.parseLong(reply.substring(12, 20), 16) * 1000);
        intent.putExtra("end_time", Long.parseLong(reply.substring(20, 28), 16) * 1000);
        startActivity(intent);
    }

    /** OK of the location ConfirmDialog: opens the location settings. */
    public void onReplaceConfirmed() {
        // Dismisses the location dialog first, then marks that the location settings were opened
        // from Home.
        onReplaceCancelled();
        Preferences.putString(this, "dialogfromhomecreated", "true");
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /** Cancel of the location ConfirmDialog. */
    public void onReplaceCancelled() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(gpsDialogTag);
        if (frag != null)
            ((ConfirmDialog) frag).dismiss();
    }

    @Override
    public void onDisconnected(DeviceSession deviceSession) {
        // Disconnect, loss and close all mark the link as down and show the offline icon.
        setLinkState(false);
    }

    @Override
    public void onConnectionLost(DeviceSession deviceSession) {
        setLinkState(false);
    }

    @Override
    public void onClosed(DeviceSession deviceSession) {
        setLinkState(false);
    }
}
