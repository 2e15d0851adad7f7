/*
 * Manages one Bluetooth RFCOMM link to a device through two threads. A reader thread connects,
 * sends the login with the passkey and reads frames into a ring buffer. It checks each frame and
 * routes it by type to the waiting packet's session, to the control-frame handler or to error
 * notices. A writer thread sleeps on its own monitor; each notify makes it act once on the current
 * state: send the head of a priority-ordered pending queue, log in again, or stop. Both threads
 * share the queue, which is guarded by synchronizing on the list. The head is marked sent when
 * written and removed once a reply, error or timeout arrives. State 1 is set while connecting, 2
 * once connected or paused, 3 after a control frame with code 0, and 0 once stopped.
 */
package evnoria.epsilon.smartlink.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.buffer.RingBuffer;
import evnoria.epsilon.smartlink.callback.Marker;
import evnoria.epsilon.smartlink.command.PacketCommands;
import evnoria.epsilon.smartlink.command.ResponseChecker;
import evnoria.epsilon.smartlink.error.BufferOverflowError;
import evnoria.epsilon.smartlink.error.BusyError;
import evnoria.epsilon.smartlink.error.ChecksumError;
import evnoria.epsilon.smartlink.error.InvalidTokenError;
import evnoria.epsilon.smartlink.error.NakError;
import evnoria.epsilon.smartlink.error.NoDataError;
import evnoria.epsilon.smartlink.error.OtherSessionActiveError;
import evnoria.epsilon.smartlink.error.ResendBlockError;
import evnoria.epsilon.smartlink.error.SmartLinkError;
import evnoria.epsilon.smartlink.error.TimeoutError;
import evnoria.epsilon.smartlink.error.TokenError;
import evnoria.epsilon.smartlink.error.TransmissionError;
import evnoria.epsilon.smartlink.error.UpdateModeError;
import evnoria.epsilon.smartlink.error.WrongIdError;
import evnoria.epsilon.smartlink.error.WrongPinError;
import evnoria.state.SharedState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.UUID;

/**
 * Class responsible to act as interface for SmartLink connections.
 * Performs establishment of connection, sending and receiving commands to smartlink devices.
 */
public class SmartLinkManager
{
    /**@hide*/
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice     device          = null;
    /**
     * Created by reflection in the constructor; if that fails it stays null and the reader reports
     * a failed connection at once.
     */
    private BluetoothSocket     socket          = null;

    private ArrayList<Marker>   listeners       = null;

    /**
     * Changed only through setState, which also wakes the writer thread.
     */
    private int                 state           = 0;

    private InputStream         inputStream     = null;
    private OutputStream        outputStream    = null;

    /**
     * Outgoing packets in ascending priority; index 0 is the head, the only queued packet the
     * writer sends, and it stays listed after sending until a reply, error or timeout removes it.
     */
    private ArrayList<Packet>   pendingPackets  = new ArrayList<Packet>();
    /**
     * This list is not synchronized, so several handlers that walk it catch
     * ConcurrentModificationException.
     */
    private ArrayList<DeviceSession> smartLinkListeners = new ArrayList<DeviceSession>();

    private WriterThread        writerThread    = null;
    private ReaderThread        readerThread    = null;

    /**
     * Last size announced by a control frame; writeCommand puts it into byte 1 of every packet
     * that is not a control packet.
     */
    private int                 packetSize      = 255;
    private String              passkey         = "000000";

    /**
     * When true, a token error (-7), or a pause while packets wait, leads to a new login instead
     * of an error notice.
     */
    private boolean             autoReconnect   = true;
    private boolean             paused          = false;
    private SmartLinkService    service         = null;

    /**
     * Owns the connection lifetime: it connects the socket, opens the streams, starts the writer,
     * then parses incoming frames until it is stopped or the link fails.
     */
    private class ReaderThread extends Thread
    {
        private boolean stopRequested       = false;
        /**
         * Set after an error response or a status acknowledgement; it selects the 2000 read
         * timeout and holds back ack packets from the session.
         */
        private boolean waitingForReply     = false;

        public void shutdown()
        {
            stopRequested = true;

            // A thread cannot join itself, so called from inside the reader this only sets the
            // flag and the loop ends at its next check.
            if (Thread.currentThread() != this)
            {
                interrupt();

                try
                {
                    join();
                }
                catch(InterruptedException ex)
                {
                    Log.getStackTraceString(ex);
                }
            }
        }

        public void run()
        {
            // State 1 is set before the blocking connect, so other threads see the attempt under
            // way.
            setState(1);

            if (socket == null)
            {
                onConnectFailed();
                return;
            }

            try
            {
                socket.connect();

                try
                {
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                }
                catch (IOException ex)
                {
                    socket.close();
                    onConnectFailed();
                    return;
                }

                // Another thread may have changed the state while connect blocked; the reader then
                // stops without reporting a connection.
                if (state != 1)
                {
                    return;
                }

                onConnected();

                // The writer starts only after the streams exist, since writeCommand writes to
                // outputStream.
                writerThread = new WriterThread();
                writerThread.start();

                int bufferCapacity = 1024;
                RingBuffer buffer =  new RingBuffer(bufferCapacity);

                try
                {
                    // The login goes out directly, not through the queue; a failure is only logged
                    // and the read loop still starts.
                    writeCommand(Packet.loginPacket(passkey));
                }
                catch (IOException ex)
                {
                    Log.getStackTraceString(ex);
                }

                while(!stopRequested)
                {
                    // The shorter 2000 timeout applies only while waitingForReply is set;
                    // otherwise the reader waits 120000 before reporting a timeout.
                    int result = waitingForReply
                                    ? buffer.fillFrom(inputStream, 2000L)
                                    : buffer.fillFrom(inputStream, 120000L);

                    if (stopRequested)
                    {
                        break;
                    }

                    // -1: no data, -2: timeout
                    if (result == -1)
                    {
                        BtUtils.writeLog("RingBuffer.NO_DATA " + BtUtils.getTimestamp(), "binder.txt");
                        onConnectFailed();
                        return;
                    }
                    else if (result == -2)
                    {
                        if (waitingForReply)
                        {
                            try
                            {
                                BtUtils.writeLog("Timeout " + BtUtils.getTimestamp(), "binder.txt");
                                // Reply overdue: sends an ack with error code 242, addressed with
                                // the current packet size; ackPacket also stores 242 in
                                // SharedState.errorCount.
                                writeCommand(Packet.ackPacket(packetSize, 242));
                            }
                            catch(IOException ex)
                            {
                                BtUtils.writeLog("Timeout IO Exception" + BtUtils.getTimestamp(), "binder.txt");
                                Log.getStackTraceString(ex);
                            }
                        }
                        // else no command received
                        else
                        {
                            BtUtils.writeLog("Timeout " + waitingForReply + " // " + SmartLinkManager.this.getState() + " ---- " + BtUtils.getTimestamp(), "binder.txt");
                            switch(SmartLinkManager.this.getState())
                            {
                                // Long silence in state 3 or 4: drop buffered bytes and the sent
                                // head, wake the writer and pause to state 2; the writer then logs
                                // in again if packets remain and autoReconnect is set.
                                case 3:
                                case 4:
                                    buffer.clear();

                                    synchronized(pendingPackets)
                                    {
                                        if (pendingPackets.size() > 0 && pendingPackets.get(0).isSent())
                                        {
                                            pendingPackets.remove(0);
                                        }
                                    }

                                    synchronized (writerThread)
                                    {
                                        writerThread.notify();
                                    }

                                    onPaused();
                                    break;
                            }
                        }
                    }

                    // Five bytes are enough to read the two-byte length at offset 3, and a full
                    // frame is 6 + length bytes; length 10 needs 16 buffered bytes.
                    while (buffer.size() >= 5)
                    {
                        int length = buffer.readShort(3);

                        // With capacity 1024, any length above 1018 fails this check.
                        if (length < 0 || 6 + length > bufferCapacity)
                        {
                            // a frame of this length can never fit into the buffer: drop the data
                            buffer.clear();
                        }
                        else if (buffer.size() >= 6 + length)
                        {
                            // Frames are taken one after another until the buffer holds no
                            // complete frame.
                            Packet packet = new Packet(buffer.take(6 + length));

                            logBytes("READ", packet.getData());

                            if (packet.isChecksumValid())
                            {
                                SmartLinkError notification = null;

                                switch (packet.getType())
                                {
                                    // raw packet
                                    case 0:

                                        // Each raw reply clears the wait; an error response sets
                                        // it again, so the command stays pending and later acks
                                        // are held back.
                                        waitingForReply = false;

                                        if (ResponseChecker.isErrorResponse(packet))
                                        {
                                            waitingForReply = true;
                                        }
                                        else
                                        {
                                            onCommandSent(packet);
                                        }

                                        break;

                                    // event packet
                                    case 1:

                                        waitingForReply = false;

                                        // A status acknowledgement does not answer the head; it
                                        // leaves the head pending and starts the short timeout.
                                        if (PacketCommands.isStatusAck(packet))
                                        {
                                            waitingForReply = true;
                                        }
                                        else
                                        {
                                            onCommandSent(packet);
                                        }

                                        break;

                                    // ack packet
                                    case 2:
                                        // An ack answers the head only when no error response or
                                        // status ack is outstanding; otherwise it is dropped.
                                        if (!waitingForReply)
                                        {
                                            onCommandSent(packet);
                                        }
                                        break;

                                    // command packet
                                    case 3:
                                        onCommandSent(packet);
                                        break;

                                    // control packet
                                    case 4:
                                        handleFrame(packet);
                                        break;

                                    // request packet carrying an error code
                                    case 5:

                                        // Payload byte 1 carries the code, and payloads shorter
                                        // than two bytes count as code 0 and reach the default
                                        // branch. getByteAt returns a signed byte, so 0xF9 matches
                                        // -7.
                                        switch (packet.getLength() >= 2 ? packet.getByteAt(1) : 0)
                                        {
                                            case -7:
                                                // With autoReconnect the session is paused, the head
                                                // is marked unsent so the writer sends it again, and
                                                // a fresh login is written.
                                                if (autoReconnect)
                                                {
                                                    onPaused();
                                                    cancelHead();
                                                    sendLogin();
                                                }
                                                else
                                                {
                                                    notification = new TokenError(packet.getByteAt(0));
                                                }
                                                break;

                                            case -1:
                                                notification = new TimeoutError(packet.getByteAt(0));
                                                break;

                                            case -2:
                                                notification = new BusyError(packet.getByteAt(0));
                                                break;

                                            case -3:
                                                notification = new NoDataError(packet.getByteAt(0));
                                                break;

                                            case -4:
                                                notification = new BufferOverflowError(packet.getByteAt(0));
                                                break;

                                            case -5:
                                                notification = new TransmissionError(packet.getByteAt(0));
                                                break;

                                            case -6:
                                                notification = new InvalidTokenError(packet.getByteAt(0));
                                                break;

                                            case -9:
                                                notification = new ResendBlockError(packet.getByteAt(0));
                                                break;

                                            case -11:
                                                notification = new NakError(packet.getByteAt(0));
                                                break;

                                            case -10:
                                                notification = new WrongIdError(packet.getByteAt(0));
                                                break;

                                            case -12:
                                                notification = new UpdateModeError(packet.getByteAt(0));
                                                break;

                                            case -8:
                                                notification = new OtherSessionActiveError(packet.getByteAt(0));
                                                break;

                                            case -13:
                                                notification = new WrongPinError(packet.getByteAt(0));
                                                break;

                                            default:
                                                onCommandSent(packet);
                                                break;
                                        }

                                        break;
                                    default:
                                        break;
                                }

                                // notifyListeners also removes the sent head and runs
                                // retryPending, so each listed error ends the current command.
                                if (notification != null)
                                {
                                    notifyListeners(notification);
                                }
                            // END of valid checksum
                            }
                            else
                            {
                                // A bad checksum is reported like a device error and likewise
                                // drops the sent head.
                                notifyListeners(new ChecksumError(packet.getByteAt(0)));
                            }
                            // END of valid checksum else
                            synchronized(writerThread)
                            {
                                // After each complete frame the writer is woken to send the next
                                // head if the state allows it.
                                writerThread.notify();
                            }
                        // END of complete packet
                        }
                        else
                        {
                            break;
                        }
                    // END of buffer.size() >= 5
                    }
                // END of while
                }

                // Loop ended by shutdown: state 0 wakes the writer, which stops, and the reader
                // waits for it to finish.
                setState(0);

                try
                {
                    writerThread.join();
                }
                catch(InterruptedException ex)
                {
                    Log.getStackTraceString(ex);
                }
            }
            catch(IOException ex)
            {
                try
                {
                    socket.close();
                }
                catch(IOException cex)
                {
                }

                // Connect or stream failure: the socket is closed, a second close error is
                // ignored, and the failure report also runs cleanup.
                onConnectFailed();
            }
        }
    }

    /**
     * Sends queued packets one at a time; each notify from the reader, enqueue or setState wakes
     * it for one pass over the state.
     */
    private class WriterThread extends Thread
    {
        private boolean stopRequested   = false;

        public void shutdown()
        {
            stopRequested = true;

            if (Thread.currentThread() != this)
            {
                interrupt();

                try
                {
                    join();
                }
                catch(InterruptedException ex)
                {
                    Log.getStackTraceString(ex);
                }
            }
        }

        public void run()
        {
            while(!stopRequested)
            {
                synchronized(this)
                {
                    try
                    {
                        // Every pass needs a notify; an interrupt from shutdown also ends the
                        // wait.
                        wait();
                    }
                    catch(InterruptedException ex)
                    {
                        Log.getStackTraceString(ex);
                    }
                }

                if (stopRequested)
                {
                    break;
                }

                Packet head = null;

                switch (SmartLinkManager.this.getState())
                {
                    case 0:
                        // State 0 ends the thread from within, so the reader's join can finish.
                        stopRequested = true;
                        break;

                    case 2:
                        // packets are waiting: log in again
                        if (!pendingPackets.isEmpty() && autoReconnect)
                        {
                            // The login is written directly; the head itself is sent only after a
                            // control frame moves the state to 3.
                            sendLogin();
                        }

                        break;

                    case 3:
                        synchronized(pendingPackets)
                        {
                            if (!pendingPackets.isEmpty())
                            {
                                head = pendingPackets.get(0);
                            }
                        }

                        if (head == null)
                        {
                            break;
                        }

                        // A sent head is left alone until a reply, error or timeout removes it or
                        // cancelHead clears its flag, so at most one queued packet is in flight.
                        if (!head.isSent())
                        {
                            try
                            {
                                // Flagged before the write so the reader can match even a fast
                                // reply to this head.
                                head.setSent(true);
                                writeCommand(head);
                            }
                            catch(IOException ex)
                            {
                                // A write failure tears down the whole connection, including this
                                // thread through cleanup.
                                onConnectionLost();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Creates a manager for the given Bluetooth device.
     * @param service service owning the object.
     * @param device device to connect to.
     * @param passkey password
     */
    public SmartLinkManager(SmartLinkService service, BluetoothDevice device, String passkey)
    {
        this.service = service;
        this.device = device;

        try
        {
            BtUtils.writeLog("SmartLinkManager constructor: Using Java Reflection for API createRfcommSocket " + BtUtils.getTimestamp(), "SmartlinkManager.txt");

            // createRfcommSocket is reached through reflection with channel 1; any failure is only
            // logged and leaves socket null, so start() later reports a failed connection.
            Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});

            socket = (BluetoothSocket)m.invoke(device, 1);
        }
        catch(Exception ex)
        {
            BtUtils.writeLog("SmartLinkManager Exception occur for API: createRfcommSocket " + ex.getMessage() + "  " + ex.getCause() + " " + ex.getStackTrace() + " " + BtUtils.getTimestamp(), "SmartlinkManager.txt");
        }

        this.passkey = passkey;
    }

    /**
     * Change the state of SmartLink.
     *
     * @param state state to set.
     */
    private void setState(int state)
    {
        synchronized(this)
        {
            this.state = state;
        }

        // Waking the writer on each change lets it react to states 0, 2 and 3; before the writer
        // exists there is nobody to notify.
        if (writerThread != null)
        {
            synchronized (writerThread)
            {
                writerThread.notify();
            }
        }
    }

    /**
     * @exclude
     */
    private void notifyListeners(SmartLinkError error)
    {
        Packet command = null;

        synchronized(pendingPackets)
        {
            // An error belongs to the sent head if there is one; otherwise it goes to every
            // session.
            if (pendingPackets.size() > 0 && pendingPackets.get(0).isSent())
            {
                command = pendingPackets.get(0);
            }
        }

        if (command != null)
        {
            notifyListener(command.getCallback(), error);
        }
        else
        {
            notifyListener(null, error);
        }

        synchronized(pendingPackets)
        {
            // retryPending runs under the same lock it relies on, counting a retry on every packet
            // still waiting.
            pendingPackets.remove(command);

            retryPending();
        }
    }

    /**
     * @exclude
     */
    private void notifyListener(DeviceSession listener, SmartLinkError error)
    {
        if (listener != null)
        {
            listener.notifyReceived(error);
        }
        else
        {
            try
            {
                // An exception from one session is caught so the reader loop survives, but the
                // sessions after it in the list are skipped.
                for(DeviceSession l : smartLinkListeners)
                {
                    l.notifyReceived(error);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * @exclude
     */
    private void notifyCommandDone(DeviceSession listener, Packet packet)
    {
        // Packets without a callback finish silently.
        if (listener != null)
        {
            listener.notifyPacket(packet);
        }
    }

    /**
     * @exclude
     */
    private void onPacketSizeChanged(int packetSize)
    {
        // Example: a control frame with address byte 0x80 sets packetSize to 128 and state to 3.
        // The writer may then send the head, and every non-control packet carries 128 in byte 1.
        this.packetSize = packetSize;
        setState(3);

        try
        {
            for(DeviceSession l : smartLinkListeners)
            {
                l.notifyStatus(packetSize);
            }
        }
        catch(ConcurrentModificationException ex)
        {
            Log.getStackTraceString(ex);
        }
    }

    /**
     * Handles a control frame: code 0 takes the packet size from the frame, codes 1 and 2 pause the session.
     */
    private void handleFrame(Packet frame)
    {
        // The signed cast leaves codes 0 to 2 unchanged; codes above 0x7F become negative and fall
        // to default.
        switch ((int)frame.getByteAt(0))
        {
            case 0:
                onPacketSizeChanged(frame.getAddress());
                break;

            case 1:
            case 2:
                onPaused();
                break;

            default:
                break;
        }
    }

    /**
     * Hands a received frame to the callback of the sent head packet and removes that packet.
     */
    private void onCommandSent(Packet frame)
     {
        Packet command = null;

        synchronized(pendingPackets)
        {
            // A frame that arrives with no sent head is dropped without notice.
            if (pendingPackets.size() > 0 && pendingPackets.get(0).isSent())
            {
                command = pendingPackets.get(0);
            }
        }

        if (command != null)
        {
            notifyCommandDone(command.getCallback(), frame);

            synchronized(pendingPackets)
            {
                pendingPackets.remove(command);

                // Each completed command ages the rest of the queue through retryPending.
                retryPending();
            }
        }
    }

    /**
     * Sends packets to Bluetooth device.
     */
    private void writeCommand(Packet command) throws IOException
    {
        // Published to SharedState before the write; direct writes such as login, status,
        // heartbeat and ack carry the default priority 1.
        SharedState.writeCount = command.getPriority();

        // control packets keep their own address byte
        if (command.getType() != 4)
        {
            command.setAddress(packetSize);
        }

        // Runs after the address change because byte 1 is part of the XOR.
        command.computeChecksum();

        logBytes("WRITE", command.getData());

        try
        {
            // Any failure, including a null stream, is rethrown as IOException so callers handle
            // all cases alike.
            outputStream.write(command.getData());
        }
        catch (Exception ex)
        {
            BtUtils.writeLog("sessionOpened(SmartLinkClient mSLClient, int arg1) - Home " + BtUtils.getTimestamp(), "binder.txt");
            throw new IOException(ex);
        }

    }

    /**
     * Counts a retry on every pending packet and requeues stale low priority packets with a raised priority.
     */
    private void retryPending()
    {
        ArrayList<Packet> goodMessages = new ArrayList<Packet>();

        for(Packet pending: pendingPackets)
        {
            // Called with the pendingPackets lock held. The count is checked before it is raised,
            // so a priority-1 packet starting at 0 is moved on the twelfth call. It is re-enqueued
            // at priority 2 with count 0, and after that it is never moved again.
            if (pending.getPriority() < 2 && pending.getRetryCount() > 10)
            {
                goodMessages.add(pending);
            }

            pending.incrementRetry();
        }

        for (Packet good: goodMessages)
        {
            // Re-enqueueing puts the packet behind all packets of its new priority, and enqueue
            // takes the same lock again, which Java monitors allow; if enqueue rejects it, the
            // packet is gone.
            pendingPackets.remove(good);

            resend(good, good.getPriority() + 1);
        }
    }

    /**
     * Releases listeners, threads, streams and the socket.
     */
    private void cleanup()
    {
        // Order: sessions are closed, the service forgets this manager, the threads stop, the
        // queue empties, then the streams and socket close; the nulled fields make enqueue reject
        // further packets.
        detachListeners();

        service.removeDevice(this);

        if (writerThread != null)
        {
            // Called from the reader or writer itself, shutdown only sets the stop flag and does
            // not join its own thread.
            writerThread.shutdown();
        }

        if (readerThread != null)
        {
            readerThread.shutdown();
        }

        pendingPackets.clear();

        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }

            if (outputStream != null)
            {
                outputStream.close();
            }

            if (socket != null)
            {
                socket.close();
            }
        }
        catch(IOException ex)
        {
            Log.getStackTraceString(ex);
        }

        socket = null;
        inputStream = null;
        outputStream = null;
        writerThread = null;
        readerThread = null;

    }

    /**
     * @exclude
     */
    private void detachListeners()
    {
        // Iterates a copy, so changes to smartLinkListeners during close do not disturb the loop.
        ArrayList<DeviceSession> clone = (ArrayList<DeviceSession>)smartLinkListeners.clone();

        for (DeviceSession listener: clone)
        {
            listener.close();
        }
    }

    /**
     * @exclude
     */
    private void onConnectFailed()
    {
        // State 0 first stops the writer, then sessions learn of the disconnect, and cleanup
        // closes them along with the socket.
        setState(0);

        for(DeviceSession listener: smartLinkListeners)
        {
            listener.notifyDisconnected();
        }

        cleanup();
    }

    /**
     * @exclude
     * Sets the connected state and notifies the listeners.
     */
    private void onConnected()
    {
        setState(2);

        for(DeviceSession l : smartLinkListeners)
        {
            l.notifyConnected();
        }
    }

    /**
     * @exclude
     */
    private void onConnectionLost()
    {
        try
        {
            // An active session is paused first, so sessions get notifyClosed() before
            // notifyConnectionLost().
            if (state == 3)
            {
                onPaused();
            }

            setState(0);

            for (DeviceSession l : smartLinkListeners)
            {
                l.notifyConnectionLost();
            }

            cleanup();
        }
        catch(ConcurrentModificationException ex)
        {
            Log.getStackTraceString(ex);
        }
    }

    /**
     * @exclude
     */
    private void onPaused()
    {
        // Back in state 2 the writer no longer sends the head; it only logs in again while packets
        // wait and autoReconnect is set.
        setState(2);

        try
        {
            for (DeviceSession l : smartLinkListeners)
            {
                l.notifyClosed();
            }
        }
        catch(ConcurrentModificationException ex)
        {
            Log.getStackTraceString(ex);
        }
    }

    /**
     * @exclude
     */
    private void cancelHead()
    {
        synchronized(pendingPackets)
        {
            if (pendingPackets.size() > 0 && pendingPackets.get(0).isSent())
            {
                // Only the flag is reset; the packet stays at the head, so the writer writes it
                // again once the state returns to 3.
                pendingPackets.get(0).setSent(false);
            }
        }
    }

    /**
     * @exclude
     */
    public String getAddress()
    {
        return device.getAddress();
    }

    /**
     * Adds a connection listener.
     */
    public void addConnectionListener(Marker listener)
    {
        if (listeners == null)
        {
            // Created on the first add.
            listeners = new ArrayList<Marker>();
        }

        listeners.add(listener);
    }

    /**
     * Add listener to Smartlink. Add instances of DeviceSession to act as smartlink listeners.
     */
    public void addListener(DeviceSession listener)
    {
        smartLinkListeners.add(listener);
    }

    /**
     * Interface method to enqueue commands to pending packets.
     * @param packet packet to be send.
     */
    public void enqueue(Packet packet)
    {
        // Before start has created the writer, or after the link has stopped, packets are dropped
        // without notice.
        if (writerThread == null || state == 0)
        {
            return;
        }

        int idx = 0;

        synchronized(pendingPackets)
        {
            idx = pendingPackets.size();

            // Walks back past higher priority values, so the list stays ascending and equal
            // priorities keep their arrival order; [1, 1, 3] plus a 2 gives [1, 1, 2, 3].
            while (idx > 0 && pendingPackets.get(idx-1).getPriority() > packet.getPriority())
            {
                --idx;
            }

            pendingPackets.add(idx, packet);
        }

        synchronized(writerThread)
        {
            writerThread.notify();
        }
    }

    /**
     * Resends command to enqueue command with given priority.
     */
    public void resend(Packet packet, int priority)
    {
        packet.setPriority(priority);
        // The retry count restarts so the packet ages again from zero at its new priority.
        packet.setRetryCount(0);

        enqueue(packet);
    }

    /**
     * @exclude
     */
    public void logBytes(String dir, byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; ++i)
        {
            sb.append(String.format(" %02X", bytes[i]));
        }
    }

    /**
     * Sets auto reconnection status in current class instance based on flag booleanFlag.
     *
     * @param booleanFlag true to log in again automatically
     */
    public void setAutoReconnect(boolean booleanFlag)
    {
        autoReconnect = booleanFlag;
    }

    /**
     * Creates and starts reader thread.
     */
    public void start()
    {
        // Returns at once; connecting and login run on the reader thread, and their results reach
        // the sessions through callbacks.
        readerThread = new ReaderThread();
        readerThread.start();
    }

    /**
     * Removes DeviceSession listener.
     */
    public void removeListener(DeviceSession listener)
    {
        smartLinkListeners.remove(listener);
    }

    /**
     * Returns state of smartlink.
     */
    public synchronized int getState()
    {
        return state;
    }

    /**
     * Sends a status request if the session is active, then shuts the connection down.
     */
    public void reconnect()
    {
        if (state == 3)
        {
            // The status request is written directly before teardown; after onConnectionLost the
            // socket is null, so calling start() again on this object reports a failed connection.
            sendStatusRequest();
        }

        onConnectionLost();
    }

    /**
     * Returns current packet size.
     */
    public int getPacketSize()
    {
        return packetSize;
    }

    /**
     * Creates status packet and writes to output stream.
     */
    public void sendStatusRequest()
    {
        try
        {
            Packet statusPacket = Packet.statusPacket(false);
            // Status packets are control packets, whose address writeCommand leaves alone, so
            // packetSize is set here explicitly.
            statusPacket.setAddress(packetSize);

            writeCommand(statusPacket);
        }
        catch (IOException ex)
        {
            Log.getStackTraceString(ex);
        }
    }

    /**
     * Creates heartbeat packet and writes to output stream.
     */
    public void sendHeartbeat()
    {
        try
        {
            // Unlike the status request, the heartbeat keeps address 255.
            writeCommand(Packet.statusPacket(true));
        }
        catch (IOException ex)
        {
            Log.getStackTraceString(ex);
        }
    }

    /**
     * Creates login packet and writes to output stream.
     */
    public void sendLogin()
    {
        try
        {
            // Written directly, not queued, so it can go out in state 2 while the writer holds the
            // queue back.
            writeCommand(Packet.loginPacket(passkey));
        }
        catch(IOException ex)
        {
            Log.getStackTraceString(ex);
        }
    }
}
