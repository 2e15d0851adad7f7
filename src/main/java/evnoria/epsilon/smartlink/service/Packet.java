/*
 * Builds and reads the byte frames exchanged with the device. Byte 0 holds the packet type and
 * byte 1 an address. Byte 2 is fixed at 0xFF, and bytes 3 and 4 hold the payload length in
 * big-endian order. The payload starts at index 5, and the last byte is an XOR checksum that
 * computeChecksum must refresh after the final byte change. Received frames are wrapped with the
 * byte-array constructor and checked with isChecksumValid. Each packet also carries queue
 * bookkeeping for the manager: a sent flag, a priority, a retry count and the session callback.
 */
package evnoria.epsilon.smartlink.service;

import evnoria.state.SharedState;

import java.util.Arrays;

/**
 * Class holding format of data in various packet type.
 */
public class Packet
{
    private byte[]  data        = null;
    private boolean sent        = false;

    private DeviceSession       callback    = null;
    /**
     * Queue order key: lower values sit nearer the head of the pending list, and every new packet
     * starts at 1.
     */
    private int                 priority    = 1;
    private int                 retryCount  = 0;

    /**@hide*/
    public int getType()
    {
        // Masked to 0..255 so a type byte above 0x7F is not read as negative.
        return data[0] & 0xFF;
    }

    /**@hide*/
    public void setAddress(int value)
    {
        data[1] = (byte)value;
    }

    /**@hide*/
    public void setByteAt(int position, byte value)
    {
        // Positions are relative to the payload, so position 0 is array index 5; an index past the
        // array throws ArrayIndexOutOfBoundsException.
        data[5 + position] = value;
    }

    /**@hide*/
    public void setShortAt(int position, int value)
    {
        // Big-endian: 0x1234 writes 0x12 at position and 0x34 at position + 1.
        setByteAt(position + 0, (byte)((value >> 8) & 0xFF));
        setByteAt(position + 1, (byte)((value >> 0) & 0xFF));
    }

    /**@hide*/
    public void setBytesAt(int position, byte values[])
    {
        for (int i = 0; i < values.length; ++i)
        {
            data[5 + position + i] = values[i];
        }
    }

    /**
     * Creates login packet and returns it.
     *
     * @param passkey pass key for login.
     */
    public static Packet loginPacket(String passkey)
    {
        Packet packet = new Packet(4, 255, 7);
        byte[] pin = passkey.getBytes();

        packet.setByteAt(0, (byte)0x00);

        // Fills the payload positions after the leading zero from the passkey; for "1234"
        // positions 1 to 4 get its bytes and the rest get 0x30.
        for(int i = 0; i < 7; ++i)
        {
            packet.setByteAt(1 + i, (i < pin.length) ? pin[i] : 0x30);
        }

        return packet;
    }

    /**
     * Generates status packet and returns it.
     *
     * @param status if true a heartbeat packet, otherwise a status request.
     */
    public static Packet statusPacket(boolean status)
    {
        Packet packet = new Packet(4, 255, 1);

        packet.setByteAt(0, status ? (byte)2 : (byte)1);

        return packet;
    }

    /**
     * @exclude
     */
    public static Packet requestPacket(int item, int target)
    {
        Packet packet = new Packet(5, 255, 2);

        packet.setByteAt(0, (byte)item);
        packet.setByteAt(1, (byte)target);

        return packet;
    }

    /**
     * @exclude
     */
    public static Packet dataPacket(int item, byte values[])
    {
        Packet packet = commandPacket(item, values.length);
        packet.setBytesAt(0, values);
        return packet;
    }

    /**
     * Generates acknowledge packet and returns it.
     *
     * @param item target for acknowledgement.
     * @param errorCode this value will be set into SharedState.errorCount.
     */
    public static Packet ackPacket(int item, int errorCode)
    {
        SharedState.errorCount = errorCode;

        Packet packet = new Packet(2, item, 1);

        packet.setByteAt(0, (byte)errorCode);

        return packet;
    }

    /**@hide*/
    public static Packet rawPacket(int item, int size)
    {
        return new Packet(0, item, size);
    }

    /**@hide*/
    public static Packet eventPacket(int item, int size)
    {
        return new Packet(1, item, size);
    }

    /**@hide*/
    public static Packet commandPacket(int item, int size)
    {
        return new Packet(3, item, size);
    }

    /**@hide*/
    public Packet(int type, int target, int size)
    {
        // Five header bytes, the payload and one checksum byte, so size 2 gives an 8-byte array;
        // the checksum byte stays 0 until computeChecksum runs.
        data = new byte[6 + size];
        data[0] = (byte)type;
        data[1] = (byte)target;
        data[2] = (byte)0xFF;
        data[3] = (byte)((size >> 8) & 0xFF);
        data[4] = (byte)(size & 0xFF);
    }

    /**@hide*/
    public Packet(byte[] raw)
    {
        // A null frame becomes an empty array, and the copy keeps later changes to the caller's
        // array out of this packet.
        data = (raw == null) ? new byte[0] : Arrays.copyOf(raw, raw.length);
    }

    /**@hide*/
    void setPriority(int value)
    {
        priority = value;
    }

    /**@hide*/
    public void setSent(boolean value)
    {
        sent = value;
    }

    /**@hide*/
    public byte getByteAt(int position)
    {
        return data[5 + position];
    }

    /**@hide*/
    public int getAddress()
    {
        return data[1] & 0xFF;
    }

    /**@hide*/
    public int getLength()
    {
        // Example: bytes 0x01 and 0x02 at indices 3 and 4 give 258.
        return ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
    }

    /**@hide*/
    public int getShortAt(int position)
    {
        return ((data[5 + position] & 0xFF) << 8) | ((data[6 + position] & 0xFF) << 0);
    }

    /**@hide*/
    void setCallback(DeviceSession listener)
    {
        callback = listener;
    }

    /**@hide*/
    public byte[] getData()
    {
        return data;
    }

    /**@hide*/
    public void computeChecksum()
    {
        int sum = 0;

        // XOR of every byte but the last; for statusPacket(true) the bytes 04 FF FF 00 01 02 give
        // 0x07.
        for(int i=0; i<data.length - 1; i++)
        {
            sum ^= data[i] & 0xFF;
        }

        data[data.length - 1] = (byte)sum;
    }

    /**@hide*/
    void setRetryCount(int cnt)
    {
        retryCount = cnt;
    }

    /**@hide*/
    public boolean isChecksumValid()
    {
        int sum = 0;

        for(int i=0; i < data.length - 1; i++)
        {
            sum ^= data[i] & 0xFF;
        }

        // Any single changed byte before the last one makes this comparison fail.
        return (data[data.length - 1] & 0xFF) == sum;
    }

    /**@hide*/
    public boolean isSent()
    {
        return sent;
    }

    /**@hide*/
    public DeviceSession getCallback()
    {
        return callback;
    }

    /**@hide*/
    int getPriority()
    {
        return priority;
    }

    /**@hide*/
    public String toHexString()
    {
        StringBuilder result = new StringBuilder();

        for(int i=0; i<data.length; i++)
        {
            // Two uppercase hex digits per byte, with no separator.
            result.append(String.format("%02X", data[i]));
        }

        return  result.toString();
    }

    /**@hide*/
    void incrementRetry()
    {
        retryCount++;
    }

    /**@hide*/
    int getRetryCount()
    {
        return retryCount;
    }
}
