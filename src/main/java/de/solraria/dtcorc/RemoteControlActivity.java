/*
 * Mirrors a remote device's two-row display and sends its key commands over a SmartLink session.
 * onCreate decrypts a stored address and PIN and binds SmartLinkService; onServiceConnected opens
 * a DeviceSession, builds the GatewayConnection, PollingTask and Handler, and asks for the
 * activity type. Raw packets go from onPacket through handleReply, which sets the activity icon
 * and forwards the message to the gateway. The gateway answers through onReply, which moves the
 * cursor and schedules the next 22FD02 poll, and onRetry, which decodes each display frame and
 * acts on a four-character state code taken from it. The lifecycle methods share the PollingTask
 * and the returningFromSettings flag to decide when polling runs and when leaving the screen
 * disconnects the gateway.
 */
package de.solraria.dtcorc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtDeviceListActivity;
import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.application.ApplicationObject;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import de.solraria.util.codec.TachoParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class RemoteControlActivity extends android.support.v4.app.FragmentActivity implements OnClickListener, SessionListener,
        GatewayConnection.ReplyListener, GatewayConnection.CommandListener, GatewayConnection.ConnectionStatusListener {

    static public boolean flagK, flagL, flagM, flagN;
    private static String lastSentText = "";
    protected ApplicationObject application;
    private static String lastSentCode = "";
    /**
     * Activity type parsed from the last reply whose characters 2..6 are F903. A 62FD02 reply
     * falls back to it when its own field matches none of 0180..0183. Being static, it outlives a
     * recreated activity in the same process.
     */
    private static int lastActivity;
    /**
     * Assigned to the newest instance in onCreate; public and static, so code outside the class
     * can reach the running screen.
     */
    public static RemoteControlActivity instance;
    /**
     * Set when the up or down key command is sent, and cleared in onReply on the cursor-left path
     * or when the OK key wraps the cursor from position 5.
     */
    private boolean keyHeld;
    private RemoteControlActivity self;
    private GatewayConnection connectionManager;
    private PollingTask reconnectTimer;
    private Handler handler;
    private View topView;
    private ImageView activityIcon;
    private TextView vrnView;
    /**
     * Drawable last put into activityIcon. onSaveInstanceState stores it and initViews restores it
     * after recreation.
     */
    private int currentIconRes;
    private boolean dialogShown;
    /**
     * Code table loaded once the service connects; onRetry decodes every display frame with it.
     */
    private HexCodeTable fontLoader;
    private SharedPreferences preferences;
    private ImageView smartLinkStatusIcon;
    private Button backButton, editButton;
    private ImageView backIcon;
    private TextView headTitle;
    private boolean firstRowShown = false;

    /**
     * Four characters at 386..390 of the latest frame text. onRetry picks its branch from it,
     * onReply moves the cursor only while it is "100E", and the up and down keys toggle replay
     * only while it is "700E".
     */
    private String currentCode = "";
    /**
     * Index 0..5 into flags marking the field the cursor is on; columnOffset turns it into a
     * character column of the bottom row.
     */
    private int cursorPos = 0;
    /**
     * Number of valid entries in logLines. A 700E frame may rewind it to count.
     */
    private int logCount = 0;
    /**
     * Number of flag recomputations since the last 700E frame; that frame copies it into logCount
     * when it is non-zero.
     */
    public int count = 0;
    /**
     * One flags.toString() snapshot per live recomputation, read back in order while replaying.
     * updateFlags doubles the array when it is full.
     */
    private String[] logLines = new String[60];
    private int keyPressCount = 0;
    /**
     * Toggled by the up and down keys in state 700E. While true, updateFlags restores part of its
     * result from logLines instead of recording.
     */
    private boolean replaying = false;
    private int replayIndex = 0;
    /**
     * Hour (characters 11..13) and value from character 14 of the last bottom row seen outside
     * replay. During replay they keep those values for comparison.
     */
    private String lastHour = null;
    private String lastTime = null;
    private String dtcoText = null;
    private boolean homeReceiverRegistered = false;
    /**
     * True while the printout screen started from the options menu is open. It keeps onStop from
     * disconnecting, makes the next onStart or onResume skip one timer start, and lets handleReply
     * forward FE and 7E messages.
     */
    private boolean returningFromSettings = false;
    /**
     * Guards that let onRetry send the OK command only once per 740C (A) or 710E (B) frame run.
     * Frames with other codes reset them.
     */
    private boolean okSentA = false;
    private boolean okSentB = false;
    /**
     * topRowSet false means the next 100E frame recomputes the flags. bottomRowSet false means the
     * next 100E frame writes the full bottom row before blinking applies.
     */
    private boolean topRowSet = false;
    private boolean bottomRowSet = false;
    private String bottomRowText = "";
    private String topRowText = "";
    private String lastBottomText = "", lastReply = "";
    /**
     * Six entries, one per bottom-row field. Entry 0 is set true in initViews and no shown code
     * sets it false.
     */
    private ArrayList<Boolean> flags;
    private DeviceSession smartLinkSession = null;
    private SmartLinkService smartLinkService = null;

    /**
     * lastError is assigned only here, so handleReply always receives "" as its command from
     * onPacket.
     */
    private String deviceAddress = "", pin = "", replyData = "", lastError = "";
    /**
     * Counts session errors reported to onError since the last connect, connection loss or
     * reconnect. The resend limit is checked against it.
     */
    private int lastIface = 0, errorCount = 0;


    /**
     * Builds the screen, wires the title bar and restores saved display rows. When a decrypted
     * address and PIN are stored, it binds SmartLinkService. Everything that talks to the device
     * is created later, in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        application = ((ApplicationObject) getApplicationContext());

        // requestWindowFeature has to run before setContentView or Android throws. The result
        // decides whether the custom title bar layout is installed below.
        final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        DtcoUtils.applySystemLanguage(this);
        // Only landscape and portrait set a layout, and the view lookups that follow need one of
        // them.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.remote_control_land);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.remote_control);
        }
        //last synced view setting
        topView = findViewById(R.id.lastSyncedremotelView);
        activityIcon = (ImageView) topView.findViewById(R.id.activity_icon_remote);
        vrnView = (TextView) topView.findViewById(R.id.vrn_remote);

        RemoteControlActivity.instance = this;
        dialogShown = false;

        Intent base = getIntent();
        // getBundleExtra returns null when the intent has no bundle under EXTRA_INTENT, so the
        // starting intent must carry one or the next line throws. The boolean read from it is
        // discarded.
        Bundle extras = base.getBundleExtra(Intent.EXTRA_INTENT);
        extras.getBoolean("REMOTECONTROLENABLEDKEY");
        self = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(self);

        backButton = (Button) findViewById(R.id.back_Button_remote);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hides the views with ids view and topbar_settings when the layout has them.
        setChromeVisibility(View.GONE);

        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar_with_menu_button);
        }

        smartLinkStatusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        editButton = (Button) findViewById(R.id.edit_button_custom);
        editButton.setOnClickListener(this);
        backIcon = (ImageView) findViewById(R.id.back_button_custom);
        backIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headTitle = (TextView) findViewById(R.id.head_custom);
        headTitle.setText(getResources().getString(R.string.remotecontrol));
        headTitle.setSelected(true);

        smartLinkStatusIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the connectionestablished preference, or an empty string when it was never
                // stored.
                Toast.makeText(RemoteControlActivity.this, getResources().getString(R.string.lastupdatedon) + "  " + preferences.getString("connectionestablished", ""), Toast.LENGTH_LONG).show();
            }

        });

        keyHeld = false;

        // Runs after vrnView and activityIcon are looked up, because initViews writes to both.
        initViews(savedInstanceState);

        try {

            // Both values are stored encrypted, with the device id as key. Any exception leaves
            // them as "", so the check below skips binding and the screen never gets a session.
            deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
            pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
        } catch (Exception e) {
            String exceptionAsString = Log.getStackTraceString(e);

        }

        if ((!deviceAddress.equals("")) && (!pin.equals(""))) {

            Intent cintent = new Intent(RemoteControlActivity.this, SmartLinkService.class);
            // BIND_AUTO_CREATE starts the service when needed. onServiceConnected runs once it is
            // bound.
            bindService(cintent, serviceConnection, BIND_AUTO_CREATE);

        }

    }

    /**
     * Sets the registration text, creates the six flags with only entry 0 true, and applies the
     * display font to both rows. It then restores the rows and icon that onSaveInstanceState
     * stored. Because entry 0 is true, findPrevFlag from any cursor above 0 stops at 0 at the
     * latest.
     */
    private void initViews(Bundle savedInstanceState) {

        vrnView.setText(Preferences.getString2(this, "vrn"));
        flags = new ArrayList<Boolean>();

        flags.add(0, true);
        flags.add(1, false);
        flags.add(2, false);
        flags.add(3, false);
        flags.add(4, false);
        flags.add(5, false);


        Typeface DTCO_font = Typeface.createFromAsset(getAssets(), getString(R.string.file_dtco_font));
        (((TextView) findViewById(R.id.et_dtcodisplay_top_row))).setTypeface(DTCO_font);
        (((TextView) findViewById(R.id.et_dtcodisplay_bottom_row))).setTypeface(DTCO_font);

        if (savedInstanceState != null) {
            CharSequence percentTextChars = savedInstanceState.getCharSequence(getString(R.string.lcd_top_row_key));
            (((TextView) findViewById(R.id.et_dtcodisplay_top_row))).setText(percentTextChars);

            CharSequence statusTextChars = savedInstanceState.getCharSequence(getString(R.string.lcd_bottom_row_key));
            (((TextView) findViewById(R.id.et_dtcodisplay_bottom_row))).setText(statusTextChars);

            // Reads the drawable id saved by onSaveInstanceState under the same key.
            int iconId = savedInstanceState.getInt("BitmapImageId");
            activityIcon.setImageResource(iconId);
        }
    }

    /**
     * Connects the bound service to this screen. On connect it opens the device session and
     * creates the objects that every later callback relies on.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {


            BtUtils.writeLog("SERVICE BINDING - RemoteControl 2.1 " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
            smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();

            if (smartLinkService != null) {
                try {

                    // Opens the session with the stored address and PIN. If this throws
                    // IOException, the catch below runs and the table, gateway, timer and handler
                    // stay unset.
                    smartLinkSession = smartLinkService.openSession(deviceAddress, pin, true);

                    smartLinkSession.addListener(RemoteControlActivity.this);
                    smartLinkSession.setNotifying(true);


                    // Display frames arrive encoded, and onRetry decodes them with this table from
                    // the assets.
                    fontLoader = new HexCodeTable();
                    fontLoader.loadCodeTable(getAssets(), getString(R.string.file_path_mapped_font));
                    // Shared per application context; the reply listener set below routes gateway
                    // answers to onReply and onRetry.
                    connectionManager = GatewayConnection.getInstance(self.getApplicationContext());

                    reconnectTimer = new PollingTask(self, connectionManager);
                    handler = new Handler();

                    //set this as the current reply listener
                    connectionManager.setReplyListener(self);

                    // Marks the link online and starts polling, then asks for the activity type
                    // through onResult.
                    setConnectedIcon(true);
                    if (reconnectTimer != null) {
                        reconnectTimer.start();
                    }
                    onResult(0, MessagingConstants.DtcoIdentifiers.dtcoRequestF903);
                } catch (IOException e) {
                    BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
                    String exceptionAsString = Log.getStackTraceString(e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
            // Clears only the references after an unexpected disconnect. Polling and the gateway
            // are left as they are.
            smartLinkSession = null;
            smartLinkService = null;
        }
    };

    /**
     * Returns its input unchanged; parsing the text from character 14 onward works only as a
     * check. Non-digits there throw NumberFormatException and a text shorter than 14 characters
     * throws StringIndexOutOfBoundsException. The caller in onRetry does not catch either.
     */
    private String validateTime(String timeIn) {
        Integer.parseInt(timeIn.substring(14));
        return timeIn;
    }

    /**
     * Each appended character is a space, because replace turns every occurrence of character i
     * into a space, including the one at i. The result is therefore (length − cursorLoc) spaces.
     * For example, "08:15" with 0 gives five spaces.
     */
    private String maskDigit(String timeIn, int cursorLoc) {
        String tempTime = "";
        for (int i = cursorLoc; i < timeIn.length(); i++) {
            tempTime += timeIn.replace(timeIn.charAt(i), ' ').charAt(i);
        }
        return tempTime;
    }

    /**
     * Compares the top row (previous) with the bottom row (current) field by field: characters
     * 8..10, then 5..7, 2..4, 11..13 and from 14 on. The first field that differs sets its flag
     * and all later flags, so the cursor can stop on it. Live results are appended to logLines.
     * During replay the stored record for replayIndex overrides flags 4 and 5.
     */
    private void updateFlags(String previous, String current) {

        int hours;
        String token = null;
        boolean useToken = false;
        //Keep the reference time only while not replaying
        if (!replaying) {
            // lastTime is taken from the current row before the comparison, so outside replay the
            // lastTime check further down never turns flag 5 on.
            lastTime = current.substring(14);
            lastHour = current.substring(11, 13);
        }
        // Example: when the rows match up to characters 11..13 but differ there, flags 4 and 5
        // become true and 1..3 false. Flag 4 is cleared again when the previous row ends in "59".
        if (previous.substring(8, 10).equals(current.substring(8, 10))) {
            flags.set(3, false);
            if (previous.substring(5, 7).equals(current.substring(5, 7))) {
                flags.set(2, false);
                if (previous.substring(2, 4).equals(current.substring(2, 4))) {
                    flags.set(1, false);
                    if (previous.substring(11, 13).equals(current.substring(11, 13))) {
                        // Outside replay lastHour was just set from this row, so useToken is true
                        // whenever this point is reached. In replay it is true only if the hour
                        // equals the one kept from before replay started.
                        if (current.substring(11, 13).equals(lastHour)) useToken = true;
                        flags.set(4, false);
                        // Example: a previous ending "10" and a current ending "13" differ by 3,
                        // so hours is 3 and flag 5 is set. A difference of 1 or less, including a
                        // negative one, gives hours 1.
                        if ((Integer.parseInt(current.substring(14)) - Integer.parseInt(previous.substring(14)) > 1)) {
                            hours = Integer.parseInt(current.substring(14)) - Integer.parseInt(previous.substring(14));
                            flags.set(5, true);
                        } else {
                            flags.set(5, false);
                            hours = 1;
                            if (lastTime != null) {
                                if (!current.substring(14).equals(lastTime)) {
                                    flags.set(5, true);
                                }
                            }
                        }

                    } else {
                        flags.set(4, true);
                        flags.set(5, true);
                        if (previous.substring(14).equals("59")) {
                            flags.set(4, false);
                        }
                        hours = 1;
                    }
                } else {
                    flags.set(5, true);
                    flags.set(4, true);
                    flags.set(1, true);
                    hours = 1;
                }
            } else {
                flags.set(5, true);
                flags.set(4, true);
                flags.set(1, true);
                flags.set(2, true);
                hours = 1;
            }
        } else {
            flags.set(5, true);
            flags.set(4, true);
            flags.set(1, true);
            flags.set(2, true);
            flags.set(3, true);
            hours = 1;
        }
        for (int i = 0; i < flags.size(); i++) {

        }
        // Grows the array before the write at logCount, for example from 60 to 120 entries when
        // logCount reaches 60.
        if (logCount >= logLines.length) {
            logLines = Arrays.copyOf(logLines, logCount * 2);
        }
        if (!replaying) {
            logLines[logCount] = flags.toString();
            logCount++;
            for (int i = 0; i < flags.size(); i++) {

            }
        } else if (replayIndex < logCount) {
            try {
                // A record looks like "[true, false, false, false, true, true]". Each step moves
                // past the next comma and its space, so the token starts at entry 1, then 2, 3, 4
                // and finally 5. Only entry 5's first letter, 't' or 'f', is restored. Entries
                // 1..3 keep their freshly computed values.
                int firstIndex = logLines[replayIndex].indexOf(',');
                String temp = logLines[replayIndex].substring(firstIndex + 2);
                char c = temp.charAt(0);
                char f = temp.charAt(0);
                token = temp;
                flags.set(0, true);
                token = token.substring(token.indexOf(',') + 2);
                c = token.charAt(0);
                f = token.charAt(0);
                token = token.substring(token.indexOf(',') + 2);

                c = token.charAt(0);
                f = token.charAt(0);
                token = token.substring(token.indexOf(',') + 2);
                c = token.charAt(0);
                f = token.charAt(0);
                // flags.get(4) is a Boolean compared with a String, so equals is false and the
                // inner check always runs. Flag 4 becomes true unless useToken is set.
                if ((!(flags.get(4).equals("true")))) {
                    if (!useToken) {
                        flags.set(4, true);
                    }
                }

                // Flag 4 is cleared again when the hour matched, or when the previous row ends in
                // "59".
                if (useToken || previous.substring(14).equals("59")) {
                    flags.set(4, false);
                }

                Boolean hoursflag;
                token = token.substring(token.indexOf(',') + 2);
                f = token.charAt(0);
                hoursflag = (f == 't');
                flags.set(5, hoursflag);
                // A gap larger than 1 forces flag 5 on whatever was recorded. A recorded false
                // also turns true when the current value differs from the pre-replay lastTime.
                if (hours > 1) {
                    flags.set(5, true);
                }
                if (String.valueOf(flags.get(5)).equals("false")) {
                    if (!current.substring(14).equals(lastTime)) {
                        flags.set(5, true);
                    }
                }

                // Advances only after a record was parsed without error. A malformed record
                // throws, is caught below, and is tried again on the next call.
                replayIndex++;
            } catch (Exception e) {

                String exceptionAsString = Log.getStackTraceString(e);
            }
            for (int i = 0; i < flags.size(); i++) {

            }
        } else {
            logLines[logCount] = flags.toString();
            logCount++;
        }
    }

    /**
     * Posts to the UI thread, so the gateway and session callbacks can call it from their own
     * threads.
     */
    private void showToast(final String text, final boolean shortLenght) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                (true == shortLenght ? Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)).show();
            }
        });
    }

    /**
     * Posted to the UI thread like showToast. The null check covers calls before the status icon
     * view exists.
     */
    private void setConnectedIcon(final boolean connected) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (RemoteControlActivity.this.smartLinkStatusIcon != null) {
                    RemoteControlActivity.this.smartLinkStatusIcon.setImageResource(
                            (true == connected ? R.drawable.smartlink_online_small : R.drawable.smartlink_offline_small));
                }
            }
        });
    }

    /**
     * Blanks the field at the cursor only while the shown row has a character there. When the
     * shown row already has a space, the full text comes back, so successive frames make the field
     * blink. Example: cursor 1 maps to column 3, and characters 2 and 3 become spaces. Cursor 0
     * blanks only character 0.
     */
    private String fixSpacing(int cursorPos, String newBottomText, String shownText) {
        int charNum = columnOffset(cursorPos);
        if (shownText.charAt(charNum) != ' ') {
            if (charNum == 0) {
                newBottomText = " " + newBottomText.substring(1);
            } else if (charNum == newBottomText.length() - 1) {
                return newBottomText.substring(0, charNum - 1) + "  ";
            } else {
                newBottomText = newBottomText.substring(0, charNum - 1) + "  " + newBottomText.substring(charNum + 1);
            }
        }

        return newBottomText;
    }

    /**
     * Scans downward from cursorPos − 1 for the nearest true flag and returns it, or cursorPos
     * when none is found. With entry 0 true, any cursor above 0 finds a stop.
     */
    private int findPrevFlag(int cursorPos) {
        boolean isFlagFound = false;
        int pos = cursorPos;
        for (int i = cursorPos - 1; (i >= 0) && (!isFlagFound); i--) {
            if (flags.get(i)) {
                pos = i;
                isFlagFound = true;
            }
        }
        return pos;
    }

    /**
     * Scans upward from cursorPos + 1. Example: with flags [t, f, f, t, t, t], cursor 0 moves to
     * 3, while cursor 5 finds nothing and stays at 5.
     */
    private int findNextFlag(int cursorPos) {
        boolean isFlagFound = false;
        int pos = cursorPos;
        cursorPos = cursorPos + 1;
        for (int i = cursorPos; (i < flags.size()) && (!isFlagFound); i++) {
            if (flags.get(i)) {
                pos = i;
                isFlagFound = true;
            }
        }
        return pos;
    }

    /**
     * Three characters per field: positions 1..5 map to columns 3..15, and 0 or any other value
     * maps to column 0.
     */
    private int columnOffset(int cursor) {
        if (cursor == 1) {
            return 3;
        } else if (cursor == 2) {
            return 6;
        } else if (cursor == 3) {
            return 9;
        } else if (cursor == 4) {
            return 12;
        } else if (cursor == 5) {
            return 15;
        } else {
            return 0;
        }
    }

    private void refreshHome() {
        if (true == homeReceiverRegistered) {

        }
    }

    /**
     * Clears the application's current-activity reference only when it still points at this
     * instance, so a newer screen registered there keeps its entry.
     */
    private void clearActivity() {
        Activity instance = this.application.getCurrentActivity();
        if ((instance != null) && instance.equals(this)) {
            this.application.setCurrentActivity(null);
        }
    }

    /**
     * Converts the hex command to bytes and writes it through the session with tag 2. Commands
     * equal to "22f903" in any letter case are not written, and nothing is sent while there is no
     * session.
     */
    @Override
    public void onResult(int iface, String command) {

        BtUtils.writeLog("RemoteControl Activity iface: " + iface + " command-sent: " + command, "printcommand.txt");
        if (!command.equalsIgnoreCase("22f903")) {
            if (smartLinkSession != null) {
                smartLinkSession.sendTagged(smartLinkSession.write(BtUtils.hexToBytes(command)), 2);
            }

        }
    }

    /**
     * Shows the activity type from a reply, then forwards the message to the gateway. An F903
     * reply is decoded by TachoParser. A 62FD02 reply carries a four-character field that selects
     * the icon directly. Icon changes are posted to the UI thread because replies arrive on
     * session threads.
     */
    public void handleReply(int iface, String command, String reply) {


        if (null != reply) {

            if (reply.length() >= 6) {
                // The length check above keeps this substring in range. Characters 2..6 name the
                // reply.
                if (reply.substring(2, 6).equals("F903")) {
                    lastActivity = TachoParser.parseActivityType(reply);
                    if (lastActivity == 2) {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activityIcon.setImageResource(R.drawable.rest);
                                currentIconRes = R.drawable.rest;
                            }
                        });
                    } else if (lastActivity == 4) {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activityIcon.setImageResource(R.drawable.availability_small);
                                currentIconRes = R.drawable.availability_small;
                            }
                        });
                    } else if (lastActivity == 3) {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activityIcon.setImageResource(R.drawable.workingsmall);
                                currentIconRes = R.drawable.workingsmall;
                            }
                        });

                    } else if (lastActivity == 1) {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activityIcon.setImageResource(R.drawable.driving);
                                currentIconRes = R.drawable.driving;
                            }
                        });

                    }
                }
            }
            // The reply must be at least 374 characters long for this slice. The field taken is
            // reply characters 310..314, that is 246 + 64 to 246 + 68. String.subSequence yields a
            // String, so equals against the literals compares text.
            if (reply.contains("62FD02")) {
                CharSequence charSequence = reply.subSequence(246, 374);
                CharSequence activitySelected = charSequence.subSequence(64, 68);

                if (activitySelected.equals("0180")) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activityIcon.setImageResource(R.drawable.rest);
                            currentIconRes = R.drawable.rest;
                        }
                    });
                } else if (activitySelected.equals("0181")) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activityIcon.setImageResource(R.drawable.availability_small);
                            currentIconRes = R.drawable.availability_small;
                        }
                    });
                } else if (activitySelected.equals("0182")) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activityIcon.setImageResource(R.drawable.workingsmall);
                            currentIconRes = R.drawable.workingsmall;
                        }
                    });

                } else if (activitySelected.equals("0183")) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activityIcon.setImageResource(R.drawable.driving);
                            currentIconRes = R.drawable.driving;
                        }
                    });

                } else {
                    if (lastActivity == 2) {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activityIcon.setImageResource(R.drawable.rest);
                                currentIconRes = R.drawable.rest;
                            }
                        });
                    } else if (lastActivity == 4) {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activityIcon.setImageResource(R.drawable.availability_small);
                                currentIconRes = R.drawable.availability_small;
                            }
                        });
                    } else if (lastActivity == 3) {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activityIcon.setImageResource(R.drawable.workingsmall);
                                currentIconRes = R.drawable.workingsmall;
                            }
                        });

                    } else if (lastActivity == 1) {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activityIcon.setImageResource(R.drawable.driving);
                                currentIconRes = R.drawable.driving;

                            }
                        });

                    }
                }
            }

            // With the empty command that onPacket passes, only a reply of exactly "7E" is held
            // back. It still reaches the gateway while the printout screen is open.
            if (!(command.contains("FE") || reply.equals("7E"))) {
                connectionManager.onMessage(iface, command, reply);
            } else if (returningFromSettings) {
                connectionManager.onMessage(iface, command, reply);
            }
        }

    }

    /**
     * Both runnables are posted to the UI thread in order, so the small offline icon set first is
     * replaced by smartlinkonline.
     */
    @Override
    public void onConnected(DeviceSession session) {

        errorCount = 0;

        BtUtils.writeLog("RC connectionEstablished / " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");

        setConnectedIcon(false);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (RemoteControlActivity.this.smartLinkStatusIcon != null) {
                    RemoteControlActivity.this.smartLinkStatusIcon.setImageResource(R.drawable.smartlinkonline);
                }
            }
        });
    }

    @Override
    public void onStatus(DeviceSession session, int requestCode) {

        BtUtils.writeLog("RemoteControlActivity - sessionOpened ", "binder.txt");
    }

    /**
     * Every error increments errorCount, including codes other than -1 and -2, so those also count
     * toward the limit. For -1 or -2, the first and second errors resend SharedState.buffer with
     * SharedState.writeCount as tag. The third error drops the session, stops polling, disconnects
     * the gateway and binds the service again.
     */
    @Override
    public void onError(DeviceSession session, SmartLinkError error) {

        BtUtils.writeLog("RemoteControlScreen Error Code -> " + error.getErrorCode() + " / " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");


        errorCount = errorCount + 1;
        if ((error.getErrorCode() == -1) || (error.getErrorCode() == -2)) {
            // resend up to two times before the session is reopened
            if ((smartLinkSession != null) && (errorCount < 3)) {
                smartLinkSession.sendTagged(smartLinkSession.write(SharedState.buffer), SharedState.writeCount);
            }
            /***
             * Otherwise close the session and rebind the SmartLink service.
             */
            else {

                Toast.makeText(RemoteControlActivity.this, getResources().getString(R.string.reconnecting_sl), Toast.LENGTH_LONG).show();
                errorCount = 0;
                try {

                    // Removes this listener before unbinding so the old session no longer calls
                    // back. Any exception here is only logged.
                    smartLinkSession.removeListener(RemoteControlActivity.this);
                    BtUtils.writeLog("UNBINDING SERVICE - RemoteControlActivity ", "binder.txt");

                    unbindService(serviceConnection);

                } catch (Exception e) {


                    BtUtils.writeLog("Exception UNBINDING SERVICE - RemoteControlActivity ", "binder.txt");
                }

                if (smartLinkSession != null) {
                    smartLinkSession = null;
                    smartLinkService = null;
                }

                if ((reconnectTimer != null)) {
                    reconnectTimer.stop();
                }

                if ((connectionManager != null)) {
                    connectionManager.disconnect();
                }

                // Binding again runs onServiceConnected, which opens a new session and rebuilds
                // the timer and gateway listener.
                Intent cintent = new Intent(RemoteControlActivity.this, SmartLinkService.class);
                bindService(cintent, serviceConnection, BIND_AUTO_CREATE);


            }
        }
    }

    /**
     * Turns a session packet into a reply string for handleReply, using the packet type as the
     * interface.
     */
    @Override
    public void onPacket(DeviceSession session, Packet pkt) {


        // Runs before the assignments below, so it logs the previous packet's values.
        BtUtils.writeLog("RemoteControlActivity onReplyCommand iface " + lastIface + "  error " + lastError + " replyData " + replyData, "printcommand.txt");

        replyData = pkt.toHexString();
        // Drops the first 10 and the last 2 hex characters. A 24-character hex string, for
        // example, leaves characters 10..21, which is 12 characters.
        replyData = replyData.substring(10, replyData.length() - 2);
        lastIface = pkt.getType();


        handleReply(lastIface, lastError, replyData);
    }

    /**
     * Polling stops on a wrong PIN or a disconnect and starts again on connect. A previous session
     * still open only shows a message.
     */
    @Override
    public void onStatusChanged(GatewayConnection.ConnectionStatus status) {

        switch (status) {
            case eConnectionStatus_WrongPin:
                //show the toast
                showToast(getString(R.string.bluetooth_dlg_wrong_pin), false);
                if (reconnectTimer != null) {
                    reconnectTimer.stop();
                }
                break;
            case eConnectionStatus_Dissconnected:
                //show the toast
                showToast(getString(R.string.bluetooth_conn_failed), false);
                if (reconnectTimer != null) {
                    reconnectTimer.stop();
                }
                setConnectedIcon(false);

                break;
            case eConnectionStatus_Connected:
                //show the toast
                showToast(getString(R.string.bluetooth_conn_ok), true);
                setConnectedIcon(true);
                if (reconnectTimer != null) {
                    reconnectTimer.start();
                }
                break;

            case eConnectionStatus_PreviousSessionOpen:
                showToast(getString(R.string.bluetooth_dlg_session_already_opened), false);
                break;

        }

    }


    /**
     * Either view may be absent from the current layout, hence the null checks.
     */
    public void setChromeVisibility(int visibleState) {

        View rootView = findViewById(R.id.view);
        if (null != rootView) {
            rootView.setVisibility(visibleState);
        }

        View shortcutView = findViewById(R.id.topbar_settings);
        if (null != shortcutView) {
            shortcutView.setVisibility(visibleState);
        }
    }

    @Override
    public void onDisconnected(DeviceSession session) {
        BtUtils.writeLog("RC connectionFailed / " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
    }

    /**
     * Handles gateway answers to key commands. Codes arrive without the first byte:
     * "BB0107".substring(2) is "0107". While the display is in state 100E, the left key ("0107")
     * moves the cursor to the previous true flag unless it is already at 0.
     */
    @Override
    public void onReply(String code, String message) {

        if ((currentCode.equals("100E")) && (cursorPos != 0)) {

            String st = "BB0107".substring(2);
            if (code.equals(st)) {
                keyHeld = false;
                cursorPos = findPrevFlag(cursorPos);
            }
        }

        // The OK key ("0108") moves to the next true flag. At position 5 it wraps to 0 and clears
        // topRowSet, so the next 100E frame recomputes the flags.
        if ((currentCode.equals("100E")) && (cursorPos != 5)) {
            String st = "BB0108".substring(2);
            if (code.equals(st)) {
                cursorPos = findNextFlag(cursorPos);
            }

        } else if ((currentCode.equals("100E")) && (cursorPos == 5)) {
            String temp = "BB0108".substring(2);
            if (code.equals(temp)) {
                cursorPos = 0;
                topRowSet = false;
                if (keyHeld == true) {
                    cursorPos = 0;
                    if (!lastBottomText.equals(bottomRowText)) {
                        topRowSet = false;
                    }
                    keyHeld = false;
                }
            }
        }

        if (code.equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF902Alt)) {
            // Parsed only when characters 2..6 of the message repeat the same identifier,
            // otherwise set to "". The message must be at least 6 characters long.
            lastReply = message.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF902Alt) ? TachoParser.parseHexCode(message) : "";
        }
        // After the first activity key ("0101"), the activity type is requested again so the icon
        // follows the change.
        if (code.equals("BB0101".substring(2))) {
            String request = MessagingConstants.DtcoIdentifiers.dtcoRequestF903;
            if (null != request) {
                onResult(0, request);
            }
        }

        // Every reply delivered here schedules one 22FD02 command 30 ms later. handler is created
        // in onServiceConnected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectionManager.sendCommand(self, "22FD02", null);
            }
        }, 30);
    }

    /**
     * Maps the pressed view to its key command and sends it only while the gateway exists and is
     * ready; otherwise a not-connected toast appears. A view that is not listed sends nothing.
     */
    public void buttonPressed(final View sender) {

        if ((connectionManager != null) && connectionManager.isReady()) {
            String command = null;
            switch (sender.getId()) {
                case R.id.btn_keyLeft:
                    command = "BB0107";
                    break;
                case R.id.btn_keyDown:
                    // In state 700E each up or down press flips replaying, so two presses return
                    // to live recording.
                    if (currentCode.equals("700E")) {
                        keyPressCount++;
                        if (replaying == false) {
                            replaying = true;
                        } else {
                            replaying = false;
                        }
                    }

                    command = "BB0105";
                    keyHeld = true;

                    break;
                case R.id.btn_keyOK:
                    command = "BB0108";

                    BtUtils.writeLog("ok-click " + "BB0108", "rc.txt");
                    break;
                case R.id.btn_keyUp:
                    if (currentCode.equals("700E")) {
                        if (replaying == false) {
                            replaying = true;
                        } else {
                            replaying = false;
                        }
                        keyPressCount++;
                    }
                    command = "BB0106";
                    keyHeld = true;


                    break;
                case R.id.btn_activity_one:
                    command = "BB0101";
                    break;
                case R.id.btn_eject_left:
                    command = "BB0102";
                    break;
                case R.id.btn_eject_right:
                    command = "BB0103";
                    break;
                case R.id.btn_activity_two:
                    command = "BB0104";
                    break;
            }

            if (command != null) {
                connectionManager.sendCommand(this, command, null);
            }
        } else {
            Toast.makeText(this, getString(R.string.bluetooth_conn_not_connected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets errorCount and marks the device disconnected, both in Home.connectionState and in the
     * "is dtco connected" preference.
     */
    @Override
    public void onConnectionLost(DeviceSession session) {

        errorCount = 0;
        BtUtils.writeLog("RC connectionLost / " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");

        Home.connectionState = 0;
        Preferences.putBoolean(RemoteControlActivity.this, "is dtco connected", false);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (RemoteControlActivity.this.smartLinkStatusIcon != null) {
                    RemoteControlActivity.this.smartLinkStatusIcon.setImageResource(R.drawable.smartlinkoffline);
                }
            }
        });
    }

    /**
     * Counts failed 22FD02 polls on the timer. onRetry resets that count on every decoded frame,
     * so only the third failure in a row without a frame stops polling and shows a
     * connection-failed toast.
     */
    @Override
    public void onError(String code, String errorCode) {

        if (code.equals("22FD02")) {
            if (reconnectTimer.incrementCount() >= 3) {
                reconnectTimer.stop();
                reconnectTimer.resetCount();

                showToast(getString(R.string.bluetooth_conn_failed), false);
            }
        }
    }

    @Override
    public void onClosed(DeviceSession session) {

        BtUtils.writeLog("RemoteControlActivity - sessionClosed", "binder.txt");

        if (smartLinkSession != null) {
        }
    }

    /**
     * Handles one encoded display frame on the UI thread. It first requests the activity type,
     * then decodes the text and reads currentCode from it. It then splits the text into top and
     * bottom rows and handles them by code: auto-confirm (740C, 710E), blinking after "?" (300C,
     * 700E), cursor editing (100E), masked blinking (400C and others), or plain display with a
     * blinking colon.
     */
    @Override
    public void onRetry(final String cipherText) {

        this.runOnUiThread(new Runnable() {
            public void run() {
                onResult(0, MessagingConstants.DtcoIdentifiers.dtcoRequestF903);

                dtcoText = fontLoader.decodeText(cipherText);
                TextView topRowView = (TextView) findViewById(R.id.et_dtcodisplay_top_row);
                try {
                    // A text shorter than 390 characters throws here. The catch leaves currentCode
                    // at the previous frame's value.
                    currentCode = cipherText.substring(386, 390);
                } catch (StringIndexOutOfBoundsException e) {

                    String exceptionAsString = Log.getStackTraceString(e);
                } catch (Exception e) {

                    String exceptionAsString = Log.getStackTraceString(e);
                }

                if (dtcoText != null && !currentCode.equals("") && topRowView != null) {
                    // The decoded text is split in the middle. A 32-character text, for example,
                    // gives characters 0..15 on top and 16..31 on the bottom.
                    String tempTopText = dtcoText.subSequence(0, dtcoText.length() / 2).toString();
                    String tempBottomText = dtcoText.subSequence(dtcoText.length() / 2, dtcoText.length()).toString();
                    // The first 740C frame sends OK once. okSentA is reset by a 300C frame or by
                    // the other branches.
                    if (currentCode.equals("740C")) {
                        if (okSentA == false) {
                            onResult(0, "BB0108");
                            okSentA = true;
                        }

                    } else if (currentCode.equals("710E")) {
                        bottomRowSet = false;
                        if (okSentB == false) {
                            onResult(0, "BB0108");
                            okSentB = true;
                        }
                    } else if (currentCode.equals("300C") || currentCode.equals("700E")) {

                        if (currentCode.equals("300C")) {
                            okSentA = false;
                        }
                        cursorPos = 0;
                        if (currentCode.equals("700E")) {
                            if (count != 0) {
                                replaying = false;
                                logCount = count;
                            }

                            count = 0;
                            okSentB = false;
                            topRowSet = false;
                            replayIndex = 0;
                        }

                        topRowView.setText(tempTopText);
                        TextView tempBottomRowText;
                        tempBottomRowText = (TextView) findViewById(R.id.et_dtcodisplay_bottom_row);
                        // Example: a bottom row "12?45" has "?" at 2, so blank is two spaces and
                        // blinkText is "12?  ", the same length as the row. Without a "?", cursor
                        // is −1 and blinkText is all spaces.
                        int cursor = tempBottomText.indexOf("?");
                        String blank = "";
                        for (int i = cursor; i < tempBottomText.length() - 1; i++) {
                            blank += " ";
                        }
                        String blinkText = tempBottomText.substring(0, cursor + 1) + blank;

                        if (!firstRowShown) {
                            tempBottomRowText.setText(tempBottomText);
                            firstRowShown = true;
                        } else {
                            // Alternates between blinkText and the full row, depending on whether
                            // the part after "?" is currently shown.
                            if (!tempBottomRowText.getText().toString().substring(cursor + 1).equals(blank)) {
                                tempBottomRowText.setText(blinkText);
                            } else {
                                tempBottomRowText.setText(tempBottomText);
                            }
                        }


                    } else if (currentCode.equals("100E")) {

                        topRowText = tempTopText;
                        bottomRowText = tempBottomText;
                        okSentB = false;
                        okSentA = false;
                        topRowView.setText(tempTopText);
                        TextView bottomRowView = (TextView) findViewById(R.id.et_dtcodisplay_bottom_row);
                        for (int i = 0; i < flags.size(); i++) {

                        }
                        // Flags are recomputed once per stay in this state, until the OK wrap in
                        // onReply, a 400C frame or a 700E frame clears topRowSet.
                        if (topRowSet == false) {
                            count++;

                            lastBottomText = tempBottomText;
                            // validateTime only checks the top row. updateFlags then compares it,
                            // as the previous values, with the bottom row.
                            String temp = validateTime(tempTopText);
                            updateFlags(temp, tempBottomText);
                            topRowSet = true;
                        }
                        if (bottomRowSet == false) {
                            bottomRowSet = true;
                            bottomRowView.setText(tempBottomText);
                        }
                        // The field under the cursor blinks because the shown row alternates
                        // between blanked and full.
                        tempBottomText = fixSpacing(cursorPos, tempBottomText, bottomRowView.getText().toString());
                        bottomRowView.setText(tempBottomText);

                    } else if ((currentCode.equals("400C") || (currentCode.equals("120E")) || (currentCode.equals("130E")) || (currentCode.equals("200E")) || (currentCode.equals("400E")))) {
                        // Only 400C forces a flag recompute. Every code in this group rearms the
                        // full bottom-row write and both OK guards.
                        if (currentCode.equals("400C")) {
                            topRowSet = false;
                        } else if ((currentCode.equals("120E")) || (currentCode.equals("130E")) || (currentCode.equals("200E"))) {

                        } else if ((currentCode.equals("400E"))) {

                        }
                        bottomRowSet = false;
                        okSentB = false;
                        okSentA = false;

                        topRowView.setText(tempTopText);
                        TextView tempBottomRowText = (TextView) findViewById(R.id.et_dtcodisplay_bottom_row);
                        if (!firstRowShown) {
                            tempBottomRowText.setText(tempBottomText);
                            firstRowShown = true;
                        } else {
                            // maskDigit with 0 gives spaces as long as the row, so the row
                            // alternates between blank and full text on successive frames.
                            String maskedText = maskDigit(tempBottomText, 0);
                            if (!tempBottomRowText.getText().toString().trim().equals("")) {
                                tempBottomRowText.setText(maskedText);
                            } else {
                                tempBottomRowText.setText(tempBottomText);
                            }
                        }
                    } else {
                        okSentB = false;
                        okSentA = false;
                        // Clearing firstRowShown makes the next blinking state start by showing
                        // its full row.
                        firstRowShown = false;
                        // The colon in the first five characters blinks. When both the new text
                        // and the shown row have a colon, the new one is shown as a space. When
                        // the shown row reads two digits, a space and two digits, a new text of
                        // the same shape gets its first space turned into a colon. A shown row
                        // shorter than five characters throws here, and the catch below handles
                        // it.
                        if ((!(topRowView.getTextSize() <= 5))) {
                            try {

                                String checkCode = topRowView.getText().subSequence(0, 5).toString();


                                if (true == (dtcoText.contains(":")) && (checkCode.contains(":"))) {
                                    dtcoText = dtcoText.replaceFirst("[:]", " ");
                                } else if (Character.isDigit(checkCode.charAt(0)) && Character.isDigit(checkCode.charAt(1)) && Character.isDigit(checkCode.charAt(3)) && Character.isDigit(checkCode.charAt(4)) && Character.isSpaceChar(checkCode.charAt(2))) {

                                    String tempStr = dtcoText.substring(0, 5);
                                    if (Character.isDigit(tempStr.charAt(0)) && Character.isDigit(tempStr.charAt(1)) && Character.isDigit(tempStr.charAt(3)) && Character.isDigit(tempStr.charAt(4)) && Character.isSpaceChar(tempStr.charAt(2))) {
                                        dtcoText = dtcoText.replaceFirst("[ ]", ":");
                                    }
                                }
                            } catch (StringIndexOutOfBoundsException e) {
                                String exceptionAsString = Log.getStackTraceString(e);
                            }
                        }


                        topRowView.setText(dtcoText.subSequence(0, dtcoText.length() / 2));
                        TextView bottomRowView = (TextView) findViewById(R.id.et_dtcodisplay_bottom_row);
                        bottomRowView.setText(dtcoText.subSequence(dtcoText.length() / 2, dtcoText.length()));

                    }

                }

                topRowView = (TextView) findViewById(R.id.et_dtcodisplay_top_row);
                TextView bottomRowView = (TextView) findViewById(R.id.et_dtcodisplay_bottom_row);

                // Each frame handled here resets the failed-poll count used by onError(String,
                // String).
                reconnectTimer.resetCount();
            }
        });


    }

    /**
     * Request 2 continues with the device list when the link is offline and finishes the screen on
     * refusal. Request 3 comes back from SequenceManager.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    if (true == connectionManager.isOnline()) {
                        refreshHome();
                    } else {
                        Intent serverIntent = new Intent(this, BtDeviceListActivity.class);
                        startActivityForResult(serverIntent, 1);
                    }

                } else {
                    Toast.makeText(this, getString(R.string.bluetooth_enabled_failed), Toast.LENGTH_LONG).show();
                    finish();
                }

                break;
            case 3:

                // In this case requestCode is 3, which never equals Activity.RESULT_OK (−1), so
                // the queue is always cleared here.
                if (Activity.RESULT_OK != requestCode) {
                    connectionManager.clearQueue();
                }

                // The gateway is released and polling restarts only if it is still ready.
                if (connectionManager.isReady()) {
                    connectionManager.release();
                    reconnectTimer.start();
                } else {
                    showToast(getString(R.string.bluetooth_conn_not_connected), false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the options menu from the custom title bar's edit button.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(editButton)) {

            Configuration conf = getResources().getConfiguration();
            // When the configuration reports a screen size above LARGE, it is set to LARGE while
            // openOptionsMenu runs and then put back. The shared Configuration object itself is
            // changed in place.
            if (((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)) {
                int originalScreenLayout = conf.screenLayout;
                conf.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;

                super.openOptionsMenu();
                conf.screenLayout = originalScreenLayout;
            } else {
                super.openOptionsMenu();
            }
        }
    }

    /**
     * Inflates the layout for the new orientation and looks up the top views again. It redraws the
     * last decoded frame from dtcoText and requests the activity type.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DtcoUtils.applySystemLanguage(this);
        setContentView(Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation ? R.layout.remote_control_land : R.layout.remote_control);

        setChromeVisibility(View.GONE);
        //last synced view setting
        topView = findViewById(R.id.lastSyncedremotelView);
        activityIcon = (ImageView) topView.findViewById(R.id.activity_icon_remote);
        vrnView = (TextView) topView.findViewById(R.id.vrn_remote);
        vrnView.setText(Preferences.getString2(this, "vrn"));

        backButton = (Button) findViewById(R.id.back_Button_remote);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Typeface DTCO_font = Typeface.createFromAsset(getAssets(), getString(R.string.file_dtco_font));
        TextView topRowText = (TextView) findViewById(R.id.et_dtcodisplay_top_row);
        topRowText.setTypeface(DTCO_font);
        TextView bottomRowText = (TextView) findViewById(R.id.et_dtcodisplay_bottom_row);
        bottomRowText.setTypeface(DTCO_font);

        if (null != dtcoText) {
            topRowText.setText(dtcoText.subSequence(0, dtcoText.length() / 2));
            bottomRowText.setText(dtcoText.subSequence(dtcoText.length() / 2, dtcoText.length()));
        }
        onResult(0, MessagingConstants.DtcoIdentifiers.dtcoRequestF903);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_option_menu, menu);
        return true;
    }

    /**
     * Detaches from the session and unbinds. If there is no session or the service was never
     * bound, the exception is caught and logged, and the references are cleared regardless.
     */
    @Override
    protected void onDestroy() {
        clearActivity();

        try {

            smartLinkSession.removeListener(this);
            BtUtils.writeLog("UNBINDING SERVICE - RemoteControlActivity ", "binder.txt");

            unbindService(serviceConnection);

        } catch (Exception e) {
            BtUtils.writeLog("Exception UNBINDING SERVICE - RemoteControlActivity ", "binder.txt");
        }

        if (smartLinkSession != null) {
            smartLinkSession = null;
            smartLinkService = null;


        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The printout item stops polling and clears the queue before SequenceManager opens.
     * onActivityResult case 3 restarts polling afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.mopm_item_driver_printout:
                if ((connectionManager != null) && (true == connectionManager.isReady())) {
                    // Set before leaving so onStop keeps the gateway connected while
                    // SequenceManager is shown.
                    returningFromSettings = true;
                    reconnectTimer.stop();
                    connectionManager.clearQueue();

                    startActivityForResult(new Intent(this, SequenceManager.class), 3);

                } else {
                    Toast.makeText(this, getString(R.string.bluetooth_conn_not_connected), Toast.LENGTH_SHORT).show();
                }
                return true;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        BtUtils.writeLog(" onResume - RemoteControlActivity ", "binder.txt");


        // Coming back from the printout screen, onStart runs first and clears the flag without
        // starting the timer, so this call starts it.
        if (false == returningFromSettings) {
            if (reconnectTimer != null) {
                reconnectTimer.start();
            }

        } else {
            returningFromSettings = false;
        }
    }

    /**
     * Stops polling, then saves the connection state, both display rows and the icon id under the
     * keys initViews reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (connectionManager != null) {
            outState.putBoolean(getString(R.string.bluetooth_conn_status_bundle_id), connectionManager.isReady());
        } else {
            outState.putBoolean(getString(R.string.bluetooth_conn_status_bundle_id), false);
        }

        if (reconnectTimer != null) {
            reconnectTimer.stop();
        }

        TextView statusTextView = (TextView) findViewById(R.id.et_dtcodisplay_bottom_row);
        CharSequence statusTextChars = statusTextView.getText();
        outState.putCharSequence(getString(R.string.lcd_bottom_row_key), statusTextChars);

        TextView percentTextView = (TextView) findViewById(R.id.et_dtcodisplay_top_row);
        CharSequence percentTextChars = percentTextView.getText();
        outState.putCharSequence(getString(R.string.lcd_top_row_key), percentTextChars);

        outState.putInt("BitmapImageId", currentIconRes);

    }

    @Override
    protected void onStart() {
        super.onStart();


        // Skips starting the timer once, for the return from the printout screen, and clears the
        // flag for later calls.
        if (false == returningFromSettings) {
            if (reconnectTimer != null) {
                reconnectTimer.start();
            }

        } else {
            returningFromSettings = false;
        }

    }

    /**
     * Polling always stops here. The gateway is disconnected unless the printout screen is being
     * opened.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (reconnectTimer != null) {
            reconnectTimer.stop();
        }
        if (false == returningFromSettings) {
            if (connectionManager != null) {
                connectionManager.disconnect();
            }
            if (true == homeReceiverRegistered) {
                homeReceiverRegistered = false;
                BtUtils.writeLog("RemoteControlActivity- unRegisterHomeReceiveListener", "printcommand.txt");
            }
        }
    }
}
