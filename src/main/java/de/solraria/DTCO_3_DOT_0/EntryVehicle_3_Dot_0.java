/*
 * Shows four tachograph commands as a list (out begin/end, ferry or train, local time, UTC
 * correction) and drives each one as a request and reply exchange over a SmartLink session.
 * onStart decrypts the stored device address and PIN and binds SmartLinkService. The binding opens
 * a session, registers this activity as listener and sends "22f903". Tapping an option records
 * pendingCommand and sends a first request. Every reply comes back through onPacket, which matches
 * the reply's hex text and answers with the next request, hands off to HmiCommandSender, or shows
 * a toast or dialog. The public static flags and the dialog callbacks stopDialog and
 * dismissTimeCorrectDialog carry state between these steps.
 */
package de.solraria.DTCO_3_DOT_0;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.DialogFragments.TimeCorrectDialog;
import de.solraria.DTCO_3_DOT_0.adapter.OptionsAdapter;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;

public class EntryVehicle_3_Dot_0 extends FragmentActivity implements SessionListener, OptionsAdapter.OptionListener, Notifier.MessageListener {

    /**
     * Appended to entryCommandPrefix to form a full command, e.g. "3101F004" + "02" gives
     * "3101F00402"; ferryStartCode likewise gives "3101F00403".
     */
    public static String outBeginCode = "02";
    public static String ferryStartCode = "03";
    /**
     * Set true when a 62F936 reply reports state "00" and false when it reports "01"; other values
     * leave it unchanged.
     */
    public static boolean outStateReady = true;
    /**
     * Set true just before the ferry command is sent and cleared when a 62F936 reply reports state
     * "01".
     */
    public static boolean ferryModeActive = false;
    /**
     * Code in this class only ever sets this to true: on a 62F936 state "01", on a "00" while
     * ferryModeActive is set, or on a cardStatus reply whose byte at chars 6-7 is "03".
     */
    public static boolean correctionConfirmed = false;
    /**
     * Set by options 2 and 3; cleared in onDestroy and onBackPressed because a static field
     * outlives the activity.
     */
    public static boolean timeCorrectMode = false;
    private ListView commandList;
    private ArrayList<String> commandLabels = new ArrayList<>();
    private OptionsAdapter commandAdapter = null;
    private ImageView statusIcon;
    /**
     * 1 when list row 0 reads out_b and 2 when it reads out_e; recomputed on each tap of row 0 and
     * again before the entry command is sent.
     */
    public int selectedOption = 0;
    final String entryCommandPrefix = "3101F004";

    /**
     * Becomes 1 once the "entry stored" dialog has been shown and returns to 0 on a 7101F004
     * reply; stopDialog reads it to decide whether to request 22f936 again.
     */
    private int entryState;
    final String defaultSubCommand = "01";
    /**
     * A one-shot flag: stopDialog sets it to 1 and the next 62F936 reply clears it and shows the
     * "entry stored" dialog.
     */
    private int entryStoredPending = 0;
    /**
     * Time parsed from the last 62F90B reply and handed to TimeCorrectDialog.
     */
    private long correctionTime = 0;
    /**
     * 1 for local time (option 2) and 2 for UTC (option 3); it selects TimeCorrectDialog flag 102
     * or 101. stopDialog resets it to 0.
     */
    public int correctionMode = 0;
    /**
     * Index of the last tapped option, or -1 when none is waiting; a 62F90B reply acts on it only
     * while it is not -1 and then resets it.
     */
    private int pendingCommand = -1;
    /**
     * 0 after tapping row 0 and 1 after tapping row 1; it chooses which toast a 62F936 reply shows
     * and is reset to -1 there.
     */
    private int outPhase = -1;
    /**
     * Stays null until the service binding opens a session, and is nulled again on disconnect and
     * in onStop; most send paths check it first.
     */
    public DeviceSession connection = null;
    private SessionData pairingState;
    private SharedPreferences preferences;

    private SmartLinkService smartLinkService = null;
    /**
     * The reply payload, i.e. the packet hex with the first 10 and last 2 hex chars cut off;
     * written on the session's callback and read again inside the UI runnable.
     */
    private String lastReply = "";
    private String deviceAddress = "";
    private String pinCode = "";

    /**
     * Opening the session belongs to the binding callback, so no request can be sent before the
     * service is bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BtUtils.writeLog("SERVICE BINDING - EntryVehicle " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
            // The binder is cast to SmartLinkService.LocalBinder, so the service must run in this
            // process.
            smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();
            if (smartLinkService != null) {
                try {
                    // The listener is added right after the session opens, so the reply to the
                    // initial 22f903 request reaches onPacket().
                    connection = smartLinkService.openSession(deviceAddress, pinCode, true);
                    if (connection != null) {
                        connection.setNotifying(true);
                        connection.addListener(EntryVehicle_3_Dot_0.this);
                        connection.sendTagged(connection.write(BtUtils.hexToBytes("22f903")), 2);
                    }
                } catch (IOException e) {
                    BtUtils.writeLog("IO EXception while trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
                    Log.getStackTraceString(e);
                }

            }
        }

        // Dropping both references makes the later null checks skip sends until the next bind.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
            connection = null;
            smartLinkService = null;
        }
    };

    /**
     * Builds the list and the custom title bar, reads the stored connection flag for the status
     * icon, and fetches the SessionData singleton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Activate custom title */
        boolean customTitleSet = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        DtcoUtils.applySystemLanguage(this);

        /* Set custom layout to activity */
        setContentView(R.layout.entry_vehicle_list);
        commandList = (ListView) findViewById(R.id.entryveh_command_list);

        /* Set custom button listener */
        Button backButton = (Button) findViewById(R.id.back_Button_entryveh);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /* Create the listview itself */
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Labels are filled before the adapter is built; their order fixes the positions 0..3 that
        // onOptionSelected and onPacket test.
        fillCommandLabels();
        commandAdapter = new OptionsAdapter(this, commandLabels, this);
        attachAdapter();

        /* Create custom titlebar */
        if (customTitleSet) {
            // The custom title layout is only applied when the feature request above was accepted.
            this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
        }

        Button btnEdit = (Button) findViewById(R.id.edit_button_custom);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });

        ImageView btnBack = (ImageView) findViewById(R.id.back_button_custom);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        statusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);

        TextView title = (TextView) findViewById(R.id.head_custom);
        title.setText(getResources().getString(R.string.entry_vehicle));
        title.setSelected(true);

        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the stored "connectionestablished" value, or an empty string when nothing
                // has been stored.
                showToast(getResources().getString(R.string.lastupdatedon) + "  " + preferences.getString("connectionestablished", ""));
            }
        });

        // The icon starts from the last stored connection flag, before any session callback
        // arrives.
        boolean state = Preferences.getBoolean2(this, "is dtco connected");
        setConnectionIcon(state);
        setLayoutVisibility(View.GONE);

        // The singleton holds the vehicle serial and session key that a 62FE04 reply is compared
        // against.
        pairingState = SessionData.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeCorrectMode = false;
    }

    public void onClick(View v) {
        DtcoUtils.applySystemLanguage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Decrypts the stored address and PIN with the device id as key and binds the service only
     * when both are non-empty. If decryption throws, the fields keep their earlier values ("" on
     * first start).
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
            pinCode = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
            // Drops any earlier binding before a new one is made. If none exists, the exception is
            // caught here, and since it comes after both decrypts it cannot undo them.
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        if (!deviceAddress.equals("") && !pinCode.equals("")) {
            Intent service = new Intent(this, SmartLinkService.class);
            this.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void fillCommandLabels(){
        commandLabels.clear();
        commandLabels.add(getString(R.string.out_b));
        commandLabels.add(getString(R.string.ferry_Train));
        commandLabels.add(getString(R.string.localtime));
        commandLabels.add(getString(R.string.UTCcorrect));
    }

    private void attachAdapter(){
        commandList.setAdapter(commandAdapter);
    }

    @Override
    public void onConnected(DeviceSession session) {

    }

    @Override
    public void onConnectionLost(DeviceSession session) {
        // Only the icon changes here; the stored connection flag is left as it was.
        setConnectionIcon(false);
    }

    @Override
    public void onDisconnected(DeviceSession session) {

        // Clears the shared connection state and the stored flag, so screens that read them later
        // start offline.
        Home.connectionState = 0;
        Preferences.putBoolean(this, "is dtco connected", false);
        setConnectionIcon(false);
    }

    @Override
    public void onClosed(DeviceSession session) {
    }

    @Override
    public void onStatus(DeviceSession session, int packetOffset) {

    }

    @Override
    public void onError(DeviceSession session, SmartLinkError error) {
    }

    @Override
    public void onPacket(DeviceSession session, Packet payload) {
        // Example: a 20-char packet hex gives lastReply = chars 10..17 (8 chars). The 14-char
        // minimum leaves at least 2 chars, which responseCode needs.
        String packetHex = payload.toHexString();
        if (packetHex == null || packetHex.length() < 14) {
            BtUtils.writeLog("reply too short : " + packetHex, "EntryVehicle_3_Dot_0.txt");
            return;
        }
        lastReply = packetHex.substring(10, packetHex.length() - 2);
        BtUtils.writeLog("reply was : " + lastReply, "EntryVehicle_3_Dot_0.txt");
        final String responseCode = lastReply.substring(0, 2);
        // Dialogs, toasts and adapter updates must run on the UI thread, so the whole dispatch
        // runs inside this runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A 62FE04 reply filled with FF bytes is handled in the final else as "card not
                // present", which closes the activity once confirmed. Branches below are tested in
                // order with contains(), so the first matching pattern wins.
                if (!lastReply.equalsIgnoreCase("62FE0400FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
                    if (lastReply.contains("62FE04")) {
                        // The serial is 18 bytes (36 hex chars) starting at char 6, so at least 42
                        // chars are needed.
                        if (lastReply.length() < 6 + (18 * 2)) {
                            return;
                        }
                        String serial = lastReply.substring(6, (6 + (18 * 2)));
                        pairingState.setVehicleSerial(serial);
                        // When the serial matches the session key, the exchange continues with
                        // 3103F011. Otherwise the "card not paired" dialog ends the activity when
                        // it is dismissed.
                        if (serial.equalsIgnoreCase(pairingState.getSessionKey()) && connection != null) {
                            connection.sendTagged(connection.write(BtUtils.hexToBytes("3103F011")), 2);
                        } else {
                            showConfirmDialog(EntryVehicle_3_Dot_0.this, getResources().getString(R.string.card_not_paired));
                        }
                    } else if (lastReply.equalsIgnoreCase("7E") && connection != null) {
                        // An exact "7E" reply resends SharedState.buffer, passing
                        // SharedState.writeCount as the second argument.
                        connection.sendTagged(connection.write(SharedState.buffer), SharedState.writeCount);
                    } else if (lastReply.equals("7101F003")) {

                    } else if (lastReply.contains("5002")) {
                        // 0x22 0xFE 0x04
                        connection.sendTagged(connection.write(new byte[]{34, -2, 4}), 2);
                    } else if (lastReply.contains("7103F011")) {
                        // The 7103F011 reply is handled in HmiCommandSender together with the
                        // session.
                        HmiCommandSender.handleSessionStatus(connection, lastReply, EntryVehicle_3_Dot_0.this);
                    } else if (lastReply.contains("7101F011") && connection != null) {
                        // With a fresh token, the pending entry command is sent right away with
                        // the stored token and the flag set to true. With a stale token, 22F90B is
                        // requested first and its 62F90B reply supplies the input. Time options 2
                        // and 3 request 22F90B in both cases.
                        if (SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())) {
                            if (pendingCommand == 0) {
                                // Row 0's current label picks the sub-command: out_b sends
                                // "3101F00401" with defaultSubCommand, out_e sends "3101F00402"
                                // with outBeginCode.
                                if (commandLabels.get(0).equalsIgnoreCase(getResources().getString(R.string.out_b))) {
                                    selectedOption = 1;
                                    HmiCommandSender.sendWithOptionalChecksum(EntryVehicle_3_Dot_0.this, entryCommandPrefix + defaultSubCommand, true, SessionTokenHolder.getInstance().getToken());
                                } else if (commandLabels.get(0).equalsIgnoreCase(getResources().getString(R.string.out_e))) {
                                    selectedOption = 2;
                                    HmiCommandSender.sendWithOptionalChecksum(EntryVehicle_3_Dot_0.this, entryCommandPrefix + outBeginCode, true, SessionTokenHolder.getInstance().getToken());
                                }

                            } else if (pendingCommand == 1) {
                                ferryModeActive = true;
                                HmiCommandSender.sendWithOptionalChecksum(EntryVehicle_3_Dot_0.this, entryCommandPrefix + ferryStartCode, true, SessionTokenHolder.getInstance().getToken());
                            } else if (pendingCommand == 2 || pendingCommand == 3) {
                                // 0x22 0xF9 0x0B
                                connection.sendTagged(connection.write(new byte[]{34, -7, 11}), 2);
                            }
                        } else {
                            connection.sendTagged(connection.write(new byte[]{34, -7, 11}), 2);
                        }
                    } else if (lastReply.contains("62F90B") && pendingCommand != -1) {
                        if (pendingCommand == 0) {
                            if (commandLabels.get(0).equalsIgnoreCase(getResources().getString(R.string.out_b))) {
                                selectedOption = 1;
                                HmiCommandSender.sendWithOptionalChecksum(EntryVehicle_3_Dot_0.this, entryCommandPrefix + defaultSubCommand, false, lastReply);
                            } else if (commandLabels.get(0).equalsIgnoreCase(getResources().getString(R.string.out_e))) {
                                selectedOption = 2;
                                HmiCommandSender.sendWithOptionalChecksum(EntryVehicle_3_Dot_0.this, entryCommandPrefix + outBeginCode, false, lastReply);
                            }

                        } else if (pendingCommand == 1) {
                            ferryModeActive = true;
                            HmiCommandSender.sendWithChecksum(EntryVehicle_3_Dot_0.this, entryCommandPrefix + ferryStartCode, lastReply);
                        } else if ((pendingCommand == 2 || pendingCommand == 3) && lastReply.length() >= 18 + 2) {
                            String reportedTz = lastReply.substring(18, (18 + 2));
                            correctionTime = DtcoUtils.parseHexDateTimeUtc(lastReply);
                            if (correctionMode == 1) {
                                showTimeCorrectDialog(102, lastReply, reportedTz, correctionTime);
                            } else if (correctionMode == 2) {
                                showTimeCorrectDialog(101, lastReply, reportedTz, correctionTime);
                            }
                        }
                        // Reset even when no branch above ran, so a later 62F90B reply with no
                        // pending option is ignored.
                        pendingCommand = -1;
                    } else if (lastReply.contains("7101F004")) {
                        if (connection != null) {
                            connection.sendTagged(connection.write(BtUtils.hexToBytes("22f903")), 2);
                        }
                        BtUtils.writeLog("command - 22f903, when reply was - 7101F004", "EntryVehicle_3_Dot_0.txt");
                        entryState = 0;
                    } else if (lastReply.equalsIgnoreCase("6EFE07")) {
                        Toast.makeText(EntryVehicle_3_Dot_0.this, getString(R.string.utc_correction), Toast.LENGTH_SHORT).show();
                    } else if (lastReply.contains("6EF90D")) {
                        Toast.makeText(EntryVehicle_3_Dot_0.this, getString(R.string.local_min), Toast.LENGTH_SHORT).show();
                    } else if (lastReply.contains("62F936")) {
                        // Chars 6-7 hold the out state; shorter replies give "" and leave the
                        // label and outStateReady unchanged. "00" labels row 0 out_b (begin next)
                        // and "01" labels it out_e.
                        String beginOut = lastReply.length() >= 6 + 2 ? lastReply.substring(6, (6 + 2)) : "";

                        if (beginOut.equals("00")) {
                            if (ferryModeActive) {
                                correctionConfirmed = true;
                            }
                            commandLabels.set(0, getResources().getString(R.string.out_b));
                            if (outPhase == 0) {
                                Toast.makeText(EntryVehicle_3_Dot_0.this, getString(R.string.hmi_out_end_3_0), Toast.LENGTH_LONG).show();
                            } else if (outPhase == 1) {
                                Toast.makeText(EntryVehicle_3_Dot_0.this, getString(R.string.hmi_ferry_train_started_3_0), Toast.LENGTH_LONG).show();
                            }
                            outStateReady = true;
                        } else if (beginOut.equals("01")) {
                            correctionConfirmed = true;
                            ferryModeActive = false;
                            commandLabels.set(0, getResources().getString(R.string.out_e));
                            if (outPhase == 0) {
                                Toast.makeText(EntryVehicle_3_Dot_0.this, getString(R.string.hmi_out_begin_3_0), Toast.LENGTH_LONG).show();
                            } else if (outPhase == 1) {
                                Toast.makeText(EntryVehicle_3_Dot_0.this, getString(R.string.hmi_ferry_train_started_3_0), Toast.LENGTH_LONG).show();
                            }
                            outStateReady = false;
                        }
                        // entryState becomes 1 after this dialog, so a stopDialog call that
                        // follows takes the else branch and does not request 22f936 again.
                        if (entryStoredPending == 1) {
                            entryStoredPending = 0;
                            showMessageDialog(getResources().getString(R.string.hmi_entry_stored));
                            entryState = 1;
                        }

                        outPhase = -1;
                        // Row 0's label may have changed above, so the list is redrawn.
                        commandAdapter.notifyDataSetChanged();
                    } else if (lastReply.length() >= 2 + 2 * 2 && lastReply.substring(2, (2 + 2 * 2)).equals(MessagingConstants.ResponseIds.cardStatus)) {
                        if (lastReply.length() >= 6 + 2 && lastReply.substring(6, (6 + 2)).equals("03")) {
                            correctionConfirmed = true;
                        } else if (connection != null) {
                            connection.sendTagged(connection.write(BtUtils.hexToBytes("22f936")), 2);
                        }
                        commandAdapter.notifyDataSetChanged();
                    } else {
                        // Any reply containing "7F" shows hmi_specific_22. Otherwise, replies not
                        // starting with "71" map chars 4-5 to a message, e.g. "6E0031" gives
                        // hmi_specific_31; codes other than those five show nothing.
                        if (lastReply.contains("7F"))      // negative response
                        {
                            showMessageDialog(getResources().getString(R.string.hmi_specific_22));
                        } else if (!responseCode.equals("71") && lastReply.length() >= 6) {
                            String status = lastReply.substring(4, (4 + 2));
                            if (status.equals("22")) {
                                showMessageDialog(getResources().getString(R.string.hmi_specific_22));
                            } else if (status.equals("31")) {
                                showMessageDialog(getResources().getString(R.string.hmi_specific_31));
                            } else if (status.equals("78")) {
                                showMessageDialog(getResources().getString(R.string.hmi_specific_78));
                            } else if (status.equals("92")) {
                                showMessageDialog(getResources().getString(R.string.hmi_specific_92));
                            } else if (status.equals("93")) {
                                showMessageDialog(getResources().getString(R.string.hmi_specific_93));
                            }
                        }
                    }
                } else {
                    showConfirmDialog(EntryVehicle_3_Dot_0.this, getResources().getString(R.string.card_not_present));
                }
            }
        });
    }

    /**
     * Sends a hex command produced elsewhere straight to the device; it is logged even when no
     * session exists.
     */
    @Override
    public void onMessage(String command) {
        if (connection != null) {
            connection.sendTagged(connection.write(BtUtils.hexToBytes(command)), 2);
        }
        BtUtils.writeLog("command from commandCreated : " + command, "EntryVehicle_3_Dot_0.txt");
    }

    @Override
    public void onOptionSelected(int position){
        pendingCommand = position;
        BtUtils.writeLog("Inside onClick() position was : " + position, "EntryVehicle_3_Dot_0.txt");
        switch (position) {
            case 0:
                // outPhase is set here even without a connection, unlike row 1, which sets it only
                // when the request goes out.
                outPhase = 0;
                if (commandLabels.get(0).equalsIgnoreCase(getResources().getString(R.string.out_b)))
                    selectedOption = 1;
                else if (commandLabels.get(0).equalsIgnoreCase(getResources().getString(R.string.out_e)))
                    selectedOption = 2;
                if (connection != null) {
                    // 0x22 0xFE 0x04
                    connection.sendTagged(connection.write(new byte[]{34, -2, 4}), 2);
                }
                break;
            case 1:
                if (connection != null) {
                    outPhase = 1;
                    connection.sendTagged(connection.write(new byte[]{34, -2, 4}), 2);
                }
                break;
            case 2:
                if (connection != null) {
                    timeCorrectMode = true;
                    correctionMode = 1;
                    connection.sendTagged(connection.write(BtUtils.hexToBytes("1002")), 2);
                }
                break;
            case 3:
                if (connection != null) {
                    timeCorrectMode = true;
                    correctionMode = 2;
                    connection.sendTagged(connection.write(BtUtils.hexToBytes("1002")), 2);
                }
                break;
        }
    }

    /**
     * Session callbacks may arrive off the UI thread, so the icon change is posted to it; the null
     * check covers calls made before onCreate has looked up the view.
     */
    private void setConnectionIcon(boolean isOnline)
    {
        final boolean online = isOnline;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusIcon == null)
                    return;

                if (online)
                    statusIcon.setImageResource(R.drawable.smartlink_online_small);
                else
                    statusIcon.setImageResource(R.drawable.smartlink_offline_small);
            }
        });
    }

    private void setLayoutVisibility(int visibility){
        findViewById(R.id.lenierlayout).setVisibility(visibility);
    }

    private void showToast(String notifyString){
        Toast.makeText(this, notifyString, Toast.LENGTH_LONG).show();
    }

    private void showMessageDialog(String popUpMessage){
        // Only one fragment tagged "dialog" exists at a time; a message that arrives while one is
        // shown is dropped.
        if (getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            DtcoMessageDialog.newInstance(popUpMessage).show(getSupportFragmentManager(), "dialog");
        }
    }

    private void showTimeCorrectDialog(int flag, String where, String where1, long where2){
        // Uses the same "dialog" tag, so an open message dialog also blocks this one and the other
        // way round.
        if (getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            TimeCorrectDialog.newInstance(flag, where, where1, where2).show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Expects any fragment tagged "dialog" to be a DtcoMessageDialog because of the cast. With no
     * entry stored yet and no time correction running, it sets entryStoredPending and requests
     * 22f936. Otherwise it only ends the correction by resetting correctionMode to 0.
     */
    public void stopDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            DtcoMessageDialog stop = (DtcoMessageDialog) prev;
            stop.dismiss();
        }
        if(entryState != 1 && correctionMode != 2 && correctionMode != 1) {
            entryStoredPending=1;
            if(connection!=null) {
                connection.sendTagged(connection.write(BtUtils.hexToBytes("22f936")), 2);
            }
            BtUtils.writeLog("command from stopDialog() : 22f936", "EntryVehicle_3_Dot_0.txt");
        }
        else
        {
            correctionMode = 0;
        }

    }

    /**
     * Expects the tagged fragment to be a TimeCorrectDialog. The given hex string is then sent as
     * the correction command, or only logged when no session exists.
     */
    public void dismissTimeCorrectDialog(String correction) {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            TimeCorrectDialog mf = (TimeCorrectDialog) prev;
            mf.dismiss();
        }
        BtUtils.writeLog("Command from dismissTimeCorrectDialog() : " + correction, "EntryVehicle_3_Dot_0.txt");
        if (connection != null) {
            connection.sendTagged(connection.write(BtUtils.hexToBytes(correction)), 2);
        }
    }

    /**
     * A plain Dialog is not tracked under the "dialog" tag, so it can appear over the fragment
     * dialogs; its button closes both the dialog and the activity.
     */
    public void showConfirmDialog(Context context, String message) {

        final Dialog confirmDialog = new Dialog(context);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.confirm_hmi_dialog);
        Button cancelButton = (Button) confirmDialog.findViewById(R.id.buton_cancel);
        TextView messageView = (TextView) confirmDialog.findViewById(R.id.message);
        messageView.setText(message);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                finish();
            }
        });
        // If show() throws, for example when the activity window is already gone, the dialog is
        // simply not shown.
        try {
            confirmDialog.show();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the static flag here as well as in onDestroy, because finish() follows right
        // after.
        timeCorrectMode = false;
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BtUtils.writeLog("UNBINDING SERVICE - EntryVehicle_3_Dot_0 ", "binder.txt");
        try{
            // removeListener and unbindService share one try block, so an exception from the
            // first, such as connection being null, also skips the unbind.
            connection.removeListener(this);
            BtUtils.writeLog("UNBINDING SERVICE - EntryVehicle_3_Dot_0 -> disconnectSL " + " -" + BtUtils.getTimestamp(), "binder.txt");
            unbindService(serviceConnection);
        }catch (Exception e){
            //catch the exception silently
        }
        // Dropping the references means the next onStart opens a fresh session through a new
        // binding.
        if(connection!=null){
            connection = null;
            smartLinkService = null;
        }
    }

}
