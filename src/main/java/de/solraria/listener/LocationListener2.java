/*
 * Receives location fixes; CountryDetector implements it for LocationTracker.
 */
package de.solraria.listener;

import android.location.Location;

public interface LocationListener2
{
    public void onLocationChanged(Location location);
}
