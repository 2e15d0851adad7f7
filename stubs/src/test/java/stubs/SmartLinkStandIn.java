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
                        String answer = frame[0] == 0 ? answerRaw(request) : null;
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

    /**
     * Driving-time counters, activity change and card pairing (J17-J19): the reads of the
     * counter screen's chain, each from the driver in slot 1, the current activity and the
     * counters.* keys (durations in minutes). The 3.0 screens' own requests are empty in the app
     * and are refused by answerRaw.
     */
    private String answerCounters(String request) {
        String card = get("slot.1.card");
        switch (request) {
            case "22F906": // driver card in slot 1: 01, else 00
                return "62F906" + (card.isEmpty() ? "00" : "01");
            case "22F931": // driver name: code page and 35 bytes, twice (surname, first names)
                String name = get("slot.1.driver");
                int space = name.indexOf(' ');
                return "62F931" + nameBlock(space < 0 ? name : name.substring(0, space))
                        + nameBlock(space < 0 ? "" : name.substring(space + 1));
            case "22F916": // driver card number, ASCII
                return card.isEmpty() ? "7F2222" : "62F916" + hex(card.getBytes(StandardCharsets.ISO_8859_1));
            case "22F903": // current activity: rest 00, available 01, work 02, driving 03
                int activity = java.util.Arrays.asList("rest", "available", "work", "driving").indexOf(get("activity"));
                return String.format("62F903%02X", Math.max(0, activity));
            case "22FD8D": // weekly values, 15 fields, and the exception codes
                return "62FD8D" + minutes("counters.nextWeeklyRest", "", "",
                        "counters.remainingTillNextWeeklyRest", "counters.compensationLastWeek",
                        "counters.compensationWeekBeforeLast", "counters.remainingWeeklyDriving", "",
                        "", "counters.compensationSecondWeekBeforeLast", "",
                        "", "", "", "") + "0000";
            case "22F938": // driving time of this and the last week
                return "62F938" + minutes("counters.drivingTwoWeeks");
            case "22F927":
                return "62F927" + minutes("counters.drivingWeek");
            case "22F902":
                return String.format("62F902%02X", number("counters.drivingDays"));
            case "22FD01": // speed and distance in tenths
                return String.format("62FD01%04X%04X", number("counters.speed") * 10, number("counters.distance") * 10);
            case "22FD8E": // remaining driving time till the next weekly rest, minutes of the next rest
                return "62FD8E" + minutes("counters.remainingTillWeeklyRestDriving") + String.format("%02X", number("counters.nextRestMinutes"));
            case "22FD8F": // the current and daily counters; reduced rests and extended days one byte each
                return "62FD8F" + minutes("counters.continuousDriving", "counters.remainingDailyDriving",
                        "counters.remainingTillBreak", "counters.nextDrivingPeriod", "counters.nextBreak",
                        "counters.remainingCurrentBreakRest", "counters.nextDailyRest")
                        + String.format("%02X%02X", number("counters.reducedRests"), number("counters.extendedDays"))
                        + minutes("counters.remainingTillDailyRest", "counters.beforeNextDrivingPeriod");
            default:
                return null;
        }
    }

    /** A name block of the card: code page 01 (ISO 8859-1) and the name in 35 bytes. */
    private static String nameBlock(String text) {
        byte[] block = new byte[35];
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, block, 0, Math.min(35, b.length));
        return "01" + hex(block);
    }

    private long number(String key) {
        String v = key.isEmpty() ? "" : get(key);
        return v.isEmpty() ? 0 : Long.parseLong(v);
    }

    /** Each key's minutes as a two-byte field. */
    private String minutes(String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(String.format("%04X", number(key)));
        }
        return sb.toString();
    }

    /** Warnings and their acknowledgement (J21). */
    private String answerWarnings(String request) {
        return null;
    }

    /** Card activity download, driver totals, vehicle values (J22-J24). */
    private String answerCardData(String request) {
        return null;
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
