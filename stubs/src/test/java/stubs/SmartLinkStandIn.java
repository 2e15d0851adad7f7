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

    /** The driver's activities in the order of their codes 00 to 03. */
    private static final java.util.List<String> ACTIVITIES = java.util.Arrays.asList("rest", "available", "work", "driving");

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
                        String answer = frame[0] == 0 ? answerRaw(request) : frame[0] == 1 ? answerCardData(request)
                                : frame[0] == 2 || frame[0] == 3 ? answerAdapter(frame[0], request) : null;
                        if (answer != null && answer.isEmpty()) {
                            System.out.println("SmartLink: taken, no reply");
                        } else if (answer != null) {
                            send(toApp, frame(frame[0], 0xFF, unhex(answer)));
                        } else if (frame[0] == 0) {
                            // unknown service or identifier: UDS negative reply "service not supported"
                            System.out.println("SmartLink: request not known to the stand-in");
                            // An unknown identifier under a known service such as 22 also gets
                            // code 11 here, while a UDS server answers an identifier it does not
                            // support with 31, request out of range.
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
        if (request.equals("22F97E")) {
            // VRN: a code-page byte (01, Latin-1), then 13 characters padded with blanks
            return "62F97E01" + hex(String.format("%-13s", get("vrn")).getBytes(StandardCharsets.ISO_8859_1));
        } else if (request.equals("22F195")) {
            // DTCO version "M.m": three ASCII digits, 0, M and m, read at chars 9 and 11 on
            String[] version = get("dtco.version").split("\\.");
            return "62F195" + hex(("0" + version[0] + version[1]).getBytes(StandardCharsets.US_ASCII));
        } else if (request.equals("3103F011")) {
            // HMI session status of a 3.0 DTCO: 10 open, 00 none
            return "7103F011" + (get("dtco.hmi.session").equals("open") ? "10" : "00");
        }
        return null;
    }

    /**
     * The adapter's own requests (frame type 2: one item byte; answer: the item, then ASCII text)
     * and the blocks of a firmware update (type 3). An empty answer: taken, no reply.
     */
    private String answerAdapter(int type, String request) {
        if (type == 3) {
            return takeFirmwareBlock(request);
        }
        String text;
        if (request.equals("00")) {
            text = get("adapter.serial");
        } else if (request.equals("01")) {
            text = get("adapter.firmware");
        } else if (request.equals("02") || request.equals("03")) {
            // a date as 8 hex digits of seconds since 1970; FFFFFFFF: not set
            String date = get("adapter.date." + request.charAt(1));
            text = date.isEmpty() ? "FFFFFFFF"
                    : String.format("%08X", java.time.LocalDate.parse(date).toEpochDay() * 86400L);
        } else if (request.equals("07")) {
            text = get("adapter.pin");
        } else {
            return null;
        }
        return request + hex(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Firmware update: a header (00, sequence 0000, time, number of blocks, end and start
     * address), the blocks in order (01, sequence, up to 256 bytes), then an empty frame, after
     * which the adapter restarts without a reply. The count of blocks taken is kept in the state.
     */
    private String takeFirmwareBlock(String block) {
        int taken = Integer.parseInt(state.getProperty("adapter.update.taken", "0"));
        if (block.startsWith("000000") && block.length() == 34) {
            state.setProperty("adapter.update.blocks", String.valueOf(Integer.parseInt(block.substring(14, 18), 16)));
            state.setProperty("adapter.update.taken", "0");
            System.out.println("SmartLink: firmware update of " + get("adapter.update.blocks") + " blocks begins");
        } else if (block.startsWith("01") && block.length() > 6 && Integer.parseInt(block.substring(2, 6), 16) == taken) {
            state.setProperty("adapter.update.taken", String.valueOf(taken + 1));
            System.out.println("SmartLink: firmware block " + (taken + 1) + " of " + get("adapter.update.blocks")
                    + " taken, " + (block.length() - 6) / 2 + " bytes");
        } else if (block.isEmpty()) {
            System.out.println("SmartLink: firmware update ends, " + taken + " of " + get("adapter.update.blocks")
                    + " blocks taken; the adapter restarts");
            return "";
        } else {
            return null;
        }
        return block.substring(0, 6);
    }

    /**
     * Begin and end country (3101F003 slot, 00 begin / 01 end, country, region), card eject
     * (3101F001 slot, country, region, 00 / 01 UTC print / 02 local print) for the slot's card,
     * and the 3.0 card check (22FE04: the serial of the driver slot's card, all FF for none).
     */
    private String answerDriverEntries(String request) {
        if (request.equals("22FE04")) {
            return "62FE04" + (get("slot.1.card").isEmpty() ? "00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF" : get("slot.1.serial"));
        }
        boolean country = request.startsWith("3101F003");
        if (!(country || request.startsWith("3101F001")) || request.length() < 16) { // a 3.0 DTCO's command is signed after its 16 digits
            return null;
        }
        String slot = slotOf(request.substring(8, 10));
        String sub = request.substring(10, 12);
        if (slot == null || (country && !sub.equals("00") && !sub.equals("01"))) {
            return "7F3131";
        }
        if (get(slot + "card").isEmpty()) {
            return "7F3122"; // no card in the slot: conditions not correct
        }
        if (country) {
            state.setProperty(slot + (sub.equals("00") ? "beginCountry" : "endCountry"), request.substring(12, 16));
            return "7101F003";
        }
        // the card leaves the slot with its end country (and region); the printout goes to the printer
        state.setProperty(slot + "endCountry", request.substring(10, 14));
        state.setProperty(slot + "card", "");
        state.setProperty(slot + "driver", "");
        return "7101F001";
    }

    /** The state's prefix of a slot byte: "00" the driver's slot 1, "01" the co-driver's slot 2. */
    private static String slotOf(String slot) {
        return slot.equals("00") ? "slot.1." : slot.equals("01") ? "slot.2." : null;
    }

    /**
     * The driver's activity (22F903), the OUT status (22F936), OUT begin, OUT end and ferry/train
     * (3101F004 01 / 02 / 03), the DTCO clock (22F90B: seconds x4, minute, hour, month, day x4,
     * year - 1985, local minute and hour offsets + 125), its UTC correction (2EFE07 and a time)
     * and its local correction (2EF90D and a minute offset).
     */
    private String answerVehicleEntries(String request) {
        if (request.equals("22F903")) {
            return "62F903" + String.format("%02X", ACTIVITIES.indexOf(get("activity")));
        } else if (request.equals("22F936")) {
            return "62F936" + (get("vehicle.out").equals("true") ? "01" : "00");
        } else if (request.startsWith("3101F004") && request.length() >= 10) {
            String sub = request.substring(8, 10); // a 3.0 DTCO's command is signed after it
            boolean out = get("vehicle.out").equals("true");
            if (get("activity").equals("driving") || (sub.equals("01") && out) || (sub.equals("02") && !out)) {
                return "7F3122";
            } else if (sub.equals("01") || sub.equals("02")) {
                state.setProperty("vehicle.out", String.valueOf(sub.equals("01")));
            } else if (sub.equals("03")) {
                state.setProperty("vehicle.ferryTrain", "true");
            } else {
                return "7F3131";
            }
            return "7101F004";
        } else if (request.equals("22F90B")) {
            java.time.ZonedDateTime t = java.time.Instant.ofEpochSecond(System.currentTimeMillis() / 1000
                    + Long.parseLong(get("dtco.clockShift"))).atZone(java.time.ZoneOffset.UTC);
            int offset = Integer.parseInt(get("dtco.localOffset"));
            return String.format("62F90B%02X%02X%02X%02X%02X%02X%02X%02X", t.getSecond() * 4, t.getMinute(), t.getHour(),
                    t.getMonthValue(), t.getDayOfMonth() * 4, t.getYear() - 1985, offset % 60 + 125, offset / 60 + 125);
        } else if (request.startsWith("2EF90D") && request.length() == 8) {
            int minutes = Integer.parseInt(request.substring(6), 16) - 125;
            if (Math.abs(minutes) > 30) {
                return "7F2E31";
            }
            state.setProperty("dtco.localOffset", String.valueOf(Integer.parseInt(get("dtco.localOffset")) / 60 * 60 + minutes));
            return "6EF90D";
        } else if (request.startsWith("2EFE07") && request.length() == 22) {
            byte[] b = unhex(request.substring(6));
            try {
                long written = java.time.LocalDateTime.of(b[5] + 1985, b[3], (b[4] & 0xFF) / 4, b[2], b[1], (b[0] & 0xFF) / 4)
                        .toEpochSecond(java.time.ZoneOffset.UTC);
                state.setProperty("dtco.clockShift", String.valueOf(written - System.currentTimeMillis() / 1000));
            } catch (java.time.DateTimeException e) {
                return "7F2E31"; // not a time: request out of range
            }
            return "6EFE07";
        }
        return null;
    }

    /**
     * Printout date ranges and print commands (J12, J13). 3101F01001+printout: the printable days,
     * 3101F01002+printout+time zone(01 UTC, 02 local)[+day in hex seconds]: print (what follows, the
     * signature of a 3.0 command, is not checked). Printouts 01-06 are of the driver card in slot 1
     * (odd) or slot 2 (even), 07-0A of the vehicle. An empty slot gets 7F3122 (conditions not
     * correct), a day outside the range or a bad time zone 7F3131.
     */
    private String answerPrintouts(String request) {
        if (!request.startsWith("3101F01001") && !request.startsWith("3101F01002") || request.length() < 12) {
            return null;
        }
        String printout = request.substring(10, 12);
        int code = Integer.parseInt(printout, 16);
        if (code < 1 || code > 10) {
            return "7F3131";
        }
        if (code <= 6 && get("slot." + (2 - code % 2) + ".card").isEmpty()) {
            return "7F3122";
        }
        long[] range = printableDays(printout);
        if (request.startsWith("3101F01001")) {
            return "7101F01001" + printout + String.format("%08X%08X", range[0], range[1]);
        }
        String zone = request.length() >= 14 ? request.substring(12, 14) : "";
        long day = request.length() > 14 && range[1] > 0 ? Long.parseLong(request.substring(14, Math.min(22, request.length())), 16) : -1;
        if (!zone.equals("01") && !zone.equals("02") || day >= 0 && (day < range[0] || day > range[1])) {
            return "7F3131";
        }
        state.setProperty("print.last", printout + " " + (zone.equals("01") ? "UTC" : "local")
                + (day >= 0 ? " " + java.time.LocalDate.ofEpochDay(day / 86400) : ""));
        return "7101F01002";
    }

    /** Oldest and newest printable day (UTC midnight, epoch seconds) of a printout; 0, 0 when it has no date. */
    private long[] printableDays(String printout) {
        String[] names = {"", "driverDay", "driverDay", "", "", "driverActivities", "driverActivities", "vehicleDay", "", "", "speedDiagram"};
        String[] days = get("print." + names[Integer.parseInt(printout, 16)]).split(",");
        if (days.length < 2) {
            return new long[] {0, 0};
        }
        return new long[] {java.time.LocalDate.parse(days[0].trim()).toEpochDay() * 86400,
                java.time.LocalDate.parse(days[1].trim()).toEpochDay() * 86400};
    }

    /**
     * Manual-entry status, window and the entries sent (J15, J16). A card inserted into the slot
     * "manual.slot" waits for the entries of the time since "manual.withdrawn" (withdrawal) up to
     * "manual.inserted" (empty: the time of the request). Slot byte 00 names that card's slot.
     * Routine F000: option 03 status, 02 window, 01 poll; start (01) takes the entries, which the
     * DTCO then holds for the driver's OK ("manual.confirm": the slot; status 20 until OK).
     */
    private String answerManualEntries(String request) {
        if (!request.startsWith("3103F000") && !request.startsWith("3101F000")) {
            return null;
        }
        int slotAt = request.startsWith("3103") ? 10 : 8;
        boolean waits = namesSlot(request, slotAt, "manual.slot");
        if (request.startsWith("3103F000") && request.length() == 12) {
            String option = request.substring(8, 10);
            if (option.equals("03") && namesSlot(request, slotAt, "manual.confirm")) {
                return "7103F0000320";
            } else if (!waits) {
                return "7F3122";
            } else if (option.equals("03")) {
                return "7F3124";
            } else if (option.equals("02") || option.equals("01")) {
                return "7103F000" + option + "10" + hexSeconds(manualTime("manual.withdrawn")) + hexSeconds(manualTime("manual.inserted"))
                        + countryOfSlot() + "00";
            }
            return "7F3131";
        } else if (request.startsWith("3101F000")) {
            return waits ? takeManualEntries(request.substring(8)) : "7F3122";
        }
        return "7F3113";
    }

    /** Whether the request's slot byte (00: any) names the slot that the state key holds. */
    private boolean namesSlot(String request, int slotAt, String key) {
        return request.length() >= slotAt + 2 && !get(key).isEmpty()
                && (request.startsWith("00", slotAt) || Integer.parseInt(request.substring(slotAt, slotAt + 2), 16) == Integer.parseInt(get(key)));
    }

    /**
     * Slot, count, each entry's start (hex seconds) with its activity, then "01", the first start,
     * "00", the country and the region. Entries must rise in time inside the window; they are kept
     * in "manual.entries" and the card waits no more.
     */
    private String takeManualEntries(String body) {
        int count = Integer.parseInt(body.substring(2, 4), 16);
        if (count == 0 || body.length() != 4 + count * 10 + 16 || !body.startsWith("01", 4 + count * 10)) {
            return "7F3113";
        }
        long from = manualTime("manual.withdrawn") / 1000, to = manualTime("manual.inserted") / 1000, last = from;
        StringBuilder kept = new StringBuilder();
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = 0; i < count; i++) {
            long start = Long.parseLong(body.substring(4 + i * 10, 12 + i * 10), 16);
            if (start < last || start >= to) {
                return "7F3131";
            }
            last = start;
            kept.append(i == 0 ? "" : ", ").append(format.format(new java.util.Date(start * 1000)))
                    .append(' ').append(body.substring(12 + i * 10, 14 + i * 10));
        }
        state.setProperty("manual.entries", kept.toString());
        state.setProperty("manual.confirm", get("manual.slot"));
        state.setProperty("manual.slot", "");
        System.out.println("SmartLink: manual entries stored: " + kept);
        return "7101F00001" + "00";
    }

    /** A time of the state ("yyyy-MM-dd HH:mm", local time) in milliseconds; empty: now, to the minute. */
    private long manualTime(String key) {
        try {
            return get(key).isEmpty() ? System.currentTimeMillis() / 60000 * 60000
                    : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(get(key)).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(key + ": yyyy-MM-dd HH:mm", e);
        }
    }

    private static String hexSeconds(long millis) {
        return String.format("%08X", millis / 1000);
    }

    /** Country code (hex) where the card was inserted, from the state. */
    private String countryOfSlot() {
        return get("manual.country").isEmpty() ? "00" : get("manual.country");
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
        // A UDS server takes TransferData (36) only after a requested upload or download and
        // otherwise answers 24, request sequence error; here 3606 is answered at any time and
        // always starts again at block 1.
        if (request.equals("3606") || request.startsWith("8376")) {
            // the card's download in blocks: 76 06, the block's number, up to 251 bytes of the data
            int block = request.equals("3606") ? 1 : Integer.parseInt(request.substring(4), 16);
            String data = card.isEmpty() ? "" : cardDownload();
            int from = Math.min(data.length(), (block - 1) * 502);
            return String.format("7606%04X", block) + data.substring(from, Math.min(data.length(), from + 502));
        }
        switch (request) {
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
        // A driver card download from a tachograph also carries the card's other files, such as
        // its identification, events and faults, and its certificates; here only 0504, 0505 and
        // 0506 are built.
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
        // On a real card the activity ring has a fixed size set by the card and its records wrap
        // around its end; here it is exactly as long as the records built, and nothing wraps.
        StringBuilder ring = new StringBuilder(records[records.length - 1]);
        for (int d = 0; d < records.length - 1; d++) {
            ring.append(records[d]);
        }
        // the oldest day stands after today's, the newest (today's) at 0
        String activity = String.format("%04X%04X", records[records.length - 1].length() / 2, 0) + ring;
        // Vehicles used and places, likewise fixed-size rings on a real card, hold here only the
        // records built: one vehicle record for each day, and one or two place records (the end
        // only for days before today).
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

    /**
     * Display rows and keys of the remote control (J25, J26). The DTCO's menu is a small state
     * machine in the state file (display.state, display.keys.*): 22FD02 answers the two rows of
     * the state shown, one 4-digit character code each (the codes of the app's
     * fonts/dtco_lcd_codes.txt), and the state's id; each key BB0101..BB0108 moves through the menu
     * or changes what it shows. The sequences' other reads (190280 event, 22F905 driving, 22F930 and
     * 22F933 card types, 22FE00 printer drawer, 22FD14..16 menu configuration) are answered from
     * the same state.
     */
    private String answerDisplay(String request) {
        String menu = get("display.state");
        if (request.equals("22FD02")) {
            // the bytes that the app doesn't read stay 0: rows at hex 246..373, state id (low byte first) at 386
            StringBuilder reply = new StringBuilder("62FD02" + "0".repeat(494));
            String rows = displayRows(menu);
            for (int i = 0; i < 32; i++) {
                reply.replace(246 + 4 * i, 250 + 4 * i, String.format("%04X", (int) rows.charAt(i)));
            }
            return reply.replace(386, 390, menu.substring(2) + menu.substring(0, 2)).toString();
        } else if (request.matches("BB010[1-8]")) {
            pressKey(request.substring(2), menu);
            return "FB" + request.substring(2);
        }
        String value;
        switch (request) {
            case "190280":
                // no DTC record: no event on the screen; else the event's code and its status
                return "5902FD" + (get("display.event").isEmpty() ? "" : get("display.event") + "80");
            case "22F905":
                value = get("activity").equals("driving") ? "01" : "00";
                break;
            case "22F930":
            case "22F933":
                // 01 driver card, 00 no card
                value = get(request.equals("22F930") ? "slot.1.card" : "slot.2.card").isEmpty() ? "00" : "01";
                break;
            case "22FE00":
                value = get("display.drawer").equals("closed") ? "01" : "00";
                break;
            case "22FD14":
            case "22FD15":
            case "22FD16":
                value = "000" + get("display.config").charAt(request.charAt(5) - '4');
                break;
            default:
                return null;
        }
        return "62" + request.substring(2) + value;
    }

    /** The two rows of a menu state, 16 characters each: its rows from the state file, or the standard display. */
    private String displayRows(String menu) {
        String[] rows = (get("display.rows." + menu) + "|").split("\\|");
        if (menu.equals("0000")) {
            rows = new String[] {String.format("%tR %-5s%5s", new java.util.Date(), shortName(get("activity")),
                    shortName(get("activity.2"))), get("vrn")};
        }
        String text = "";
        for (String row : rows) {
            row = row.replace("DAY", printoutDay()).replace("TIME", get("display.utc").equals("true") ? "UTC" : "local");
            text += String.format("%-16.16s", row);
        }
        return text;
    }

    /** The day of the printout that the menu shows: display.day days before today. */
    private String printoutDay() {
        return new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(
                System.currentTimeMillis() - 86400000L * Integer.parseInt(get("display.day"))));
    }

    private static String shortName(String activity) {
        return activity.length() > 4 ? activity.substring(0, 4).toUpperCase() : activity.toUpperCase();
    }

    /**
     * A key of the DTCO: OK confirms the manual entries held, else acknowledges an event shown; the
     * activity keys change the activity on the standard display, and the eject keys take out a card
     * when the vehicle stands; a key with a next state in display.keys.* moves there, back on 4000
     * or a printout's last step returns to the printout's state, and up or down change what the
     * state shows (the day, UTC or local).
     */
    private void pressKey(String key, String menu) {
        if (key.equals("0108") && !get("manual.confirm").isEmpty()) {
            state.setProperty("manual.confirm", "");
            return;
        }
        if (key.equals("0108") && !get("display.event").isEmpty()) {
            state.setProperty("display.event", "");
            return;
        }
        if (menu.equals("0000") && (key.equals("0101") || key.equals("0104"))) {
            String driver = key.equals("0101") ? "activity" : "activity.2";
            java.util.List<String> cycle = java.util.Arrays.asList("work", "available", "rest");
            if (cycle.contains(get(driver))) {
                state.setProperty(driver, cycle.get((cycle.indexOf(get(driver)) + 1) % 3));
            }
            return;
        }
        if ((key.equals("0102") || key.equals("0103")) && !get("activity").equals("driving")) {
            state.setProperty("slot." + (key.equals("0102") ? 1 : 2) + ".card", "");
            state.setProperty("slot." + (key.equals("0102") ? 1 : 2) + ".driver", "");
            return;
        }
        String next = null;
        for (String move : get("display.keys." + menu).split(" ")) {
            next = move.startsWith(key + ">") ? move.substring(5) : next;
        }
        if (next == null && key.equals("0107") && (menu.startsWith("500") || menu.equals("4000"))) {
            next = get("display.from");
        }
        if (next == null) {
            if (!key.equals("0105") && !key.equals("0106")) {
                return;
            } else if (menu.equals("4000")) {
                state.setProperty("display.utc", String.valueOf(!get("display.utc").equals("true")));
            } else if (get("display.rows." + menu).contains("DAY")) {
                int day = Integer.parseInt(get("display.day")) + (key.equals("0105") ? 1 : -1);
                state.setProperty("display.day", String.valueOf(Math.max(0, day)));
            }
            return;
        }
        if (menu.startsWith("14")) {
            state.setProperty("display.day", "0");
        }
        if (next.equals("4000") && !menu.equals("4000")) {
            state.setProperty("display.from", menu);
            state.setProperty("display.utc", "true");
        }
        if (next.equals("5002")) {
            String from = get("display.from");
            // a driver's printout needs the card of its slot (22xx slot 1, 23xx slot 2)
            if (!from.equals("2440") && get("slot." + (from.startsWith("22") ? 1 : 2) + ".card").isEmpty()) {
                next = "5000";
            } else {
                String printed = get("display.rows." + from).split("\\|")[0].trim() + ", " + printoutDay() + ", "
                        + (get("display.utc").equals("true") ? "UTC" : "local");
                state.setProperty("display.printed", printed);
                System.out.println("SmartLink: the DTCO prints " + printed);
            }
        }
        state.setProperty("display.state", next);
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
