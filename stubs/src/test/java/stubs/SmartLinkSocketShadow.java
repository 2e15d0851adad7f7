/*
 * Part of the SmartLink stand-in (a device): hands each RFCOMM socket that the app's
 * SmartLinkManager creates, by its own reflective createRfcommSocket(1), to SmartLinkStandIn.
 * The socket itself is Robolectric's; only its creation is observed.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class SmartLinkSocketShadow extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws java.io.IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createRfcommSocket(channel);
        SmartLinkStandIn.socketOpened(device, socket);
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createRfcommSocket(int channel);
    }
}
