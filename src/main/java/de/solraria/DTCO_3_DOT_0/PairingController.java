/*
 * Runs a pairing exchange with a device over a SmartLinkService session, answering each incoming
 * packet and asking the user for a token when the device requests one. The constructors decrypt a
 * stored token and pin with the device id as key, and bind the service only when both are present.
 * The service connection then opens a DeviceSession and registers this object as its listener.
 * onPacket cuts the frame down to its payload and dispatches on its content. Earlier packets fill
 * shared fields (vehicle serial in SessionData, cardNumber, cardCode, tokenDigest) that later
 * steps read, so the exchange only works in the order the device drives it. Dialogs and toasts are
 * posted to the activity's UI thread, and outcomes go to the optional PairingCallback.
 */
package de.solraria.DTCO_3_DOT_0;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;

import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;
import de.solraria.messaging.MessagingConstants;
import de.solraria.session.SessionDatabaseHelper;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;
import de.solraria.util.codec.TachoParser;

public class PairingController implements SessionListener {

    /**
     * Null when the three-argument constructor is used; every callback call checks for null first.
     */
    private PairingCallback listener;
    public interface PairingCallback {
        void onConfirm();
        void onDismiss();
    }

    /**
     * cardNumber and cardCode are hex strings cut from a device packet, and must be set before the
     * token dialog's OK button converts them with hexToBinary.
     */
    private String cardNumber;
    private String cardCode;

    private String storedToken=null;
    private String storedPin=null;

    private DeviceSession smartLinkSession=null;
    private SmartLinkService smartLinkService;
    /**
     * Shared by the save-success branch and the status-retry branch of onPacket, so retries in one
     * leave fewer for the other.
     */
    private int pairingAttempts;
    private Context context;
    private SessionData settings=null;
    private String enteredToken=null;
    private String tokenDigest;
    private String driverName="";
    /**
     * Set by the last status packet; the confirm dialog's button uses it to choose between
     * onConfirm and onDismiss.
     */
    private Boolean hmiSessionOpen =false;
    private Activity activity;
    /**
     * Together with Home.pendingCardSlot, values below 1 select the warning variant of the
     * pairing-failure message.
     */
    private int mode = -1;
    private HmiCommandSender sessionKeys;

    /**
     * If decryption throws, the exception is only printed and the service is never bound, so no
     * packets will arrive.
     */
    public PairingController(Context context, Activity activity, int mode) {
        this.context = context;
        this.activity = activity;
        this.pairingAttempts = 0;
        this.mode = mode;
        settings = SessionData.getInstance();
        try {

            // The device id is the decryption key; if either value comes back null, the service is
            // not bound.
            storedToken = AesCipher.decrypt(DtcoUtils.getDeviceId(context), Preferences.getString2(context, ""));
            storedPin = AesCipher.decrypt(DtcoUtils.getDeviceId(context), Preferences.getString2(context, "pin"));

            if (storedToken != null && storedPin != null) {
                context.bindService(new Intent(context, SmartLinkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Same setup as the other constructor, but it also keeps the callback for dialog outcomes.
     */
    public PairingController(Context context, Activity activity, int mode, PairingCallback listener) {
        this.context   = context;
        this.activity  = activity;
        this.listener  = listener;
        this.pairingAttempts = 0;
        this.mode = mode;
        settings = SessionData.getInstance();

        try {
            storedToken = AesCipher.decrypt(DtcoUtils.getDeviceId(context), Preferences.getString2(context, ""));
            storedPin   = AesCipher.decrypt(DtcoUtils.getDeviceId(context), Preferences.getString2(context, "pin"));
            if (storedToken != null && storedPin != null) {
                context.bindService(new Intent(context, SmartLinkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Posted to the UI thread so it can be called from packet callbacks; the dialog cannot be
     * dismissed by touching outside it.
     */
    private void showTokenDialog(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.token_input_dialog);

                TextView phoneNumber = (TextView) dialog.findViewById(R.id.driver_name);
                phoneNumber.setText(Preferences.getString2(context, MessagingConstants.DtcoIdentifiers.dtcoDriverNameKey));
                dialog.setCanceledOnTouchOutside(false);

                final EditText input = (EditText) dialog.findViewById(R.id.input_field);
                Button clickOk = (Button) dialog.findViewById(R.id.click_ok);
                Button clickCancel = (Button) dialog.findViewById(R.id.click_cancel);

                clickOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Kept in a field because sendSessionMessage digests it later, possibly
                        // after another packet round trip.
                        enteredToken = input.getText().toString();
                        if (enteredToken.length() > 0) {
                            // Only the length is checked, and it must be exactly 8 characters:
                            // "1234567" shows the wrong_token dialog, and the token dialog stays
                            // open.
                            if (isValidToken(enteredToken)) {
                                sessionKeys    = new HmiCommandSender(
                                        HmiCommandSender.hexToBinary(cardNumber),
                                        HmiCommandSender.hexToBinary(cardCode));
                                // A token still fresh at the current time is sent at once as a new
                                // token. Otherwise an empty tagged write is sent, and the device's
                                // reply comes back through onPacket, which calls
                                // sendSessionMessage with isNewToken false.
                                if(SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())) {
                                    sendSessionMessage(true,SessionTokenHolder.getInstance().getToken());
                                } else {
                                    byte[] empty = new byte[0];
                                    smartLinkSession.sendTagged(
                                            smartLinkSession.write(empty),
                                            2);
                                }
                                dialog.dismiss();
                                return;
                            } else {
                                showConfirmDialog(context, context.getResources().getString(R.string.wrong_token), activity);
                            }
                        } else {
                            showConfirmDialog(context ,context.getResources().getString(R.string.token_null), activity);
                        }
                    }
                });

                // Cancelling ends the pairing: it unbinds the service and reports dismissal.
                clickCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        unbindDevice(activity);
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
                try {
                    dialog.show();
                    if (listener != null) {
                        listener.onDismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onDismiss();
                    }
                }
            }
        });
    }

    /**
     * Posts a long toast on the UI thread, so it can be called from packet callbacks.
     */
    private void showToast(Activity activity, String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The single button closes the dialog and unbinds the service. It reports onConfirm only if
     * the last status packet opened an HMI session, and onDismiss otherwise.
     */
    private void showConfirmDialog(Context context, String message, Activity activity) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.confirm_hmi_dialog);
                Button cancel = (Button) dialog.findViewById(R.id.buton_cancel);
                TextView messageText = (TextView) dialog.findViewById(R.id.message);

                messageText.setText(message);

                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        unbindDevice(context);
                        if (hmiSessionOpen && listener != null) {
                            listener.onConfirm();
                        } else if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
                try {
                    dialog.show();
                    if (listener != null) {
                        listener.onDismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onDismiss();
                    }
                }

            }
        });

    }

    /**
     * Builds a hex message from the vehicle serial and the token, then appends a checksum taken
     * over the message with tokenDigest added. The digest itself is used only in the checksum
     * input and is kept in the field for the later database save.
     */
    private void sendSessionMessage(boolean isNewToken,String receivedToken) {
        String message;
        try {
            // tokenDigest is derived from enteredToken, so the token dialog must have run first.
            tokenDigest = TokenCodec.digestToken(enteredToken);
            if(isNewToken)
                message = "" + settings.getVehicleSerial() + receivedToken;
            else
                message = "" + settings.getVehicleSerial() + TokenCodec.encode(receivedToken);

            String data = message.concat(tokenDigest);
            String checksum = TokenCodec.checksum(data);
            if(checksum.length()==7)
                checksum ="" + checksum;
            message += checksum;
            byte[] obj1 = BtUtils.hexToBytes(message);
            smartLinkSession.sendTagged(
                    smartLinkSession.write(obj1),
                    2);

        } catch (Exception e) {
            e.printStackTrace();
            Context target=context;
            Resources res = context.getResources();

            int resId = R.string.paired_Unsuccessfully;

            // The warning text is used only when mode is below 1 and Home.pendingCardSlot is -1;
            // every other case gets paired_Unsuccessfully.
            if (mode < 1) {
                if (Home.pendingCardSlot == -1) {
                    target = context;
                    res    = context.getResources();
                    resId  = R.string.paired_Unsuccessfully_warning;
                }
            }
            String toastMessage = res.getString(resId);
            showConfirmDialog(target, toastMessage, activity);
        }
    }

    private boolean isValidToken(String token) {
        return token.length() == 8;
    }

    /**
     * unbindService throws when nothing is bound; the exception is swallowed, so both dialogs can
     * call this without crashing.
     */
    public void unbindDevice(Context context) {
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            // Service was not bound
        }
    }

    /**
     * Field initializers run before constructor bodies, so this is already set when a constructor
     * passes it to bindService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            smartLinkService = ((SmartLinkService.LocalBinder) service).getService();
            try {
                // If openSession throws, smartLinkSession stays null and no listener is
                // registered, so onPacket is never called.
                smartLinkSession = smartLinkService.openSession(storedToken, storedPin, true);
                smartLinkSession.setNotifying(false);
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
            if (smartLinkSession != null) smartLinkSession.addListener(PairingController.this);


        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };

    @Override
    public void onConnectionLost(DeviceSession session) {

    }

    @Override
    public void onConnected(DeviceSession session) {

    }

    /**
     * Answers any status with an empty tagged write, whatever the status value; errors, including
     * a null session, are only printed.
     */
    @Override
    public void onStatus(DeviceSession session, int status) {
        try {
            BtUtils.writeLog("","");
            byte[] empty = new byte[0];
            smartLinkSession.sendTagged(
                    smartLinkSession.write(empty),
                    2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnected(DeviceSession session) {

    }

    @Override
    public void onClosed(DeviceSession session) {

    }

    @Override
    public void onError(DeviceSession session, SmartLinkError error) {

    }
    /**
     * Works on the hex text of the packet. The first match in the branch chain wins. Branches that
     * fall through send responseData at the end, and the others return after their own action.
     */
    @Override
    public void onPacket(DeviceSession session, Packet packet) {
        String data = packet.toHexString();
        // Drops the first 10 hex characters (5 bytes) and the last 2 (1 byte): a 30-character
        // packet leaves characters 10 to 27, 18 characters in all.
        String response = data.substring(10, data.length() - 2);
        BtUtils.writeLog(""+response,"");        byte[] responseData;

        if (response.contains("")) {
            // The serial is the 36 hex characters (18 bytes) at payload positions 6 to 41; it is
            // stored in the SessionData singleton for later messages. An empty reply follows.
            settings.setVehicleSerial(response.substring(6, 42));
            responseData = new byte[]{};
        }
        else if (response.substring(2, 6).equals(MessagingConstants.DtcoIdentifiers.dtcoResponseF931)) {
            // The decoded name is saved under the driver-name key, which the token dialog later
            // shows.
            driverName = TachoParser.decodeText(response);
            Preferences.putString(context, MessagingConstants.DtcoIdentifiers.dtcoDriverNameKey, driverName);
            responseData = BtUtils.hexToBytes("" + settings.getVehicleSerial());
        }
        else if (response.contains("")) {
            // Card number and code are 4 bytes each, at characters 10 to 17 and 18 to 25. Nothing
            // is sent back here; the next message waits for the user's token.
            cardNumber = response.substring(10, 18);
            cardCode = response.substring(18, 26);
            showTokenDialog(activity);
            return;
        }
        else if (response.contains("")) {
            // The device's reply is passed as a received token, so sendSessionMessage encodes it
            // before sending.
            sendSessionMessage(false,response);
            return;
        }
        else if (response.contains("")) {
            try {
                // Serial, digest and card id are each encrypted with the device id as key.
                // SessionData is updated only after a successful save.
                SessionDatabaseHelper db = new SessionDatabaseHelper(context);
                boolean success = db.saveSession(
                        AesCipher.encrypt(DtcoUtils.getDeviceId(context), settings.getVehicleSerial()),
                        AesCipher.encrypt(DtcoUtils.getDeviceId(context), tokenDigest),
                        AesCipher.encrypt(DtcoUtils.getDeviceId(context), settings.getCardId()));

                if (success) {
                    settings.setSessionKey(settings.getVehicleSerial());
                    settings.setDriverCardNumber(tokenDigest);
                }

                showToast(activity, context.getResources().getString(success ? R.string.paired_successfully : R.string.paired_Unsuccessfully));
                // Incremented before the check, so this branch resends on its first and second
                // runs only.
                pairingAttempts++;
                if (pairingAttempts <= 2) {
                    smartLinkSession.sendTagged(
                            smartLinkSession.write(BtUtils.hexToBytes("")),
                            2);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        else if (response.contains("")) {
            // The status is the one byte at payload characters 8 and 9.
            String status = response.substring(8, 10);
            // Cleared first so a stale true from an earlier status cannot reach the dialog.
            hmiSessionOpen = false;

            if (status.equals("") && pairingAttempts <= 2) {
                pairingAttempts++;
                smartLinkSession.sendTagged(
                        smartLinkSession.write(BtUtils.hexToBytes("")),
                        2);
                return;
            }
            String message;
            Context target = context;

            if (status.equals("")) {
                hmiSessionOpen = true;
                message = context.getResources().getString(R.string.hmi_session_open);
            } else if (status.equals("")) {
                message = context.getResources().getString(R.string.confirm_hmi_message);
            } else if (status.equals("") || status.equals("")
                    || status.equals("")) {
                message = context.getString(R.string.session_rejected);
            } else if (status.equals("")) {
                message = context.getString(R.string.conditions_not_Correct);
            } else {
                // Unknown status, nothing to show
                return;
            }

            showConfirmDialog(target, message, activity);
            return;
        }
        else if (response.contains("")) {
            responseData = BtUtils.hexToBytes("");
        }
        else {
            // Maps failure payloads to a message with the same mode and Home.pendingCardSlot rule
            // as sendSessionMessage's error path; unmatched payloads are ignored.
            Context target = context;
            String message;
            if (response.contains("")) {
                if (mode < 1) {
                    if (Home.pendingCardSlot == -1) {
                        target = context;
                        message = context.getResources().getString(R.string.paired_Unsuccessfully_warning);
                    } else {
                        target = context;
                        message = context.getResources().getString(R.string.paired_Unsuccessfully);
                    }
                } else {
                    target = context;
                    message = context.getResources().getString(R.string.paired_Unsuccessfully);
                }
            } else if (response.contains("")) {
                message = context.getResources().getString(R.string.clear_token);
            } else if (response.contains("")) {
                message = context.getString(R.string.conditions_not_Correct);
            } else if (response.contains("") || response.contains("")) {
                message = context.getResources().getString(R.string.general_message);
            } else {

                return;
            }

            showConfirmDialog(target, message, activity);
            return;
        }

        // Reached only by the branches that set responseData; the serial branch sends an empty
        // array here.
        smartLinkSession.sendTagged(
                smartLinkSession.write(responseData),
                2);
    }
}
