/*
 * Shows a fixed five-item command menu and talks to a device through a DeviceSession opened from
 * SmartLinkService. onCreate decrypts the stored device address and PIN and binds the service only
 * when both are non-empty and Home.connectionState is 1. Once bound, the activity opens a session,
 * registers itself as listener and may send an initial command built from the card slot. onPacket
 * trims each reply and matches it against fixed hex patterns to resend a command, forward the
 * packet to Home.windowListener, clear manual entries or show a message dialog. The confirmPending
 * and replyEnabled flags, set by the confirm button, steer how later replies are read, and
 * onDestroy unbinds and closes the session.
 */
package de.solraria.hmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.adapter.MenuAdapter;
import de.solraria.calendar.database.ManualEntryDatabase;
import de.solraria.crypto.AesCipher;
import de.solraria.messaging.MessagingConstants.HexCodes;
import de.solraria.model.NameValue;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class EntryDriverActivity extends FragmentActivity implements View.OnClickListener, SessionListener, RecordListener {
    /**
     * Set when the confirm button sends pendingCommand. onPacket reads it to pick the "22" branch
     * and clears it after showing that message.
     */
    private boolean confirmPending = false;
    private ArrayList<BarSegment> pendingEntries = new ArrayList<>(5);
	private SharedPreferences preferences;
    /**
     * Appended as the last two hex characters of the commands sent to the session. It stays "00"
     * when the launching intent has no "card_slot" extra.
     */
    private String cardSlot = "00";
    private String driverName = "";
    private long startTime, endTime;
    /**
     * Starts true and is cleared by the confirm button and by onDestroy. While it is false, a
     * reply containing "7101F00001" goes to the positive-code branch of onPacket instead of the
     * negative-code branch.
     */
    private boolean replyEnabled=true;
    private String[] countryHexCodes;
    private String[] countryNames;
    private ListView commandList;
    private Button editButton, backButton;
    private MenuAdapter adapter = null;
    private ArrayList<NameValue> commandItems = null;
    /**
     * Set to 0 for the portrait layout and 1 for the landscape layout in onConfigurationChanged.
     */
    private int layoutMode = 0;
    /**
     * initViews sets this to true, and onConfigurationChanged swaps layouts only while it is
     * false.
     */
    boolean viewReady=true;
    /**
     * Hex text that the confirm button converts with BtUtils.hexToBytes and writes to the session.
     */
    private String pendingCommand="";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private DeviceSession smartLinkSession = null;
    private SmartLinkService smartLinkService = null;
    /**
     * Both are filled by decryption in onCreate, must be non-empty for the service to be bound,
     * and are passed to openSession.
     */
    private String deviceAddress="", devicePin="";
    private ImageView connectionIcon;

    private void showToast(final String theMessage) {
        Toast appToast = Toast.makeText(this, theMessage, Toast.LENGTH_LONG);
        appToast.show();
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it. The null check covers calls
     * made before initViews has looked up the icon.
     */
    private void updateConnectionIcon(final boolean connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionIcon != null) {
                    if (connected)
                        connectionIcon.setImageResource(R.drawable.smartlink_online_small);
                    else
                        connectionIcon.setImageResource(R.drawable.smartlink_offline_small);
                }
            }
        });
    }

    private void showDialog(String message) {

            FragmentManager fm = getSupportFragmentManager();
            // Reusing the "dialog" tag keeps at most one message dialog on screen. A message that
            // arrives while one is showing is dropped, not stacked.
            if (fm.findFragmentByTag("dialog") == null) {
                // Create and show the dialog.
                DtcoMessageDialog newFragment = DtcoMessageDialog.newInstance(message);
                newFragment.show(fm, "dialog");
            }

    }

    /**
     * Appends items keyed "1" to "5" in display order to commandItems. Because it appends, a
     * second call would add the items again.
     */
    private void buildCommandList() {
        NameValue nameValueEntryDriver = new NameValue();
        nameValueEntryDriver.setKey(String.valueOf(1));
        nameValueEntryDriver.setValue(getString(R.string.entry_driver));
        commandItems.add(nameValueEntryDriver);

        NameValue nameValueEntryVehicle = new NameValue();
        nameValueEntryVehicle.setKey(String.valueOf(2));
        nameValueEntryVehicle.setValue(getString(R.string.entry_vehicle));
        commandItems.add(nameValueEntryVehicle);

        NameValue nameValuePrintDriver = new NameValue();
        nameValuePrintDriver.setKey(String.valueOf(3));
        nameValuePrintDriver.setValue(getString(R.string.printout_dlg_title_driver_day));
        commandItems.add(nameValuePrintDriver);

        NameValue nameValuePrintVehicle = new NameValue();
        nameValuePrintVehicle.setKey(String.valueOf(4));
        nameValuePrintVehicle.setValue(getString(R.string.printout_vehicle));
        commandItems.add(nameValuePrintVehicle);

        NameValue nameValueEjectCard = new NameValue();
        nameValueEjectCard.setKey(String.valueOf(5));
        nameValueEjectCard.setValue(getString(R.string.eject_card));
        commandItems.add(nameValueEjectCard);

    }

    /**
     * Hands the current commandItems list to the adapter and reattaches the adapter to the list
     * view.
     */
    private void refreshCommandList() {
        adapter.setItems(commandItems);
        commandList.setAdapter(adapter);
    }

    /**
     * Looks up the dialog by the same tag showDialog uses. The cast assumes only a
     * DtcoMessageDialog is ever added under that tag.
     */
    public void dismissDialog() {
        Fragment prev =  getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev  != null) {
            DtcoMessageDialog df  = (DtcoMessageDialog) prev ;
            df.onDestroyView();
        }
    }

    /**
     * The icon change runs through runOnUiThread, so the view is touched on the main thread
     * whichever thread delivers this callback.
     */
    @Override
    public void onConnected(DeviceSession smartLinkSession) {
        BtUtils.writeLog("EntryDriverActivity connectionEstablished" + " " +
                "  " + "---" + "  " + BtUtils.getTimestamp(), "printcommand.txt");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionIcon != null)
                    connectionIcon.setImageResource(R.drawable.smartlinkonline);
            }
        });

    }

    /**
     * Only logs. The icon, Home.connectionState and the stored flag are left as they are.
     */
    @Override
    public void onDisconnected(DeviceSession smartLinkSession) {
        BtUtils.writeLog("EntryDriverActivity connectionFailed" + " " +
                "  " + "---" + "  " + BtUtils.getTimestamp(), "printcommand.txt");
    }

    /**
     * Resets the shared Home.connectionState to 0 and the stored "is dtco connected" flag. A later
     * onCreate then skips binding, since binding needs state 1, and initViews shows the offline
     * icon.
     */
    @Override
    public void onConnectionLost(DeviceSession smartLinkSession) {
        BtUtils.writeLog("EntryDriverActivity connectionLost" + " " +
                    "  " + "---" + "  " + BtUtils.getTimestamp(), "printcommand.txt");
        Home.connectionState = 0;
        Preferences.putBoolean(this, "is dtco connected", false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionIcon != null)
                    connectionIcon.setImageResource(R.drawable.smartlinkoffline);
            }
        });

    }

    /**
     * The error is only written to the binder log file and does not change any state.
     */
    @Override
    public void onError(DeviceSession session, SmartLinkError error) {
        BtUtils.writeLog("EntryDriver - Error Code -> " + error.getErrorCode() + " / " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
    }

    /**
     * Only logs. The pinCode argument is not used.
     */
    @Override
    public void onStatus(DeviceSession session, int pinCode) {
        BtUtils.writeLog("EntryDriverActivity sessionOpened" + " " +
                "  " + "---" + "  " + BtUtils.getTimestamp(), "printcommand.txt");
    }
    @Override
    public void onClosed(final DeviceSession session) {
        BtUtils.writeLog("EntryDriverActivity sessionClosed" + " " +
                "  " + "---" + "  " + BtUtils.getTimestamp(), "printcommand.txt");
    }



    /**
     * Sends the same four extras as the changeactivities_button branch of onClick.
     */
    void startChangeActivity() {
        Intent i = new Intent(this, ChangeActivity.class);
        i.putExtra("card_slot", cardSlot);
        i.putExtra("driver_name", driverName);
        i.putExtra("start_time", startTime);
        i.putExtra("end_time", endTime);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Acts only while viewReady is false. It picks the layout for the new orientation, records
     * layoutMode and then launches ChangeActivity. An undefined orientation returns before either
     * happens.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(!viewReady) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setContentView(R.layout.entry_driver_default_screen_land);
                layoutMode = 1;
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.entry_driver_default_screen);
                layoutMode = 0;
            } else {
                return;
            }
            startChangeActivity();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat.setTimeZone(TimeZone.getDefault());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        countryHexCodes = getResources().getStringArray(R.array.countries_hex);
        countryNames = getResources().getStringArray(R.array.countries);
        // getStringExtra returns null when the extra is absent, so the "00" default is restored
        // here.
        cardSlot = getIntent().getStringExtra("card_slot");
        if (cardSlot == null)
            cardSlot = "00";
        // regionStatus is static and shared. Resetting it to 0 makes onServiceConnected send the
        // initial slot command.
        HexCodes.regionStatus=0;
        // The device id is the key for both decryptions. If either decryption throws, the failed
        // field keeps its empty value and the bind check below is not met.
        try {
            deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
            devicePin =AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
        }catch (Exception e){
            Log.getStackTraceString(e);
        }
        // Without a bind, smartLinkSession stays null, so the confirm button and the resend in
        // onPacket skip their writes through their null checks.
        if (!deviceAddress.equals("") && !devicePin.equals("")) {
            if(Home.connectionState == 1) {
                Intent serviceIntent = new Intent(this, SmartLinkService.class);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        initViews();

    }


    void initViews() {
        viewReady=true;
        setContentView(R.layout.remote_control_list);
        connectionIcon = (ImageView) findViewById(R.id.sl_on_off);

        backButton = (Button) findViewById(R.id.back_Button_remote);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        editButton = (Button) findViewById(R.id.edit_button_remote);
        // The edit button is not used in this screen, so it is removed from layout with GONE
        // rather than just hidden.
        editButton.setVisibility(View.GONE);
        commandList = (ListView) findViewById(R.id.remote_command_list);

        commandItems = new ArrayList<NameValue>();
        adapter = new MenuAdapter(this);

        refreshCommandList();
        buildCommandList();

            // Tapping the icon shows the "connectionestablished" text stored in the default shared
            // preferences.
            connectionIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showToast(getResources().getString(R.string.lastupdatedon) + "  " + preferences.getString("connectionestablished", ""));
                }
            });
        // The initial icon follows the stored flag that onConnectionLost clears.
        updateConnectionIcon(Preferences.getBoolean2(this, "is dtco connected"));

    }

    /**
     * Of the three recognised ids, two build an intent that is started at the end. The confirm
     * branch returns after sending, and any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v.getId() == R.id.changeactivities_button) {
            intent = new Intent(this, ChangeActivity.class);
            intent.putExtra("card_slot", cardSlot);
            intent.putExtra("driver_name", driverName);
            intent.putExtra("start_time", startTime);
            intent.putExtra("end_time", endTime);

        } else if (v.getId() == R.id.change_button) {
            intent = new Intent(this, ChangeCountry.class);
        } else if (v.getId() == R.id.confirm_button) {

            // Both flags are set before the write, so they are already in place when onPacket
            // handles the reply to this command.
            replyEnabled=false;
            confirmPending = true;
            if(smartLinkSession!=null){
                smartLinkSession.sendTagged(smartLinkSession.write(BtUtils.hexToBytes(pendingCommand)), 2);
            }
            return;
        } else
            return;
        startActivity(intent);
    }

    /**
     * replyEnabled is cleared first, so any reply handled during teardown is read as if confirm
     * had been pressed.
     */
    @Override
    protected void onDestroy() {
        replyEnabled=false ;
        try {
            // unbindService throws IllegalArgumentException when onCreate never bound. The catch
            // absorbs it, and in that case smartLinkSession is still null, so nothing is left to
            // close.
            unbindService(serviceConnection);
            BtUtils.writeLog("UNBINDING SERVICE - EntryDriverActivity "
                    , "binder.txt");
            if (smartLinkSession != null) {
                // The listener is removed before close so that callbacks from the closing session
                // no longer reach this activity.
                smartLinkSession.removeListener(this);
                smartLinkSession.close();
                smartLinkSession = null;
                smartLinkService = null;
            }
        }catch (Exception e){
            Log.getStackTraceString(e);
        }
        super.onDestroy();
    }
	
    @Override
    protected void onResume() {
        super.onResume();
    }



    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            BtUtils.writeLog("SERVICE BINDING - EntryDriverActivity "
                    + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
            // The LocalBinder cast only works for a service running in the same process.
            smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();
            if (smartLinkService != null) {
                try {
                    // If openSession throws IOException, the session is not set up and no initial
                    // command is sent.
                    smartLinkSession = smartLinkService.openSession(deviceAddress, devicePin, true);
                    smartLinkSession.setNotifying(true);
                    smartLinkSession.addListener(EntryDriverActivity.this);
                    // For example, cardSlot "00" makes the command string "3103F0000300" before it
                    // is converted to bytes.
                    if (HexCodes.regionStatus == 0 && smartLinkSession != null) {
                        smartLinkSession.sendTagged(smartLinkSession.write(BtUtils.hexToBytes("3103F00003" + cardSlot)), 2);

                    }

                } catch (IOException io) {
                    BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
                    Log.getStackTraceString(io);

                }
            }
            }

        // Only drops the references. The session is not closed here.
        public void onServiceDisconnected(ComponentName className) {
            BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
            smartLinkSession = null;
            smartLinkService = null;
        }
    };

    @Override
    public void onPacket(DeviceSession session, final Packet p) {
        String replyData = p.toHexString();
        // Drops the first ten and last two hex characters. A 24-character packet string leaves
        // characters 10 through 21, which is twelve characters. Input shorter than twelve
        // characters makes substring throw.
        String replyWithoutCrc = replyData.substring(10, replyData.length() - 2);
        // A trimmed reply of exactly "7E" is ignored.
        if (!replyWithoutCrc.equals("7E")) {
            BtUtils.writeLog("EntryDriverActivity replyData was: " + " " + replyWithoutCrc + "  " + "---" + "  " + BtUtils.getTimestamp(), "printcommand.txt");
            // Read only by the "22" branch that deletes manual entries.
            String localSlotNumber = Preferences.getString2(this,"card_slot");
            String tempslotStatus = replyWithoutCrc.substring(0, 2);
          // A reply containing "7F3124" triggers a resend of "3103F00002" plus the card slot
          // instead of a dialog.
          if(replyWithoutCrc.contains("7F3124")){
              if (smartLinkSession != null)
                  smartLinkSession.sendTagged(smartLinkSession.write(BtUtils.hexToBytes("3103F00002" + cardSlot)), 2);
          }else {
              if (replyWithoutCrc.equals("7101F000") || replyWithoutCrc.contains("7103F0000320")) {
                  showDialog(getResources().getString(R.string.press_ok));
              }else if (replyWithoutCrc.contains("7103F00002") || replyWithoutCrc.contains("7103F00001")) {
                  if (Home.windowListener != null)
                      Home.windowListener.onPacket(session, p);
                  return;
              }  else if (!replyWithoutCrc.contains("7101F00001") || replyEnabled) {
                  // Replies starting with "71" are skipped here. The length check guarantees
                  // substring(4, 6) has characters to read.
                  if (!tempslotStatus.equals("71") && replyWithoutCrc.length() >= 6) {
                      String message;
                      try {
                          // For example, the trimmed reply "7F3121" gives "21" and shows the
                          // neg_21 message.
                          String cmdAbbrev = replyWithoutCrc.substring(4, 6);
                          // Either way this shows the neg_22 message. When confirmPending caused
                          // the match, it is cleared so the next "22" reply is judged by the
                          // from_home extra alone.
                          if (cmdAbbrev.equals("22") && (getIntent().getStringExtra("from_home") == null || confirmPending)) {
                              if (confirmPending) {
                                  confirmPending = false;
                                  message = getResources().getString(R.string.hmi_manual_entry_neg_22);
                                  showDialog(message);

                              } else {
                                  message = getResources().getString(R.string.hmi_manual_entry_neg_22);
                                  showDialog(message);
                            }
                          } else if (cmdAbbrev.equals("22") && (getIntent().getStringExtra("from_home") != null || !confirmPending)
                                  && !localSlotNumber.equals("")) {
                              // Reached for "22" only when the intent has a "from_home" extra, no
                              // confirm is pending and the stored card slot is non-empty.
                              ManualEntryDatabase.getInstance(this).deleteManualEntries();
                          } else {
                              if (cmdAbbrev.equals("21")) {
                                  message = getResources().getString(R.string.hmi_manual_entry_neg_21);
                              } else if (cmdAbbrev.equals("31")) {
                                  message = getResources().getString(R.string.hmi_manual_entry_neg_31);

                              } else if (cmdAbbrev.equals("24")) {
                                  message = getResources().getString(R.string.hmi_manual_entry_neg_24);

                              } else if (cmdAbbrev.equals("78")) {
                                  // "78" ends handling silently, as any unlisted code does.
                                  return;
                              } else if (cmdAbbrev.equals("93")) {
                                  message = getResources().getString(R.string.hmi_manual_entry_neg_93);
                              } else {
                                  return;
                              }
                              showDialog(message);

                          }

                      } catch (Exception e) {
                          // Any exception in this block ends handling of the reply without showing
                          // a dialog.
                          Log.getStackTraceString(e);
                      }
                  }
              } else{
                  // Characters 10 and 11 choose the message. For example, "7101F0000100" yields
                  // "00" and shows pos_00, while any value other than 00, 01 or 02 shows nothing.
                  // A reply shorter than twelve characters throws here, outside the try block.
                  String message;
                  if (replyWithoutCrc.substring(10, 12).equals("00"))
                      message = getResources().getString(R.string.hmi_manual_entry_pos_00);
                  else if (replyWithoutCrc.substring(10, 12).equals("01"))
                      message = getResources().getString(R.string.hmi_manual_entry_pos_01);
                  else if (replyWithoutCrc.substring(10, 12).equals("02"))
                      message = getResources().getString(R.string.hmi_manual_entry_pos_02);
                  else
                      return;
                  showDialog(message);
              }

          }
        }

    }


    /**
     * Required by RecordListener. Record selections are ignored in this activity.
     */
    @Override
    public void onRecordSelected(TimeRecord record, int formatId) {

    }
}
