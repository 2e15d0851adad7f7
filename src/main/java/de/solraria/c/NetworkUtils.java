/*
 * Answers connectivity questions about the active network. Every check first fetches the active
 * NetworkInfo through getActiveNetwork. That returns null when there is no ConnectivityManager or
 * no active network, and the checks treat null, or a network that is not connected, as false.
 */
package de.solraria.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the active network, read from the ConnectivityManager.
 */
public class NetworkUtils {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnection(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only the active network's type is tested, so with Wi-Fi and mobile both up this reports
		// whichever one the system made active.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnection(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Wi-Fi counts as fast. A mobile connection is slow on the 2G network types (GPRS, EDGE,
	 * CDMA, 1xRTT, iDEN) and fast on the others.
	 */
	public static boolean isFastConnection(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			return false;
		}
		// Any connected type other than mobile, Wi-Fi or Ethernet for example, returns true here.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		// Newer and unknown mobile subtypes count as fast.
		default:
			return true;
		}
	}
}
