/*
 * Stand-in for a device: the SmartLink Bluetooth adapter with the tachograph (DTCO) behind it.
 * It is not a rebuild of either. It answers, on the Robolectric Bluetooth socket that the app's
 * own SmartLinkManager opens, the frames that the app writes: it checks each frame's framing and
 * XOR checksum, answers login (right PIN: accepted; wrong PIN: the adapter's wrong-PIN error),
 * heartbeat and status, and answers each request once from a small state read from a properties
 * file. It prints what it received and what it sent. Frames: type, address, FF, length (2 bytes),
 * payload, XOR of all bytes before it.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

public class SmartLinkStandIn {

    /** The adapter that receives the sockets opened to its address. */
    private static volatile SmartLinkStandIn current;

    public final Properties state;
    private volatile int framesInFlight = 0;
    private volatile long lastTraffic = 0;

    public SmartLinkStandIn(Properties state) {
        this.state = state;
    }

    /** Reads the state file (adapter PIN, DTCO version, card slots, ...). */
    public static Properties load(String path) throws IOException {
        Properties p = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    public String get(String key) {
        return state.getProperty(key, "").trim();
    }

    /**
     * The phone's part: Bluetooth enabled, this adapter bonded under its name, and this adapter
     * answering every socket opened to its address.
     */
    public BluetoothDevice install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(get("adapter.address"));
        ShadowBluetoothDevice shadowDevice = Shadows.shadowOf(device);
        shadowDevice.setName(get("adapter.name"));
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        current = this;
        return device;
    }

    public static void uninstall() {
        current = null;
    }

    /** Called by SmartLinkSocketShadow for every RFCOMM socket the app creates. */
    static void socketOpened(BluetoothDevice device, BluetoothSocket socket) {
        SmartLinkStandIn adapter = current;
        if (adapter != null && device.getAddress().equalsIgnoreCase(adapter.get("adapter.address"))) {
            adapter.serve(socket);
        }
    }

    /** True while a received frame has not been answered and shortly after the last frame. */
    public boolean isBusy() {
        return framesInFlight > 0 || System.currentTimeMillis() - lastTraffic < 300;
    }

    private void serve(final BluetoothSocket socket) {
        ShadowBluetoothSocket shadowSocket = Shadows.shadowOf(socket);
        final InputStream fromApp = shadowSocket.getOutputStreamSink();
        final OutputStream toApp = shadowSocket.getInputStreamFeeder();
        Thread t = new Thread(() -> {
            boolean loggedIn = false;
            boolean[] opened = {false};
            try {
                while (true) {
                    byte[] head = readBytes(socket, opened, fromApp, 5);
                    framesInFlight++;
                    int length = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
                    if ((head[2] & 0xFF) != 0xFF || (head[0] & 0xFF) > 5 || 6 + length > 1024) {
                        print("<-", head, "bad framing, input dropped");
                        fromApp.skip(fromApp.available());
                        send(toApp, error(0xFB));
                        framesInFlight--;
                        continue;
                    }
                    byte[] frame = new byte[6 + length];
                    System.arraycopy(head, 0, frame, 0, 5);
                    System.arraycopy(readBytes(socket, opened, fromApp, length + 1), 0, frame, 5, length + 1);
                    byte[] payload = new byte[length];
                    System.arraycopy(frame, 5, payload, 0, length);
                    if (checksum(frame) != frame[frame.length - 1]) {
                        print("<-", frame, "bad checksum");
                        send(toApp, error(0xFB));
                    } else if (frame[0] == 4) {
                        loggedIn = control(toApp, frame, payload, loggedIn);
                    } else if (!loggedIn) {
                        print("<-", frame, "before login");
                        send(toApp, error(0xF3));
                    } else {
                        String request = hex(payload);
                        print("<-", frame, describe(frame[0], request));
                        String answer = frame[0] == 0 ? answerRaw(request) : frame[0] == 1 ? answerCardData(request) : null;
                        if (answer != null) {
                            send(toApp, frame(frame[0], 0xFF, unhex(answer)));
                        } else if (frame[0] == 0) {
                            // unknown service or identifier: UDS negative reply "service not supported"
                            System.out.println("SmartLink: request not known to the stand-in");
                            send(toApp, frame(0, 0xFF, unhex("7F" + request.substring(0, Math.min(2, request.length())) + "11")));
                        } else {
                            System.out.println("SmartLink: request not known to the stand-in");
                            send(toApp, error(0xFD));
                        }
                    }
                    framesInFlight--;
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("SmartLink: socket closed");
            }
        }, "smartlink-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Login, status request, heartbeat. Returns whether the socket is logged in afterwards. */
    private boolean control(OutputStream toApp, byte[] frame, byte[] payload, boolean loggedIn) throws IOException {
        int code = payload.length > 0 ? payload[0] : -1;
        if (code == 0 && payload.length == 7) {
            String pin = new String(payload, 1, 6, StandardCharsets.US_ASCII);
            String expected = (get("adapter.pin") + "000000").substring(0, 6);
            if (pin.equals(expected)) {
                print("<-", frame, "login, PIN accepted");
                send(toApp, frame(4, packetSize(), new byte[] {0}));
                return true;
            }
            print("<-", frame, "login, wrong PIN " + pin);
            send(toApp, error(0xF3));
            return false;
        } else if (code == 1) {
            print("<-", frame, "status request");
            send(toApp, frame(4, packetSize(), new byte[] {(byte) (loggedIn ? 0 : 1)}));
        } else if (code == 2) {
            print("<-", frame, "heartbeat");
            send(toApp, frame(4, 0xFF, new byte[] {2}));
        } else {
            print("<-", frame, "unknown control frame");
            send(toApp, error(0xFB));
        }
        return loggedIn;
    }

    /**
     * The tachograph's answer (payload hex) to a raw request (payload hex), from the state, or
     * null when the request is not known here. Each job's requests are added here.
     */
    protected String answerRaw(String request) {
        String answer = answerIdentity(request);
        answer = answer != null ? answer : answerDriverEntries(request);
        answer = answer != null ? answer : answerVehicleEntries(request);
        answer = answer != null ? answer : answerPrintouts(request);
        answer = answer != null ? answer : answerManualEntries(request);
        answer = answer != null ? answer : answerCounters(request);
        answer = answer != null ? answer : answerWarnings(request);
        answer = answer != null ? answer : answerCardData(request);
        answer = answer != null ? answer : answerDisplay(request);
        return answer;
    }

    /** SmartLink and DTCO identity: serials, flags, VRN, version, PIN, drivers and cards (J1-J3). */
    private String answerIdentity(String request) {
        return null;
    }

    /** Manual-entry status, begin and end country, card eject (J8, J9, J14). */
    private String answerDriverEntries(String request) {
        return null;
    }

    /** OUT and ferry/train entries, the DTCO clock and its corrections (J10, J11). */
    private String answerVehicleEntries(String request) {
        return null;
    }

    /** Printout date ranges and print commands (J12, J13). */
    private String answerPrintouts(String request) {
        return null;
    }

    /** Manual-entry window and the entries sent (J15, J16). */
    private String answerManualEntries(String request) {
        return null;
    }

    /** Driving-time counters, activity change and card pairing (J17-J19). */
    private String answerCounters(String request) {
        return null;
    }

    /** Warnings and their acknowledgement (J21). */
    private String answerWarnings(String request) {
        if (request.equals("3103F002")) {
            // the poll: the routine's result with one byte for each warning the DTCO holds
            return "7103F002" + get("warnings.codes").replace(" ", "");
        } else if (request.equals("3101F002")) {
            // the acknowledgement: the DTCO clears its warnings
            state.setProperty("warnings.codes", "");
            return "7101F002";
        }
        return null;
    }

    /** Card activity download, driver totals, vehicle values (J22-J24). */
    private String answerCardData(String request) {
        String card = get("slot.1.card");
        String[] totals = (get("totals") + " " + get("totals.extended")).trim().split("\\s+");
        if (request.equals("3606") || request.startsWith("8376")) {
            // the card's download in blocks: 76 06, the block's number, up to 251 bytes of the data
            int block = request.equals("3606") ? 1 : Integer.parseInt(request.substring(4), 16);
            String data = card.isEmpty() ? "" : cardDownload();
            int from = Math.min(data.length(), (block - 1) * 502);
            return String.format("7606%04X", block) + data.substring(from, Math.min(data.length(), from + 502));
        }
        switch (request) {
            case "22F906": // card status of slot 1: 01 a driver card, 00 none
                return "62F906" + (card.isEmpty() ? "00" : "01");
            case "22F903": // activity of the driver: rest 00, available 01, work 02, driving 03
                return String.format("62F903%02X", Math.max(0, ACTIVITIES.indexOf(get("activity"))));
            case "22F931": // name of the driver: code page 01 and 35 bytes, surname then first names
                String name = get("slot.1.driver") + " ";
                return card.isEmpty() ? "7F2222" : "62F931" + driverNameBlock(name.substring(0, name.indexOf(' ')))
                        + driverNameBlock(name.substring(name.indexOf(' ') + 1).trim());
            case "22F97E": // vehicle registration: code page 01 and the number
                return "62F97E01" + hex(get("vrn").getBytes(StandardCharsets.ISO_8859_1));
            case "22F916": // card number of the driver, ASCII; no card: conditions not correct
                return card.isEmpty() ? "7F2222" : "62F916" + hex(card.getBytes(StandardCharsets.ISO_8859_1));
            case "22FD8E": // remaining driving time of the week (minutes) and minutes of the next rest
                return String.format("62FD8E%04X%02X", Integer.parseInt(totals[11]), Integer.parseInt(totals[12]));
            case "22FD8F": // seven times in minutes, two counts of one byte, two times in minutes
                StringBuilder reply = new StringBuilder("62FD8F");
                for (int i = 0; i < 11; i++) {
                    reply.append(String.format(i == 7 || i == 8 ? "%02X" : "%04X", Integer.parseInt(totals[i])));
                }
                return reply.toString();
            case "22FD49": // total fuel used, 0.001 l a bit, low byte first, in the last 4 data bytes
                return canValue("FD49", "FD09", "00000000" + littleEndian(Math.round(stateValue("vehicle.fuelUsed") * 1000), 4));
            case "22FD4A": // the two engine values in %, 0.4 % and 1 % a bit
                return canValue("FD4A", "F003", String.format("00%02X%02X0000000000", Math.round(stateValue("vehicle.actualEngine") / 0.4),
                        Math.round(stateValue("vehicle.engineSpeed"))));
            case "22FD4C": // combined vehicle weight, 10 kg a bit, low byte first
                return canValue("FD4C", "FE70", "0000" + littleEndian(Math.round(stateValue("vehicle.weight") * 100), 2) + "00000000");
            case "22FD4B": // the four tell-tale blocks in turn
                return canValue("FD4B", "0000", telltaleBlock(nextTelltaleBlock++ % 4));
            case "22F912": // odometer, 5 m a bit
                return String.format("62F912%08X", Math.round(stateValue("vehicle.odometer") * 200));
            case "22FD48": // the start of the vehicle values
                return canValue("FD48", "0000", "0000000000000000");
            default:
                return null;
        }
    }

    private int nextTelltaleBlock = 0;

    private static final java.util.List<String> ACTIVITIES = java.util.Arrays.asList("rest", "available", "work", "driving");

    private static String driverNameBlock(String text) {
        StringBuilder block = new StringBuilder("01");
        for (int i = 0; i < 35; i++) {
            block.append(String.format("%02X", i < text.length() ? (int) text.charAt(i) : 0x20));
        }
        return block.toString();
    }

    /**
     * The card's download as the card keeps its files, each file (driver activity 0504, vehicles
     * used 0505, places 0506) a block of tag, length and data followed by its signature block
     * (not signed here: zeros). The activity file is a ring of day records, here with today's
     * record first and the older days after it; a day is 2 bytes of the length before it, its
     * own length, its date, a presence counter, its distance and 2 bytes for each activity change
     * (slot, crew and card bits 0, the activity in 2 bits, the minute of the day in 11). The days
     * come from card.day.N of the state; the distance is a km for each minute of driving, and the
     * odometer runs back from vehicle.odometer.
     */
    private String cardDownload() {
        java.util.List<String> days = new java.util.ArrayList<>();
        for (int n = 1; !get("card.day." + n).isEmpty(); n++) {
            days.add(get("card.day." + n));
        }
        String[] records = new String[days.size()];
        StringBuilder places = new StringBuilder(), vehicles = new StringBuilder();
        long odometer = Math.round(stateValue("vehicle.odometer")), today = System.currentTimeMillis() / 86400000L * 86400L;
        for (int d = days.size() - 1; d >= 0; d--) {
            String[] fields = days.get(d).split("\\s+");
            long date = today - Long.parseLong(fields[0]) * 86400L;
            StringBuilder changes = new StringBuilder();
            int distance = 0;
            for (int i = 1; i + 1 < fields.length; i += 2) {
                int minute = Integer.parseInt(fields[i].substring(0, 2)) * 60 + Integer.parseInt(fields[i].substring(3));
                changes.append(String.format("%04X", ACTIVITIES.indexOf(fields[i + 1]) << 11 | minute));
                int end = i + 2 < fields.length ? Integer.parseInt(fields[i + 2].substring(0, 2)) * 60
                        + Integer.parseInt(fields[i + 2].substring(3)) : 1440;
                distance += fields[i + 1].equals("driving") ? end - minute : 0;
            }
            int length = 12 + changes.length() / 2;
            records[d] = String.format("%04X%04X%08X%04d%04X", d == 0 ? 0 : 12 + (days.get(d - 1).split("\\s+").length - 1),
                    length, date, d + 1, distance) + changes;
            String begin = String.format("%08X", date + 60 * (Integer.parseInt(fields[1].substring(0, 2)) * 60 + Integer.parseInt(fields[1].substring(3))));
            String country = get("card.country") + "00";
            vehicles.insert(0, String.format("%06X%06X%s%08X", odometer - distance, odometer, begin, date + 86399) + country.substring(0, 2)
                    + "01" + hex(String.format("%-13.13s", get("vrn")).getBytes(StandardCharsets.ISO_8859_1)) + "0000");
            places.insert(0, begin + "00" + country + String.format("%06X", odometer - distance) + (fields[0].equals("0") ? ""
                    : String.format("%08X", date + 86399) + "01" + country + String.format("%06X", odometer)));
            odometer -= distance;
        }
        StringBuilder ring = new StringBuilder(records[records.length - 1]);
        for (int d = 0; d < records.length - 1; d++) {
            ring.append(records[d]);
        }
        // the oldest day stands after today's, the newest (today's) at 0
        String activity = String.format("%04X%04X", records[records.length - 1].length() / 2, 0) + ring;
        return file("0504", activity) + file("0505", String.format("%04X", vehicles.length() / 62 - 1) + vehicles)
                + file("0506", String.format("%02X", places.length() / 20 - 1) + places);
    }

    private static String file(String id, String data) {
        return id + String.format("00%04X", data.length() / 2) + data + id + "010080" + "00".repeat(128);
    }

    private double stateValue(String key) {
        return get(key).isEmpty() ? 0 : Double.parseDouble(get(key));
    }

    /** A CAN value as the DTCO relays it: identifier, the message's number, 8 data bytes at offset 17. */
    private static String canValue(String id, String message, String data) {
        return "62" + id + "00" + message + "0000000000000000000000" + data;
    }

    private static String littleEndian(long value, int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02X", (value >> (8 * i)) & 0xFF));
        }
        return sb.toString();
    }

    /**
     * One block of 15 tell-tales, 3 status bits each (000 off, 001 red, 010 yellow, 011 info):
     * the block number and the status of its first tell-tale in byte 0, two tell-tales in each
     * further byte; unused bits are 1. Tell-tale n (1-60) of the state is number (n-1) % 15 of
     * block (n-1) / 15.
     */
    private String telltaleBlock(int block) {
        int[] status = new int[15];
        for (String telltale : get("vehicle.telltales").split("\\s+")) {
            if (telltale.contains(":") && (Integer.parseInt(telltale.split(":")[0]) - 1) / 15 == block) {
                status[(Integer.parseInt(telltale.split(":")[0]) - 1) % 15] =
                        java.util.Arrays.asList("off", "red", "yellow", "info").indexOf(telltale.split(":")[1]);
            }
        }
        StringBuilder sb = new StringBuilder(String.format("%02X", 0x80 | status[0] << 4 | block));
        for (int k = 1; k < 8; k++) {
            sb.append(String.format("%02X", 0x88 | status[2 * k] << 4 | status[2 * k - 1]));
        }
        return sb.toString();
    }

    /** Display rows and keys of the remote control (J25, J26). */
    private String answerDisplay(String request) {
        return null;
    }

    private int packetSize() {
        String s = get("adapter.packetSize");
        return s.isEmpty() ? 0xFF : Integer.parseInt(s);
    }

    private static byte[] error(int code) {
        return frame(5, 0xFF, new byte[] {0, (byte) code});
    }

    static byte[] frame(int type, int address, byte[] payload) {
        byte[] f = new byte[6 + payload.length];
        f[0] = (byte) type;
        f[1] = (byte) address;
        f[2] = (byte) 0xFF;
        f[3] = (byte) (payload.length >> 8);
        f[4] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 5, payload.length);
        f[f.length - 1] = checksum(f);
        return f;
    }

    /** XOR of all bytes of a frame but its last, the checksum byte. */
    private static byte checksum(byte[] frame) {
        int xor = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            xor ^= frame[i];
        }
        return (byte) xor;
    }

    private void send(OutputStream toApp, byte[] frame) throws IOException {
        print("->", frame, "");
        toApp.write(frame);
        toApp.flush();
        lastTraffic = System.currentTimeMillis();
    }

    /** Polls instead of blocking, so the pipe's checks on the writing thread are never reached. */
    private byte[] readBytes(BluetoothSocket socket, boolean[] opened, InputStream in, int n) throws IOException, InterruptedException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            if (in.available() == 0) {
                if (socket.isConnected()) {
                    opened[0] = true;
                } else if (opened[0]) {
                    throw new IOException("closed by the app");
                }
                Thread.sleep(5);
                continue;
            }
            got += in.read(b, got, n - got);
        }
        lastTraffic = System.currentTimeMillis();
        return b;
    }

    private static String describe(byte type, String payload) {
        String[] names = {"raw", "event", "request", "command", "control", "error"};
        return names[type] + " " + payload;
    }

    private static void print(String dir, byte[] frame, String note) {
        StringBuilder sb = new StringBuilder("SmartLink ").append(dir);
        for (byte b : frame) {
            sb.append(String.format(" %02X", b));
        }
        if (!note.isEmpty()) {
            sb.append("   (").append(note).append(")");
        }
        System.out.println(sb);
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
