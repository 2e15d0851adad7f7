/*
 * Shows the fault warnings passed in the "warnings" intent extra as a hex string, and keeps a
 * SmartLink device session open while the screen is visible. onCreate turns each two-digit hex
 * code after the first eight characters into an entry of the fault_data string array and lists the
 * entries through WarningsAdapter. Every close-all button and each row's delete icon opens an
 * AckWarningsDialog. onStart decrypts the stored device address and pin and binds
 * SmartLinkService; the connection callback opens a DeviceSession and registers this activity as
 * its listener. Notifier messages, session packets and session errors then drive writes to that
 * session until onStop unbinds and closes it.
 */
package de.solraria.DTCO_3_DOT_0.warnings_3_Dot_0;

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
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import de.solraria.DTCO_3_DOT_0.HmiCommandSender;
import de.solraria.DTCO_3_DOT_0.Notifier;
import de.solraria.DTCO_3_DOT_0.SessionTokenHolder;
import de.solraria.DialogFragments.AckWarningsDialog;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.R;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens both to Notifier messages (onMessage) and to DeviceSession events (the SessionListener
 * callbacks); each callback needs a live client to write anything.
 */
public class Warnings_3_Dot_0 extends FragmentActivity implements Notifier.MessageListener , SessionListener {
	
	 	/**
	 	 * Set to true when a request is written after an error or a packet, and set back to false
	 	 * when a reply containing 71 arrives.
	 	 */
	 	private boolean awaitingResponse = false;

	    // list adapter
	    private Warnings_3_Dot_0.WarningsAdapter adapter = null;

	    private ListView listView;

	    /** Shared preferences */
	    private SharedPreferences preferences;

	    /** Fault codes */
	    private ArrayList<Integer> faultCodes = new ArrayList<>(10);

	    /** Warnings list of strings */
	    private ArrayList<String> warningTexts = new ArrayList<>(10);

	    /**
	     * Top-bar icon that setSmartLinkStatus switches between the online and offline images; it
	     * stays null until onCreate looks it up.
	     */
	    private ImageView smartLinkStatus;
	    /* For SmartLink */
	    private DeviceSession client = null;
	    /**
	     * Set in onServiceConnected; cleared on disconnect and in onStop, so onStart must bind
	     * again to reopen the session.
	     */
	    private SmartLinkService service = null;
	    /**
	     * Hold the decrypted credentials; binding is skipped while either is empty, so a failed
	     * decryption at the first start leaves the screen without a session.
	     */
	    private String deviceAddress = "";
	    private String pin = "";
	    /**
	     * Once the service binds, a session is opened with the current address and pin,
	     * notifications are turned on, and this activity is added as a listener so packets reach
	     * onPacket. An IOException is only logged, which leaves client null, and then onMessage
	     * and requestStatus send nothing.
	     */
	    private ServiceConnection serviceConnection = new ServiceConnection() {
	        @Override
	        public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
	    		BtUtils.writeLog("SERVICE BINDING - Warning Activity " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");

	            service = ((SmartLinkService.LocalBinder)paramIBinder).getService();
	            if (service != null) {
	                try {
	            		BtUtils.writeLog("Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");

	                    client = service.openSession(deviceAddress, pin,true);
	                    client.setNotifying(true);
	                    client.addListener(Warnings_3_Dot_0.this);
	                }
	                catch (IOException e) {
	            		BtUtils.writeLog("IO EXception whiel .. Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "Datasend_To_TisWeb.txt");
	                    Log.getStackTraceString(e);
	                }
	            }

	        }

	        @Override

	        public void onServiceDisconnected(ComponentName paramComponentName) {
	            // Dropping both references makes later send paths skip their writes until a new
	            // bind succeeds.
	            client = null;
	            service = null;
	        }
	    };

	    
	    /**
	     * Posts the image change with runOnUiThread so callers on any thread, such as session
	     * callbacks, can use it; it does nothing while the icon view is not yet found.
	     */
	    private void setSmartLinkStatus(final boolean online) {
	    	 
	        runOnUiThread(new Runnable() { // run on UI thread
	            @Override
	         public void run() {

	                if (smartLinkStatus != null) {
	                    if (online) {
	                        smartLinkStatus.setImageResource(R.drawable.smartlink_online_small);
	                    } else {
	                        smartLinkStatus.setImageResource(R.drawable.smartlink_offline_small);
	                    }
	                }
	            }
	        });
	    }

	        /**
	         * onCreate uses this to hide the lenierlayout view.
	         */
	        private void setLayoutVisibility(int visibility) {
	        findViewById(R.id.lenierlayout).setVisibility(visibility);
	    }
	        /**
	         * Dismisses any dialog already under the "dialog_ack" tag before showing a new one, so
	         * at most one acknowledge dialog is open. Type 1 comes from the close-all buttons and
	         * type 2 from a row's delete icon.
	         */
	        private void showAckDialog(int type)
	        {
	            Fragment aDialog = getSupportFragmentManager().findFragmentByTag("dialog_ack");
	            if(null != aDialog){
	                ((AckWarningsDialog) aDialog).dismiss();
	            }
	            AckWarningsDialog.newInstance(type).show(getSupportFragmentManager(), "dialog_ack");
	    }

	    /**
	     * The adapter keeps a reference to warningTexts itself, not a copy. This must run after
	     * onCreate has created both the adapter and listView.
	     */
	    private void fillList() {
	    	
	        adapter.setItems(warningTexts);
	        listView.setAdapter(adapter);
	    }
	    @Override
	    public void onConnectionLost(DeviceSession paramBeanBinderConnection) {

	    }

	    @Override
	    public void onStatus(DeviceSession paramBeanBinderConnection, int action) {

	    }

	    /**
	     * Error codes -8, -13 and -7 cause an unbind and a rebind with freshly read credentials.
	     * Codes -1 and -2 resend a request through the session unless SharedState.readCount is 1.
	     */
	    @Override
	    public void onError(DeviceSession paramBeanBinderConnection, SmartLinkError paramThrowable) {

			BtUtils.writeLog("WarningActivity - Error Code -> " + paramThrowable.getErrorCode() + " / " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");

	        if( (paramThrowable.getErrorCode() == -8) || (paramThrowable.getErrorCode() == -13) || (paramThrowable.getErrorCode() == -7)) {
	            try{
	                // unbindService throws if nothing is bound; the exception is logged and the
	                // finally block still tries to rebind.
	                unbindService(serviceConnection);
	            }catch (Exception ex){
	                Log.getStackTraceString(ex);
	            }
	            finally {
	                try {
	                    // Credentials are read again so the rebind uses the values stored now; if
	                    // decryption throws, the previous values are kept.
	                    deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this,"device address"));
	                    pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
	                }catch (Exception ex){
	                    Log.getStackTraceString(ex);
	                }
	                // A new bind triggers onServiceConnected, which opens a fresh session and
	                // registers this listener again.
	                if(!deviceAddress.equals("") && !pin.equals(""))
	                bindService(new Intent(Warnings_3_Dot_0.this, SmartLinkService.class),
	                        serviceConnection, Context.BIND_AUTO_CREATE);
	            }
	        }

	        if((paramThrowable.getErrorCode() == -1) || (paramThrowable.getErrorCode() == -2)){
	            // With a read count of exactly 1 nothing is resent.
	            if (SharedState.readCount == 1) {

	            } else {
	                awaitingResponse = true;
	                if(null!=client) {
	                    client.sendTagged(client.write(BtUtils.hexToBytes("")),2);
	                }
	            }
	        }

	    }

	    @Override
	    public void onPacket(DeviceSession paramBeanBinderConnection, Packet paramMessage) {

	        // The packet's hex form loses its first 10 characters and its last 2. For example
	        // "AABBCCDDEE7101FF" gives data "7101". A packet shorter than 12 hex characters makes
	        // substring throw.
	        String message =paramMessage.toHexString();
	        String data = message.substring(10,message.length()-2);
	        if(data.contains("")){
	            HmiCommandSender.sendWithOptionalChecksum(this, "", false, data);
	        } else if(data.contains("71")){
	            // A payload containing 71 closes any open acknowledge dialog and finishes the
	            // activity.
	            awaitingResponse = false;
	            Fragment aDialog =
	                    getSupportFragmentManager().findFragmentByTag("dialog_ack");
	            if(null != aDialog){
	                ((AckWarningsDialog) aDialog).dismiss();
	            }
	            finish();
	        } else if(data.equalsIgnoreCase("")){
	            if (null == client) {

	            } else {
	                awaitingResponse = true;
	                // If SessionTokenHolder still holds a fresh token, the request goes out
	                // through HmiCommandSender with that token and returns. Otherwise an empty
	                // payload is written straight to the session with tag 2.
	                if(SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())){
	                    HmiCommandSender.sendWithOptionalChecksum(this, "", true, SessionTokenHolder.getInstance().getToken());
	                    return;
	                }
                    client.sendTagged(client.write(new byte[]{}),2);
	            }
	        }

	    }

	    /**
	     * Converts the Notifier's hex string to bytes and writes it to the session with tag 2;
	     * with no open session the message is dropped.
	     */
	    @Override
	    public void onMessage(String paramString) {

	        if (null != client) {
	            client.sendTagged(client.write(BtUtils.hexToBytes(paramString)),2);
	        }
	    }

	    /**
	     * Only the icon changes here; this callback starts no reconnect.
	     */
	    @Override
	    public void onDisconnected(DeviceSession paramBeanBinderConnection) {

	        setSmartLinkStatus(false);
	    }

	    @Override
	    public void onClosed(DeviceSession paramBeanBinderConnection) {

	    }

	    @Override
	    public void onConnected(DeviceSession paramBeanBinderConnection) {

	    }

	    /**
	     * Public so other code holding this activity can close the acknowledge dialog; it does
	     * nothing when no dialog is shown.
	     */
	    public void dismissAckDialog(){
	        Fragment aDialog = getSupportFragmentManager().findFragmentByTag("dialog_ack");
	        if(null != aDialog){
	            ((AckWarningsDialog) aDialog).dismiss();
	        }
	    }

	    /**
	     * Follows the same token-or-direct-write choice as onPacket and does nothing while no
	     * session is open.
	     */
	    public void requestStatus(){
	        if (null == client) {

	        } else {

	            if(SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())){
	                HmiCommandSender.sendWithOptionalChecksum(this, "", true, SessionTokenHolder.getInstance().getToken());
	                return;
	            }

                client.sendTagged(client.write(new byte[]{}),2);
	        }

	    }

	    @Override
	    public void onBackPressed() {
	        super.onBackPressed();
	        finish();
	    }

	    /**
	     * Only reapplies the system language; it changes no warning state.
	     */
	    public void onClick(View paramView) {

	        DtcoUtils.applySystemLanguage(this);

	    }



	    @Override
	    protected void onCreate(Bundle savedInstanceState) {

	        super.onCreate(savedInstanceState);

	        // Must be requested before setContentView; the returned flag decides later whether the
	        // custom title layout is installed.
	        boolean requestWindowFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

	        String warnings = getIntent().getStringExtra("warnings");
	        int length = 0;
	        String[] kStatusString = this.getResources().getStringArray(R.array.fault_data);
	        if(null != warnings && !warnings.isEmpty()) {
	            length = warnings.length();
	        }
	        // A string of 8 or fewer characters yields no codes and an empty list. With
	        // "0000000A0305", i starts at 8 and reads "03" and then "05", which map to fault_data
	        // entries 2 and 4.
	        if(length > 8) {
	            // after the first 8 characters, every two hex digits are one fault code
	            int i = 8;
	            faultCodes.clear();
	            // A trailing single hex digit is ignored because each step needs two characters.
	            while (i + 2 <= length) {
	                try {
	                    faultCodes.add(Integer.parseInt(warnings.substring(i, i + 2), 16));
	                } catch (NumberFormatException e) {
	                    Log.getStackTraceString(e);
	                    break;
	                }
	                i += 2;
	            }
	            for(int fault: faultCodes) {
	                // Code n shows entry n-1 of the array. Code 0 and codes past the array's end
	                // are skipped, and repeated codes give repeated rows.
	                if (fault >= 1 && fault <= kStatusString.length) {
	                    warningTexts.add(kStatusString[fault - 1]);
	                }
	            }
	        }

	        DtcoUtils.applySystemLanguage(this);
	        setContentView(R.layout.warnings);

	         Button back = (Button) findViewById(R.id.back_Button_war);
	         back.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View paramView) {
	                finish();
	            }
	        });

	        adapter = new Warnings_3_Dot_0.WarningsAdapter(this);
	        listView = (ListView) findViewById(R.id.warnings_list);
	        Button acknow_button = (Button) findViewById(R.id.closeall_warnings);

	         // This button, acknow_button and the top-bar edit button all open the acknowledge
	         // dialog with type 1.
	         Button closeall_botton = (Button) findViewById(R.id.closeall_top_button);
	        closeall_botton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                showAckDialog(1);
	            }
	        });

	        acknow_button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                showAckDialog(1);
	            }
	        });


	        // Read later by the status icon's toast.
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);

	        fillList();

	        // The custom title layout is set only if the window granted the feature; otherwise the
	        // setup below that depends on the title layout has no views to find.
	        if (requestWindowFeature) {
	            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_top_bar);
	        }

	         Button edit_button = (Button) findViewById(R.id.edit_button_custom);
	        edit_button.setText(getString(R.string.closeall));
	        edit_button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                showAckDialog(1);
	            }
	        });

	        ImageView backButton = (ImageView) findViewById(R.id.back_button_custom);

	        backButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View paramView) {
	                finish();
	            }

	        });

	        smartLinkStatus = (ImageView) findViewById(R.id.smartlinkstatus_new_custom);

	        TextView headerlabel = (TextView) findViewById(R.id.head_custom);
	        headerlabel.setText(getResources().getString(R.string.warnings));
	        headerlabel.setSelected(true);

	        // The toast shows the stored "connectionestablished" text, or nothing after the label
	        // when it is unset.
	        smartLinkStatus.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                Toast.makeText(Warnings_3_Dot_0.this,
	                               getResources().getString(R.string.lastupdatedon) + "  " + preferences
	                             .getString("connectionestablished", ""), Toast.LENGTH_LONG).show();
	            }

	        });
	        // The starting icon comes from the stored connection flag; after that only
	        // onDisconnected changes it.
	        setSmartLinkStatus(Preferences.getBoolean2(this, "is dtco connected"));
	        setLayoutVisibility(View.GONE);
    }
	    @Override
	    protected void onDestroy() {

	        super.onDestroy();
	    }

	    /**
	     * Decrypts the address and pin with the device id as key; a failure is only logged, and
	     * without both values no bind happens.
	     */
	    @Override
	    protected void onStart() {

	        super.onStart();
	        try {
	            deviceAddress = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this,"device address"));
	            pin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences.getString2(this, "pin"));
	        } catch (Exception e) {
	            Log.getStackTraceString(e);
	        }
	        if(!deviceAddress.equals("") && !pin.equals(""))
	        bindService(new Intent(this, SmartLinkService.class), serviceConnection, Context.BIND_AUTO_CREATE);

	    }

	    /**
	     * Unbinding throws if onStart never bound, for example when credentials were missing; the
	     * exception is logged and ignored.
	     */
	    @Override
	    protected void onStop() {

	        super.onStop();
	        try {
	            BtUtils.writeLog("UNBINDING SERVICE - Warning Activity -"+BtUtils.getTimestamp(), "binder.txt");
	            unbindService(serviceConnection);
	        }
	        catch (Exception e) {
	            BtUtils.writeLog("UNBINDING SERVICE - Warning Activity  -> Exception .. no harm -"+BtUtils.getTimestamp(), "binder.txt");
	            Log.getStackTraceString(e);
	        }
	        // The listener is removed before close so the closing session does not call back into
	        // this activity, and the references are cleared so the next onStart starts over.
	        if (null != client) {
	            client.removeListener(this);
	            client.close();
	            client = null;
	            service = null;
	       }
	    }

	    /**
	     * Row adapter over the shared warningTexts list. setItems must be called before the list
	     * asks for getCount, or items is still null.
	     */
	    private class WarningsAdapter extends BaseAdapter {

	        /** Row listing */
	        private ArrayList<String> items;

	        /** Layout inflater */
	        private LayoutInflater inflater = null;

	        /** Context */
	        private Context context;

	        /**
	         * 
	         * Warnings adapter
	         * 
	         * @param paramContext
	         * Context
	         */

	        public WarningsAdapter(Context paramContext) {
	            this.context = paramContext;
	            this.inflater = LayoutInflater.from(this.context);

	        }

	        public String getWarning(int paramInt) {

	            return items.get(paramInt);
	        }

	        public void setItems(ArrayList<String> paramArrayList) {

	            items = paramArrayList;
	        }

	        @Override
	        public boolean isEnabled(int position) {
	            // Rows cannot be selected; only the delete icon inside each row reacts to clicks.
	            return false;
	       }


	        @Override
	        public int getCount() {

	            return items.size();

	        }

	        @Override
	        public Object getItem(int paramInt) {

	            return getWarning(paramInt);
	        }

	        @Override
	        public long getItemId(int paramInt) {

	            return paramInt;
	        }

	            /**
	             * Reuses recycled row views through the ViewHolder stored in the view tag. The
	             * delete listener is set again on every bind because a recycled view can belong to
	             * a different row.
	             */
	            @Override
	            public View getView(final int position, View convertView, ViewGroup parent) {

	                ViewHolder vh = null;

	                String item = items.get(position);

	                if (convertView == null) {

	                    vh = new Warnings_3_Dot_0.ViewHolder();
	                    convertView = inflater.inflate(R.layout.listrow_warning, parent, false);
	                    vh.title = ((TextView) convertView.findViewById(R.id.warning_title));

	                    vh.description = ((TextView) convertView.findViewById(R.id.warning_description));

	                    vh.delete = ((ImageView) convertView.findViewById(R.id.warning_delete));
	                    vh.icon = ((ImageView) convertView.findViewById(R.id.warning_icon));

	                    convertView.setTag(vh);
	                } else {
	                    vh = (Warnings_3_Dot_0.ViewHolder) convertView.getTag();
	                }

	                // A null text leaves the recycled view showing whatever it showed before.
	                if (item != null) {

	                    vh.description.setText(item);
	                    vh.delete.setImageResource(R.drawable.warning_right);
	                    vh.icon.setImageDrawable(getResources().getDrawable(R.drawable.warning_left));

	                }

	                vh.delete.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View view) {
	                        showAckDialog(2);
	                    }
	                });

	                return convertView;
	          }
	    }
	    
	    /**
	     * 
	     * Warnings view holder
	     * 
	     */
	    private static class ViewHolder {

	        /** Warning title */
	        public TextView title;

	        /** Warning icon */
	        public ImageView icon;

	        /** CLose icon */
	        public ImageView delete;

	        /** Description */
	        public TextView description;
	    }
}
