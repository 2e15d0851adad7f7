/*
 * Drives a real SmartLinkService over Robolectric's shadow Bluetooth socket, which the test takes
 * from the first manager by reflection. feed writes bytes for the service's reader thread and
 * waits until they are taken; frameOut reads what the writer thread sends. Session events reach a
 * Recorder that queues them as strings, and next waits for them, so each assertion follows the
 * order in which the reader handles frames. In turn the test checks the login frame, the packet
 * size from an ack, refusal of a bad checksum and reading again after an oversized length.
 */
package evnoria.epsilon.smartlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.SessionListener;
import evnoria.epsilon.smartlink.error.SmartLinkError;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * SmartLink framing (type, address, FF, big-endian length, payload, XOR of all before) as the
 * service's reader and writer threads build and check it on the Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketFramingTest {

	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private BluetoothSocket socket;

	@Test
	public void framesAreBuiltWithTheirChecksumAndBadFramesAreRefused() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SmartLinkService service = Robolectric.setupService(SmartLinkService.class);
		DeviceSession session = service.openSession("00:11:22:33:44:55", "123456", true);
		session.addListener(new Recorder());
		// devices and socket are private, so they are read by reflection; get(0) relies on this
		// session's manager being the only one.
		List<SmartLinkManager> managers = ReflectionHelpers.getField(service, "devices");
		socket = ReflectionHelpers.getField(managers.get(0), "socket");

		// Login: the PIN padded into the payload, checksum last.
		assertEquals("04FFFF000700313233343536" + "04", frameOut(13));

		// The adapter's login ack gives the packet size.
		feed("04 20 FF 00 01 00 DA");
		// The ack's address byte 20 is the packet size, 32; its checksum is 04^20^FF^00^01^00,
		// which is DA.
		assertEquals("status 32", next());

		// A raw write goes out with the packet size as its address and its checksum.
		session.sendPacket(session.write(new byte[] { 0x22, (byte) 0xF1, (byte) 0x95 }));

		// Bad checksum (should be CA): reported, and its packet size not taken.
		feed("04 30 FF 00 01 00 00");
		// 04^30^FF^00^01^00 is CA, so the trailing 00 fails the check, and the session reports the
		// error with code -5.
		assertEquals("ChecksumError -5", next());
		// Type 00, address 20 (the packet size 32), FF, length 0003 and the three bytes;
		// 00^20^FF^00^03^22^F1^95 is 9A.
		assertEquals("0020FF000322F195" + "9A", frameOut(9));

		// A length that can never fit the reader's buffer drops the bytes; a later frame, even
		// one arriving in two parts, is read again from its own header.
		feed("00 20 FF 07 FF 62 F1");
		feed("04 40 FF");
		feed("00 01 00 BA");
		// 04^40^FF^00^01^00 is BA, so this frame is taken and its address 40 gives a packet size
		// of 64.
		assertEquals("status 64", next());

		managers.get(0).reconnect();
	}

	/** Writes bytes for the app to read and waits until its reader has taken them. */
	private void feed(String hex) throws Exception {
		// While available() is above zero, the reader has not yet taken all the bytes, so the loop
		// polls every 10 ms and fails after about 500 tries, some 5 seconds.
		shadowOf(socket).getInputStreamFeeder().write(BtUtils.hexToBytes(hex.replace(" ", "")));
		InputStream in = socket.getInputStream();
		for (int i = 0; in.available() > 0; i++) {
			if (i > 500)
				fail("the reader did not take " + hex);
			Thread.sleep(10);
		}
	}

	/** The next frame the app writes, in hex. */
	private String frameOut(int size) throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] frame = new byte[size];
		// i counts every pass, reads included, so a frame that arrives too slowly fails after
		// about 500 passes; n only grows by what read returns, so a frame may arrive in several
		// parts.
		for (int n = 0, i = 0; n < size; i++) {
			if (i > 500)
				fail("the app wrote " + n + " of " + size + " bytes");
			if (sink.available() > 0)
				n += sink.read(frame, n, size - n);
			else
				Thread.sleep(10);
		}
		// Packet.toHexString gives hex in upper case with no spaces, the form of the expected
		// strings.
		return new Packet(frame).toHexString();
	}

	private String next() throws InterruptedException {
		// Waits up to 5 seconds; a missing event fails with a message instead of a comparison
		// against null.
		String event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no event from the session", event);
		return event;
	}

	private class Recorder implements SessionListener {
		public void onConnected(DeviceSession deviceSession) {
		}

		public void onStatus(DeviceSession deviceSession, int packetSize) {
			events.add("status " + packetSize);
		}

		public void onError(DeviceSession deviceSession, SmartLinkError error) {
			// Errors read as the error and its code, e.g. "ChecksumError -5".
			events.add(error + " " + error.getErrorCode());
		}

		public void onPacket(DeviceSession deviceSession, Packet packet) {
			events.add("packet " + packet.toHexString());
		}

		public void onDisconnected(DeviceSession deviceSession) {
		}

		public void onConnectionLost(DeviceSession deviceSession) {
		}

		public void onClosed(DeviceSession deviceSession) {
		}
	}
}
