/*
 * Part of the phone that the launcher plays: the platform geocoder, a network service of the phone.
 * It answers each place that the launcher's gps step named with the country given there, and any
 * other place with no address, as the service does for a place it doesn't know.
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(Geocoder.class)
public class GeocoderShadow {

    private static final Map<String, String> countries = new HashMap<>();

    /** The country that the geocoder names for this place from now on. */
    public static void place(double latitude, double longitude, String countryCode) {
        countries.put(latitude + "," + longitude, countryCode);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        // Coordinates outside -90..90 or -180..180 give an empty list here, while Android's
        // Geocoder throws IllegalArgumentException for them.
        String countryCode = countries.get(latitude + "," + longitude);
        if (countryCode != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setCountryCode(countryCode);
            addresses.add(address);
        }
        return addresses;
    }
}
