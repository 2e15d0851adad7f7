/*
 * Runs a print screen that lists three printout kinds and drives a hex request/response exchange
 * with a tachograph over a SmartLink DeviceSession. onStart decrypts the stored address and PIN
 * and binds SmartLinkService. serviceConnection then opens the session and registers this activity
 * as listener, and onStop unbinds and closes it. A tap in onItemClick records the choice in
 * pendingRequest and sends the first request. Each reply reaches onPacket, which tests payload
 * substrings in a fixed order and sends the next step. The settings chosen in PrintSettingsDialog
 * come back through sendPrintCommand, which re-enters the "62F90B" step with pendingRequest 5.
 */
package de.solraria.DTCO_3_DOT_0;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import de.solraria.DTCO_3_DOT_0.adapter.PrintDriverMenuAdapter;
import de.solraria.DialogFragments.DatePickerFragment;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.DialogFragments.PrintSettingsDialog;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.model.NameValue;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import de.solraria.util.codec.TachoParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * PrintDriver_3_Dot_0
 * Activity for the '<i>Print Driver</i>' functionality: lets the user request printouts from the DTCO.
 * */

public class PrintDriver_3_Dot_0 extends FragmentActivity implements SessionListener, PrintDriverMenuAdapter.PrintDriverItemListener, Notifier.MessageListener {

    /**
     * Adapter built with this activity as its item listener, so taps in the list arrive in
     * onItemClick; it is fed from optionList in refreshOptionList.
     */
    private PrintDriverMenuAdapter optionAdapter;
    private ListView optionListView;
    private ArrayList<NameValue> optionList = null;
    /**
     * Base of the print request; onPacket appends a two-digit suffix picked from pendingRequest
     * and cardSlot, e.g. request 1 with slot "00" gives "3101F0100103".
     */
    public String printCommandPrefix = "3101F01001";
    /**
     * onPacket appends the result code from a "7101F01001" reply to this prefix, stores the joined
     * string in selectedOption and hands it to PrintSettingsDialog.
     */
    private String printStartCommand = "3101F01002";
    /**
     * Only compared with "00": that value selects the odd suffixes 01/03/05, any other value
     * selects 02/04/06. onCreate replaces the default with the stored "card_slot" preference.
     */
    public String cardSlot = "00";
    /**
     * Eight hex characters each, cut from the "7101F01001" reply; they hold seconds and are turned
     * into the millisecond date fields.
     */
    private String startDateHex = "", endDateHex = "";
    public String printCommand = "";
    private String responseDialogTag = "ResponseDialogTag";
    private String startDatePickerTag = "StartDatePickerDialogTag";
    private String printDialogTag = "ShowPrintDialogTag";
    /**
     * Milliseconds. Oldest and newest bound the range the device reported; selected starts at
     * newest and must lie within both bounds, inclusive, or sendPrintCommand sends nothing. All
     * three survive recreation through the saved state.
     */
    private long oldestPrintoutDate = 0, newestPrintoutDate = 0, selectedPrintoutDate = 0;
    /**
     * 0 when the device reply gave no date range, 1 when it did; passed on to PrintSettingsDialog.
     */
    private int printStatus;
    private String selectedOption;
    /**
     * Which step waits for the next "62F90B" reply: 0, 1 or 2 from onItemClick choose a print
     * type, 5 from sendPrintCommand sends commandData, and -1 means nothing is pending, so that
     * reply falls through to the later branches.
     */
    private int pendingRequest = -1;
    /**
     * Non-null only between a successful openSession in serviceConnection and onStop or service
     * disconnection; most writes test it for null first.
     */
    public DeviceSession smartLinkClient = null;
    private SmartLinkService smartLinkService = null;
    /**
     * Singleton holding the session key that the card number or vehicle serial from the device
     * must equal; the vehicle serial is also stored there.
     */
    private SessionData pairingStore;
    private SharedPreferences preferences;
    /**
     * Address and PIN start empty and are set in onStart; if decryption throws they keep their
     * earlier value, so the first start then skips binding. commandData is the print payload sent
     * in the pendingRequest 5 step.
     */
    private String cardNumber, deviceAddress = "", devicePin = "", commandData;
    private ImageView statusIcon;

    private void showToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }

    /**
     * Only reapplies the system language; it has no part in the print exchange.
     */
    public void onClick(View view){

        DtcoUtils.applySystemLanguage(this);
    }

    /**
     * Shows or hides the lenierlayout container; onCreate is the only caller and hides it.
     */
    private void setLayoutVisible(int vis){
        findViewById(R.id.lenierlayout).setVisibility(vis);
    }

    //ENTRY POINT - VERY FIRST FUNCTION WHICH EXECUTES ONCE ACTIVITY IS LOADED.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DtcoUtils.applySystemLanguage(this);
        // The window feature must be requested before setContentView, or Android throws; the
        // returned flag decides below whether the custom title bar is installed.
        boolean requestWindowFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.print_driver_list);

        pairingStore = SessionData.getInstance();

        Button homeButton = (Button) findViewById(R.id.back_Button_printdr);
        optionAdapter = new PrintDriverMenuAdapter(this, this);
        TextView txtlabel = (TextView) findViewById(R.id.printdr_head);
        optionListView = (ListView) findViewById(R.id.command_list_printdr);

        optionList = new ArrayList<NameValue>();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The three options exist before the adapter gets the list, so the first render already
        // shows them.
        loadPrintOptions(savedInstanceState);
        refreshOptionList();
        txtlabel.setText(getResources().getString(R.string.printdriver));

        // Read only here, so a change to the stored slot is seen only when the activity is created
        // again.
        cardSlot = Preferences.getString2(PrintDriver_3_Dot_0.this, "card_slot");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //Custom title bar implementation
        if (requestWindowFeature) {
            // Fills the custom title area with custom_top_bar; the edit, back, status icon and
            // title views looked up below come from that layout.
            this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
        }

        // Edit button click handeling
        Button button = (Button) findViewById(R.id.edit_button_custom);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrintDriver_3_Dot_0.this.openOptionsMenu();
            }
        });

        // Back button click handeling
        ImageView btn_back = (ImageView) findViewById(R.id.back_button_custom);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //SmartLink status icon and Click handling
        statusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        final TextView text = (TextView) findViewById(R.id.head_custom);
        text.setText(getResources().getString(R.string.printdriver));
        text.setSelected(true);

        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows the stored "connectionestablished" text, or nothing after the label when
                // it was never saved.
                showToast(getResources().getString(R.string.lastupdatedon)+"  "+preferences.getString("connectionestablished",""));
            }
        });

        //HOME button click handling
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hidden at start; nothing else in this activity makes it visible again.
        setLayoutVisible(View.GONE);

        // The icon starts from the stored flag; onDisconnected later switches it to offline.
        updateSmartLinkStatus(Preferences.getBoolean2(PrintDriver_3_Dot_0.this, "is dtco connected"));

        // Restored after the list is built; the keys must match those written in
        // onSaveInstanceState.
        if(savedInstanceState!=null) {
            oldestPrintoutDate = savedInstanceState.getLong("oldestPrintoutDateLong");
            newestPrintoutDate = savedInstanceState.getLong("newestPrintoutDateLong");
            selectedPrintoutDate = savedInstanceState.getLong("selectedPrintoutDateLong");
            printStatus = savedInstanceState.getInt("status");
            selectedOption = savedInstanceState.getString("option");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same five keys that onCreate reads back; selectedOption is still null if no date reply
        // has arrived.
        outState.putLong("oldestPrintoutDateLong", oldestPrintoutDate);
        outState.putLong("newestPrintoutDateLong", newestPrintoutDate);
        outState.putLong("selectedPrintoutDateLong", selectedPrintoutDate);
        outState.putInt("status", printStatus);
        outState.putString("option", selectedOption);
    }

    @Override
    protected void onStart() {
        super.onStart();

        try{
            // Both values are stored encrypted under a key from DtcoUtils.getDeviceId; any failure
            // is swallowed and the field keeps its previous value.
            deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(PrintDriver_3_Dot_0.this), Preferences.getString2(PrintDriver_3_Dot_0.this, "device address"));
            devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(PrintDriver_3_Dot_0.this), Preferences.getString2(PrintDriver_3_Dot_0.this, "pin"));

        }catch (Exception ex){
            Log.getStackTraceString(ex);
        }

        // Binds only when both credentials are present and Home.connectionState is 1; otherwise no
        // session opens and list taps send nothing.
        if(!deviceAddress.equals("") && !devicePin.equals("") && Home.connectionState==1){
            //Bind to SL Service
            Intent i = new Intent(PrintDriver_3_Dot_0.this,SmartLinkService.class);
            // BIND_AUTO_CREATE starts the service when needed; the session itself is opened later,
            // in serviceConnection.onServiceConnected.
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }



    // Unbind with SmartLink service.
    @Override
    protected void onStop() {
        super.onStop();
        BtUtils.writeLog("UNBINDING SERVICE - PrintDriver_3_Dot_0 ","binder.txt");

        try{

            BtUtils.writeLog("UNBINDING SERVICE - PrintDriver_3_Dot_0 -> disconnectSL  -"+BtUtils.getTimestamp(),"binder.txt");
            // unbindService throws IllegalArgumentException when onStart did not bind; the empty
            // catch absorbs that case.
            unbindService(serviceConnection);
        }catch(Exception ex){

        }

        // The session is left and closed, and the references are cleared so the null checks in
        // onPacket, onMessage and onItemClick skip sending after stop.
        if(smartLinkClient!=null){
            smartLinkClient.removeListener(this);
            smartLinkClient.close();
            smartLinkClient=null;
            smartLinkService=null;
        }
    }

    /**
     * Left empty; the status icon and connection flag change only in onDisconnected.
     */
    @Override
    public void onConnectionLost(DeviceSession s) {

    }

    @Override
    public void onStatus(DeviceSession s, int i) {

    }

    // OverRided - SmartLink error call back.
    @Override
    public void onError(DeviceSession s, SmartLinkError smartLinkError) {

    }

    // OverRided - SmartLink packet call back.
    @Override
    public void onPacket(DeviceSession s, final Packet packet) {

        // Strip the frame header and trailer, keep only the payload
        String packetHex = packet.toHexString();
        // Needs a hex string of at least 12 characters; e.g. a 24-character frame leaves the 12
        // characters at indices 10 to 21.
        final String lastResponse = packetHex.substring(10, packetHex.length() - 2);
        // First payload byte, taken before posting; the last fallback branch uses it to ignore
        // replies that start with "71". The payload needs at least 2 characters.
        final String temp1 = lastResponse.substring(0, 2);

        // All handling runs on the UI thread because it shows dialogs and toasts and changes
        // fields that UI callbacks also read.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Equality rather than contains, so only a payload of exactly "7E" resends
                // SharedState.buffer tagged with SharedState.writeCount.
                if(lastResponse.equalsIgnoreCase("7E") && smartLinkClient!=null){
                    smartLinkClient.sendTagged(smartLinkClient.write(SharedState.buffer),SharedState.writeCount);
                    return;
                }

                // Tested before the "62FE04" branches; the decoded card number must equal the
                // session key, otherwise the confirm dialog ends the activity when dismissed.
                if(lastResponse.contains(MessagingConstants.DtcoIdentifiers.dtcoResponseF916Alt) && smartLinkClient!=null){

                    cardNumber = TachoParser.decodeHexString(lastResponse);

                    //Security check to verify if the card is allowed to access the pages
                    if (!cardNumber.equalsIgnoreCase(pairingStore.getSessionKey()))
                    {
                        String message = getResources().getString(R.string.card_not_paired);
                        showConfirmDialog(PrintDriver_3_Dot_0.this, message);
                        return;
                    }
                    // Card matched, so the exchange continues with the next request.
                    smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("3101F011")), 2);
                    return;
                }
                // This exact match must come before the broader "62FE04" contains test below, or
                // this reply would be checked as a vehicle serial instead of reporting a missing
                // card.
                if(lastResponse.equalsIgnoreCase("62FE0400FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")){
                    String message = getResources().getString(R.string.card_not_present);
                    showConfirmDialog(PrintDriver_3_Dot_0.this, message);
                    return;
                }

                if(lastResponse.contains("62FE04")){



                        // Takes the 36 hex characters at indices 6 to 41, which assumes the reply
                        // starts with the 6-character echo; a shorter payload makes substring
                        // throw. It is stored before the check, so a mismatching serial is saved
                        // too.
                        String vSerialNumber = lastResponse.substring(6, 42);
                        pairingStore.setVehicleSerial(vSerialNumber);

                        //Security check to verify if the card is allowed to access the pages
                        if (!vSerialNumber.equalsIgnoreCase(pairingStore.getSessionKey()) || smartLinkClient==null)
                        {
                            String message = getResources().getString(R.string.card_not_paired);
                            showConfirmDialog(PrintDriver_3_Dot_0.this, message);
                            return;
                        }

                        smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("3103F011")),2);
                    return;
                }

                // Session status replies are handed to HmiCommandSender together with the current
                // session and this activity.
                if(lastResponse.contains("7103F011")){

                    HmiCommandSender.handleSessionStatus(smartLinkClient,lastResponse,PrintDriver_3_Dot_0.this);
                    return;
                }

                // Sends the three-byte read whose "62F90B" reply triggers the pending print step
                // below.
                if(lastResponse.contains("7101F011") && smartLinkClient!=null){
                    byte[] sessionCommand = {0x22,(byte) 0xF9,0x0B};
                    smartLinkClient.sendTagged(smartLinkClient.write(sessionCommand),2);
                    return;
                }

                if(lastResponse.contains("62F90B") && pendingRequest != -1){

                    // e.g. pendingRequest 0 with cardSlot "01" builds "3101F0100102".
                    if(pendingRequest == 0){

                        if (cardSlot.equals("00"))
                            printCommand = printCommandPrefix + "01";
                        else
                            printCommand = printCommandPrefix + "02";

                        // The received "62F90B" payload goes along with the command;
                        // HmiCommandSender decides how the two are combined.
                        HmiCommandSender.sendWithChecksum(PrintDriver_3_Dot_0.this, printCommand,lastResponse);
                    }
                    else if(pendingRequest == 1){

                        if (cardSlot.equals("00"))
                            printCommand = printCommandPrefix + "03";
                        else
                            printCommand = printCommandPrefix + "04";

                        HmiCommandSender.sendWithChecksum(PrintDriver_3_Dot_0.this, printCommand,lastResponse);
                    }
                    else if(pendingRequest == 2){

                        if (cardSlot.equals("00"))
                            printCommand = printCommandPrefix + "05";
                        else
                            printCommand = printCommandPrefix + "06";

                        HmiCommandSender.sendWithChecksum(PrintDriver_3_Dot_0.this, printCommand,lastResponse);
                    }
                    else if(pendingRequest == 5){

                        // Sends the payload that sendPrintCommand assembled.
                        HmiCommandSender.sendWithChecksum(PrintDriver_3_Dot_0.this, commandData,lastResponse);
                    }

                    //Reset the value to default
                    pendingRequest = -1;
                    // pendingRequest was cleared just above, so each selection sends its command
                    // once and a later "62F90B" reply goes to the branches below.
                    return;

                }

                else if(lastResponse.contains("7101F01001")){
                    // Fixed offsets: result code at 10–11, start seconds at 12–19, end seconds at
                    // 20–27, so the payload needs at least 28 characters.
                    String resultValue = lastResponse.substring(10, 12);

                    startDateHex = lastResponse.substring(12, 20);
                    endDateHex = lastResponse.substring(20, 28);

                    // For these four codes no range is parsed; the dialog opens with status 0 and
                    // the date fields keep their previous values.
                    if(resultValue.equalsIgnoreCase("03") || resultValue.equalsIgnoreCase("04") ||
                            resultValue.equalsIgnoreCase("08") || resultValue.equalsIgnoreCase("09")){

                        printStatus = 0;
                        selectedOption = printStartCommand + resultValue;
                        showPrintDialog(printStatus, printStartCommand + resultValue);
                    }
                    else{

                        // Hex seconds to milliseconds, e.g. "00000E10" is 3600 s, giving 3,600,000
                        // ms; the selection starts at the newest date.
                        newestPrintoutDate = Long.parseLong(endDateHex, 16)*1000L;
                        oldestPrintoutDate = Long.parseLong(startDateHex, 16)*1000L;
                        selectedPrintoutDate = newestPrintoutDate;
                        printStatus = 1;
                        selectedOption = printStartCommand + resultValue;

                        showPrintDialog(printStatus, printStartCommand + resultValue);
                    }
                }
                else if(lastResponse.contains("7101F01002")){

                    // Reply to the command built from printStartCommand.
                    Toast.makeText(PrintDriver_3_Dot_0.this, getResources().getString(R.string.hmi_print_started), Toast.LENGTH_LONG).show();
                }
                else if(lastResponse.contains("7103F010")){

                    String msg = "";
                    // The byte at indices 8–9 picks the message; any other code shows nothing.
                    if(lastResponse.substring(8, 10).equals("61")){
                        msg = getResources().getString(R.string.hmi_print_period_61);
                    }
                    else if(lastResponse.substring(8, 10).equals("63")){
                        msg = getResources().getString(R.string.hmi_print_period_63);
                    }
                    else if(lastResponse.substring(8, 10).equals("78")){
                        msg = getResources().getString(R.string.hmi_print_period_78);
                    }
                    else if(lastResponse.substring(8, 10).equals("FF")){
                        msg = getResources().getString(R.string.hmi_print_period_FF);
                    }
                    else{
                        return;
                    }


                    showResponseDialog(msg);
                }
                else if(lastResponse.contains("7F"))
                {

                    // Any payload that contains "7F" anywhere and matched no earlier branch shows
                    // the same text as code 22.
                    String msg = getResources().getString(R.string.hmi_print_error_22);
                    showResponseDialog(msg);
                }
                else{

                    // Skips "71" replies not handled above, and payloads too short to hold a code
                    // at indices 4–5.
                    if(temp1.equals("71") || lastResponse.length()<6){
                        return;
                    }

                    // e.g. payload "123431" gives code "31" and so hmi_print_error_31.
                    String resultValue = lastResponse.substring(4, 6);

                    if(resultValue.equals("22")){
                        resultValue = getResources().getString(R.string.hmi_print_error_22);
                    }
                    else if(resultValue.equals("21")){
                        resultValue = getResources().getString(R.string.hmi_print_error_21);
                    }
                    else if(resultValue.equals("31")){
                        resultValue = getResources().getString(R.string.hmi_print_error_31);
                    }
                    else if(resultValue.equals("78")){
                        // Code 78 is ignored silently, like every unlisted code.
                        return;
                    }
                    else if(resultValue.equals("92")){
                        resultValue = getResources().getString(R.string.hmi_print_error_92);
                    }
                    else if(resultValue.equals("93")){
                        resultValue = getResources().getString(R.string.hmi_print_error_93);
                    }
                    else{
                        return;
                    }
                    showResponseDialog(resultValue);
                }
            }
        });
    }

    @Override
    public void onMessage(String fullFrame) {
        // fullFrame is hex text; it is turned into bytes with BtUtils.hexToBytes and written with
        // tag 2, or dropped when no session is open.
        if(smartLinkClient!=null){
            smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes(fullFrame)),2);
        }
    }

    @Override
    public void onItemClick(int p_item) {

        // Stored even without a session; it is used only when a "62F90B" reply arrives.
        pendingRequest = p_item;

        if(smartLinkClient!=null) {
            // First request of a print exchange; onPacket treats its "62FE04" reply as carrying
            // the vehicle serial to check.
            byte[] returnCommand = {0x22, (byte) 0xFE, 0x04};

            smartLinkClient.sendTagged(smartLinkClient.write(returnCommand), 2);
        }
    }

    @Override
    public void onClosed(DeviceSession s) {

    }


    /**
     * savedInstanceState is not read; the three entries, keyed "1" to "3" in display order, are
     * rebuilt on every creation.
     */
    private void loadPrintOptions(Bundle savedInstanceState){

        NameValue day = new NameValue();
        day.setKey(String.valueOf(1));
        day.setValue(getString(R.string.day));
        optionList.add(day);

        NameValue event = new NameValue();
        event.setKey(String.valueOf(2));
        event.setValue(getString(R.string.eventsandfaults));
        optionList.add(event);

        NameValue graph = new NameValue();
        graph.setKey(String.valueOf(3));
        graph.setValue(getString(R.string.graphicalactivities));
        optionList.add(graph);
    }

    /**
     * Modal message whose only button dismisses it and finishes the activity, so a card or pairing
     * failure ends the print screen.
     */
    public void showConfirmDialog(Context context, String message)
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_hmi_dialog);

        Button canclebtn = (Button) dialog.findViewById(R.id.buton_cancel);
        TextView messageText= (TextView) dialog.findViewById(R.id.message);
        messageText.setText(message);

        canclebtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                finish();

            }

        });
        // Dialog.show can throw when the window is no longer valid; the exception is printed and
        // no dialog appears.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one print dialog at a time: if one tagged printDialogTag exists, the call does nothing,
     * even with new values.
     */
    private void showPrintDialog(int status, String option){

        // PrintSettings dialog feature
        Fragment printDialog = (PrintSettingsDialog) getSupportFragmentManager().findFragmentByTag(printDialogTag);
        if (printDialog == null) {
            PrintSettingsDialog.newInstance(status, option, oldestPrintoutDate, newestPrintoutDate, selectedPrintoutDate).show(getSupportFragmentManager(), printDialogTag); }
    }

    /**
     * Dismisses the print dialog, stores the payload in commandData, sets pendingRequest to 5 and
     * sends the three-byte read; its "62F90B" reply in onPacket then sends commandData.
     */
    public void sendPrintCommand(int printStatus, String startDate, String endDate){

        try{
            Fragment printDialog = getSupportFragmentManager().findFragmentByTag(printDialogTag);

            if (printDialog != null) {
                ((PrintSettingsDialog) printDialog).dismiss();
            }

            if(printStatus==0){

                // For status 0 the payload is just the two date strings joined.
                commandData = startDate+endDate;

                pendingRequest = 5;

                byte[] sessionCommand = {0x22,(byte) 0xF9,0x0B};
                smartLinkClient.sendTagged(smartLinkClient.write(sessionCommand),2);
            }
            else{

                // Inclusive range check against the bounds from the device; outside it only a
                // toast appears and nothing is sent.
                if(selectedPrintoutDate<oldestPrintoutDate || selectedPrintoutDate>newestPrintoutDate){

                    Resources resources = getResources();
                    showToast(resources.getString(R.string.selected_date_wrong));
                    return;
                }

                // The selected date is appended as hex seconds, e.g. 1,700,000,000,000 ms gives
                // 1,700,000,000 s and "6553f100", lowercase and unpadded.
                commandData = startDate+endDate+Long.toHexString(selectedPrintoutDate/1000);
                pendingRequest = 5;
                byte[] sessionCommand = {0x22,(byte) 0xF9,0x0B};
                smartLinkClient.sendTagged(smartLinkClient.write(sessionCommand),2);
            }

        }
        catch (Exception ex){
            // Any exception, including one caused by a null session after onStop, is only logged
            // to Mint as an error event.
            Mint.logEvent("dismissPrintDialog() in PrintDriver_3_Dot_0", MintLogLevel.Error); }
    }

    /**
     * Opens a DatePickerFragment bounded by the given milliseconds, unless one tagged
     * startDatePickerTag is already present.
     */
    public void showDatePicker(long oldestPrintoutDate, long newestPrintoutDate){

        // Create DialogFragment.
        Fragment datePickerDialog = getSupportFragmentManager().findFragmentByTag(startDatePickerTag);
        if (datePickerDialog == null) { DatePickerFragment.newInstance(oldestPrintoutDate, newestPrintoutDate).show(getSupportFragmentManager(), startDatePickerTag); }
    }

    /**
     * Takes the chosen date as decimal millisecond text; null is ignored and non-numeric text
     * makes parseLong throw. Both dialogs are closed and a new print dialog opens with the new
     * selection and the stored status and option.
     */
    public void showPrintDialogForDate(String timeStampInMillis){

        if(timeStampInMillis==null)
            return;

        selectedPrintoutDate = Long.parseLong(timeStampInMillis);
        String pattern = "dd/MM/yyyy";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = simpleDateFormat.format(new Date(selectedPrintoutDate));

        Fragment datePickerDialog = getSupportFragmentManager().findFragmentByTag(startDatePickerTag);

        if (datePickerDialog != null) { ((DatePickerFragment) datePickerDialog).dismiss(); }

        Fragment printDialog = getSupportFragmentManager().findFragmentByTag(printDialogTag);

        if (printDialog != null) { ((PrintSettingsDialog) printDialog).dismiss(); }

        // Shown without the existence check that showPrintDialog makes, since the previous dialog
        // was dismissed just above.
        PrintSettingsDialog.newInstance(printStatus, selectedOption, oldestPrintoutDate, newestPrintoutDate, selectedPrintoutDate).show(getSupportFragmentManager(), printDialogTag);
    }

    public void dismissDatePicker(){

        // Dismiss date picker fragment
        Fragment datePickerDialog = getSupportFragmentManager().findFragmentByTag(startDatePickerTag);
        if (datePickerDialog != null) { ((DatePickerFragment) datePickerDialog).dismiss(); }
    }

    /**
     * At most one response dialog: a new message is dropped while one is still shown, until
     * dismissResponseDialog removes it.
     */
    public void showResponseDialog(String msg){

        // Response dialog fragment for error and response.
        Fragment responseDialog = getSupportFragmentManager().findFragmentByTag(responseDialogTag);

        if (responseDialog == null)
            DtcoMessageDialog.newInstance(msg).show(getSupportFragmentManager(), responseDialogTag);
    }

    public void dismissResponseDialog(){

        // Dismiss response dialog fragment
        Fragment responseDialog = getSupportFragmentManager().findFragmentByTag(responseDialogTag);
        if (responseDialog != null) { ((DtcoMessageDialog) responseDialog).dismiss(); }
    }

    private void refreshOptionList() {
        // The adapter gets the list before it is attached to the ListView.
        optionAdapter.setItems(optionList);
        optionListView.setAdapter(optionAdapter);
    }

    @Override
    public void onConnected(DeviceSession s) {

    }

    @Override
    public void onDisconnected(DeviceSession s) {
        // Marks the link as down both in the shared Home.connectionState and in the stored flag,
        // so the next onStart skips binding.
        Home.connectionState = 0;
        Preferences.putBoolean(PrintDriver_3_Dot_0.this, "is dtco connected", false);
        updateSmartLinkStatus(false);
    }

    private void updateSmartLinkStatus(final boolean online)
    {
        // Posted to the UI thread so session callbacks can call it as well as onCreate; nothing
        // happens while the icon view is absent.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (statusIcon!=null) {
                    if(online) {
                        statusIcon.setImageResource(R.drawable.smartlink_online_small);
                    } else {
                        statusIcon.setImageResource(R.drawable.smartlink_offline_small);
                    }}
            }
        });
    }

    /**
     * Opens the device session as soon as the service is bound, using the credentials decrypted in
     * onStart.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            BtUtils.writeLog("SERVICE BINDING - PrintDriver "+ DtcoUtils.formatCurrentTimestamp(),"binder.txt");
            // The cast works only for the in-process LocalBinder that SmartLinkService returns.
            smartLinkService = ((SmartLinkService.LocalBinder)service).getService();


            if(smartLinkService!=null) {
                try {

                    // Notifying and listener registration follow only a successful open; on
                    // IOException smartLinkClient stays null and later writes are skipped.
                    smartLinkClient = smartLinkService.openSession(deviceAddress,
                            devicePin, true);

                    smartLinkClient.setNotifying(true);
                    smartLinkClient.addListener(PrintDriver_3_Dot_0.this);

                } catch (IOException ex) {
                    BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .."+ DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");

                    Log.getStackTraceString(ex);
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            BtUtils.writeLog("Service Disconnected .."+ DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
            // Dropping both references makes the null tests in the send paths skip writing until
            // the next bind.
            smartLinkClient = null;
            smartLinkService=null;
        }
    };

}
