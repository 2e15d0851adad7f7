// Stand-in (own code, written from its callers) for a third-party location library that no
// registry serves: the latitude and longitude of the newest fix Android's LocationManager knows.
package lib.location.simple.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the newest last known fix of all providers; 0 for both coordinates when there is none.
 */
public class LocationProvider {

	private final LocationManager locationManager;

	public LocationProvider(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public double getLatitude() {
		Location location = lastFix();
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		Location location = lastFix();
		return location == null ? 0 : location.getLongitude();
	}

	/** The newest of the providers' last known fixes, or null; throws SecurityException without the location permission. */
	private Location lastFix() {
		Location newest = null;
		for (String provider : locationManager.getProviders(false)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest;
	}
}
