package evnoria.continental.dtco.bt.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.solraria.main.activity.R;

import java.util.Set;

/**
 * Lists paired VDO devices and VDO devices detected after discovery. When a
 * device is chosen by the user, the MAC address of the device is sent back to
 * the parent Activity in the result Intent.
 */
public class BtDeviceListActivity extends Activity {
	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	// Member fields
	private BluetoothAdapter bluetoothAdapter;

	// Paired and newly discovered devices
	private ArrayAdapter<String> newDevicesAdapter, pairedDevicesAdapter;

	/**
	 * These hold the last tapped row and the address cut from it.
	 */
	String selectedText ="";
	String selectedAddress ="";

	private ListView newDevicesListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or the window rejects the feature request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Setup the window
		setContentView(R.layout.device_list);

		// Set result CANCELED by default
		setResult(Activity.RESULT_CANCELED);

		// Initialize the button to perform device discovery
		Button scanButton = (Button) findViewById(R.id.button_scan);
		// The button hides after a tap, so each screen offers one scan.
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDiscovery();
				v.setVisibility(View.GONE);
			}
		});

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);


		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesAdapter);
		pairedListView.setOnItemClickListener(itemClickListener);

		// Find and set up the ListView for newly discovered devices
		newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(newDevicesAdapter);
		newDevicesListView.setOnItemClickListener(itemClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver is registered for both actions. The single unregisterReceiver in onDestroy
		// removes all of its filters.
		this.registerReceiver(discoveryReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(discoveryReceiver, filter);

		// Get the local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// If there are paired devices, add each VDO one to the ArrayAdapter
		if (pairedDevices.size() > 0) {
			// The heading shows whenever any device is bonded, even if none passes the VDO filter
			// below.
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) 
			{
				// A name is listed only if it is longer than three characters and starts with VDO
				// in any case. A name of exactly "VDO" is skipped.
				if (device !=null && device.getName() != null)
				{	
					if (device.getName().length() > 3)
					{
						if (device.getName().substring(0, 3).equalsIgnoreCase("VDO")) 
							pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
					}
				}
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			pairedDevicesAdapter.add(noDevices);
			// The placeholder row is not a device, so clicks on this list are switched off.
			pairedListView.setOnItemClickListener(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (bluetoothAdapter != null) {
			// Discovery belongs to the adapter, not this activity, so it keeps running unless
			// cancelled here.
			bluetoothAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		this.unregisterReceiver(discoveryReceiver);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only Back, closes the list. It returns RESULT_CANCELED with the marker
		// address NOTCONNECTED.
		Intent intent=new Intent();
		intent.putExtra(BtDeviceListActivity.EXTRA_DEVICE_ADDRESS, "NOTCONNECTED");
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void startDiscovery() {
		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		// Turn on sub-title for new devices
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (bluetoothAdapter.isDiscovering()) {
			// A scan still in progress is stopped first, so discovery starts over.
			bluetoothAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		bluetoothAdapter.startDiscovery();

	}

	// The on-click listener for all devices in the ListView
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Rows read "name\naddress". A colon-separated MAC is 17 characters (six hex pairs plus
		// five colons), so the address is the last 17 characters. Placeholder rows have their
		// click listener removed, so they do not reach this.
		@Override
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Cancel discovery
			bluetoothAdapter.cancelDiscovery();

			// Get the device MAC address, which is the last 17 chars in the
			// View
			selectedText = ((TextView) v).getText().toString();
			
			// If the row is empty, the address from an earlier tap is sent, or an empty string on
			// the first tap.
			if(selectedText!=null && !selectedText.isEmpty() )
				selectedAddress = selectedText.substring(selectedText.length() - 17);
			
			// Create the result Intent and include the MAC address
			Intent intentt = new Intent();
			intentt.putExtra(EXTRA_DEVICE_ADDRESS, selectedAddress);
			// Set result and finish this Activity
			
			setResult(Activity.RESULT_OK, intentt);
			finish();

		}
	};
	
	/**
	 * The BroadcastReceiver that listens for discovered devices and changes the
	 * title when discovery is finished
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only unpaired devices whose name starts with VDO are added
				if(device.getName() !=null && !device.getName().isEmpty() && device.getBondState() != BluetoothDevice.BOND_BONDED && device.getName()!=null && device.getName().length()>3 && device.getName().substring(0, 3).equalsIgnoreCase("VDO")){				
				// Bonded devices are left out here because the paired list already covers them.
				newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
				}
					
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// A scan that finds no new VDO device ends this activity with code 8, even when
				// paired devices are listed.
				if (newDevicesAdapter.getCount() == 0) {
					String noDevices = getResources().getText(R.string.none_found).toString();
					newDevicesAdapter.add(noDevices);
					newDevicesListView.setOnItemClickListener(null);
					BtDeviceListActivity.this.setResult(8); // no devices found
					finish();
				}
			}
		}
	};

}
