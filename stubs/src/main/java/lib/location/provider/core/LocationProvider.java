// Stand-in (own code, written from its callers) for a third-party location library that no
// registry serves: start() asks Android's LocationManager for updates from its enabled providers.
package lib.location.provider.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Keeps location updates coming, so the system's last known fix stays fresh for those who read it.
 */
public class LocationProvider implements LocationListener {

	private static final long UPDATE_INTERVAL = 5000;
	private static final float MIN_DISTANCE = 10;

	private final LocationManager locationManager;

	public LocationProvider(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Requests updates from every enabled provider; throws SecurityException without the location permission. */
	public void start() {
		for (String provider : locationManager.getProviders(true))
			locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, MIN_DISTANCE, this, Looper.getMainLooper());
	}

	@Override
	public void onLocationChanged(Location location) {
		// The system keeps the fix as its last known location; nothing more to do here.
	}
}
