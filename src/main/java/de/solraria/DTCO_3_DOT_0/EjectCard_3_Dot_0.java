/*
 * Runs a tachograph card-eject screen over a SmartLink device session, bound in onStart and closed
 * in onStop. Tapping an eject button records the chosen variant in pendingAction and sends a read
 * request. onPacket then moves through the reply chain: it checks that the card is present and
 * paired, opens the session status step and reads 22F90B. Once pendingAction is set it sends the
 * eject command built from slot, country and region. It then reads 22F90B again, stores the
 * withdrawal time and closes. Negative replies become message dialogs, and the end country can be
 * changed through a result from ChangeEndCountry_3_Dot_0.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DTCO_3_DOT_0.Notifier.MessageListener;
import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;

/**
 * The activity is its own click listener for the eject buttons, its own session listener for
 * SmartLink callbacks, and its own Notifier message listener, which writes hex strings to the open
 * session.
 */
public class EjectCard_3_Dot_0 extends android.support.v4.app.FragmentActivity implements OnClickListener, SessionListener, MessageListener {
    private SharedPreferences prefs;
    private ImageView statusIcon_new_custom;
    /**
     * Hex byte for the card slot. onCreate replaces it with the "card_slot" preference, and an
     * empty value makes every eject variant show hmi_unmapped instead of sending a command.
     */
    private String cardSlot = "00";
    private String countryCode = "0D";
    private String regionCode = "00";
    /**
     * Eject variant waiting for the 62F90B reply: -1 means none, 1 means eject only (suffix 00), 2
     * means the printlocal button (suffix 02) and 3 means the printutc button (suffix 01). It is
     * reset to -1 after the command is built, so the next 62F90B reply takes the timestamp branch
     * instead.
     */
    private int pendingAction = -1;
    /**
     * Only variants 2 and 3 use this; variant 1 builds its command in a local string.
     */
    private String command = "3101F001";
    private DeviceSession smartLinkClient = null;
    private SmartLinkService smartLinkService = null;
    private TextView countryNameView;
    /**
     * Shared singleton that receives the serial read from the 62FE04 reply and supplies the key it
     * is compared with.
     */
    private SessionData pairingStore;
    /**
     * Both values are decrypted in onStart; the service is bound only when both are non-empty.
     */
    private String deviceAddress = "";
    private String pin = "";

    /**
     * Opens the session as soon as the service binds, so no eject request can go out before this
     * callback has run; until then smartLinkClient stays null and the click handlers send nothing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            BtUtils.writeLog("SERVICE BINDING - EjectCard " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
            smartLinkService = ((SmartLinkService.LocalBinder) service).getService();
            if (smartLinkService != null) {
                try {
                    // The session is opened with the address and pin decrypted in onStart.
                    // Notifying is switched on and this activity is registered so that replies
                    // arrive in onPacket.
                    smartLinkClient = smartLinkService.openSession(deviceAddress, pin, true);
                    smartLinkClient.setNotifying(true);
                    smartLinkClient.addListener(EjectCard_3_Dot_0.this);
                } catch (Exception e) {
                    // only I/O failures are handled here, anything else propagates
                    if (!(e instanceof IOException)) {
                        throw (RuntimeException) e;
                    }
                    BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
                    Log.getStackTraceString(e);
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            BtUtils.writeLog("Service Disconnected .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
            smartLinkClient = null;
            smartLinkService = null;
        }
    };


    /**
     * Posts the icon change to the UI thread, so session callbacks may call it from any thread. It
     * does nothing before onCreate has found the icon view.
     */
    private void updateStatusIcon(final boolean isConnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusIcon_new_custom != null) {
                    if (isConnected) {
                        statusIcon_new_custom.setImageResource(R.drawable.smartlink_online_small);
                    } else {
                        statusIcon_new_custom.setImageResource(R.drawable.smartlink_offline_small);
                    }

                }

            }
        });
    }

    private void setLayoutVisibility(int visibility) {
        View lLayout = findViewById(R.id.lenierlayout);
        lLayout.setVisibility(visibility);
    }


    private void showToast(final String text) {
        Toast.makeText(EjectCard_3_Dot_0.this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * At most one message dialog is shown at a time: it is keyed by the "dialog" tag, and while
     * one is present new messages are dropped.
     */
    private void showDialog(final String message) {
        if (getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            DtcoMessageDialog.newInstance(message).show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Blocking notice whose only button closes the whole screen. It is used when no card is
     * present or the card is not paired, where no eject can go on.
     */
    public void showConfirmDialog(final Context context, final String msg) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_hmi_dialog);
        Button cancel_button = (Button) dialog.findViewById(R.id.buton_cancel);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(msg);

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        // Any exception from show is swallowed, so the screen can stay open without the notice.
        try {
            dialog.show();
        } catch (Exception e) {

        }
    }


    @Override
    public void onConnected(DeviceSession session) {
    }

    /**
     * Only the status icon changes here. Unlike onClosed, the shared connection flag and
     * preference are left as they are.
     */
    @Override
    public void onDisconnected(DeviceSession session) {
        updateStatusIcon(false);
    }

    @Override
    public void onConnectionLost(DeviceSession session) {
    }

    @Override
    public void onStatus(DeviceSession session, int writeCount) {
    }

    @Override
    public void onError(DeviceSession session, SmartLinkError error) {
    }


    /**
     * Marks the link as down for the whole app through Home.connectionState and the "is dtco
     * connected" preference, not only for this screen.
     */
    @Override
    public void onClosed(DeviceSession arg0) {
        Home.connectionState = 0;
        Preferences.putBoolean(this, "is dtco connected", false);
        updateStatusIcon(false);

    }

    /**
     * Dispatches device replies by their payload, in the order the eject exchange produces them.
     * The branch order matters: the second 62F90B check only matches when no variant is pending.
     */
    @Override
    public void onPacket(DeviceSession arg0, Packet packet) {
        String packetHex = packet.toHexString();
        // The payload drops the first 10 and last 2 hex characters of the packet. For example
        // "AABBCCDDEE" + "7101F011" + "FF" gives "7101F011". The packet needs at least 14 hex
        // characters, otherwise one of the two substring calls throws.
        final String response = packetHex.substring(10, packetHex.length() - 2);
        final String resCode = response.substring(0, 2);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A payload of exactly "7E" resends SharedState.buffer with SharedState.writeCount
                // as its tag.
                if (response.equalsIgnoreCase("7E") && smartLinkClient != null) {
                    smartLinkClient.sendTagged(smartLinkClient.write(SharedState.buffer), SharedState.writeCount);
                    return;
                } else if (response.equalsIgnoreCase("62FE0400FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"))
                {
                    // An all-FF 62FE04 reply is treated as no card present. It is checked before
                    // the general 62FE04 branch, which would otherwise catch it.
                    showConfirmDialog(EjectCard_3_Dot_0.this, getResources()
                            .getString(R.string.card_not_present));

                } else if (response.contains("62FE04") && smartLinkClient != null)

                {

                    // Takes characters 6 to 41, which is 36 hex characters or 18 bytes after the
                    // "62FE04" prefix. This assumes the prefix starts the payload and the payload
                    // has at least 42 characters, otherwise substring throws.
                    String vehicleSerial = response.substring(6, 42);

                    pairingStore.setVehicleSerial(vehicleSerial);
                    // Only a serial equal to the stored session key lets the exchange go on with
                    // 3103F011; any other value ends at the card_not_paired notice.
                    if (vehicleSerial.equalsIgnoreCase(pairingStore.getSessionKey()) && smartLinkClient != null) {
                        smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("3103F011")), 2);
                        return;
                    } else {
                        showConfirmDialog(EjectCard_3_Dot_0.this, getResources()
                                .getString(R.string.card_not_paired));
                        return;
                    }
                } else if (response.contains("7103F011")) {
                    HmiCommandSender.handleSessionStatus(smartLinkClient, response, EjectCard_3_Dot_0.this);
                    return;
                } else if (response.contains("7101F011") && smartLinkClient != null) {
                    smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("22F90B")), 2);
                    return;
                } else if (response.contains("62F90B") && pendingAction != -1)

                {
                    // First 62F90B reply after a button press: this builds "3101F001" + slot +
                    // country + region + variant suffix, and sendWithChecksum receives the reply
                    // as well.
                    String str = "";
                    if (pendingAction == 1) {

                        // For variant 1 an empty slot only shows hmi_unmapped; pendingAction is
                        // still cleared by the common reset below.
                        if (cardSlot.equals("")) {

                            showDialog(getResources().getString(R.string.hmi_unmapped));

                        } else {
                            // Only country "0F" uses a region, read again from the saved region
                            // preference. Any other country keeps regionCode, which is "00" after
                            // a country change, so the default is country + "00".
                            if (countryCode.equals("0F")) {
                                regionCode = Preferences.getString2(EjectCard_3_Dot_0.this, MessagingConstants.HexCodes.regionHexKey);
                            }

                            // For example, slot "01" with the default country "0D" and region "00"
                            // gives "3101F001010D0000".
                            str = "3101F001" + cardSlot + countryCode + regionCode + "00";
                            HmiCommandSender.sendWithChecksum(EjectCard_3_Dot_0.this, str, response);
                        }
                    } else if (pendingAction == 2) {

                        if (cardSlot.equals("")) {

                            showDialog(getResources().getString(R.string.hmi_unmapped));
                            pendingAction = -1;
                            return;
                        }

                        if (countryCode.equals("0F")) {
                            regionCode = Preferences.getString2(EjectCard_3_Dot_0.this, MessagingConstants.HexCodes.regionHexKey);
                        }
                        command = "3101F001";
                        command = command + cardSlot + countryCode + regionCode + "02";
                        HmiCommandSender.sendWithChecksum(EjectCard_3_Dot_0.this, command, response);

                    } else if (pendingAction == 3) {

                        if (cardSlot.equals("")) {

                            showDialog(getResources().getString(R.string.hmi_unmapped));

                            pendingAction = -1;

                            return;
                        }


                        if (countryCode.equals("0F")) {
                            regionCode = Preferences.getString2(EjectCard_3_Dot_0.this, MessagingConstants.HexCodes.regionHexKey);
                        }
                        command = "3101F001";
                        command = command + cardSlot + countryCode + regionCode + "01";
                        HmiCommandSender.sendWithChecksum(EjectCard_3_Dot_0.this, command, response);
                    }

                    // Cleared for every variant, so a repeated 62F90B reply cannot send a second
                    // eject command.
                    pendingAction = -1;

                    return;
                } else if (resCode.equals("71") && response.contains("7101F001") && smartLinkClient != null) {
                    smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("22F90B")), 2);
                    return;
                } else if (response.contains("62F90B"))

                {
                    // End of the exchange: the value parsed from this reply is saved as
                    // "time_last_card_withdrawal" before the screen closes.
                    long localTime_utcTime = DtcoUtils.parseHexScheduledTime(response);
                    Preferences.putLong(EjectCard_3_Dot_0.this, "time_last_card_withdrawal", localTime_utcTime);
                    Toast.makeText(EjectCard_3_Dot_0.this, getResources().getString(R.string.hmi_ejecting_card_3_0), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                } else

                {
                    // A reply with "7F" that is too short to carry a rejection byte shows
                    // hmi_eject_22.
                    if (response.contains("7F") && response.length() < 6) {
                        showDialog(getResources().getString(R.string.hmi_eject_22));
                        return;
                    }


                    // Payloads shorter than 6 characters without "7F" are ignored.
                    if (response.length() < 6) {
                        return;
                    }
                    // The reject code is the third byte of the payload, in hex characters 4 and 5.
                    // Codes with no matching case are ignored without a message.
                    String rejCode = response.substring(4, 6);

                    if (rejCode.equals("22")) {
                        showDialog(getResources().getString(R.string.hmi_eject_22));
                        return;
                    } else if (rejCode.equals("21")) {
                        showDialog(getResources().getString(R.string.hmi_eject_21));
                        return;
                    } else if (rejCode.equals("31")) {
                        showDialog(getResources().getString(R.string.hmi_eject_31));
                        return;
                    } else if (rejCode.equals("78")) {
                        showDialog(getResources().getString(R.string.hmi_eject_78));
                        return;
                    } else if (rejCode.equals("92")) {
                        showDialog(getResources().getString(R.string.hmi_eject_92));
                        return;
                    } else if (rejCode.equals("93")) {
                        showDialog(getResources().getString(R.string.hmi_eject_93));
                        return;
                    } else if (rejCode.equals("13")) {
                        showDialog(getResources().getString(R.string.hmi_eject_13));
                        return;
                    } else {
                        return;
                    }
                }


            }

        });
    }


    /**
     * Dismisses the dialog that showDialog opened under the "dialog" tag; any fragment under that
     * tag must be a DtcoMessageDialog.
     */
    public void dismissDialog() {
        android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            DtcoMessageDialog df = (DtcoMessageDialog) prev;
            df.dismiss();

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used by the change-country button; cancelled or empty results
        // keep the current country.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            String countryCode = extras.getString("selected_country");
            String regionCode = extras.getString("selected_reigon");
            this.countryCode = countryCode;
            // The region from the result is kept only for country "0F"; any other country resets
            // it to "00", so a stale region never goes into the eject command.
            this.regionCode = this.countryCode.equals("0F") ? regionCode : "00";
            countryNameView.setText(DtcoUtils.getCountryName(countryCode, this));

        }
    }

    /**
     * Click Listener implementation.
     */
    @Override
    public void onClick(View v) {

        // The three eject buttons differ only in the pendingAction they set; each sends the same
        // read request (bytes 0x22 0xFE 0x04), and the variant is used later, when 62F90B arrives.
        switch (v.getId()) {
            case R.id.change_button_eject:
                Intent intent = new Intent(EjectCard_3_Dot_0.this, ChangeEndCountry_3_Dot_0.class);
                intent.putExtra("countryName", countryCode);
                startActivityForResult(intent, 101);
                break;
            case R.id.ejectonly_eject:
                // The variant is recorded even when no session is open, but then no request is
                // sent.
                pendingAction = 1;
                if (smartLinkClient == null) {
                    return;
                }

                smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{(byte) 34, (byte) 254, (byte) 04}), 2);

                break;
            case R.id.eject_printlocal_eject:
                pendingAction = 2;

                if (smartLinkClient == null) {
                    return;
                }
                smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{(byte) 34, (byte) 254, (byte) 04}), 2);
                break;
            case R.id.eject_printutc_eject:
                pendingAction = 3;

                if (smartLinkClient == null) {
                    return;
                }

                smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{(byte) 34, (byte) 254, (byte) 04}), 2);
                break;

            case R.id.cancel_eject:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        DtcoUtils.applySystemLanguage(this);
        setContentView(R.layout.eject_card);
        // The shared store is taken here so it is ready before any reply reaches onPacket.
        pairingStore = SessionData.getInstance();

        Button backButton = (Button) findViewById(R.id.back_Button_ejectcard);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        prefs = PreferenceManager
                .getDefaultSharedPreferences(EjectCard_3_Dot_0.this);
        // The saved end-country name is mapped to its hex code, falling back to "0D" when no
        // mapping is found.
        countryCode = DtcoUtils.getCountryHex(

                Preferences.getString2(EjectCard_3_Dot_0.this,
                        "end_country"), this);
        if (countryCode.equals("")) {
            countryCode = "0D";
        }
        countryNameView = (TextView) findViewById(R.id.country_name_eject);
        Button changeButton = (Button) findViewById(R.id.change_button_eject);
        Button ejectButton = (Button) findViewById(R.id.ejectonly_eject);
        Button ejectPrintLocal = (Button) findViewById(R.id.eject_printlocal_eject);
        Button ejectPrintUTC = (Button) findViewById(R.id.eject_printutc_eject);
        Button ejectCancel = (Button) findViewById(R.id.cancel_eject);
        countryNameView.setText(DtcoUtils.getCountryName(countryCode, this));
        // The slot comes from preferences on each create; an empty value blocks ejecting later.
        cardSlot = Preferences.getString2(EjectCard_3_Dot_0.this, "card_slot");
        changeButton.setOnClickListener(this);
        ejectButton.setOnClickListener(this);
        ejectPrintLocal.setOnClickListener(this);
        ejectPrintUTC.setOnClickListener(this);
        ejectCancel.setOnClickListener(this);

        if (isCustomTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
        }


        Button edit = (Button) findViewById(R.id.edit_button_custom);
        edit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openOptionsMenu();

            }
        });


        ImageView backButtomHeader = (ImageView) findViewById(R.id.back_button_custom);


        backButtomHeader.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        statusIcon_new_custom = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        TextView text = (TextView) findViewById(R.id.head_custom);
        final String valueToSet = getResources().getString(R.string.eject_card);
        text.setText(valueToSet);
        text.setSelected(true);
        statusIcon_new_custom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(getResources().getString(R.string.lastupdatedon) + "  " + prefs.getString("connectionestablished", ""));
            }
        });

        final boolean isDtcoConnected = Preferences.getBoolean2(this, "is dtco connected");
        updateStatusIcon(isDtcoConnected);
        // The container with id lenierlayout stays hidden on this screen.
        setLayoutVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {

            // Both values are decrypted with the device id as key. If either step throws, the
            // unbind below is skipped and the fields keep their previous values, which start as
            // "".
            deviceAddress = AesCipher.decrypt(

                    DtcoUtils.getDeviceId(this),

                    Preferences.getString2(
                            EjectCard_3_Dot_0.this,
                            "device address"));


            pin = AesCipher.decrypt(

                    DtcoUtils.getDeviceId(this),

                    Preferences.getString2(
                            EjectCard_3_Dot_0.this,
                            "pin"));

            // A connection left bound from before is released first; Android throws when the
            // connection is not bound, and that case is caught here.
            unbindService(serviceConnection);

        } catch (Exception e) {
            Log.getStackTraceString(e);
        }


        // A specific device address is being requested
        if (!deviceAddress.equals("") && !pin.equals("")) {
            // Binding with BIND_AUTO_CREATE starts the service if needed; the session is opened
            // later, in onServiceConnected.
            Intent intent = new Intent(EjectCard_3_Dot_0.this, SmartLinkService.class);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        BtUtils.writeLog("UNBINDING SERVICE - EjectCard_3_Dot_0 ", "binder.txt");


        try {
            BtUtils.writeLog("UNBINDING SERVICE - EjectCard_3_Dot_0 -> disconnectSL  -" + BtUtils.getTimestamp(), "binder.txt");

            // unbindService throws if the connection was never bound, for example when onStart had
            // no address or pin, so the exception is ignored.
            unbindService(serviceConnection);

        } catch (Exception e) {
        }

        if (smartLinkClient != null) {
            // Closing alone detaches the session: removeListener would call onClosed, which marks the
            // link down for every screen.
            smartLinkClient.close();
            smartLinkClient = null;
            smartLinkService = null;
        }

    }

    /**
     * Sends a hex command string to the device with tag 2; it is dropped when no session is open.
     */
    @Override
    public void onMessage(String message) {
        Packet packet = null;
        if (smartLinkClient != null) {
            byte[] bytes = BtUtils.hexToBytes(message);
            packet = smartLinkClient.write(bytes);
            smartLinkClient.sendTagged(packet, 2);
        }

    }


}
