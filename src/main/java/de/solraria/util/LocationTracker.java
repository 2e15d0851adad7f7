/*
 * Process-wide single instance that registers itself with Android's LocationManager for GPS and
 * network fixes, remembers the last fix and forwards each one to the registered LocationListener2
 * objects. getInstance must run first, because its constructor sets the static context and
 * coordinates fields used by updateCoordinates, startUpdates and openLocationSettings.
 * startUpdates registers for updates and starts a two-minute fallback timer. stopUpdates
 * unregisters and clears the last fix, so the next startUpdates registers again. The static
 * latitude and longitude are filled separately by updateCoordinates from the LocationProvider.
 */
package de.solraria.util;

import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;
import de.solraria.listener.LocationListener2;
import de.solraria.gpsServices.GPSservice;
import lib.location.simple.api.LocationProvider;

import java.util.ArrayList;

public class LocationTracker implements LocationListener, GpsStatus.Listener {

	private static final String TAG = LocationTracker.class.getSimpleName();
	/**
	 * Passed to requestLocationUpdates as the minimum time between updates in milliseconds.
	 * MIN_DISTANCE is the minimum move in metres.
	 */
	private static int UPDATE_INTERVAL = 5000;
	public static float MIN_DISTANCE = 10;
	private static LocationTracker instance = null;
	public static Context context;
	private LocationManager locationManager;
	public static LocationProvider coordinates;
	public static double longitude = 0d;
	public static double latitude = 0d;
	private String provider = LocationManager.GPS_PROVIDER;
	
	private boolean gpsEnabled = false;
	private boolean trackingActive = false;
	private CountDownTimer fallbackTimer;
	private Location lastLocation;
	private ArrayList<LocationListener2> listeners;

	private LocationTracker(Context context) {
		LocationTracker.context = context;
		coordinates = new LocationProvider(LocationTracker.context);
		listeners = new ArrayList<LocationListener2>();

		locationManager =
		        (LocationManager) LocationTracker.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored. Being
	 * synchronized means concurrent first calls build only one instance.
	 */
	public static synchronized LocationTracker getInstance(Context context) {
		if (instance == null)
			instance = new LocationTracker(context);
		return instance;
	}

	/**
	 * Runs on a new thread. While GPSservice.gpsEnabled is true, it copies the provider's latitude
	 * and longitude into the static fields only when both are nonzero and writes them to
	 * location_coordinates.txt. Otherwise it resets both to 0. Any exception, such as coordinates
	 * still being null before getInstance, is caught and not rethrown.
	 */
	public static void updateCoordinates() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (GPSservice.gpsEnabled) {
						if (coordinates.getLatitude() != 0 && coordinates.getLongitude() != 0) {
							latitude = coordinates.getLatitude();
							longitude = coordinates.getLongitude();
							if (latitude != 0 && longitude != 0) {
								BtUtils.writeLog(
										"SimpleLocationAPI -> Latitude/Longitude/Accuracy "
												+ coordinates.getLatitude() + "/"
												+ coordinates.getLongitude()
												, "location_coordinates.txt");
							}
						}
					} else {
						latitude = 0;
						longitude = 0;
					}
				} catch (Exception e) {
					Log.getStackTraceString(e);
				}
			}
		}).start();
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		notifyListeners(location);
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onGpsStatusChanged(int event) {

	}
	
	/**
	 * Counts down 120000 ms with 5000 ms ticks that do nothing. On finish it calls
	 * onLocationChanged(null) only if no fix has arrived yet, so listeners are told once even
	 * without a location.
	 */
	private void startFallbackTimer() {
		fallbackTimer = new CountDownTimer(1000 * 120, 5000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// no location received in time: notify listeners anyway
				if(lastLocation == null)
					onLocationChanged(lastLocation);
			}
		};
		
		fallbackTimer.start();
	}
	

	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * Null entries in the list are skipped. An exception from one listener ends the loop, so the
	 * listeners after it miss that fix.
	 */
	public synchronized void notifyListeners(Location l) {
		try {
			for (LocationListener2 ll : listeners) {
				if (ll != null) {
					ll.onLocationChanged(l);
				}
			}

		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	public void addListener(LocationListener2 ll) {
		listeners.add(ll);
	}
	
	/**
	 * Saves sendGpsData as true before opening the system location settings screen through the
	 * static context.
	 */
	public void openLocationSettings()
	{
		Preferences.setSendGpsData(LocationTracker.context, true);
		Intent in = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    context.startActivity(in);
	}

	public void stopUpdates() {
		if (locationManager != null)
			locationManager.removeUpdates(this);
		// startUpdates registers again only while no last location is held.
		lastLocation = null;
	}

	/**
	 * Uses the manager from the constructor or from the latest startUpdates.
	 */
	public boolean isGpsEnabled() {
				
		return locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER);
		
		
	}

	/**
	 * Fetches the manager again and returns without registering when the GPS provider is off,
	 * which leaves trackingActive unchanged. The same listener is registered for both the GPS and
	 * the network provider with equal interval and distance. Exceptions, for example a
	 * SecurityException when location permission is missing, are caught.
	 */
	public void startUpdates() {
		try {
			
			locationManager = (LocationManager) LocationTracker.context.getSystemService(Context.LOCATION_SERVICE);

			// getting GPS status
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!gpsEnabled)
				return;
			else
				trackingActive = true;

			if (gpsEnabled) {
				
					if (lastLocation == null) {
						
						startFallbackTimer();
						
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							UPDATE_INTERVAL,
							MIN_DISTANCE, this);
					
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							UPDATE_INTERVAL,
							MIN_DISTANCE, this);
					}
				

			}
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

}
