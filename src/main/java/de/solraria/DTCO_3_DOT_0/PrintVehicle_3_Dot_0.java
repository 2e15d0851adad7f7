/*
 * Lets the user pick a vehicle printout from a list and runs a request and response exchange with
 * a paired device over a session from a bound service. onStart decrypts the stored device address
 * and PIN and binds the service, the connection callback opens a session and registers this
 * activity as its listener, and onStop closes that session again. A menu click or a confirmed
 * print records what to send in commandCode (and pendingCommand) and then sends an empty tagged
 * write. onPacket reads the device's reply on the UI thread and either sends the recorded command,
 * opens the print settings dialog, or shows a status or error dialog. The printout date bounds and
 * the chosen date are kept in fields and survive activity recreation through the saved instance
 * state.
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
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DTCO_3_DOT_0.adapter.PrintVehicleMenuAdapter;
import de.solraria.DTCO_3_DOT_0.Notifier.MessageListener;
import de.solraria.DialogFragments.DatePickerFragment;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.DialogFragments.PrintSettingsDialog;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.model.NameValue;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as the session listener for device packets, the list adapter's click listener and the
 * message listener, so all three kinds of callback land on the fields below.
 */
public class PrintVehicle_3_Dot_0 extends FragmentActivity implements SessionListener,
        PrintVehicleMenuAdapter.PrintVehicleItemListener, MessageListener {

    private PrintVehicleMenuAdapter optionAdapter = null;
    private ArrayList<NameValue> options = null;
    /**
     * Put in front of the per-option code when onPacket builds commandString.
     */
    public String commandPrefix = "";
    private String responsePrefix = "";
    /**
     * Starts as "00" but is replaced in onCreate by the stored "card_slot" preference.
     */
    public String cardSlot = "00";
    /**
     * Raw 8-hex-digit fields cut from a print reply in onPacket. They are turned into milliseconds
     * only for date-based print types.
     */
    private String startDateHex = "";
    private String endDateHex = "";
    /**
     * Epoch milliseconds. They are filled from a print reply, or restored in onCreate, and they
     * bound the date the user may pick in sendPrintCommand.
     */
    private long oldestPrintoutDate = 0;
    private long newestPrintoutDate = 0;
    private long selectedPrintoutDate = 0;
    private String commandString = "";
    private String defaultOption = "01";
    private String responseDialogTag = "ResponseDialogTag";
    private String datePickerDialogTag = "StartDatePickerDialogTag";
    private String printDialogTag = "ShowPrintDialogTag";
    /**
     * 0 means the chosen print type takes no date and 1 means it needs one. It is passed back to
     * PrintSettingsDialog when that dialog is rebuilt after a date is picked.
     */
    private int printStatus;
    private String printOption;
    /**
     * -1 means nothing is waiting. Any other value names the command that onPacket sends when the
     * next matching reply arrives, and 5 means the ready-made pendingCommand.
     */
    private int commandCode = -1;
    /**
     * Filled by sendPrintCommand and sent unchanged when commandCode is 5.
     */
    private String pendingCommand;
    /**
     * Stays null until the service connection opens a session, and is set back to null on
     * disconnect or in onStop. Every send path checks it first.
     */
    public DeviceSession smartLinkClient = null;
    private SharedPreferences prefs;
    private ListView optionList;
    private ImageView smartLinkStatusIcon;
    private SessionData pairingManager;
    private SmartLinkService smartLinkService = null;
    /**
     * Decrypted in onStart. While either value is empty, the service is not bound.
     */
    private String deviceAddress = "";
    private String devicePin = "";


    /**
     * The tag lookup stops a second print dialog from stacking on one that is already showing. Any
     * exception from show is swallowed, so in that case the dialog just does not appear.
     */
    private void showPrintDialog(int status, String option) {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(printDialogTag);
        if (prev == null) {
            PrintSettingsDialog printDialog = PrintSettingsDialog
                    .newInstance(status, option, oldestPrintoutDate, newestPrintoutDate,
                            selectedPrintoutDate);
            try {
                printDialog.show(getSupportFragmentManager(), printDialogTag);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Bridges service binding to the device session: a session is opened only once the service's
     * local binder has been handed over.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            String ts = DtcoUtils.formatCurrentTimestamp();
            BtUtils.writeLog("SERVICE BINDING - PrintVehicle " + ts, "binder.txt");
            smartLinkService = ((SmartLinkService.LocalBinder) service).getService();
            if (smartLinkService != null) {

                // open a client session with the smartlink device
                try {
                    // The session uses the decrypted address and PIN from onStart. The true flag
                    // and notifying mode are passed as the device API expects. If opening throws
                    // IOException, smartLinkClient keeps its previous value and nothing is sent.
                    smartLinkClient = smartLinkService.openSession(deviceAddress, devicePin, true);
                    smartLinkClient.setNotifying(true);
                    // add the serial session listener
                    smartLinkClient.addListener(PrintVehicle_3_Dot_0.this);
                } catch (IOException e) {
                    BtUtils.writeLog(
                            "IO EXception whiel .. Trying to fetch a client .." + DtcoUtils
                                    .formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
                    Log.getStackTraceString(e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(),
                    "Datasend_To_TisWeb.txt");
            // Nulling both references makes every send path skip its write until the service is
            // bound again.
            smartLinkClient = null;
            smartLinkService = null;
        }
    };

    /**
     * Builds the four menu rows with keys "1" to "4" and localised labels. It only appends, so it
     * relies on options being a fresh list, as onCreate provides.
     */
    private void populateOptions(Bundle savedInstanceState) {

        NameValue day = new NameValue();
        day.setKey(String.valueOf(1));
        day.setValue(getString(R.string.day));
        options.add(day);

        NameValue events = new NameValue();
        events.setKey(String.valueOf(2));
        events.setValue(getString(R.string.events));
        options.add(events);

        NameValue tData = new NameValue();
        tData.setKey(String.valueOf(3));
        tData.setValue(getString(R.string.TechnicalData));
        options.add(tData);

        NameValue vDiagram = new NameValue();
        vDiagram.setKey(String.valueOf(4));
        vDiagram.setValue(getString(R.string.V_Diagram));
        options.add(vDiagram);

    }

    /**
     * Posts the icon change to the UI thread, so session callbacks running on other threads can
     * call it. Nothing happens if the icon view has not been found yet.
     */
    private void updateSmartLinkIcon(final boolean isConnected) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // check for the icon

                if (smartLinkStatusIcon != null) {
                    if (isConnected) {
                        smartLinkStatusIcon.setImageResource(R.drawable.smartlink_online_small);
                    } else {
                        smartLinkStatusIcon.setImageResource(R.drawable.smartlink_offline_small);
                    }
                }
            }
        });

    }

    /**
     * onCreate passes 8, which is View.GONE, to hide this layout.
     */
    private void setLayoutVisible(int state) {

        View mLayoutLayout = findViewById(R.id.lenierlayout);
        mLayoutLayout.setVisibility(state);
    }

    private void showToast(String message) {
        android.widget.Toast
                .makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Hands the current options to the adapter and reattaches it, so the list shows any rows added
     * since.
     */
    private void refreshOptionList() {

        optionAdapter.setItems(options);
        optionList.setAdapter(optionAdapter);
    }

    @Override
    public void onConnectionLost(DeviceSession session) {

    }

    @Override
    public void onStatus(DeviceSession session, int status) {

    }

    @Override
    public void onError(DeviceSession session, SmartLinkError error) {
    }

    /**
     * Removes the first 10 and the last 2 hex characters of the packet, keeping its payload. For a
     * 20-character packet, responseData is characters 10 to 17, 8 characters, and subCode is its
     * first two. Packets shorter than 14 hex characters would throw here.
     */
    @Override
    public void onPacket(DeviceSession sess, Packet packet) {
        String packetHex = packet.toHexString();
        final String responseData = packetHex.substring(10, packetHex.length() - 2);
        final String subCode = responseData.substring(0, 2);

        // The reply is handled on the UI thread because the branches below show dialogs and
        // toasts.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (responseData.equalsIgnoreCase("") && smartLinkClient != null) {
                    // Replays the shared buffer with the shared write count held in SharedState.
                    smartLinkClient.sendTagged(smartLinkClient.write(SharedState.buffer),
                            SharedState.writeCount);

                } else {
                    if (!responseData.equalsIgnoreCase("")) {
                        if (responseData.contains("")) {
                            // A reply of at least 42 characters carries a 36-character identifier
                            // at positions 6 to 41. A shorter reply gives an empty identifier,
                            // which is then compared against the stored session key.
                            String driver1Card = responseData.length() >= 42 ? responseData.substring(6, 42) : "";
                            // The identifier is stored in the shared SessionData before being
                            // compared with its session key. When they match, the exchange
                            // continues; otherwise the user is told the card is not paired, and
                            // closing that dialog ends the screen.
                            pairingManager.setVehicleSerial(driver1Card);
                            String card1 = pairingManager.getSessionKey();
                            if (driver1Card.equalsIgnoreCase(card1) && smartLinkClient != null) {
                                smartLinkClient.sendTagged(
                                        smartLinkClient.write(BtUtils.hexToBytes("")), 2);
                            } else {
                                showConfirmDialog(PrintVehicle_3_Dot_0.this, getResources().getString(
                                        R.string.card_not_paired));
                            }
                        } else if (responseData.contains("")) {
                            // Status replies are handed to HmiCommandSender together with the
                            // session and this activity.
                            HmiCommandSender.handleSessionStatus(smartLinkClient, responseData,
                                    PrintVehicle_3_Dot_0.this);
                        } else if (responseData.contains("") && smartLinkClient != null) {
                            smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
                        } else if (responseData.contains("") && commandCode != -1) {

                            // The reply that follows the empty write sent by onItemClick or
                            // sendPrintCommand lands here. The recorded commandCode picks the
                            // suffix: 0 gives "07", 1 gives "08", 2 gives "09". With prefix "AB"
                            // and code 1 the command is "AB08". That command is sent with a
                            // checksum derived together with this reply.
                            if (commandCode == 0) {

                                if (cardSlot.equals("00")) {
                                    commandString = commandPrefix + "07";
                                } else {
                                    commandString = commandPrefix + "07";
                                }

                                HmiCommandSender.sendWithChecksum(PrintVehicle_3_Dot_0.this,
                                        commandString, responseData);
                            } else if (commandCode == 1) {

                                if (cardSlot.equals("00")) {
                                    commandString = commandPrefix + "08";
                                } else {
                                    commandString = commandPrefix + "08";
                                }
                                HmiCommandSender.sendWithChecksum(PrintVehicle_3_Dot_0.this,
                                        commandString, responseData);
                            } else if (commandCode == 2) {
                                commandString = commandPrefix + "09";
                                HmiCommandSender.sendWithChecksum(PrintVehicle_3_Dot_0.this,
                                        commandString, responseData);

                            } else if (commandCode == 3) {
                                commandString = commandPrefix + "";
                                HmiCommandSender.sendWithChecksum(PrintVehicle_3_Dot_0.this,
                                        commandString, responseData);
                            } else if (commandCode == 5) {
                                // Code 5 sends the command sendPrintCommand already assembled,
                                // without adding commandPrefix.
                                HmiCommandSender.sendWithChecksum(PrintVehicle_3_Dot_0.this,
                                        pendingCommand, responseData);
                            }

                            // Clearing the code ensures that one reply triggers at most one
                            // command. Later replies of the same kind are ignored until a new
                            // click sets it again.
                            commandCode = -1;

                        } else if (responseData.contains("")) {
                            // The print type is at characters 10 to 11. The start and end times
                            // are 8 hex digits each, at 12 to 19 and 20 to 27.
                            String printType = responseData.substring(10, 12);
                            startDateHex = responseData.substring(12, 20);
                            endDateHex = responseData.substring(20, 28);

                            // These four types take no date, so the dialog opens in status 0 and
                            // the date fields stay as they were.
                            if (printType
                                    .equalsIgnoreCase(
                                            "03")
                                    || printType.equalsIgnoreCase("04") ||
                                    printType
                                            .equalsIgnoreCase("08") || printType
                                    .equalsIgnoreCase("09")) {
                                printStatus = 0;
                                printOption = responsePrefix + printType;
                                showPrintDialog(0, responsePrefix + printType);
                            } else {
                                // Hex seconds are turned into milliseconds: "00000E10" is 3600
                                // seconds, giving 3,600,000 ms. The selection starts at the newest
                                // date, so it is in range unless the user changes it.
                                newestPrintoutDate = Long.parseLong(endDateHex, 16) * 1000;
                                oldestPrintoutDate = Long.parseLong(startDateHex, 16) * 1000;
                                selectedPrintoutDate = newestPrintoutDate;
                                printStatus = 1;

                                printOption = responsePrefix + printType;
                                showPrintDialog(1, responsePrefix + printType);
                            }
                        } else if (responseData.contains("")) {
                            Toast.makeText(PrintVehicle_3_Dot_0.this,
                                    getResources().getString(R.string.hmi_print_started),
                                    Toast.LENGTH_LONG).show();
                        } else if (responseData.contains("")) {
                            // The code at characters 8 to 9 picks the message. Only 61, 63, 78 and
                            // FF have strings; any other code shows nothing.
                            String periodCode = responseData.substring(8, 10);
                            if (periodCode.equals("61")) {
                                showResponseDialog(getResources().getString(R.string.hmi_print_period_61));
                            } else if (periodCode.equals("63")) {
                                showResponseDialog(getResources().getString(R.string.hmi_print_period_63));
                            } else if (periodCode.equals("78")) {
                                showResponseDialog(getResources().getString(R.string.hmi_print_period_78));
                            } else if (periodCode.equals("FF")) {
                                showResponseDialog(getResources().getString(R.string.hmi_print_period_FF));
                            }
                        } else if (responseData.contains("")) {
                            showResponseDialog(getResources().getString(R.string.hmi_print_error_22));
                        } else {
                            // Fallback for any other reply. Replies with sub-code 71, or shorter
                            // than 6 characters, are ignored quietly.
                            if (subCode.equals("71")) {
                                return;
                            }
                            if (responseData.length() < 6) {
                                return;
                            }

                            // The error code is at characters 4 to 5. Codes 22, 21, 31, 92 and 93
                            // map to a string. Code 78 and any unknown code are dropped without a
                            // dialog.
                            String error = responseData.substring(4, 6);
                            String errorMessage = "";
                            if (error.equals("22")) {
                                errorMessage = getResources().getString(R.string.hmi_print_error_22);
                            } else if (error.equals("21")) {
                                errorMessage = getResources().getString(R.string.hmi_print_error_21);
                            } else if (error.equals("78")) {
                                return;
                            } else if (error.equals("31")) {
                                errorMessage = getResources().getString(R.string.hmi_print_error_31);
                            } else if (error.equals("92")) {
                                errorMessage = getResources().getString(R.string.hmi_print_error_92);
                            } else if (error.equals("93")) {
                                errorMessage = getResources().getString(R.string.hmi_print_error_93);
                            } else {
                                return;
                            }

                            showResponseDialog(errorMessage);

                        }
                    }
                    // no card present
                    else {
                        // An empty payload with no session open also ends here, and this dialog's
                        // button finishes the activity.
                        showConfirmDialog(PrintVehicle_3_Dot_0.this, getResources().getString(
                                R.string.card_not_present));
                    }
                }
            }
        });

    }

    @Override
    public void onMessage(String message) {
        if (smartLinkClient != null) {
            smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes(message)), 2);
        }

    }

    /**
     * Called with the user's choice from the print dialog. It closes that dialog first, so the
     * dialog is gone even when a date check below returns early.
     */
    public void sendPrintCommand(int printOption, String cardSlot, String printType) {
        String command = "";

        Fragment prev = getSupportFragmentManager().findFragmentByTag(printDialogTag);
        if (prev != null) {
            PrintSettingsDialog dtcoMessagedialog = (PrintSettingsDialog) prev;
            dtcoMessagedialog.dismiss();
        }

        if (printOption == 0) {
            // Date-free types send just slot and type, for example "01" + "02" gives "0102".
            command = cardSlot + printType;
        } else {
            long currentSelectedDate = selectedPrintoutDate;
            // The chosen date must lie within the range the device reported, both ends included.
            // Otherwise a toast is shown and nothing is sent.
            if (currentSelectedDate < oldestPrintoutDate) {
                showToast(getResources().getString(R.string.selected_date_wrong));
                return;
            } else if ((currentSelectedDate > newestPrintoutDate)) {
                showToast(getResources().getString(R.string.selected_date_wrong));
                return;
            } else {
                // Milliseconds go back to seconds as lowercase hex with no padding: 3,600,000 ms
                // becomes 3600, which is "e10". With slot "01" and type "02" that gives "0102e10".
                String hexDateString = Long
                        .toHexString((long) (currentSelectedDate / 1000));
                command = cardSlot + printType + hexDateString;
            }
        }
        // The command is not sent directly. It is stored with code 5, and the empty write below
        // prompts a reply that onPacket answers by sending pendingCommand.
        pendingCommand = command;
        commandCode = 5;
        if (smartLinkClient != null) {
            smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
        }
    }

    @Override
    public void onItemClick(int itemId) {
        commandCode = itemId;
        if (smartLinkClient != null) {
            smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
        }
    }

    /**
     * Shows the picker only if none is open under the same tag and the activity is not finishing,
     * which avoids a duplicate picker or showing one on a closing screen.
     */
    public void showDatePicker(long minDate, long maxDate) {

        DatePickerFragment prev = (DatePickerFragment) getSupportFragmentManager()
                .findFragmentByTag(datePickerDialogTag);
        if (prev == null) {
            DatePickerFragment datePickerfragment = DatePickerFragment
                    .newInstance(minDate, maxDate);
            if (!this.isFinishing()) {
                datePickerfragment.show(getSupportFragmentManager(), datePickerDialogTag);
            }

        }

    }

    /**
     * Uses a plain Dialog with a custom layout. Its single button both closes the dialog and
     * finishes the activity, so every caller's message ends this screen. Exceptions from show are
     * swallowed.
     */
    public void showConfirmDialog(final Context context, String display_Message) {
        final Dialog dialog123 = new Dialog(context);
        dialog123.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog123.setContentView(R.layout.confirm_hmi_dialog);
        Button buton_cancel = (Button) dialog123.findViewById(R.id.buton_cancel);
        TextView message = (TextView) dialog123.findViewById(R.id.message);
        message.setText(display_Message);
        buton_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog123.dismiss();
                finish();
            }
        });
        try {
            dialog123.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisconnected(DeviceSession session) {
        updateSmartLinkIcon(false);
    }

    /**
     * Expects epoch milliseconds as a decimal string. A null value leaves everything unchanged,
     * and a non-numeric value would throw from parseLong.
     */
    public void onDateSelected(String dateLong) {
        if (dateLong != null) {
            selectedPrintoutDate = Long.parseLong(dateLong);
            SimpleDateFormat sdf123 = new SimpleDateFormat("dd/MM/yyyy");
            sdf123.setTimeZone(TimeZone.getTimeZone("UTC"));
            String selectedDate = sdf123
                    .format(new Date(selectedPrintoutDate));

            // Show Print Dialog again

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag(datePickerDialogTag);
            if (prev != null) {
                DatePickerFragment dtcoMessagedialog = (DatePickerFragment) prev;
                dtcoMessagedialog.dismiss();
            }

            Fragment pre = getSupportFragmentManager().findFragmentByTag(printDialogTag);
            if (pre != null) {
                PrintSettingsDialog dtcoMessagedialog = (PrintSettingsDialog) pre;
                dtcoMessagedialog.dismiss();
            }
            // The print dialog is rebuilt rather than updated, so it gets the new selected date
            // together with the saved status, option and bounds.
            PrintSettingsDialog printSettingsDialog = PrintSettingsDialog
                    .newInstance(printStatus, printOption, oldestPrintoutDate, newestPrintoutDate,
                            selectedPrintoutDate);
            printSettingsDialog.show(ft, printDialogTag);
        }
    }

    @Override
    public void onClosed(DeviceSession session) {
        // Clears the shared connection state and the "is dtco connected" flag. Other screens read
        // these, and onCreate here reads the same flag to choose the icon.
        Home.connectionState = 0;
        Preferences.putBoolean(PrintVehicle_3_Dot_0.this, "is dtco connected", false);
        updateSmartLinkIcon(false);
    }

    public void showResponseDialog(String message) {
        // Only one response dialog is shown at a time. While one is open, later messages are
        // dropped rather than queued.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(responseDialogTag);
        if (prev == null) {
            DtcoMessageDialog messageDialog = DtcoMessageDialog.newInstance(message);
            messageDialog.show(getSupportFragmentManager(), responseDialogTag);
        }
    }

    @Override
    public void onConnected(DeviceSession session) {
        DeviceSession client = smartLinkClient;

    }

    /**
     * Dismisses the date picker if one is showing under its tag, and otherwise does nothing.
     */
    public void dismissDatePicker() {
        Fragment prev = getSupportFragmentManager()
                .findFragmentByTag(datePickerDialogTag);
        if (prev != null) {
            DatePickerFragment dtcoMessagedialog = (DatePickerFragment) prev;
            dtcoMessagedialog.dismiss();
        }

    }

    /**
     * Dismisses the response dialog if one is showing, which lets showResponseDialog show the next
     * message.
     */
    public void dismissResponseDialog() {
        Fragment prev = getSupportFragmentManager()
                .findFragmentByTag(responseDialogTag);
        if (prev != null) {
            DtcoMessageDialog dtcoMessagedialog = (DtcoMessageDialog) prev;
            dtcoMessagedialog.dismiss();
        }
    }

    /**
     * Reapplies the system language when a view bound to this handler is clicked.
     */
    public void onClick(View v) {

        DtcoUtils.applySystemLanguage(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title has to be requested before setContentView. Its layout is set further
        // down, only if the request succeeded.
        final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        DtcoUtils.applySystemLanguage(this);
        setContentView(R.layout.print_vehicle_list);
        // Uses the shared SessionData instance, so the identifier stored in onPacket is visible to
        // other users of that instance.
        this.pairingManager = SessionData.getInstance();
        this.optionAdapter = new PrintVehicleMenuAdapter(this, this);
        final TextView printVehicleHead = (TextView) findViewById(R.id.printveh_head);
        optionList = (ListView) findViewById(R.id.printveh_command_list);
        // The list must exist before populateOptions appends the menu rows.
        options = new ArrayList<>();

        Button backBtn;
        backBtn = (Button) findViewById(
                R.id.back_Button_printveh);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // prepare the options
        populateOptions(savedInstanceState);
        refreshOptionList();
        printVehicleHead
                .setText(getResources().getString(R.string.printvehicle));
        // Replaces the "00" default with the stored slot before any command can be built.
        cardSlot = Preferences.getString2(this, "card_slot");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (customTitleSupported) {
            getWindow()
                    .setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
        }
        Button edit = (Button) findViewById(R.id.edit_button_custom);
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PrintVehicle_3_Dot_0.this.openOptionsMenu();
            }
        });
        ImageView back = (ImageView) findViewById(R.id.back_button_custom);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        smartLinkStatusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        final TextView headTextFormMainPage = (TextView) findViewById(R.id.head_custom);
        headTextFormMainPage.setText(getResources().getString(R.string.printvehicle));
        headTextFormMainPage.setSelected(true);
        smartLinkStatusIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showToast(getResources().getString(R.string.lastupdatedon) + "  "
                        + prefs.getString("connectionestablished", ""));
            }
        });

        // The icon starts from the stored flag. Session callbacks only switch it to offline.
        boolean isDTCOConnected = Preferences
                .getBoolean2(PrintVehicle_3_Dot_0.this, "is dtco connected");
        updateSmartLinkIcon(isDTCOConnected);

        setLayoutVisible(8);
        // Restores the values written in onSaveInstanceState under matching keys, so a rebuilt
        // print dialog keeps the same range and choice.
        if (savedInstanceState != null) {
            oldestPrintoutDate = savedInstanceState.getLong("oldestPrintoutDateLong");
            newestPrintoutDate = savedInstanceState.getLong("newestPrintoutDateLong");
            selectedPrintoutDate = savedInstanceState.getLong("selectedPrintoutDateLong");
            printStatus = savedInstanceState.getInt("status");
            printOption = savedInstanceState.getString("option");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("oldestPrintoutDateLong", oldestPrintoutDate);
        outState.putLong("newestPrintoutDateLong", newestPrintoutDate);
        outState.putLong("selectedPrintoutDateLong", selectedPrintoutDate);
        outState.putInt("status", printStatus);
        outState.putString("option", printOption);
    }

    /**
     * The stored address and PIN are decrypted with the device id as key. If decryption fails, the
     * fields keep their earlier values, which start empty.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            deviceAddress = AesCipher
                    .decrypt(DtcoUtils.getDeviceId(this),
                            Preferences.getString2(this, "device address"));
            devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(this),
                    Preferences.getString2(this, "pin"));
            // unbindService throws IllegalArgumentException when no binding is registered, and
            // that is caught here. It comes after both assignments, so the decrypted values are
            // already kept.
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        // Binding with BIND_AUTO_CREATE starts the service if needed. The session itself is opened
        // later, in onServiceConnected.
        if (!deviceAddress.equals("") && !devicePin.equals("")) {
            Intent sLinkIntent = new Intent(this, SmartLinkService.class);
            bindService(sLinkIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    protected void onStop() {
        // Unbinding first and then closing the session means no later packet is sent to this
        // stopped screen. Any unbind failure is swallowed.
        super.onStop();
        try {
            String time = BtUtils.getTimestamp();
            BtUtils.writeLog("UNBINDING SERVICE - PrintVehicle_3_Dot_0 -> " + "disconnectSL" + "  -" + time,
                    "binder.txt");
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
        if (smartLinkClient != null) {
            // Closing alone detaches the session: removeListener would call onClosed, which marks the
            // link down for every screen.
            smartLinkClient.close();
            // Dropping both references makes any late click or message skip its send until onStart
            // binds again.
            smartLinkClient = null;
            smartLinkService = null;
        }
    }

}
