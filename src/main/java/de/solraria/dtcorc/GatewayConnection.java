/*
 * Serialises commands to a gateway through one shared instance. Callers queue a command together
 * with the listener that should receive its answer, and the head of the queue is handed to the
 * ReplyListener. Each listener has at most one queued entry, so a new command from the same
 * listener replaces its old one. onMessage matches each incoming reply to a queued entry by
 * command or expected response, removes that entry, notifies its listener and then passes the next
 * head on. setReplyListener must be called before the first sendCommand.
 */
package de.solraria.dtcorc;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class GatewayConnection {

    protected static Context appContext;

    private static GatewayConnection instance;
    private ReplyListener replyListener;
    private Queue<PendingCommand> pending;
    protected ConnectionStatusListener listener;
    private AppPreferences store;
    private boolean connected;

    private GatewayConnection() {}

    /**
     * The LinkedList is used in FIFO order; connected starts false.
     */
    private GatewayConnection(Context context)
    {
        appContext = context;
        store = new AppPreferences(appContext);
        connected = false;
        pending = new LinkedList<PendingCommand>();
    }

    /**
     * Listeners are compared with equals. A match overwrites that entry's command and expected
     * response in place, keeping its queue position. Example: a sequence that queued 22FD02 and
     * then sends 190280 leaves a single entry for 190280.
     */
    private void enqueue(String cmd,String data,CommandListener listener)
    {
        boolean duplicateFound = false;
        Iterator<PendingCommand> iter = pending.iterator();
        while(iter.hasNext())
        {
            PendingCommand element = iter.next();
            if(true == element.getListener().equals(listener))
            {
                duplicateFound = true;
                element.setCommand(cmd);
                element.setResponse(data);
                break;
            }
        }
        if(false == duplicateFound)
            pending.add(new PendingCommand(cmd,data,listener));
    }

    private synchronized void clearPending()
    {
        pending.clear();
    }

    private int pendingCount()
    {
        return pending.size();
    }

    private PendingCommand peekPending()
    {
        PendingCommand com = pending.peek();
        return com;
    }

    /**
     * Returns and removes the first entry whose command, or expected response when set, contains
     * the key; returns null when none matches. Example: key FD02 matches a queued 22FD02.
     */
    private PendingCommand findPending(String response)
    {
        Iterator<PendingCommand>iter = pending.iterator();
        PendingCommand cmd = null;
        boolean match = false;
        while(iter.hasNext())
        {
            cmd = (PendingCommand)iter.next();
            if((cmd.getCommand().contains(response) == true) || (cmd.getResponse() !=null && (cmd.getResponse().contains(response)) == true))
            {
                match = true;
                break;
            }
        }
        if(true == match)
        {
            pending.remove(cmd);
        }else{
            cmd =null;
        }
        return cmd;
    }

    /**
     * Creates the instance lazily on the first call; the context passed in later calls is ignored.
     */
    public static GatewayConnection getInstance(Context context)
    {
        if(null == instance)
            instance = new GatewayConnection(context);
        return instance;
    }

    /**
     * Clears the connected flag and the queue, so no queued command is handed on afterwards.
     */
    public void disconnect(){
        connected = false;
        clearPending();
    }

    /**
     * Handles one incoming message. A nonzero msgId, or a null message or response, changes
     * nothing and only hands the current head on again. Otherwise characters 2 to 6 of the
     * response form the key for findPending. Responses shorter than six characters match nothing.
     */
    public void onMessage(int msgId,String message, String response)
    {
        ConnectionStatus status = ConnectionStatus.eConnectionStatus_None;
        if(message == null || response == null || msgId != 0){
            if(pendingCount() != 0){
                replyListener.onResult(0,peekPending().getCommand());
            }
            return;
        }
        PendingCommand prevSentCommand=null;

        if(GatewayErrorCode.eGatewayAppErrorCode_Success.ordinal() == Integer.parseInt("00", 16))
        {
            if(response.length() >= 6) {
                CommandListener currentListener = null;
                PendingCommand cmd = findPending(response.substring(2, 6));

                if(cmd != null) {

                    currentListener = cmd.getListener();
                    // This is a substring test, so keys such as FD02 route the full response to
                    // onRetry, while other keys go to onReply.
                    if("22FD02".contains(response.substring(2, 6)))
                    {
                        currentListener.onRetry(response);
                    }
                    else
                        currentListener.onReply(response.substring(2, 6), response);
                }
            }
        } else {
            if(response.length() >= 6){
                prevSentCommand = findPending(response.substring(2, 6));
            }else{
                clearPending();
            }
            int errorCode = Integer.parseInt(message,16);
            if(errorCode == GatewayErrorCode.eGatewayAppErrorCode_WrongPin.getCode())
            {
                disconnect();
                store.clearBluetoothPassword();
                status = ConnectionStatus.eConnectionStatus_WrongPin;
                listener.onStatusChanged(status);
            }else if(errorCode == GatewayErrorCode.eGatewayAppErrorCode_OtherSessionActive.getCode()){
                disconnect();
                status = ConnectionStatus.eConnectionStatus_PreviousSessionOpen;
                listener.onStatusChanged(status);
            }else {
                if (prevSentCommand != null) {
                    prevSentCommand.getListener().onError(response.substring(2, 6), message);
                }
            }

        }
        // The head is only peeked, so it stays queued until a matching reply removes it and is
        // handed on again after each message.
        if(pendingCount() != 0){
            replyListener.onResult(0,peekPending().getCommand());
        }

    }

    public void setReplyListener(ReplyListener listener)
    {
        replyListener = listener;
    }

    public boolean isReady()
    {
        return true;
    }

    public boolean isOnline()
    {
        return true;
    }

    public void release()
    {

    }

    public void clearQueue()
    {
        clearPending();
    }

    /**
     * A null listener or command is ignored. With an empty queue the command goes straight to the
     * ReplyListener; otherwise it waits until onMessage finds it at the head. It is queued either
     * way so that its reply can be matched.
     */
    public synchronized void sendCommand(CommandListener listener,String command, String response)
    {
        if(listener == null || command == null)
            return;

        if(0==pendingCount()){
            replyListener.onResult(0,command);
        }

        enqueue(command,response,listener);
    }

    public interface ReplyListener {
        public void onResult(int msgID, String result);
    }

    public static enum ConnectionStatus{
        eConnectionStatus_None(0),
        eConnectionStatus_Connecting(1),
        eConnectionStatus_Connected(2),
        eConnectionStatus_Dissconnected(3),
        eConnectionStatus_WrongPin(4),
        eConnectionStatus_PreviousSessionOpen(5);

        private final int code;
        private ConnectionStatus(int code)
        {
            this.code = code;
        }
    }

    /**
     * One-byte gateway codes, compared through getCode with a message parsed as hex.
     */
    public static enum GatewayErrorCode{
        eGatewayAppErrorCode_Success(Integer.valueOf("00",16)),
        eGatewayAppErrorCode_Timeout(Integer.valueOf("FF",16)),
        eGatewayAppErrorCode_Busy(Integer.valueOf("FE",16)),
        eGatewayAppErrorCode_NoData(Integer.valueOf("FD",16)),
        eGatewayAppErrorCode_BufferOverFlow(Integer.valueOf("FC",16)),
        eGatewayAppErrorCode_TransmissionError(Integer.valueOf("FB",16)),
        eGatewayAppErrorCode_InvalidTokenID(Integer.valueOf("FA",16)),
        eGatewayAppErrorCode_TokenError(Integer.valueOf("F9",16)),
        eGatewayAppErrorCode_OtherSessionActive(Integer.valueOf("F8",16)),
        eGatewayAppErrorCode_ResendBlock(Integer.valueOf("F7",16)),
        eGatewayAppErrorCode_WrongID(Integer.valueOf("F6",16)),
        eGatewayAppErrorCode_NAK(Integer.valueOf("F5",16)),
        eGatewayAppErrorCode_SmartLinkInUpdateMode(Integer.valueOf("F4",16)),
        eGatewayAppErrorCode_WrongPin(Integer.valueOf("F3",16));

        private final int code;
        private GatewayErrorCode(int code)
        {
            this.code = code;
        }
        public int getCode()
        {
            return code;
        }
    }


    /**
     * Callback for a queued command: onRetry gets replies whose key lies within 22FD02, and
     * onReply gets all other matched replies.
     */
    public interface CommandListener {
        public void onReply(String code,String data);
        public void onError(String code,String data);
        public void onRetry(String data);
    }

    public interface ConnectionStatusListener {
        public void onStatusChanged(ConnectionStatus status);
    }

    /**
     * Queue entry; response is an expected reply text used as a second match key and may be null.
     */
    private class PendingCommand{
        private String command;
        private String response;
        private CommandListener listener;

        public PendingCommand(String cmd,String data,CommandListener notify)
        {
            command = cmd;
            listener = notify;
            response = data;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public String getCommand() {
            return command;
        }
        public void setCommand(String command) {
            this.command = command;
        }
        public CommandListener getListener()
        {
            return listener;
        }
    }
}
