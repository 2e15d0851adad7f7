/*
 * On every broadcast it receives, this receiver checks the location service and sets a static flag
 * that is true when either the GPS or the network provider is on, then asks LocationTracker to
 * refresh its coordinates.
 */
package de.solraria.gpsServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import de.solraria.util.LocationTracker;

public class GPSservice extends BroadcastReceiver
{

	/**
	 * Static so other classes can read it; CountryDetector also sets it to true when the tracker
	 * reports GPS on.
	 */
	public static boolean gpsEnabled;

    
    @Override
    public void onReceive(Context context, Intent intent)
    {

	LocationManager locationManager = (LocationManager) context
			.getSystemService(Context.LOCATION_SERVICE);

	boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	gpsEnabled  =locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	   
	
	LocationTracker.updateCoordinates(); 
   
}

       
    }
