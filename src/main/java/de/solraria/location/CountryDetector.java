/*
 * Registers with the shared LocationTracker and, for each fix accurate enough, copies latitude and
 * longitude into LocationTracker's static fields and reverse-geocodes the fix. The first address's
 * country code is stored as both start and end country. startTracking begins updates only when
 * preferences allow sending GPS data, opening location settings first if GPS is off. release
 * clears the tracker's listeners and drops the singleton, so the next getInstance builds and
 * registers a new detector.
 */
package de.solraria.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;

import de.solraria.application.ApplicationObject;
import de.solraria.gpsServices.GPSservice;
import de.solraria.listener.LocationListener2;
import de.solraria.util.LocationTracker;
import de.solraria.util.Preferences;

import java.util.List;
import java.util.Locale;

public class CountryDetector implements LocationListener2
{
	/**
	 * Compared with Location.getAccuracy, which is a radius in metres; a fix at 120 m is used, one
	 * at 450 m is only logged.
	 */
	public float accuracyLimit = 300.0f;

	private LocationTracker locationHelper;

	private boolean         connected;

	private Context         context;


	private static CountryDetector instance;

	/**
	 * Public, so each direct construction adds one more listener to the tracker besides the
	 * singleton.
	 */
	public CountryDetector(Context context)
	{
		connected = false;
		this.context = context;

		locationHelper = LocationTracker.getInstance(this.context);
		locationHelper.addListener(this);
	}

	public static CountryDetector getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new CountryDetector(context);
		}

		return instance;
	}

	public void release()
	{

		// This removes every listener on the tracker, not only this one.
		locationHelper.clearListeners();
		instance = null;

	}

	@Override
	public void onLocationChanged(Location location)
	{
		if (location != null)
		{
			BtUtils.writeLog("Latitude/Longitude/Accuracy "
					+ location.getLatitude() + "/" + location.getLongitude()
					+ "/" + location.getAccuracy(),
					"location_coordinates.txt");

			if (location.getAccuracy() <= accuracyLimit)
			{
				LocationTracker.latitude = location.getLatitude();
				LocationTracker.longitude = location.getLongitude();

				Geocoder gcd = new Geocoder(
						ApplicationObject.getAppContext(),
						Locale.getDefault());
				try
				{
					// At most one address is requested; a geocoder failure or an empty result
					// leaves the stored countries unchanged.
					List<Address> addresses = gcd.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
					if (addresses.size() > 0)
					{
						Preferences.putString(context, "start_country",
								addresses.get(0).getCountryCode());
						Preferences.putString(context, "end_country",
								addresses.get(0).getCountryCode());
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void startTracking()
	{
		try
		{
			connected = Preferences.isSendGpsData(context);
			if (connected)
			{

				// Updates start in both branches; when GPS is off, the settings screen is opened
				// first.
				if (locationHelper.isGpsEnabled())
				{
					GPSservice.gpsEnabled = true;
					locationHelper.startUpdates();
				}
				else
				{
					locationHelper.openLocationSettings();
					locationHelper.startUpdates();
				}

				LocationTracker.updateCoordinates();
			}
		}
		catch (Exception e)
		{
			Log.getStackTraceString(e);
		}

	}

	/**
	 * Reports the tracker's GPS check rather than the connected flag set by startTracking.
	 */
	public boolean isEnabled()
	{
		return locationHelper.isGpsEnabled();
	}
}
