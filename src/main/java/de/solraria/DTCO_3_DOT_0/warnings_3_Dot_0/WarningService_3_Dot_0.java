/*
 * Runs as a started Android service that binds to SmartLinkService, opens a DeviceSession with a
 * device address and PIN decrypted from preferences, and registers itself as that session's
 * listener. onStartCommand sets up the binding and a repeating keep-alive send, and the connection
 * callbacks fill in smartLinkService and smartLinkClient. Incoming packets reach onPacket, which
 * trims the frame and either answers over the session, forwards through HmiCommandSender, or
 * starts the Warnings_3_Dot_0 activity with the payload. onError rebinds for certain error codes,
 * and onDestroy stops the keep-alive and unbinds. The keep-alive handler and task are static, so
 * stopKeepAlive can clear them without an instance.
 */
package de.solraria.DTCO_3_DOT_0.warnings_3_Dot_0;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.service.DeviceSession;
import evnoria.epsilon.smartlink.service.Packet;
import evnoria.epsilon.smartlink.service.SmartLinkService;
import evnoria.state.SharedState;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import de.solraria.DTCO_3_DOT_0.HmiCommandSender;
import de.solraria.DTCO_3_DOT_0.Notifier;
import de.solraria.DTCO_3_DOT_0.SessionData;
import de.solraria.DTCO_3_DOT_0.SessionTokenHolder;
import de.solraria.crypto.AesCipher;
import de.solraria.main.activity.Home;
import de.solraria.session.SessionDatabaseHelper;
import de.solraria.util.DtcoUtils;
import de.solraria.util.Preferences;

import java.io.IOException;

/**
 * Service for bluetooth communication.
 * Only responsible for receiving warning messages from the dtco.
 */
public class WarningService_3_Dot_0 extends Service implements
        SessionListener, Notifier.MessageListener {

    /**
     * Created once in the constructor and reused for every bindService and unbindService call, so
     * unbinding always refers to the same binding that was made.
     */
    private ServiceConnection serviceConnection;

    /**
     * The delay between keep-alive sends: 900000 ms is 15 minutes.
     */
    private long pollIntervalMillis = 900000l;
    /**
     * Static so stopKeepAlive can cancel pending sends; onStartCommand replaces it on each start.
     */
    private static Handler keepAliveHandler;
    private static Runnable keepAliveTask;
    /**
     * Both start as empty strings, which the bind checks treat as "no credentials", so a failed
     * decrypt leaves the service unbound.
     */
    private String deviceAddress = "";
    private String devicePin = "";
    private SessionData warningSession;
    private SessionDatabaseHelper warningDatabase;

    /**
     * Set only in onServiceConnected once a session opens; every send checks it for null because
     * packets, errors and keep-alive runs can occur before connection or after disconnection.
     */
    private DeviceSession smartLinkClient = null;
    private SmartLinkService smartLinkService = null;

    public WarningService_3_Dot_0() {

        // Creates a new ServiceConnection objects.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The cast below only works when SmartLinkService runs in the same process and
                // returns its LocalBinder.
                BtUtils.writeLog("SERVICE BINDING - WarningService 3.0 " + DtcoUtils.formatCurrentTimestamp(),"binder.txt");
                // Sets the smartLinkService instance.
                smartLinkService = ((SmartLinkService.LocalBinder) binder).getService();

                // Creates a new SmartLink client.
                if (smartLinkService != null) {
                    try {
                        BtUtils.writeLog("Trying to fetch a client .." + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
                        // Uses the credentials read just before bindService, so they must be
                        // decrypted before binding is requested.
                        smartLinkClient = smartLinkService.openSession(deviceAddress,
                                devicePin, true);
                        smartLinkClient.addListener(WarningService_3_Dot_0.this);
                        // Notifications are enabled after the listener is added, so the first
                        // packets already reach onPacket; an empty tagged write is then sent.
                        smartLinkClient.setNotifying(true);
                        smartLinkClient.sendTagged(smartLinkClient
                                        .write(new byte[] {}),
                                2);
                    } catch (IOException io) {
                        Mint.logEvent("IO Exception while onServiceConnected() tryin to fetch a client ", MintLogLevel.Error);
                        Log.getStackTraceString(io);
                    } catch (IllegalArgumentException ill) {
                        Mint.logEvent("IllegalArgumentException Exception while trying to fetch a client ", MintLogLevel.Error);
                    }
                }
            }
            // Clears both references only when a client exists; later sends then skip because
            // smartLinkClient is null.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // If smartLinkClient instance is initialized.
                if (smartLinkClient != null) {
                    smartLinkClient = null;
                    smartLinkService = null;
                }
            }
        };
    }

    /**
     * Passing null to removeCallbacksAndMessages drops every pending post, and nulling the task
     * makes the next onStartCommand build a fresh one.
     */
    public static void stopKeepAlive(){
        try {
            if (keepAliveHandler != null) {
                keepAliveHandler.removeCallbacksAndMessages(null);
                keepAliveHandler = null;
                keepAliveTask = null;
            }
        }
        catch (Exception e)
        {
            Log.getStackTraceString(e);
        }
        }


    @Override
    public void onConnectionLost(DeviceSession device) {
    }

    @Override
    public void onStatus(DeviceSession device, int status) {
    }

    @Override
    public void onError(DeviceSession device, SmartLinkError error) {
        BtUtils.writeLog("WarningService_3_Dot_0 - Error Code -> " + error.getErrorCode() + " / " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
        // For error codes -8, -13 and -7 the session is rebuilt by unbinding and binding again;
        // other codes fall to the resend branch below.
        if(error.getErrorCode() == -8 || error.getErrorCode() == -13 || error.getErrorCode() == -7) {
                // Rebinds to the SmartLinkService to open a fresh session.
                try {
                    // unbindService throws IllegalArgumentException when not bound, which is
                    // caught; the finally block still attempts the rebind.
                    unbindService(serviceConnection);
                }catch (Exception e){
                    Log.getStackTraceString(e);
                }finally {
                    // Rebinding happens only while Home.connectionState is non-zero, and the
                    // credentials are read again so changed preferences take effect.
                    if(Home.connectionState != 0) {
                    try {
                        deviceAddress = AesCipher.decrypt(DtcoUtils
                                        .getDeviceId(this),
                                Preferences.getString2(this, "device address"));
                        devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences
                                .getString2(this, "pin"));
                    } catch (Exception ade) {
                        Log.getStackTraceString(ade);
                    }
                    if (!deviceAddress.equals("") && !devicePin.equals(""))
                        bindService(new Intent(this, SmartLinkService.class), serviceConnection, BIND_AUTO_CREATE);
                }
                }
        }
        else{
            // For codes -1 or -2, a resend happens only when SharedState.readCount is not 1 and a
            // client exists.
            if((error.getErrorCode() == -1 || error.getErrorCode() == -2) && SharedState.readCount!=1
                    && smartLinkClient != null)
                smartLinkClient.sendTagged(smartLinkClient.write(BtUtils.hexToBytes("")), 2);
        }
    }

    @Override
    public void onClosed(DeviceSession device) {
    }

    @Override
    public void onConnected(DeviceSession device) {
    }

    @Override
    public void onDisconnected(DeviceSession device) {
    }

    @Override
    public void onPacket(DeviceSession device, Packet packet) {
        // The packet is handled as a hex string, two characters per byte.
        String received = packet.toHexString();
        int length = received.length();
        // Twelve characters is the minimum for the trim below; at exactly 12, substring(10, 10)
        // yields an empty payload, which returns.
        if (length < 12)
            return;
        // Drops the first 10 hex characters (5 bytes) and the last 2 (1 byte); a 20-character
        // frame keeps characters 10 to 17, four bytes.
        received = received.substring(10, length-2);
        BtUtils.writeLog("WarningService 3.0 - receive -> " + received + " / " + DtcoUtils.formatCurrentTimestamp(), "binder.txt");
        if (received.equalsIgnoreCase(""))
            return;

        if (received.contains("")) {
            // Takes 36 hex characters (18 bytes) from offset 6 when the payload is long enough,
            // otherwise an empty serial.
            String vin = received.length() >= 42 ? received.substring(6, 42) : "";
            warningSession.setVehicleSerial(vin);
            try {
                // The lookup keys are encrypted with the device id, matching how rows are stored,
                // so plain values would not match.
                Cursor sessionCursor = warningDatabase.findSession(AesCipher.encrypt(DtcoUtils.getDeviceId(this), warningSession.getVehicleSerial()), AesCipher.encrypt(DtcoUtils.getDeviceId(this), warningSession.getCardId()));
                sessionCursor.moveToFirst();

                if (sessionCursor.getCount() > 0) {
                    // The decrypted sessionid column becomes the driver card number and the
                    // cardnumber column becomes the session key, as set below.
                    String cardId = AesCipher.decrypt(DtcoUtils.getDeviceId(this),sessionCursor.getString(sessionCursor
                            .getColumnIndex("sessionid")));

                    String sessionKey = AesCipher.decrypt(DtcoUtils.getDeviceId(this), sessionCursor
                            .getString(sessionCursor
                                    .getColumnIndex("cardnumber")));

                    warningSession.setSessionKey(sessionKey);
                    warningSession.setDriverCardNumber(cardId);

                    // Replies only when the serial from the packet equals the decrypted session
                    // key, ignoring case.
                    if (vin.equalsIgnoreCase(sessionKey) && smartLinkClient != null) {
                        smartLinkClient
                                .sendTagged(smartLinkClient
                                                .write(BtUtils.hexToBytes("")),
                                        2);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else if (received.contains("")) {
            // Reads the byte at payload offset 4 (hex characters 8 and 9); a payload shorter than
            // 10 characters throws here, which is not caught in this branch.
            String status = received.substring(8, 10);
            if (status.equals("00")) {
                if (smartLinkClient != null) {
                    smartLinkClient
                            .sendTagged(smartLinkClient
                                            .write(BtUtils.hexToBytes("")),
                                    2);
                }
                return;
            }
            if (status.equals("10")) {
                if (smartLinkClient != null) {
                    // A fresh token is sent through HmiCommandSender; otherwise an empty write
                    // goes over the session instead.
                    if (SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())) {
                        HmiCommandSender.sendWithOptionalChecksum(WarningService_3_Dot_0.this,
                                "", true, SessionTokenHolder.getInstance().getToken());
                    } else {
                        smartLinkClient.sendTagged((smartLinkClient
                                .write(new byte[]{})), 2);
                    }

                }
            }
        } else if (received.contains("") && smartLinkClient != null) {
            if (SessionTokenHolder.getInstance().isFresh(System.currentTimeMillis())) {
                HmiCommandSender.sendWithOptionalChecksum(WarningService_3_Dot_0.this,
                        "", true, SessionTokenHolder.getInstance().getToken());
            } else {
                smartLinkClient.sendTagged((smartLinkClient
                        .write(new byte[]{})), 2);
            }
        } else if (received.contains("")) {
            HmiCommandSender.sendWithOptionalChecksum(WarningService_3_Dot_0.this,
                    "", false, received);
            return;
        }
        else if (received.contains("")) {
            // Starts empty so that a failed substring, for a payload under 10 characters, leaves
            // it short and no activity is started.
            String value = "";
            try {
                value = received.substring(8, 10);
            } catch (Exception e) {

            }
            if (value.length() >= 2) {
                Intent openActivity = new Intent(this, Warnings_3_Dot_0.class);
                // The flag is required because the activity is started from a service context
                // rather than an activity.
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openActivity.putExtra("warnings", received);
                startActivity(openActivity);
            }
        } else if (received.equalsIgnoreCase("")) {
            if (smartLinkClient != null) {
                smartLinkClient
                        .sendTagged(smartLinkClient
                                        .write(BtUtils.hexToBytes("")),
                                2);
            }
        }
    }

    @Override
    public void onMessage(String asnCommand) {
        // Commands arrive as hex strings from Notifier and are converted to bytes; they are
        // dropped when no session is open.
        if (smartLinkClient != null) {
            smartLinkClient
                    .sendTagged(smartLinkClient
                                    .write(BtUtils.hexToBytes(asnCommand)),
                            2);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind to this service; it is used only through
        // startService.
        return null;
    }

    /**
     *  Called once the service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Stopping the keep-alive first prevents a queued run from sending on a session that is
        // being released.
        stopKeepAlive();
        try {
            BtUtils.writeLog("UNBINDING SERVICE - WarningService -> disconnectSL" + " " + " -" + BtUtils.getTimestamp(), "binder.txt");
            unbindService(serviceConnection);
        }
        catch (Exception e){
            BtUtils.writeLog("UNBINDING SERVICE - WarningService -> Exception .. no harm" + " -" + BtUtils.getTimestamp(), "binder.txt");
            Log.getStackTraceString(e);
        }
        super.onDestroy();
    }


    /**
     *  Binds to the SmartLinkService with the stored device credentials
     *  and schedules the periodic keep-alive request.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // Both values are decrypted with the device id as key; if either fails, the previous
            // value stays and the bind check below decides.
            deviceAddress = AesCipher.decrypt(DtcoUtils
                            .getDeviceId(this),
                    Preferences.getString2(this, "device address"));
            devicePin = AesCipher.decrypt(DtcoUtils.getDeviceId(this), Preferences
                    .getString2(this, "pin"));
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // Unbinds any earlier binding so repeated starts do not stack connections; the exception
        // when not bound is ignored.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        }

        if (!deviceAddress.equals("") && !devicePin.equals(""))
            bindService(new Intent(this, SmartLinkService.class), serviceConnection, BIND_AUTO_CREATE);

        // Each start cancels pending keep-alive posts before creating a new Handler, so only one
        // schedule is active; the Handler uses the calling thread's looper.
        if (keepAliveHandler != null) {
            keepAliveHandler.removeCallbacksAndMessages(null);
            keepAliveHandler = null;
        }
        keepAliveHandler = new Handler();

        // The task is built only once until stopKeepAlive clears it, and each run reposts itself,
        // so it repeats every pollIntervalMillis.
        if (keepAliveTask == null) {
            keepAliveTask = new Runnable() {
                @Override
                public void run() {
                    if (smartLinkClient != null) {
                        smartLinkClient
                                .sendTagged(smartLinkClient
                                                .write(new byte[]{}),
                                        2);
                    }
                    keepAliveHandler.postDelayed(keepAliveTask,
                        pollIntervalMillis);
                }

            };
        }

        // onPacket dereferences both, so they must be set before packets arrive.
        warningSession = SessionData.getInstance();
        warningDatabase = new SessionDatabaseHelper(this);

        keepAliveHandler.postDelayed(keepAliveTask,
                pollIntervalMillis);

        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // a new start intent is delivered.
        return Service.START_NOT_STICKY;
    }

}
