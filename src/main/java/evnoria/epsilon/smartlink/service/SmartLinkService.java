package evnoria.epsilon.smartlink.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;
import evnoria.epsilon.smartlink.callback.Marker;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Bound service that keeps one manager per Bluetooth device address while
 * clients are bound to it.
 */
public class SmartLinkService extends Service implements Marker {
	private final IBinder binder = new LocalBinder();

	private int refCount = 0;
	private ArrayList<SmartLinkManager> devices = new ArrayList<>();

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Registers the disconnect receiver on the first reference and increments
	 * the reference count.
	 */
	private void retain() {
		// The receiver is registered only on the first reference, so it is never registered twice.
		if (refCount == 0) {
			IntentFilter filter = new IntentFilter(
					BluetoothDevice.ACTION_ACL_DISCONNECTED);
			registerReceiver(disconnectReceiver, filter);

		}

		++refCount;
		BtUtils.writeLog("ref() " + refCount + "     ---    " + BtUtils.getTimestamp(),
				"binder.txt");

	}

	/**
	 * Decrements the reference count; called in onUnbind(). When it reaches
	 * zero all managers are shut down and the service stops itself.
	 */
	private void release() {

		// When the count reaches zero, every manager gets reconnect(), the receiver is
		// unregistered and the service stops. The devices list is not cleared here.
		--refCount;

		if (refCount == 0) {
			// Each manager's shutdown removes it from devices, so a copy is iterated.
			for (SmartLinkManager mManager : new ArrayList<>(devices)) {
				mManager.reconnect();
			}
			unregisterReceiver(disconnectReceiver);
			this.stopSelf();
		}
		BtUtils.writeLog("unref() " + refCount + "     ---    " + BtUtils.getTimestamp(),
				"binder.txt");

	}

	public class LocalBinder extends Binder {

		public SmartLinkService getService() {
			return SmartLinkService.this;
		}

	}

	/**
	 * Reuses the manager whose address matches btMac ignoring case, or else creates, registers and
	 * starts one. Every call returns a new DeviceSession, so several sessions can share one
	 * manager.
	 */
	public DeviceSession openSession(String btMac, String deviceUrl,
			boolean notify) throws IOException {
		SmartLinkManager mManager = null;
		for (SmartLinkManager mManagerTemp : devices) {
			BtUtils.writeLog("mManager list size " + devices.size() + " btMac "
					+ btMac + " /  mManager " + mManagerTemp.getAddress()
					+ " condition check "
					+ mManagerTemp.getAddress().equalsIgnoreCase(btMac),
					"binder.txt");
			if (mManagerTemp.getAddress().equalsIgnoreCase(btMac)) {
				mManager = mManagerTemp;
				break;
			}
		}
		if (mManager == null) {
			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			// getRemoteDevice throws IllegalArgumentException for a malformed address.
			BluetoothDevice btDevice = mAdapter.getRemoteDevice(btMac);
			mManager = new SmartLinkManager(this, btDevice, deviceUrl);
			BtUtils.writeLog("mManager list size " + devices.size(), "binder.txt");
			devices.add(mManager);
			mManager.addConnectionListener(this);
			mManager.start();
		}
		return new DeviceSession(mManager, notify);
	}

	void removeDevice(SmartLinkManager mManager) {
		devices.remove(mManager);
	}

	@Override
	public IBinder onBind(Intent intent) {
		this.retain();
		Log.e("Y", "onBind");

		return binder;

	}

	@Override
	public void onRebind(Intent intent) {
		// The receiver is registered in retain() when the count was zero.
		this.retain();
		Log.e("Y", "onRebind");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// If the system kills the service, it is not recreated for start requests.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		this.release();
		Log.e("Y", "onUnbind");

		// Returning true makes the system call onRebind, not onBind, for later clients.
		return true;
	}

	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// A copy is iterated: reconnect() removes the manager from devices, and removing
				// inside a for-each over an ArrayList throws ConcurrentModificationException.
				ArrayList toDelete = new ArrayList();
				for (SmartLinkManager mManager : new ArrayList<>(devices)) {
					if(mManager.getAddress().equals(device.getAddress())){
						mManager.reconnect();
						toDelete.add(mManager);
					}
						
				}
				for (SmartLinkManager del : (ArrayList<SmartLinkManager>)toDelete) {
					devices.remove(del);
				}
			}
		}
	};
}
