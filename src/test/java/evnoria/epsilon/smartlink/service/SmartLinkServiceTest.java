/*
 * Builds and binds a SmartLinkService under Robolectric, opens a session to one address and
 * watches the private devices list by reflection. An ACL_DISCONNECTED broadcast for that device
 * must empty the list; after a second session to the same address, unbinding the controller's only
 * binding must empty it again.
 */
package evnoria.epsilon.smartlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The service drops a device's manager when its link is lost and when its last client unbinds. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkServiceTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void lostLinkAndLastUnbindShutTheManagersDown() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ServiceController<SmartLinkService> controller = Robolectric.buildService(SmartLinkService.class).create().bind();
		SmartLinkService service = controller.get();
		List<SmartLinkManager> devices = ReflectionHelpers.getField(service, "devices");

		service.openSession(ADDRESS, "123456", true);
		assertEquals(1, devices.size());
		Intent lost = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
		// sendBroadcast only queues the delivery on the main looper; idling the looper runs the
		// service's receiver before the assertion.
		RuntimeEnvironment.getApplication().sendBroadcast(lost);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(devices.isEmpty());

		// Opening the same address again after the loss adds a new manager, so the list holds one
		// again.
		service.openSession(ADDRESS, "123456", true);
		assertEquals(1, devices.size());
		// The controller made the only bind, so this unbind removes the last client.
		controller.unbind();
		assertTrue(devices.isEmpty());
	}
}
