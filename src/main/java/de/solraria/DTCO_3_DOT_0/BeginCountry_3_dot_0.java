/*
 * Shows a list of countries, and when the user picks one, builds a hex command from it and sends
 * it to the paired device over a DeviceSession obtained from SmartLinkService. onCreate fills the
 * list from three parallel string arrays and reads the card slot and the stored start country. It
 * also decrypts the device address and PIN, and binds the service only when both are present;
 * serviceConnection then opens the session and registers this activity as its listener. Tapping a
 * row, or returning from Regions through onActivityResult, assembles `command` and sends a tagged
 * write. Replies arrive in onPacket, which either passes `command` to HmiCommandSender, checks the
 * card serial against SessionData's session key, or turns a status byte into a message dialog. The
 * "start_country" preference is rewritten by row taps and list drawing, and onDestroy sets it back
 * to the value read at creation.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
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

import de.solraria.DialogFragments.DtcoMessageDialog;
import de.solraria.crypto.AesCipher;
import de.solraria.hmi.Regions;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;

/**
 * Registered as the session listener in serviceConnection, and passed to HmiCommandSender both as
 * context and as message listener.
 */
public class BeginCountry_3_dot_0 extends FragmentActivity implements SessionListener, Notifier.MessageListener {

    private SharedPreferences preferences;

    private ImageView statusIcon;

    private SessionData pairingStore;

    /**
     * Holds the "start_country" value read in onCreate; onDestroy writes it back, so choices
     * stored by row taps do not outlast the activity. Being static, the last instance created
     * decides the restored value.
     */
    private static String startCountry = "";

    /**
     * Stays null until the service connects and openSession succeeds; every send checks for null,
     * so nothing goes out before then.
     */
    private DeviceSession smartLinkClient;
    private SmartLinkService smartLinkService;

    /**
     * Both stay empty if decryption throws, which keeps onCreate from binding the service.
     */
    private String deviceAddress = "", devicePin = "";

    //Commands
    private String command = "";
    /**
     * Replaced by the "card_slot" preference in onCreate; an empty slot makes row taps show the
     * unmapped message instead of sending.
     */
    private String cardSlot = "00";
    private final String fixedPrefix = "00";
    private String regionCode = "";
    private final String fixedSuffix = "00";

    /**
     * Parallel arrays indexed by list position; getCount uses countryNames, so the other two need
     * at least as many entries.
     */
    private String[] countryNames;
    private String[] countryHexCodes;
    private String[] countryCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before setContentView; its result decides whether the custom title layout is
        // applied further down.
        boolean windowSet = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        DtcoUtils.applySystemLanguage(this);
        setContentView(R.layout.begin_country_list);
        pairingStore = SessionData.getInstance();

        //Add function to back button
        Button backButton = (Button) findViewById(R.id.back_Button_begcountry);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }

        });

        countryNames = getResources().getStringArray(R.array.countries);
        countryHexCodes = getResources().getStringArray(R.array.countries_hex);
        countryCodes = getResources().getStringArray(R.array.country_code);
        CountryListAdapter objCountryListAdapter = new CountryListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.begcountry_command_list);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        listView.setAdapter(objCountryListAdapter);
        cardSlot = Preferences.getString2(BeginCountry_3_dot_0.this, "card_slot");
        startCountry = Preferences.getString2(BeginCountry_3_dot_0.this, "start_country");

        // Start Country Head messages.
        TextView tv = (TextView)findViewById(R.id.begcountry_head);
        tv.setText(getResources().getString(R.string.change_begin_country));

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if(windowSet){
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_top_bar);
            }

        Button editButton=(Button)findViewById(R.id.edit_button_custom);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openOptionsMenu();
            }
        });

        ImageView backButtonView = (ImageView) findViewById(R.id.back_button_custom);

        backButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();

            }
        });



        this.statusIcon = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);
        TextView objTextView=(TextView)findViewById(R.id.head_custom);
        objTextView.setSelected(true);
        objTextView.setText(getResources().getString(R.string.change_begin_country));

        statusIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Toast.makeText(BeginCountry_3_dot_0.this, getResources().getString(R.string.lastupdatedon)+"  "+preferences.getString("connectionestablished",""),
                        Toast.LENGTH_LONG).show();
            }
        });

        // Reads the flag persisted by onConnected, so the icon shows the last known state before
        // the session reports anything.
        boolean isLast = Preferences.getBoolean2(BeginCountry_3_dot_0.this, "is dtco connected");
        updateStatusIcon(isLast);

        setLayoutVisibility(View.GONE);

        try {
            // Both values are stored encrypted, keyed with the device id from DtcoUtils.
            deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "device address"));
            devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // Binding without both credentials is skipped; onDestroy tolerates the missing binding.
        if (!deviceAddress.equals("") && !devicePin.equals("")) {
                Intent serviceIntent = new Intent(this, SmartLinkService.class);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void updateStatusIcon(final boolean bConnected) {
        // Posted to the UI thread so session callbacks can call it from any thread; the null check
        // covers calls before the icon is found.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusIcon != null) {
                    statusIcon.setImageResource(bConnected ? R.drawable.smartlink_online_small : R.drawable.smartlink_offline_small);
                }
            }
        });

    }

    private void setLayoutVisibility(int visibility) {
        View viewById = findViewById(R.id.lenierlayout);
        viewById.setVisibility(visibility);
    }

    private void showMessageDialog(String errorMsg) {

        DtcoMessageDialog dialog = (DtcoMessageDialog) getSupportFragmentManager()
                .findFragmentByTag("dialog");
        // Shares the "dialog" tag with dismissDialogAndExit; while one message dialog is showing,
        // further messages are dropped.
        if (dialog == null)
            DtcoMessageDialog.newInstance(errorMsg).show(
                    getSupportFragmentManager(), "dialog");
    }

    public void showErrorDialog(Context context, String error_message) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_hmi_dialog);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buton_cancel);

        TextView tv = (TextView) dialog.findViewById(R.id.message);
        tv.setText(error_message);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing this dialog also ends the activity.
                finish();
            }
        });
        // show() is guarded so an exception, such as when the activity window is no longer valid,
        // does not escape.
        try {
            dialog.show();
        } catch (Exception e) {

        }

    }

    @Override
    public void onClosed(DeviceSession session) {

    }

    @Override
    public void onStatus(DeviceSession session, int status) {

    }

    @Override
    public void onError(DeviceSession session, SmartLinkError error) {

    }

    @Override
    public void onPacket(final DeviceSession session, Packet packet) {
        String packetHex = packet.toHexString();
        // Drops the first 10 hex characters (5 bytes) and the last 2 (1 byte): a 16-byte packet
        // gives 32 characters, and cardData keeps characters 10 to 29. Packets need at least 12
        // hex characters or substring throws.
        final String cardData = packetHex.substring(10, packetHex.length() - 2);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // An empty payload with a live session resends SharedState.buffer tagged with
                // SharedState.writeCount; without a session, the card-not-present dialog is shown.
                if (cardData.equalsIgnoreCase("") && smartLinkClient != null) {
                    smartLinkClient.sendTagged(smartLinkClient.write(SharedState.buffer),SharedState.writeCount);
                }else if (cardData.equalsIgnoreCase("")){
                    showErrorDialog(BeginCountry_3_dot_0.this,getResources().getString(R.string.card_not_present));
                }else {
                    if (cardData.contains("")) {
                        // Takes hex characters 6 to 41 (18 bytes) when there are at least 42,
                        // otherwise an empty string. It is stored as the vehicle serial and
                        // compared case-insensitively with the session key.
                        String cardHex = cardData.length() >= 42 ? cardData.substring(6, 42) : "";
                        pairingStore.setVehicleSerial(cardHex);
                        if (cardHex.equalsIgnoreCase(pairingStore.getSessionKey()) && smartLinkClient != null) {
                            smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("")), 2);
                        }else{
                            showErrorDialog(BeginCountry_3_dot_0.this,getResources().getString(R.string.card_not_paired));
                        }
                    } else if (cardData.equals("")) {
                        Toast.makeText(BeginCountry_3_dot_0.this,getString(R.string.hmi_begin_country_3_0),Toast.LENGTH_LONG).show();
                        BeginCountry_3_dot_0.this.finish();
                    } else if (cardData.contains("")) {
                        // Hands the current command to HmiCommandSender, with this activity as
                        // both context and message listener.
                        HmiCommandSender.handleSessionStatusAndSend(smartLinkClient, cardData, BeginCountry_3_dot_0.this, command, BeginCountry_3_dot_0.this);

                    } else if (cardData.contains("") && smartLinkClient != null) {
                        // A fresh session token is passed with a checksum flag of true; a stale
                        // one leads to a tagged empty write instead.
                        if (SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())) {
                            HmiCommandSender.sendWithOptionalChecksum(BeginCountry_3_dot_0.this, command, true, SessionTokenHolder.getInstance().getToken());
                        } else {
                            smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
                        }
                    } else if (cardData.contains("") && smartLinkClient != null) {
                        HmiCommandSender.sendWithOptionalChecksum(BeginCountry_3_dot_0.this, command, false, cardData);
                    } else if (!cardData.contains("")) {

                        // Status is hex characters 4 and 5, the third byte of cardData: "A1B278…"
                        // gives "78" and the hmi_entry_78 message. Codes not listed show nothing.
                        String status = cardData.substring(4, 6);

                        String msg = "";
                        switch (status) {
                            case "22": {
                                showMessageDialog(getResources().getString(R.string.hmi_entry_22));
                                break;
                            }

                            case "31": {
                                msg = getResources().getString(R.string.hmi_entry_31);
                                showMessageDialog(msg);
                                break;
                            }

                            case "78": {
                                msg = getResources().getString(R.string.hmi_entry_78);
                                showMessageDialog(msg);
                                break;
                            }
                            case "92": {
                                msg = getResources().getString(R.string.hmi_entry_92);
                                showMessageDialog(msg);
                                break;
                            }

                            case "93": {
                                msg = getResources().getString(R.string.hmi_entry_93);
                                showMessageDialog(msg);
                                break;
                            }
                            case "13": {
                                msg = getResources().getString(R.string.hmi_entry_13);
                                showMessageDialog(msg);
                                break;
                            }
                        }

                    } else {
                        showMessageDialog(getResources().getString(R.string.hmi_entry_22));
                    }

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Compares resultCode, not requestCode, with 101. The region arrives in the "reigon_code"
        // extra and replaces fixedSuffix, so cardSlot "01", no regionCode and region "2B" give
        // "01002B".
        if (resultCode == 101) {
            String strRegion = data.getStringExtra("reigon_code");
            command = "";
            command = command + cardSlot + fixedPrefix + regionCode + strRegion;
            if (smartLinkClient != null) {
                // `command` is only read in onPacket, where it is handed to HmiCommandSender; this
                // write carries an empty payload.
                smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnectionLost(DeviceSession session) {

    }

    private class CountryListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        /**
         * -1 means no row has been tapped in this adapter yet.
         */
        private int selectedPosition = -1;

        private CountryListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return countryNames.length;
        }

        @Override
        public Object getItem(int position) {
            return countryNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CountryRowHolder holder;
            // Row views are recycled; the holder cached in the view's tag avoids repeated
            // findViewById calls.
            if (convertView == null) {
                holder = new CountryRowHolder();
                convertView = inflater.inflate(R.layout.countrydata_listrow, parent, false);
                holder.countryCodeView = (TextView) convertView.findViewById(R.id.country_code);
                holder.countryNameView = (TextView) convertView.findViewById(R.id.country_name);
                holder.checkView = (ImageView) convertView.findViewById(R.id.selectcheck);
                // Country flag
                holder.flagView = (ImageView) convertView.findViewById(R.id.countryflag);
                convertView.setTag(holder);
            } else {
                holder = (CountryRowHolder) convertView.getTag();
            }
            holder.countryCodeView.setText(countryCodes[position]);
            holder.countryNameView.setText(countryNames[position]);

            String strCountryFlagDrawable = "";

            // The flag drawable name is the lower-cased country name with spaces turned into
            // underscores, so "United Kingdom" becomes "united_kingdom". getIdentifier returns 0
            // when no such drawable exists.
            strCountryFlagDrawable = strCountryFlagDrawable + countryNames[position].replace(" ", "_");
            strCountryFlagDrawable = strCountryFlagDrawable.toLowerCase();

            int drawableId = getResources().getIdentifier(strCountryFlagDrawable, "drawable", getPackageName());
            holder.flagView.setImageResource(drawableId);

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    selectedPosition = position;
                    regionCode = countryHexCodes[position];
                    // Even with no card slot, the tapped country is still stored and the list
                    // redrawn below.
                    if (cardSlot.equals("")) {
                        String msg = getResources().getString(R.string.hmi_unmapped);
                        showMessageDialog(msg);
                    } else {
                        if (regionCode.equals("")) {
                            // A row whose hex code is empty asks Regions for a region; the answer
                            // comes back through onActivityResult.
                            final Intent intentRegionPage = new Intent(BeginCountry_3_dot_0.this, Regions.class);
                            startActivityForResult(intentRegionPage, 101);
                        } else {
                            command = "";
                            // For example, cardSlot "01" and regionCode "1A" give "01001A00".
                            command = command + cardSlot + fixedPrefix + regionCode + fixedSuffix;
                            if (smartLinkClient != null) {
                                smartLinkClient.sendTagged(smartLinkClient.write(new byte[]{}), 2);
                            }
                        }

                    }
                    Preferences.putString(BeginCountry_3_dot_0.this, "start_country",countryCodes[selectedPosition]);
                    // Redrawing the list moves the check mark, since getView re-evaluates each
                    // row.
                    notifyDataSetChanged();
                }
            });

            //if condition to check select row and Preference value for displaying Selected Country
            if (selectedPosition == position || Preferences.getString2(BeginCountry_3_dot_0.this, "start_country").equalsIgnoreCase(countryCodes[position])) {
                // A row is checked when it was tapped here or when its code matches the stored
                // preference. Each checked row writes its code back, so the stored value follows
                // the last checked row drawn.
                holder.checkView.setVisibility(View.VISIBLE);
                Preferences.putString(BeginCountry_3_dot_0.this, "start_country",countryCodes[position]);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling every row keeps ListView's own item clicks from firing, so taps reach only
            // the listener set on each row view.
            return false;
        }

    }

    private static class CountryRowHolder {
        public TextView countryNameView;
        public ImageView checkView;
        public TextView countryCodeView;
        public ImageView flagView;
    }

    @Override
    public void onMessage(String message) {
        if (smartLinkClient != null) {
            // Turns the hex message into bytes and sends it with tag 2; it is dropped when no
            // session is open.
            smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes(message)), 2);
        }
    }

    @Override
    public void onDisconnected(DeviceSession session) {
        // Only the icon changes; the persisted "is dtco connected" flag stays true.
        updateStatusIcon(false);
    }

    @Override
    public void onConnected(DeviceSession session) {
        // Persists the connected flag that the next onCreate reads for the status icon.
        Home.connectionState =1;
        Preferences.putBoolean(BeginCountry_3_dot_0.this, "is dtco connected",true);

        updateStatusIcon(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void dismissDialogAndExit() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("dialog");
        if (f != null) {
            ((DtcoMessageDialog) f).dismiss();
        }
        finish();

    }

    @Override
    protected void onDestroy() {
        // Undoes start-country choices made during this visit by restoring the value read in
        // onCreate.
        Preferences.putString(BeginCountry_3_dot_0.this, "start_country", startCountry);

        try {
            BtUtils.writeLog("UNBINDING SERVICE - BeginCountry_3_dot_0 -> disconnectSL  -"+ BtUtils.getTimestamp(),"binder.txt");
            // unbindService throws when the service was never bound (missing credentials), so the
            // call is guarded.
            unbindService(serviceConnection);
        }catch (Exception e){

        }
        if(smartLinkClient!=null){
            try {
                // Detaches this activity before closing the session, then drops both references.
                smartLinkClient.removeListener(this);
                smartLinkClient.close();
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
            smartLinkClient = null;
            smartLinkService = null;
        }
        super.onDestroy();
    }

    public void onClick(View view)
    {
        // Reapplies the system language when this handler is triggered.
        DtcoUtils.applySystemLanguage(this);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BtUtils.writeLog("SERVICE BINDING - BeginCountry "+DtcoUtils.formatCurrentTimestamp(),"binder.txt");

            // The cast to LocalBinder works only because the service runs in this process and
            // returns that binder.
            smartLinkService = ((SmartLinkService.LocalBinder) iBinder).getService();
            if (smartLinkService != null) {
                try {
                    // If openSession throws an IOException, smartLinkClient stays null and every
                    // later send is skipped.
                    smartLinkClient = smartLinkService.openSession(deviceAddress, devicePin, true);
                    smartLinkClient.setNotifying(true);
                    smartLinkClient.addListener(BeginCountry_3_dot_0.this);
                } catch (IOException e) {
                    BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .."+  DtcoUtils.formatCurrentTimestamp(),"binder.txt");
                    Log.getStackTraceString(e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BtUtils.writeLog("Service Disconnected .."+  DtcoUtils.formatCurrentTimestamp(),"binder.txt");
            // Clearing both references makes later sends no-ops until a new connection.
            smartLinkClient = null;
            smartLinkService = null;
        }
    };

}
