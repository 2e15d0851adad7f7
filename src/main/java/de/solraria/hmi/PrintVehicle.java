/*
 * Screen for requesting printouts from a device over a SmartLinkService session. onStart decrypts
 * the stored address and PIN and binds the service; once it is bound, a session is opened with
 * this activity as listener, and onStop tears both down. Incoming packets reach onPacket, which
 * strips framing and then, on the UI thread, either resends a buffer, opens the print settings
 * dialog with the date range the device reported, or shows a message dialog for status and error
 * codes. sendPrintCommand builds and sends the print request from the chosen option and date, and
 * setSelectedDate updates that date and reopens the settings dialog. The oldest, newest and
 * selected dates, status and option are shared by these paths and are saved and restored across
 * recreation.
 */
package de.solraria.hmi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.state.SharedState;
import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import de.solraria.DialogFragments.DatePickerFragment;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.DialogFragments.PrintSettingsDialog;
import de.solraria.adapter.PrintVehicleAdapter;
import de.solraria.crypto.AesCipher;
import de.solraria.model.NameValue;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.LocationTracker;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PrintVehicle extends FragmentActivity implements SessionListener {
    private ImageView backButton;
    private Button editButton;
    private TextView customHeadText;
    private ImageView smartLinkStatusIcon;
    private Button printBackButton;
    private PrintVehicleAdapter commandAdapter = null;
    private ListView commandList;
    private TextView headText;
    private ArrayList<NameValue> commandItems = null;
    /**
     * Hex command prefixes. printStartedCode followed by the two-character card code from a range
     * response forms the option handed to the print settings dialog.
     */
    public String periodRequestCode = "3101F01001";
    public String printStartedCode = "3101F01002";
    /**
     * Replaced in onCreate with the stored "card_slot" preference.
     */
    public String cardSlot = "00";
    private String oldestDateHex = "";
    private String newestDateHex = "";
    private String selectedDateText = "";
    /**
     * Epoch milliseconds. They are set from a range response (device seconds times 1000) and from
     * setSelectedDate. sendPrintCommand sends a dated request only when selected lies between
     * oldest and newest inclusive.
     */
    private long oldestPrintoutDateMillis = 0;
    private long newestPrintoutDateMillis = 0;
    private long selectedPrintoutDateMillis = 0;
    /**
     * status is 0 or 1 as set in onPacket; option is printStartedCode plus the card code. Both
     * survive recreation through onSaveInstanceState.
     */
    private int status;
    private String option;
    private String day = "";
    private String defaultStatusCode = "01";
    /**
     * Fragment tags are used to look up an existing dialog, so each kind of dialog is shown at
     * most once at a time.
     */
    private String responseDialogTag = "ResponseDialogTag";
    private String startDatePickerDialogTag = "StartDatePickerDialogTag";
    private String showPrintDialogTag = "ShowPrintDialogTag";
    /**
     * Set when the service connects and cleared in onStop and onServiceDisconnected. Every send
     * checks it for null, so sends made while no session exists are skipped without notice.
     */
    public DeviceSession smartLinkClient = null;
    private SmartLinkService smartLinkService = null;
    private SharedPreferences prefs;
    private de.solraria.util.LocationTracker activityHelper;
    /**
     * Filled by decryption in onStart. When decryption fails they keep their earlier values, which
     * are empty on first start, and the service is then not bound.
     */
    private String deviceAddress = "";
    private String devicePin = "";
    /**
     * Records whether onStart called bindService, so that onStop unbinds only in that case.
     */
    private boolean serviceBound = false;

    /**
     * Builds the list of four print commands. It wires both back buttons to finish, the edit
     * button to the options menu and the status icon to a toast with the last connection time. It
     * then sets the icon from the stored connected flag and, if state was saved, restores the date
     * range, status and option.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView. The returned flag later decides
        // whether the custom title layout is applied.
        final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        DtcoUtils.applySystemLanguage(this);
        setContentView(R.layout.print_vehicle_list);
        commandAdapter = new PrintVehicleAdapter(this);
        headText = (TextView) findViewById(R.id.printveh_head);
        commandList = (ListView) findViewById(R.id.printveh_command_list);
        commandItems = new ArrayList<NameValue>();
        printBackButton = (Button) findViewById(R.id.back_Button_printveh);
        printBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        activityHelper = LocationTracker.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        populateCommands(savedInstanceState);
        refreshCommandList();
        headText.setText(getResources().getString(R.string.printvehicle));
        cardSlot = Preferences.getString2(this, "card_slot");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (customTitleSupported) {

            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
        }

        editButton = (Button) findViewById(R.id.edit_button_custom);
        editButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                openOptionsMenu();
            }
        });

        backButton = (ImageView) findViewById(R.id.back_button_custom);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }
        });

        smartLinkStatusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        customHeadText = (TextView) findViewById(R.id.head_custom);
        customHeadText.setText(getResources().getString(
                R.string.printvehicle));

        customHeadText.setSelected(true);
        smartLinkStatusIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showToast(getResources().getString(R.string.lastupdatedon)
                        + "  "
                        + prefs.getString("connectionestablished", ""));

            }
        });

        // The icon shows the last stored connection flag, not a live check of the session.
        boolean isSmartlinkConnected = Preferences.getBoolean2(this, "is dtco connected");

        updateSmartLinkIcon(isSmartlinkConnected);

        setLenierLayoutVisibility(View.GONE);
        // These keys match those written in onSaveInstanceState. On a fresh start the fields keep
        // their defaults: zero dates, status 0 and option null.
        if (savedInstanceState != null) {
            oldestPrintoutDateMillis = savedInstanceState.getLong("oldestPrintoutDateLong");
            newestPrintoutDateMillis = savedInstanceState.getLong("newestPrintoutDateLong");
            selectedPrintoutDateMillis = savedInstanceState.getLong("selectedPrintoutDateLong");
            status = savedInstanceState.getInt("status");
            option = savedInstanceState.getString("option");
        }
    }

    /**
     * Shows or hides the view with id lenierlayout; onCreate hides it.
     */
    public void setLenierLayoutVisibility(int visibility) {

        View layout = findViewById(R.id.lenierlayout);

        layout.setVisibility(visibility);

    }

    /**
     * The session is opened only after binding completes, using the address and PIN decrypted in
     * onStart. Registering the listener is what routes packets into onPacket.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BtUtils.writeLog("SERVICE BINDING - PrintVehicle " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
            // The cast works only for a binder of SmartLinkService.LocalBinder; any other binder
            // type throws ClassCastException.
            smartLinkService = ((SmartLinkService.LocalBinder) service).getService();
            if (smartLinkService != null) {
                try {
                    // If any of these three calls throws IOException, the later ones are skipped.
                    // A failure in openSession leaves smartLinkClient unchanged, and without
                    // addListener no packets reach onPacket.
                    smartLinkClient = smartLinkService.openSession(deviceAddress, devicePin, true);
                    smartLinkClient.setNotifying(true);
                    smartLinkClient.addListener(PrintVehicle.this);
                } catch (IOException e) {
                    BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
                    Log.getStackTraceString(e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
            // Clearing both references makes every send path skip sending until the service
            // connects again.
            smartLinkClient = null;
            smartLinkService = null;
        }
    };

    public void onClick(View v) {
        DtcoUtils.applySystemLanguage(this);
    }

    /**
     * The image change is posted with runOnUiThread, so session callbacks may call this from any
     * thread. The null check covers a call made before the icon is looked up in onCreate.
     */
    private void updateSmartLinkIcon(final boolean isConnected) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(smartLinkStatusIcon != null) {
                    if(true == isConnected) {
                        smartLinkStatusIcon.setImageResource(R.drawable.smartlink_online_small);
                    } else {
                        smartLinkStatusIcon.setImageResource(R.drawable.smartlink_offline_small);
                    }
                }
            }
        });
    }

    /**
     * Opens the settings dialog with the current date range and selected date unless one with the
     * same tag is already showing. The transaction is committed only by show.
     */
    private void showPrintDialog(int status, String option) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(showPrintDialogTag);
        if (fragment == null) {
            PrintSettingsDialog printSettingsDialog = PrintSettingsDialog.newInstance(status, option, oldestPrintoutDateMillis, newestPrintoutDateMillis, selectedPrintoutDateMillis);
            printSettingsDialog.show(fragmentTransaction, showPrintDialogTag);
        }
    }

    /**
     * Adds four entries keyed "1" to "4" with localized labels, in display order.
     */
    private void populateCommands(Bundle savedInstanceState) {

        NameValue nameValue = new NameValue();
        nameValue.setKey(String.valueOf(1));
        nameValue.setValue(getString(R.string.day));
        commandItems.add(nameValue);

        nameValue = new NameValue();
        nameValue.setKey(String.valueOf(2));
        nameValue.setValue(getString(R.string.events));
        commandItems.add(nameValue);

        nameValue = new NameValue();
        nameValue.setKey(String.valueOf(3));
        nameValue.setValue(getString(R.string.TechnicalData));
        commandItems.add(nameValue);

        nameValue = new NameValue();
        nameValue.setKey(String.valueOf(4));
        nameValue.setValue(getString(R.string.V_Diagram));
        commandItems.add(nameValue);
    }

    /**
     * Setting the adapter after setItems makes the list display the four commands.
     */
    private void refreshCommandList() {
        commandAdapter.setItems(commandItems);
        commandList.setAdapter(commandAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the five values that onCreate reads back; the keys must stay in step with onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("oldestPrintoutDateLong", oldestPrintoutDateMillis);
        outState.putLong("newestPrintoutDateLong", newestPrintoutDateMillis);
        outState.putLong("selectedPrintoutDateLong", selectedPrintoutDateMillis);
        outState.putInt("status", status);
        outState.putString("option", option);
    }

    /**
     * First closes any open settings dialog. Position 0 sends optionSelected followed by
     * signedString unchanged. Any other position also requires the selected date to lie within the
     * stored range and appends that date; an out-of-range date shows a toast and sends nothing.
     * Both sends are tagged 2 and need a live session.
     */
    public void sendPrintCommand(int selectedRadioButtonPosition, String optionSelected, String signedString) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(showPrintDialogTag);
        if(fragment != null) {
            PrintSettingsDialog dialog = (PrintSettingsDialog) fragment;
            dialog.dismiss();
        }
        String command = "";
        if (selectedRadioButtonPosition == 0) {
            command = optionSelected + signedString;
            if(smartLinkClient != null) {
                byte[] commandBytes = BtUtils.hexToBytes(command);
                smartLinkClient.sendTagged(smartLinkClient.write(commandBytes), 2);
            }
        } else {
            if(selectedPrintoutDateMillis >= oldestPrintoutDateMillis && selectedPrintoutDateMillis <= newestPrintoutDateMillis) {
                command = optionSelected + signedString;
                // Long.toHexString gives lower-case digits without leading zeros, for example
                // 3,600,000 ms becomes 3600 seconds and the suffix "e10".
                command = command + Long.toHexString(selectedPrintoutDateMillis / 1000);

                if(smartLinkClient != null) {
                    byte[] commandBytes = BtUtils.hexToBytes(command);
                    smartLinkClient.sendTagged(smartLinkClient.write(commandBytes), 2);
                }
            } else {
                showToast(getResources().getString(
                        R.string.selected_date_wrong));
            }
        }
    }

    /**
     * Shows a date picker bounded by the given range, unless one is already showing or the
     * activity is finishing.
     */
    public void showDatePicker(long oldestPrintoutDateMillis, long newestPrintoutDateMillis) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        DatePickerFragment fragment = (DatePickerFragment) fragmentManager.findFragmentByTag(startDatePickerDialogTag);
        if (fragment == null) {
            fragment = DatePickerFragment.newInstance(oldestPrintoutDateMillis, newestPrintoutDateMillis);
            if (!isFinishing()) {
                fragment.show(fragmentManager.beginTransaction(), startDatePickerDialogTag);
            }
        }
    }

    /**
     * A null argument does nothing. Otherwise the text is parsed as epoch milliseconds
     * (non-numeric text throws NumberFormatException) and formatted as dd/MM/yyyy in UTC, for
     * example "86400000" gives "02/01/1970". The picker and any open settings dialog are closed,
     * and a fresh settings dialog opens with the new date.
     */
    public void setSelectedDate(String timeInMillisInString) {
        if (timeInMillisInString != null) {
            selectedPrintoutDateMillis = Long.parseLong(timeInMillisInString);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            selectedDateText = dateFormat.format(new Date(selectedPrintoutDateMillis));

            FragmentManager fragmentManager = this.getSupportFragmentManager();
            // This transaction is begun before the dismissals and is committed by show on the last
            // line.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag(startDatePickerDialogTag);
            if (fragment != null) {
                DatePickerFragment dialog = (DatePickerFragment) fragment;
                dialog.dismiss();
            }

            FragmentManager fragmentManagerDialog = this.getSupportFragmentManager();
            Fragment fragmentDialog = fragmentManagerDialog.findFragmentByTag(showPrintDialogTag);
            if(fragmentDialog != null) {
                PrintSettingsDialog dialog = (PrintSettingsDialog) fragmentDialog;
                dialog.dismiss();
            }

            PrintSettingsDialog printSettingsDialog = PrintSettingsDialog.newInstance(status, option, oldestPrintoutDateMillis, newestPrintoutDateMillis, selectedPrintoutDateMillis);
            printSettingsDialog.show(fragmentTransaction, showPrintDialogTag);
        }
    }

    /**
     * Decrypts address and PIN using a key taken from the device id. It binds only when both are
     * non-empty; the session itself is opened later in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
            devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
        } catch(Exception e) {
            // The exception is not rethrown, so both fields keep what they held before.
            Log.getStackTraceString(e);
        }
        if(!deviceAddress.equals("") && !devicePin.equals("")) {
            Intent serviceIntent = new Intent(this, SmartLinkService.class);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        BtUtils.writeLog("UNBINDING SERVICE - PrintVehicle ", "binder.txt");
        // only unbind when onStart actually bound the service
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // The session is left and closed, and dropping the references makes later send attempts
        // no-ops until the next onStart binds again.
        if(smartLinkClient != null) {
            smartLinkClient.removeListener(this);
            smartLinkClient.close();
            smartLinkClient = null;
            smartLinkService = null;
        }
    }

    /**
     * Only the icon switches to offline here; the session references stay until onStop.
     */
    @Override
    public void onClosed(DeviceSession session) {
        updateSmartLinkIcon(false);
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(DeviceSession session) {
    }

    @Override
    public void onPacket(DeviceSession session, Packet message) {
        String packetHex = message.toHexString();
        // Drops the first 10 and last 2 hex characters, so a 40-character packet yields characters
        // 10 to 37, 28 in all. A packet shorter than 12 characters makes substring throw
        // StringIndexOutOfBoundsException.
        final String responseHex = packetHex.substring(10, packetHex.length()-2);
        // The first two characters decide further down whether an unmatched response is ignored.
        final String slave = responseHex.substring(0, 2);
        // The runnable reads the local copy of responseHex, so it sees the value at posting time.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // An exact "7E" response, in any letter case, resends SharedState.buffer tagged
                // with SharedState.writeCount.
                if(responseHex.equalsIgnoreCase("7E")) {
                    if(smartLinkClient != null) {
                        smartLinkClient.sendTagged(smartLinkClient.write(SharedState.buffer), SharedState.writeCount);
                    }
                } else if(responseHex.contains("7101F01001")) {
                    // Offsets count from the start of the response. Characters 10 to 11 are the
                    // card code, 12 to 19 the oldest and 20 to 27 the newest date as eight hex
                    // digits of seconds. The response must be at least 28 characters long; for
                    // example "00015180" is 86400 seconds, or 86,400,000 ms.
                    String cardInserted = responseHex.substring(10, 12);
                    oldestDateHex = responseHex.substring(12, 20);
                    newestDateHex = responseHex.substring(20, 28);
                    // Card codes 03, 04, 08 and 09 set status 0 and leave the stored dates
                    // untouched. Any other code stores the range, preselects the newest date and
                    // sets status 1.
                    if(cardInserted.equalsIgnoreCase("03") || cardInserted.equalsIgnoreCase("04") || cardInserted.equalsIgnoreCase("08") || cardInserted.equalsIgnoreCase("09")) {
                        status = 0;
                        option = printStartedCode + cardInserted;
                    } else {
                        newestPrintoutDateMillis = Long.parseLong(newestDateHex, 16) * 1000;
                        oldestPrintoutDateMillis = Long.parseLong(oldestDateHex, 16) * 1000;
                        selectedPrintoutDateMillis = newestPrintoutDateMillis;
                        status = 1;
                        option = printStartedCode + cardInserted;
                    }
                    // The option passed here equals the option field set just above.
                    showPrintDialog(status, printStartedCode + cardInserted);
                } else if(responseHex.contains("7101F01002")) {
                    showResponseDialog(getResources().getString(R.string.hmi_print_started));
                } else if(responseHex.contains("7103F010")) {
                    // Characters 8 to 9 select one of four messages; any other value shows
                    // nothing.
                    if (responseHex.substring(8, 10).equals("61")) {
                        showResponseDialog(getResources().getString(R.string.hmi_print_period_61));
                    } else if (responseHex.substring(8, 10).equals("63")) {
                        showResponseDialog(getResources().getString(R.string.hmi_print_period_63));
                    } else if (responseHex.substring(8, 10).equals("78")) {
                        showResponseDialog(getResources().getString(R.string.hmi_print_period_78));
                    } else if (responseHex.substring(8, 10).equals("FF")) {
                        showResponseDialog(getResources().getString(R.string.hmi_print_period_FF));
                    }
                } else if(slave.equals("71") || responseHex.length() < 6) {
                    // nothing to show for these responses
                } else {
                    // Characters 4 to 5 hold the code. Code 78 and codes not listed here show
                    // nothing.
                    String code = responseHex.substring(4, 6);
                    if(code.equals("22")) {
                        showResponseDialog(getResources().getString(R.string.hmi_print_error_22));
                    } else if(code.equals("21")) {
                        showResponseDialog(getResources().getString(R.string.hmi_print_error_21));
                    } else if(code.equals("31")) {
                        showResponseDialog(getResources().getString(R.string.hmi_print_error_31));
                    } else if(code.equals("78")) {
                        // don't show dialog in case of response code 78
                    } else if(code.equals("92")) {
                        showResponseDialog(getResources().getString(R.string.hmi_print_error_92));
                    } else if(code.equals("93")) {
                        showResponseDialog(getResources().getString(R.string.hmi_print_error_93));
                    }
                }
            }
        });
    }

    @Override
    public void onError(DeviceSession session, SmartLinkError exception) {
        
    }

    @Override
    public void onStatus(DeviceSession session, int numBytes) {
        
    }

    /**
     * Records the disconnect in Home.connectionState and in the "is dtco connected" preference,
     * which the onCreate of this screen and of Regions reads for the icon. It then switches this
     * screen's icon to offline.
     */
    @Override
    public void onDisconnected(DeviceSession session) {
        Home.connectionState = 0;
        boolean isDeviceConnected = false;
        Preferences.putBoolean(this, "is dtco connected", isDeviceConnected);
        updateSmartLinkIcon(isDeviceConnected);
    }

    @Override
    public void onConnectionLost(DeviceSession session) {
        DeviceSession client = smartLinkClient;
    }

    /**
     * Shows at most one message dialog. While one with this tag exists, further messages are
     * dropped.
     */
    public void showResponseDialog(String responseText) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(responseDialogTag);
        if (fragment == null) {
            DtcoMessageDialog dtcoMessageDialog = DtcoMessageDialog.newInstance(responseText);
            dtcoMessageDialog.show(fragmentManager, responseDialogTag);
        }
    }

    /**
     * Closes the date picker if it is showing; otherwise nothing happens.
     */
    public void dismissDatePicker() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        DatePickerFragment fragment = (DatePickerFragment) fragmentManager.findFragmentByTag(startDatePickerDialogTag);
        if(fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Closes the message dialog if it is showing, which also lets the next message from
     * showResponseDialog appear.
     */
    public void dismissResponseDialog() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(responseDialogTag);
        if(fragment != null) {
            DtcoMessageDialog dtcoMessageDialog = (DtcoMessageDialog) fragment;
            dtcoMessageDialog.dismiss();
        }
    }
}
