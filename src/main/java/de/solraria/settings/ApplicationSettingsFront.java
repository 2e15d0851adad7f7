/*
 * Shows a settings list and, when a tachograph link is available, binds SmartLinkService, opens a
 * DeviceSession and runs a fixed chain of requests to read device data into Preferences. The chain
 * is driven by onPacket: protocolStep names the request whose answer comes next, each branch
 * stores that answer, moves protocolStep on and sends the next request, from step 1 to step 14.
 * onStatus starts the chain, at step 1 or at step 4 after a firmware upload. onResult and the
 * type-3 path of onPacket upload firmware one hex packet per acknowledgement and then reconnect.
 * State is shared through the "is dtco connected" preference, the static Home.connectionState and
 * smartLinkClient, which every callback checks before using the session.
 */
package de.solraria.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtDeviceListActivity;
import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.command.PacketCommands;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DialogFragments.ConfirmDialog;
import de.solraria.DialogFragments.ProgressDialog2;
import de.solraria.adapter.SettingsAdapter;
import de.solraria.application.ApplicationObject;
import de.solraria.callbacks.CallbackDispatcher;
import de.solraria.callbacks.IntentDispatcher;
import de.solraria.crypto.AesCipher;
import de.solraria.location.CountryDetector;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.model.NameValue;
import de.solraria.util.CodeUtils;
import de.solraria.util.DtcoUtils;
import de.solraria.util.NoDeviceDialog;
import de.solraria.util.Preferences;
import de.solraria.util.codec.TachoParser;
import de.solraria.warnings.WarningService;

import java.io.IOException;
import java.util.ArrayList;

public class ApplicationSettingsFront extends FragmentActivity implements SessionListener, IntentDispatcher.IntentCallback,
        CallbackDispatcher.Callback {

    /**
     * Tag of the single progress dialog: showProgressDialog finds it to update the text instead of
     * stacking a second dialog, and dismissProgressDialog finds it to close it.
     */
    private String progressDialogTag = "SettingsProgressBar";
    /**
     * Set by onClosed when it disconnects the session. While true, onStatus does not restart the
     * chain at step 1. disconnectSmartLink clears it.
     */
    private boolean connectionPaused = false;
    /**
     * Index of the next entry of firmwarePackets to send. onResult sets it to 1 after sending
     * entry 0, each type-3 response moves it on, and it returns to 0 after the empty closing
     * transmit.
     */
    private int firmwareChunkIndex = 0;
    /**
     * Hex strings of the firmware image, set by onResult. onPacket clears the list once the empty
     * closing transmit has gone out.
     */
    private ArrayList<String> firmwarePackets;
    /**
     * Which request the next non-firmware response answers, from 1 to 14. Each branch of onPacket
     * sets it before sending, so the reply is routed to the following branch. onStatus and onDone
     * can set it to 1 or 4 to start or resume the chain.
     */
    private int protocolStep = 0;
    /**
     * Payload of the last packet as hex, with the first 10 and the last 2 characters removed. It
     * is "" when the full hex string is shorter than 12 characters.
     */
    private String lastResponse = "";
    /**
     * Packet type of the last response. Type 3 sends it down the firmware upload path; every other
     * type goes through the protocolStep chain.
     */
    private int responseType = 0;
    private ImageView smartLinkStatusView;
    private Button editButton;
    private ListView commandList;
    private SettingsAdapter settingsAdapter = null;
    private ArrayList<NameValue> settingsItems = null;
    protected SmartLinkService smartLinkService;
    private SharedPreferences preferences;
    /**
     * Passed with lastUpdateTime to formatNowLocalized when a connection is made. onCreate sets
     * both to "".
     */
    private String lastUpdateDate;
    private String lastUpdateTime = "";
    private String serialNumber;
    /**
     * The three version parts are filled by steps 5 and 6 and then combined by buildVersionString
     * into the string stored under dtcoVersionKey.
     */
    private int dtcoVersionMajor;
    private int dtcoVersionMinor;
    private int dtcoVersionPatch;
    /**
     * Decoded text of the step 3 answer, passed with serialNumber to checkFirmwareVersion.
     */
    private String firmwareSerialNumber;
    /**
     * The address and PIN are held here decrypted. Preferences hold them encrypted under "device
     * address" and "pin", keyed by the device id.
     */
    private String deviceAddress = "";
    private String devicePin = "";
    /**
     * Set once the last firmware chunk is sent. It makes the next onStatus jump straight to step
     * 4, and it makes onClosed leave the session open.
     */
    private boolean firmwareUpdatePending = false;
    /**
     * Set by the failing error codes in onError and cleared by every packet. While it is true,
     * connectToDevice binds without showing the connection progress dialog.
     */
    private boolean downloadFailed = false;
    /**
     * Set when initSettingsItems binds at start-up. Step 14 opens ApplicationSettings only while
     * it is still false, and then sets it.
     */
    private boolean serviceBound = false;
    /**
     * Set by startDeviceList. The next connectToDevice sees it, shows the PIN dialog for the
     * returned device instead of binding, and clears it.
     */
    private boolean waitingForDeviceList = false;
    private boolean commandPending = false;
    private TextView headTextView;
    private ImageView customBackButton;
    private Button frontBackButton;


    // Session
    public DeviceSession smartLinkClient = null;
    private void initSettingsItems(Bundle savedBundle) {

        // The list order is relied on elsewhere: onResume rewrites item 0 (country) and
        // onActivityResult for request 101 rewrites item 1 (working time).
        NameValue country = new NameValue();
        country.setKey(getString(R.string.country));
        country.setValue(DtcoUtils.getCountryNameFromCode(Preferences.getString2(this, "start_country"),this));
        settingsItems.add(country);

        NameValue workingTime = new NameValue();
        workingTime.setKey(getString(R.string.working_time));
        workingTime.setValue(String.valueOf(Preferences.getInt2(this, "configurable_work_period"))+ " " + getString(R.string.minutes));
        settingsItems.add(workingTime);

        NameValue sendGpsData = new NameValue();
        sendGpsData.setKey(getString(R.string.sendgpsdata_Driver_app));
        // This entry's value is the literal "showCheckbox" rather than a preference reading.
        sendGpsData.setValue("showCheckbox");
        settingsItems.add(sendGpsData);


        NameValue remoteControl = new NameValue();
        remoteControl.setKey(getString(R.string.remotecontrol));
        remoteControl.setValue("");
        settingsItems.add(remoteControl);


        NameValue language = new NameValue();
        language.setKey(getString(R.string.about));
        language.setValue("Germany");

        settingsItems.add(language);

        // Decrypts the stored address and PIN with the device id as key. If decryption throws, the
        // exception is swallowed and both fields stay "", so the bind check below does not pass.
        try{
            deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(ApplicationSettingsFront.this),Preferences.getString2(this, "device address"));
            devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(ApplicationSettingsFront.this), Preferences.getString2(this, "pin"));
        }catch(Exception e){
            String stackTrace = Log.getStackTraceString(e);
        }
        // Binds only when an address and a PIN are both known and the connected flag is set.
        // Binding leads to onServiceConnected, which opens the session.
        if( deviceAddress.equals("") == false
                && devicePin.equals("") == false
                && Preferences.getBoolean2(ApplicationSettingsFront.this, "is dtco connected") ) {
            // BIND_AUTO_CREATE creates the service if it is not running. serviceBound is set right
            // after, and this suppresses the later automatic opening of ApplicationSettings in
            // step 14.
            bindService(new Intent(ApplicationSettingsFront.this,
                            SmartLinkService.class),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
            serviceBound = true;

        }

    }

    private void updateSmartLinkIcon(final boolean state) {

        // Goes through runOnUiThread so session callbacks can call it. The null check covers calls
        // made before onCreate has found the view.
        runOnUiThread(new Runnable() {

            public void run() {
                if (smartLinkStatusView != null) {
                    smartLinkStatusView
                            .setImageResource((state) ? R.drawable.smartlink_online_small: R.drawable.smartlink_offline_small);
                }
            }
        });
    }

    /**
     * Shows Progress Dialog
     *
     * @param title     - Title of dialog.
     * @param message   - Text - message of dialog ,Which is to given.
     * */
    private void showProgressDialog(String title, String message) {
        // Reuses an existing dialog by changing its text, so repeated calls during the chain show
        // one dialog.
        Fragment frag = getSupportFragmentManager()
                .findFragmentByTag(progressDialogTag);
        if (frag != null)
            ((ProgressDialog2) frag).updateText(title, message);
        else {
            ProgressDialog2 fragment = ProgressDialog2
                    .newInstance(title, message,1);
            // Skips showing while the activity is finishing, since a fragment dialog cannot be
            // added then.
            if (!isFinishing())
                fragment.show(getSupportFragmentManager(), progressDialogTag);
        }

        try{
            // Safety timeout: after 80000 ms (80 s) the dialog is dismissed.
            // removeCallbacksAndMessages(null) then clears every pending runnable on mainHandler,
            // including timeouts posted by later calls.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    mainHandler.removeCallbacksAndMessages(null);

                }
            };
            mainHandler.postDelayed(r, 80000);
        }catch(Exception e){
            String stackTrace = Log.getStackTraceString(e);
        }
    }

    /**
     * Refreshes the list
     */
    private void refreshSettingsList() {


        // Hands the current list to the adapter and re-attaches it, so the ListView draws all
        // items again.
        settingsAdapter.setItems(settingsItems);
        commandList.setAdapter(settingsAdapter);
    }

    /**
     * Handles disconnect from gateway
     */
    private void handleDisconnect() {

        // Static state shared with Home. 0 means not connected, and onCreate copies it back into
        // the preference flag.
        Home.connectionState=0;
        Preferences.putBoolean(this,
                "is dtco connected", false);
        updateSmartLinkIcon(false);

        disconnectSmartLink();
    }

    /**
     * Tears the session down: it clears the connected flag and the pause flag, detaches this
     * listener, drops the client and service references and unbinds.
     */
    private void disconnectSmartLink() {

        Preferences.putBoolean(ApplicationSettingsFront.this,
                "is dtco connected", false);
        connectionPaused = false;
        if (smartLinkClient != null) {
            smartLinkClient.connect();
            // Detaches this activity so later session events no longer reach these callbacks.
            smartLinkClient.removeListener(ApplicationSettingsFront.this);
        }
        // With both references null, every later callback that checks smartLinkClient returns
        // early or skips sending.
        smartLinkClient = null;
        smartLinkService = null;
        unbindSmartLinkService();
        String dtcoVersion = Preferences.getString2(this, MessagingConstants.dtcoVersionKey);//getting dtco version from shared preferences
        String timestamp = BtUtils.getTimestamp();
        BtUtils.writeLog("DTCO Version " + dtcoVersion + " - " + timestamp, "VersionCheck.txt");

        // The WarningService is stopped only when the stored version string contains "2.2"
        // anywhere. This mirrors step 14 of onPacket, which starts the service under the same
        // test.
        if (dtcoVersion.contains("2.2")) {
            WarningService.stopPolling();
            stopService(new Intent(ApplicationSettingsFront.this, WarningService.class));
        }
    }
    /**
     * Dismisses the progress dialog
     */
    private void dismissProgressDialog() {
        Fragment frag = getSupportFragmentManager()
                .findFragmentByTag(progressDialogTag);
        // Does nothing when no dialog with the tag exists, so it may be called freely at any point
        // in the chain.
        if (frag != null && !isFinishing())
            ((ProgressDialog2) frag).dismiss();
    }

    public void sendCommand(int command, byte[] commandBytes, int errorCount,
                            int errorType) {
        // Dispatches on the first argument: 0 write, 1 send, 2 request with the third argument, 3
        // transmit, sessionCode initCommand. Any other value returns without sending. The chosen
        // packet is then sent with the fourth argument as its tag.
        BtUtils.writeLog("Application settings front sending --> iface is: "+command+" command is: "+BtUtils.bytesToHex(commandBytes)+" configReqType is: "+errorCount+" priority is: "+errorType, "binder.txt");
        // Every exception is swallowed, including the one raised when smartLinkClient is null, so
        // a failed send leaves no trace beyond the log line above.
        try {
            Packet commandPacket = null;
            DeviceSession session = null;
            if (command == 0) {
                session = smartLinkClient;
                commandPacket = smartLinkClient.write(commandBytes);
            } else if (command == 2) {
                session = smartLinkClient;
                commandPacket = smartLinkClient.request(errorCount);
            } else if (command == 3) {
                session = smartLinkClient;
                commandPacket = smartLinkClient.transmit(commandBytes);
            } else if (command == 1) {
                session = smartLinkClient;
                commandPacket = smartLinkClient.send(commandBytes);
            } else if (command == MessagingConstants.sessionCode) {
                session = smartLinkClient;
                commandPacket = PacketCommands.initCommand(smartLinkClient);
            } else {
                return;
            }
            session.sendTagged(commandPacket,errorType);
        }
        catch (Exception ex) {
            String stackTrace = Log.getStackTraceString(ex);
        }
    }

    protected void processIntent(Intent intent) {
        // Shows the PIN dialog for the device in the intent. This activity is passed as the
        // callback, whose onIntent takes the intent together with the entered PIN.
        DtcoUtils.showPinEntryDialog(ApplicationSettingsFront.this,
                intent, this);
    }

    @Override
    public void onIntent(Intent intent, String pin) {
        // Keeps the entered PIN and reconnects. waitingForDeviceList has already been cleared, so
        // connectToDevice now binds instead of asking again.
        this.devicePin = pin;
        connectToDevice(intent, pin);
    }

    @Override
    public void onConnected(DeviceSession client) {
        //******** Code for save the datetime of  last successful connection *********//
        String dtString = DtcoUtils.formatNowLocalized(lastUpdateDate, lastUpdateTime, ApplicationSettingsFront.this);
        // Saves the time of the last successful connection. The status icon's click toast in
        // onCreate reads it back from "connectionestablished".
        Preferences.putString(this, "connectionestablished",
                dtString);

    }

    @Override
    public void onStatus(DeviceSession client, int state) {

        // The state argument is ignored. Only the stored connected flag decides whether the chain
        // starts.
        if(smartLinkClient != null) {
        // On the first status after the flag was false, it marks the link connected and starts the
        // chain. Because onCreate copies Home.connectionState into the flag, a screen opened while
        // Home reports 1 only refreshes the icon here.
        if (!Preferences.getBoolean2(ApplicationSettingsFront.this, "is dtco connected")) {

            Home.connectionState = 1;
            Preferences.putBoolean(this,
                    "is dtco connected", true);
            updateSmartLinkIcon(Preferences.getBoolean2(ApplicationSettingsFront.this,
                    "is dtco connected"));
            // After a firmware upload, it skips steps 1 to 3 and resumes at step 4 with the same
            // request that step 3 sends.
            if (firmwareUpdatePending) {
                protocolStep = 4;
                smartLinkClient.sendTagged(smartLinkClient.write(new byte[] { (byte) 0x22, (byte) 0xF9, (byte) 0x7E }),2);
                firmwareUpdatePending = false;
            } else {
                // A session paused by onClosed does not restart at step 1.
                if (!connectionPaused) {
                    protocolStep = 1;
                    smartLinkClient.sendTagged(smartLinkClient.request(0),2);
                }
            }
        } else {
            // When the flag is already set, only the icon and the shared state are refreshed; no
            // request is sent.
            Home.connectionState = 1;
            Preferences.putBoolean(this,
                    "is dtco connected", true);
            updateSmartLinkIcon(Preferences.getBoolean2(ApplicationSettingsFront.this,
                    "is dtco connected"));
        }
     } }
    @Override
    public void onError(DeviceSession client,
                                 final SmartLinkError error) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Codes -8, -13 and -7 mark the download as failed. When a session exists, it is
                // also torn down and reconnected through connectStoredDevice; with no session,
                // only the flag changes.
                if (error.getErrorCode() == -8
                        || error.getErrorCode() == -13
                        || error.getErrorCode() == -7) {
                    downloadFailed = true;
                    if (smartLinkClient != null) {
                        dismissProgressDialog();
                        disconnectSmartLink();
                        // For -13 the stored credentials are blanked (the toast reports a wrong
                        // PIN), so the old address and PIN are not reused.
                        if (error.getErrorCode() == -13) {
                            Preferences.putString(ApplicationSettingsFront.this, "device address",
                                    "");
                            Preferences.putString(ApplicationSettingsFront.this, "pin",
                                    "");
                            deviceAddress = "";
                            devicePin = "";
                            Toast.makeText(ApplicationSettingsFront.this,
                                    getResources().getString(R.string.bluetooth_dlg_wrong_pin),
                                    Toast.LENGTH_LONG).show();
                        }
                        connectStoredDevice();
                    }
                } else if (error.getErrorCode() == -1
                        || error.getErrorCode() == -2) {

                    // Codes -1 and -2 resend the command held in SharedState, with the fields in
                    // the same order that sendCommand expects.
                    sendCommand(SharedState.readCount,
                            SharedState.buffer,
                            SharedState.errorCount,
                            SharedState.writeCount);

                } else if (error.getErrorCode() == -12) {
                    // Code -12 reports a firmware download failure, shows the firmware dialog and
                    // runs checkFirmwareVersion again with the serials from steps 1 and 3.
                    downloadFailed = true;
                    Toast.makeText(
                            ApplicationSettingsFront.this,
                            getResources().getString(
                                    R.string.unable_to_download_firmware),
                            Toast.LENGTH_LONG).show();

                    try {
                        dismissProgressDialog();
                        showProgressDialog(getResources().getString(
                                R.string.firmwareupgradeprogresstitle),
                                getResources()
                                        .getString(
                                                R.string.unable_to_download_firmware_1));
                        DtcoUtils.checkFirmwareVersion(serialNumber,firmwareSerialNumber,
                                ApplicationSettingsFront.this, ApplicationSettingsFront.this);
                    } catch (Exception ex) {
                        String stackTrace = Log.getStackTraceString(ex);
                    }
                } else
                // Reconnecting to the device
                {
                    // Every other code only shows a reconnecting toast and changes no state.
                    Toast.makeText(ApplicationSettingsFront.this,
                            getResources().getString(
                                    R.string.reconnecting_sl),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPacket(DeviceSession client, Packet response) {
        // The static flag in Home is set on every received packet, whatever its content.
        Home.commandInFlight = true;
        downloadFailed = false;
        lastResponse = response.toHexString();

        // Trimming example: the 16-character hex "AABBCCDDEE112233" becomes substring(10, 14),
        // which is "1122". An 11-character string becomes "".
        if (lastResponse.length() < 12) {
            lastResponse = "";
        } else {
            lastResponse = lastResponse.substring(10,
                    lastResponse.length() - 2);
        }
        responseType = response.getType();
        BtUtils.writeLog("Response - "+lastResponse, "settings_data.txt");
        // Both conditions test the same thing. An empty payload skips all handling and goes to the
        // else branch at the end, which resends the SharedState command.
        if (!lastResponse.equalsIgnoreCase("")&& !lastResponse.equalsIgnoreCase("")) {
            if (smartLinkClient == null) {
                return;
            }
            // Type 3 is the firmware upload acknowledgement. Each one sends the next packet, for
            // example with 3 packets: onResult sends #0 (index 1), the acknowledgements send #1
            // and #2 (index 3), and the next one finds index equal to size and sends the closing
            // transmit.
            if (responseType == 3) {
                if (firmwareChunkIndex < firmwarePackets.size()) {
                    smartLinkClient.sendTagged(smartLinkClient.transmit(DtcoUtils.hexToBytes(firmwarePackets
                            .get(firmwareChunkIndex))), 2);

                    firmwareChunkIndex++;
                } else if (firmwareChunkIndex == firmwarePackets.size()) {

                    // An empty transmit follows the last chunk. The index and list are reset, and
                    // firmwareUpdatePending makes the later reconnection resume at step 4.
                    smartLinkClient.sendTagged(smartLinkClient.transmit(new byte[] {}),2);
                    firmwareChunkIndex = 0;
                    firmwarePackets.clear();
                    firmwareUpdatePending = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                           // The Handler is created inside the UI runnable, so it uses the main
                           // looper. The session is dropped first, and connectStoredDevice runs
                           // 3000 ms later.
                           final Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    connectStoredDevice();
                                    handler.removeCallbacksAndMessages(null);

                                }
                            };
                            Toast.makeText(
                                    ApplicationSettingsFront.this,
                                    getResources().getString(
                                            R.string.firmware_updated),
                                    Toast.LENGTH_LONG).show();
                            handler.postDelayed(r, 3000);
                            disconnectSmartLink();
                        }
                    });

                }
            } else {
                if(protocolStep == 1){

                    // Step 1 turns the hex payload into text and stores it as the serial number
                    // under two keys. Step 3 compares it with the serial last used for a firmware
                    // check.
                    serialNumber = DtcoUtils.hexToText(lastResponse); //Converts the Serial Number into Readable Form
                    Preferences.putString(this,
                            MessagingConstants.smartlinkSerialNoKey, serialNumber);
                    Preferences.putString(ApplicationSettingsFront.this, "serial number",
                            serialNumber);
                    if( !Preferences.getString2(ApplicationSettingsFront.this, "serial number").equals(serialNumber)){
                        try {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        DtcoUtils.sendPinUpdate(serialNumber, ApplicationSettingsFront.this);

                                    } catch (Exception ex) {
                                        String stackTrace = Log.getStackTraceString(ex);
                                    }
                                }
                            });
                        }catch (Exception e) {
                            String stackTrace = Log.getStackTraceString(e);
                        }
                    }
                    // The next request is sent only after protocolStep has moved on, so its answer
                    // lands in the step 2 branch.
                    protocolStep = 2;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),2);
                }else if(protocolStep == 2) {
                    // Step 2 stores whether the payload is empty as the remote control flag.
                    Preferences.putBoolean(this, "is remote control enabled", lastResponse.equals("")); //converting the response in boolean
                    protocolStep = 3;
                    smartLinkClient.sendTagged(smartLinkClient.request(1),2);
                }else if(protocolStep == 3) {
                    // Step 3 keeps the firmware serial. The firmware check runs when "today_date"
                    // (read with default 0) is not today or the serial differs from the one last
                    // checked. In that case the chain stops here and is picked up again by onDone
                    // or onResult.
                    firmwareSerialNumber = DtcoUtils.hexToText(lastResponse);
                    if(!DateUtils.isToday(preferences.getLong("today_date", 0))
                            || !Preferences.getString2(ApplicationSettingsFront.this, "serial number for firmware upgrade").equals(serialNumber)){
                        try {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        showProgressDialog(getResources().getString(
                                                        R.string.firmwareupgradeprogresstitle),
                                                getResources()
                                                        .getString(
                                                                R.string.unable_to_download_firmware_1));
                                        DtcoUtils.checkFirmwareVersion(serialNumber,firmwareSerialNumber,
                                                ApplicationSettingsFront.this, ApplicationSettingsFront.this);
                                    } catch (Exception ex) {
                                        String stackTrace = Log.getStackTraceString(ex);
                                    }
                                }
                            });
                            // Records which serial was checked, so a later connection on the same
                            // day to the same device skips the check and goes straight to step 4.
                            Preferences.putString(this, "serial number for firmware upgrade",
                                    serialNumber);
                            return;
                        }catch (Exception ex) {
                            String stackTrace = Log.getStackTraceString(ex);
                            return;
                        }
                    }
                    protocolStep = 4;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] { (byte) 0x22, (byte) 0xF9, (byte) 0x7E }),2);
                }else if(protocolStep == 4) {
                    // Step 4 decodes the payload with decodeFromOffset8 and stores the result
                    // under dtcoVrnKey.
                    String vrn = CodeUtils
                            .decodeFromOffset8(lastResponse);
                    Preferences.putString(ApplicationSettingsFront.this,
                            MessagingConstants.dtcoVrnKey, vrn);
                    Preferences.putString(ApplicationSettingsFront.this,
                            "", vrn);
                    Preferences.putString(ApplicationSettingsFront.this,
                            "",
                            vrn);
                    protocolStep = 5;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] { (byte) 0x22, (byte) 0xF1, (byte) 0x95 }),2);
                }else if(protocolStep==5) {
                    // Step 5 needs at least 12 characters. Major is the character at index 9 and
                    // minor is everything from index 11 on: "ABCDEFGHI2J15" gives 2 and 15. A
                    // non-digit returns without sending, so the chain stalls at this step.
                    if (lastResponse.length() <= 11) {
                        return;
                    }
                    int versionMajor;
                    int versionMinor;
                    try {
                        versionMajor = Integer.parseInt(lastResponse
                                .substring(9, 10));
                        versionMinor = Integer.parseInt(lastResponse
                                .substring(11));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    dtcoVersionMajor = versionMajor;
                    dtcoVersionMinor = versionMinor;

                    Preferences.putString(ApplicationSettingsFront.this,
                            "DTCOVersion1",
                            String.valueOf(dtcoVersionMajor));
                    Preferences.putString(ApplicationSettingsFront.this,
                            "DTCOVersion2",
                            String.valueOf(dtcoVersionMinor));
                    protocolStep = 6;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),2);
                }else if(protocolStep == 6) {
                    if (lastResponse.length() < 11) {
                        return;
                    }
                    try {
                        // Step 6 joins the character at index 9 with the rest from index 11:
                        // "ABCDEFGHI3J07" gives "307", which is 307. With exactly 11 characters,
                        // substring(11) is "", so only the digit at index 9 is used.
                        dtcoVersionPatch = Integer.parseInt(lastResponse
                                .substring(9, 10)
                                + lastResponse.substring(11));
                    } catch (NumberFormatException e) {
                        return;
                    }

                    Preferences.putString(ApplicationSettingsFront.this,
                            "DTCOVersion3",
                            String.valueOf(dtcoVersionPatch));

                    // The combined version string is what step 14 and disconnectSmartLink test for
                    // "2.2".
                    String version = DtcoUtils.buildVersionString(
                            dtcoVersionMajor, dtcoVersionMinor,
                            dtcoVersionPatch);
                    Preferences.putString(ApplicationSettingsFront.this,
                            MessagingConstants.dtcoVersionKey, version);
                    protocolStep = 7;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),2);
                }else if(protocolStep == 7) {
                    // Step 7 stores the decodeFromOffset6 reading of the payload.
                    Preferences.putString(this,
                            "", CodeUtils
                            .decodeFromOffset6(lastResponse));
                    protocolStep = 8;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),2);
                }else if(protocolStep == 8) {
                    // Step 8 stores the decodePadded reading as the ECU serial number.
                    Preferences.putString(this,
                            "ecuserialnumber",
                            CodeUtils.decodePadded(lastResponse));
                    protocolStep = 9;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),2);
                }else if(protocolStep == 9) {
                    // Step 9 stores the payload parsed as a hex timestamp. The next request is
                    // request(7), whose answer step 10 reads as text.
                    Preferences.putLong(this,
                            "time_last_command_sent",
                            DtcoUtils.parseHexTimestampQuiet(lastResponse));
                    protocolStep = 10;
                    smartLinkClient.sendTagged(smartLinkClient.request(7),2);
                }else if(protocolStep == 10) {
                    // Step 10 stores the decoded text as the SmartLink PIN under its messaging
                    // key.
                    String smartLinkPin = DtcoUtils.hexToText(lastResponse);
                    Preferences.putString(this,
                            MessagingConstants.smartlinkPinKey, smartLinkPin);

                    protocolStep = 11;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),2);
                }else if(protocolStep == 11) {
                    // Steps 11 to 14 store the same value under both the messaging key and the
                    // DtcoIdentifiers key. An empty payload writes "" to both, but the
                    // empty-payload guard above means these branches only see non-empty payloads.
                    if(lastResponse.equalsIgnoreCase("")) {
                        Preferences.putString(this, MessagingConstants.driverNameKey, "");//saving the value of driver name
                        Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoDriverNameKey, "");//saving driver name
                    } else {
                        String driverName = TachoParser.decodeText(lastResponse);
                        Preferences.putString(this, MessagingConstants.driverNameKey, driverName);//saving  new value of driver name
                        Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoDriverNameKey, driverName);//saving driver name
                    }
                    protocolStep = 12;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),2);
                }else if(protocolStep == 12) {
                    if(lastResponse.equalsIgnoreCase("")) {
                        Preferences.putString(this, MessagingConstants.driverCardNumberKey, "");//saving the value of card number
                        Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, "");//saving card number
                    }else {
                        String driverCardNumber = TachoParser.decodeHexString(lastResponse);
                        Preferences.putString(this, MessagingConstants.driverCardNumberKey, driverCardNumber);//saving  new value of card number
                        Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoDriverCardNumberKey, driverCardNumber);//saving card number
                    }
                    protocolStep = 13;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),2);
                }else if(protocolStep == 13) {
                    if(lastResponse.equalsIgnoreCase("")) {
                        Preferences.putString(this, MessagingConstants.coDriverNameKey, "");//saving the value of co driver name
                        Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoCoDriverNameKey, "");//saving co driver name
                    }  else {
                        String coDriverName = TachoParser.decodeText(lastResponse);
                        Preferences.putString(this, MessagingConstants.coDriverNameKey, coDriverName);//saving  new value of co driver name
                        Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoCoDriverNameKey, coDriverName);//saving co driver name
                    }
                    protocolStep = 14;
                    smartLinkClient.sendTagged(smartLinkClient.write(new byte[] {}),2);
                }else if(protocolStep == 14){
                    if(lastResponse.equalsIgnoreCase("")){
                        Preferences.putString(this, MessagingConstants.coDriverCardNumberKey, "");//saving the value of co driver card number
                        Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoCoDriverCardNumberKey, "");//saving co driver card number
                    }else {
                        String coDriverCardNumber = TachoParser.decodeHexString(lastResponse);
                        // The prefix is the first three characters at most, with spaces removed,
                        // and the remainder is the rest. "D 1234567" gives "D1" and "234567"; "AB"
                        // gives "AB" and "".
                        int prefixLength = Math.min(3, coDriverCardNumber.length());
                        MessagingConstants.coDriverCardPrefix = coDriverCardNumber.subSequence(0, prefixLength).toString()
                                .replace(" ", "");
                        MessagingConstants.coDriverCardRemainder = coDriverCardNumber.substring(prefixLength);
                        Preferences.putString(this, MessagingConstants.coDriverCardNumberKey, coDriverCardNumber);//saving  new value of co driver card number
                        Preferences.putString(this, MessagingConstants.DtcoIdentifiers.dtcoCoDriverCardNumberKey, coDriverCardNumber);//saving co driver card number
                    }
                    String dtcoVersionVal = Preferences.getString2(ApplicationSettingsFront.this, MessagingConstants.dtcoVersionKey);//getting dtco version from shared preferences
                    String timestamp = BtUtils.getTimestamp();
                    BtUtils.writeLog("DTCO Version " + dtcoVersionVal + " - " + timestamp, "VersionCheck.txt");

                    // Step 14 ends the chain. WarningService is started only for a version string
                    // containing "2.2", the same test disconnectSmartLink uses to stop it.
                    if (dtcoVersionVal.contains("2.2")) {
                        startService(new Intent(ApplicationSettingsFront.this, WarningService.class));
                    }

                    dismissProgressDialog();
                    // Open the application settings only once.
                    if (!serviceBound) {
                        // serviceBound is true after the start-up bind in initSettingsItems, so
                        // this opens ApplicationSettings only for sessions bound through
                        // connectToDevice. No further request is sent after this step.
                        serviceBound = true;
                        openApplicationSettings();
                    }
                }
            }
        } else
        {
            // Empty or short payloads resend the command saved in SharedState instead of advancing
            // the chain.
            sendCommand(SharedState.readCount,
                    SharedState.buffer,
                    SharedState.errorCount,
                    SharedState.writeCount);
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs on every bind. It stores the current address and PIN encrypted again, opens a
            // session with them and registers this activity for its callbacks.
            BtUtils.writeLog("SERVICE BINDING - ApplicationSettingsFront", "binder.txt");
            try {
                smartLinkService = ((SmartLinkService.LocalBinder) binder)
                        .getService();
                storeDeviceCredentials(deviceAddress, devicePin);
                BtUtils.writeLog("Trying to fetch a client .." + BtUtils.getTimestamp(), "binder.txt");
                // If openSession returns null or throws, smartLinkClient stays null and no
                // callback will start the chain.
                smartLinkClient = smartLinkService.openSession(deviceAddress,devicePin,true);
                if (smartLinkClient != null) {
                    smartLinkClient.addListener(ApplicationSettingsFront.this);
                    // setNotifying(false) is called on each newly opened session right after the
                    // listener is added.
                    smartLinkClient.setNotifying(false);
                }
            }catch(IOException e){
                BtUtils.writeLog("IO Exception while trying to fetch a client - ApplicationSettingsFront", "binder.txt");
                Log.getStackTraceString(e);
            }catch(Exception e){
                Log.getStackTraceString(e);
            }
        }

        // Does nothing, so smartLinkClient keeps its reference when the service connection drops.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Bound to the main looper and shared by every progress timeout, which is why a single
     * removeCallbacksAndMessages(null) clears them all.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores device credentials in encrypted format.
     */
    public void storeDeviceCredentials(String address, String pin){
        // Encrypts with the device id as key, the inverse of the decrypts in initSettingsItems and
        // connectStoredDevice. If encryption throws, the stored values are left unchanged.
        try {
            Preferences.putString(ApplicationSettingsFront.this, "device address",
                    AesCipher.encrypt(DtcoUtils.getDeviceId(ApplicationSettingsFront.this), address));
            Preferences.putString(ApplicationSettingsFront.this, "pin",
                    AesCipher.encrypt(DtcoUtils.getDeviceId(ApplicationSettingsFront.this), pin));
        }catch(Exception e){
            Log.getStackTraceString(e);
        }
    }

    @Override
    public void onResult(ArrayList<String> array) {
        // Starts the firmware upload: it shows the progress dialog, sends packet 0 at once and
        // leaves the rest to the type-3 branch of onPacket. The list must hold at least one
        // packet, and a session must be open.
        showProgressDialog(getResources().getString(
                R.string.firmwareupgradeprogresstitle),
                getResources().getString(
                        R.string.firmwareupgradeprogressmessage));
        firmwarePackets = array;//firmware array to get firmware packets
        firmwareChunkIndex = 0;
        smartLinkClient.sendTagged(smartLinkClient.transmit(DtcoUtils
                .hexToBytes(firmwarePackets.get(firmwareChunkIndex))),2);
        firmwareChunkIndex++;
    }

    public void setLenierLayoutVisibility(int value) {
        // Shows or hides the layout with that id. onCreate hides it with GONE.
        findViewById(R.id.lenierlayout).setVisibility(value);
    }

    /*
     *
     * This function connects to a device
     */
    public void connectToDevice(Intent intent, String pin) {
        try {
            // The address is read from the extra set by the device list, or by
            // connectStoredDevice. If the intent has no extras, the exception is caught below and
            // nothing else happens.
            this.devicePin = pin;
            deviceAddress = intent.getExtras().getString(
                    BtDeviceListActivity.EXTRA_DEVICE_ADDRESS);

            // It binds only with a PIN and no device list just returned. Otherwise it shows the
            // PIN dialog. For example, onActivityResult passes "" as the PIN, so the dialog
            // appears; its onIntent calls back here with the PIN and binds.
            if (!waitingForDeviceList && !devicePin.equals("")) {

                try {
                    if (!downloadFailed) {
                        showProgressDialog(getResources().getString(
                                        R.string.connection),
                                getResources().getString(R.string.please_wait));
                    }
                    // Binding triggers onServiceConnected, which opens the session using the
                    // deviceAddress and devicePin set just above.
                    bindService(new Intent(ApplicationSettingsFront.this,
                                    SmartLinkService.class), serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            else {
                processIntent(intent);
                waitingForDeviceList = false;
            }
        }catch(RuntimeException rEx){
            rEx.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDisconnected(DeviceSession client) {
        // Clears the stored credentials, closes the dialog, unbinds and opens the device list, so
        // the user must pick and pair a device again.
        Preferences.putString(ApplicationSettingsFront.this,
                "device address", "");
        Preferences.putString(ApplicationSettingsFront.this,
                "pin", "");
        dismissProgressDialog();

        unbindSmartLinkService();
        startDeviceList();
    }

    /**
     * One tag shared by showInfoDialog, openLocationSettings, onActivityResult and
     * dismissGpsDialog, so each of them reaches the same dialog.
     */
    String gpsDialogTag="dialog_gps";
    /**
     * Shows an information dialog.
     *
     * @param title - Title of dialog.
     * @param message - Text - message of dialog ,Which is to given.
     *
     * */
    public void showInfoDialog(String title, String message) {

        // Any dialog already shown under the tag is dismissed first, so at most one is on screen.
        Fragment frag = getSupportFragmentManager()
                .findFragmentByTag(gpsDialogTag);
        if (frag != null)
            ((ConfirmDialog) frag).dismiss();

        ConfirmDialog fragment = ConfirmDialog.newInstance(title,
                message);
        fragment.show(getSupportFragmentManager(), gpsDialogTag);
    }

    @Override
    public void onConnectionLost(DeviceSession client) {
        // Closes the dialog, then marks the link down (state 0, flag false, offline icon) and
        // tears the session down.
        dismissProgressDialog();
        handleDisconnect();
    }

    @Override
    public void onClosed(DeviceSession client) {
        // Outside a firmware upload, it marks the session as paused and disconnects it. The pause
        // keeps onStatus from restarting the chain. During an upload, the session is left as it
        // is.
        if ((smartLinkClient != null) && !firmwareUpdatePending) {
            connectionPaused = true;
            smartLinkClient.disconnect();
        }
    }

    @Override
    public void onDone() {
        // Shows the connection dialog and resumes the chain at step 4 with the same request step 3
        // sends when no firmware check is needed.
        showProgressDialog(getResources()
                        .getString(R.string.connection),
                getResources().getString(R.string.please_wait));
        protocolStep = 4;
        smartLinkClient.sendTagged(smartLinkClient.write(new byte[] { (byte) 0x22, (byte) 0xF9, (byte) 0x7E }),2);
    }


    /**
     * Opens Application settings
     */
    public void openApplicationSettings() {
        // Opens the ApplicationSettings screen as a normal activity, with no extras.
        Intent i = new Intent(ApplicationSettingsFront.this,
                ApplicationSettings.class);
        startActivity(i);

    }

    /*
     * This function opens the list of device
     */
    protected void startDeviceList() {
        // Request code 1 brings the result to case 1 of onActivityResult. The flag makes the
        // returned device go through the PIN dialog.
        Intent launch_intent = new Intent(ApplicationSettingsFront.this,
                BtDeviceListActivity.class);
        startActivityForResult(launch_intent, 1);
        waitingForDeviceList = true;
    }

    /**
     * Called when the device list returns result code 8 (no adapter found): offers the
     * no-device dialog. A subclass may override it.
     */
    protected void onSettingsCanceled() {
        NoDeviceDialog.showNoDevice(this);
    }

    /*
     * This function is executed when the confirm request is accepted
     */
    protected void onConfirmAccepted() {

    }

    /*
     * This function is executed when the confirm request is rejected
     */
    protected void onConfirmRejected() {

    }

    /*
     * This function connects to a stored device if available, otherwise opens
     * the list of devices
     */
    public void connectStoredDevice() {

        try{
            // Decrypts the stored address and PIN only when a stored address exists. Otherwise the
            // fields keep their current values.
            if (Preferences.getString2(ApplicationSettingsFront.this, "device address") != "") {
                deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(ApplicationSettingsFront.this), Preferences.getString2(ApplicationSettingsFront.this, "device address"));
                devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(ApplicationSettingsFront.this), Preferences.getString2(ApplicationSettingsFront.this, "pin"));
            }
                MessagingConstants.PendingRequest pendingRequest = null;
                pendingRequest.pendingParam = deviceAddress;
                pendingRequest.pendingValue = devicePin;
            if ((deviceAddress != null) && (devicePin != null)
                    && deviceAddress.length() > 0 && devicePin.length() > 0) {

                // Builds an intent with the same extra that the device list returns, so
                // connectToDevice reads the address the same way in both cases.
                Intent intent = new Intent();
                intent.putExtra(BtDeviceListActivity.EXTRA_DEVICE_ADDRESS, deviceAddress);
                connectToDevice(intent, devicePin);
            } else {
                // With no usable address or PIN, the user picks a device from the list instead.
                startDeviceList();
            }
        }catch(Exception e){
            Log.getStackTraceString(e);
        }
    }

    protected void unbindSmartLinkService() {
         try{
                   // Exceptions from unbindService, such as the one for a connection that is not
                   // bound, are swallowed, so repeated calls from the teardown paths are harmless.
                   BtUtils.writeLog("UNBINDING SERVICE - ApplicationSettingsFront -> disconnectSL", "binder.txt");
                       unbindService(serviceConnection);

         }catch(Exception ex){

             Log.getStackTraceString(ex);
         }
     }


    public void openLocationSettings() {
        // Closes the GPS dialog, records "dialogfromhomecreated" as "true" and opens the system
        // location settings. It uses request code 1, the same code as the device list, so its
        // result also goes through case 1.
        Fragment frag = getSupportFragmentManager()
                .findFragmentByTag(gpsDialogTag);
        if (frag != null)
            ((ConfirmDialog) frag).dismiss();
        Preferences.putString(this,
                "dialogfromhomecreated", "true");
        startActivityForResult(
                new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                1);
    }
    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the device list: RESULT_OK connects with an empty PIN, which leads to the PIN
        // dialog, and result code 8 calls onSettingsCanceled. Code 2 is a confirm request and
        // clears commandPending.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    downloadFailed = false;
                    connectToDevice(data, "");
                } else if (resultCode == 8) {
                    onSettingsCanceled();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    onConfirmAccepted();
                } else {
                    onConfirmRejected();
                }
                commandPending = false;
                break;
        }

        // A cancelled result of any request closes a progress dialog that may still be open.
        if (resultCode == RESULT_CANCELED) {
            dismissProgressDialog();
        }

        // Both country blocks start tracking and close the GPS dialog when detection is enabled.
        // The second block has no request code test, so for code 1 both run.
        if (requestCode == 1
                && CountryDetector.getInstance(ApplicationObject.getAppContext())
                .isEnabled()) {
            CountryDetector.getInstance(ApplicationObject.getAppContext()).startTracking();
            Fragment frag = getSupportFragmentManager().findFragmentByTag(gpsDialogTag);
            if (frag != null) {
                ((ConfirmDialog) frag).dismiss();
            }
        }

        if (CountryDetector.getInstance(ApplicationObject.getAppContext())
                .isEnabled()) {
            CountryDetector.getInstance(ApplicationObject.getAppContext()).startTracking();
            Fragment frag = getSupportFragmentManager().findFragmentByTag(gpsDialogTag);
            if (frag != null) {
                ((ConfirmDialog) frag).dismiss();
            }

        }

        // Request 101 carries the working period as text in "minutes". A value of "30" is stored
        // as 30 and shown as "30" plus the minutes string in list item 1. A non-number makes
        // parseInt throw.
        if (requestCode == 101 && data != null && resultCode == RESULT_OK) {
            Preferences.putInt(ApplicationSettingsFront.this, "configurable_work_period",
                    Integer.parseInt(data.getStringExtra("minutes")));

            settingsItems.get(1).setValue(
                    String.valueOf(Integer.parseInt(data
                            .getStringExtra("minutes")))+ " " + getString(R.string.minutes));

            settingsAdapter.notifyDataSetChanged();

        }
        else if(requestCode == 331 && resultCode == RESULT_OK){
            openApplicationSettings();
           }
        }

    public void onClick(View view) {
        // Only reapplies the system language; the view argument is not used.
        DtcoUtils.applySystemLanguage(ApplicationSettingsFront.this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // requestWindowFeature must be called before setContentView. The returned flag decides
        // below whether the custom top bar layout is applied.
        boolean blnIsTitleSupported=requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        DtcoUtils.applySystemLanguage(this);


        this.setContentView(R.layout.settings_new_frontlist);

        preferences = PreferenceManager
                .getDefaultSharedPreferences(ApplicationSettingsFront.this);




         frontBackButton = (Button)findViewById(R.id.back_Button_setfront);
         lastUpdateDate = "";
         lastUpdateTime = "";

         // Both back controls, this button and the custom bar image, only finish the activity.
         frontBackButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 finish();
             }
         });

         // The adapter, list view and item list must exist before initSettingsItems and
         // refreshSettingsList run below.
         settingsAdapter = new SettingsAdapter(ApplicationSettingsFront.this);
         commandList = (ListView)findViewById(R.id.command_list_setfront);
         settingsItems = new ArrayList<NameValue>();

        // Display the custom top bar
        if (blnIsTitleSupported) {

            // setFeatureInt comes after setContentView, as the custom title feature requires.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
        }
        smartLinkStatusView=(ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        editButton =(Button)findViewById(R.id.edit_button_custom);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });

        customBackButton=(ImageView)findViewById(R.id.back_button_custom);
        customBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headTextView=(TextView)findViewById(R.id.head_custom);
        headTextView.setSelected(true);
        headTextView.setText(getResources().getString(R.string.settings));




            // Tapping the status icon shows the time of the last connection that onConnected
            // saved.
            smartLinkStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Toast.makeText(ApplicationSettingsFront.this,
                            getResources().getString(
                                    R.string.lastupdatedon)
                                    + "  "
                                    + preferences
                                    .getString(
                                             "connectionestablished",
                                            ""),
                            Toast.LENGTH_LONG).show();

                }
            });

            // Writes 5 to "work_time" on every creation; commit writes synchronously.
            SharedPreferences.Editor editorSharedPref = preferences.edit();
        editorSharedPref.putInt("work_time", 5);
        editorSharedPref.commit();

        // Builds the items, possibly binding the service, and then attaches them to the list.
        initSettingsItems(savedInstanceState);
        refreshSettingsList();

        // Copies Home.connectionState into the connected flag (1 means connected). onStatus reads
        // this flag to decide whether to start the request chain.
        if(Home.connectionState == 1)
            Preferences.putBoolean(ApplicationSettingsFront.this,
                    "is dtco connected", true);
        else
            Preferences.putBoolean(ApplicationSettingsFront.this,
                    "is dtco connected", false);

        updateSmartLinkIcon(Preferences.getBoolean2(ApplicationSettingsFront.this,
                "is dtco connected"));
        setLenierLayoutVisibility(View.GONE);
      }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when a session exists and swallows any error from unbindService, then drops
        // both references.
        if (smartLinkClient != null) {
            try {
                unbindService(serviceConnection);
            }catch(Exception e){
                Log.getStackTraceString(e);
            }
        }
        if(smartLinkClient != null)
        {
            smartLinkClient = null;
            smartLinkService = null;
        }
    }

    @Override
    protected void onResume() {
        // The language is applied before super.onResume, and start_country is read again on every
        // resume so that list item 0 shows the stored country.
        DtcoUtils.applySystemLanguage(this);
        super.onResume();

        settingsItems.get(0).setValue(
                DtcoUtils.getCountryNameFromCode(
                        Preferences.getString2(this, "start_country"),this));

        settingsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Dismiss confirm dialog
     */
    public void dismissGpsDialog()
    {
        // Closes the dialog under gpsDialogTag if one is shown; otherwise it does nothing.
        Fragment frag = getSupportFragmentManager()
                .findFragmentByTag(gpsDialogTag);
        if (frag != null)
            ((ConfirmDialog) frag).dismiss();
    }
}
