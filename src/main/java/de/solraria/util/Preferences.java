/*
 * Static wrappers around the app's default SharedPreferences. Each setter writes one key and
 * commits it synchronously. Each getter returns a fixed default when the key is missing. Keys are
 * shared with the other classes: "sendGpsData" is written by LocationTracker.openLocationSettings,
 * and "is dtco connected" is read by CodeUtils through getBoolean2.
 */
package de.solraria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

public class Preferences {

	public static int cachedNumber;
	public static String cachedText;

	/**
	 * Returns "en" until a "lang" value has been stored.
	 */
	public static String getLanguage(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("lang", "en");
	}

	// sets SmartLinkConnectivityNo
	public static void setConnectivityNo(Context context, int connectivityNo) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putInt("SmartLinkConnectivityNo", connectivityNo);
		editor.commit();
	}

	public static void setLastSyncedDate(Context context,
			String lastSyncedDateOfCalendarData) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("lastSyncedDateOfCalendarData",
				lastSyncedDateOfCalendarData);
		editor.commit();
	}

	/**
	 * commit writes to storage before returning, so a value read right afterwards in the same
	 * process sees it.
	 */
	public static void putInt(Context mContext, String key, int value) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putLong(Context mContext, String key, long value) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void putString(Context mContext, String key, String value) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Unlike the other writers, this one catches any exception, so a failed write leaves no trace
	 * for the caller.
	 */
	public static void putBoolean(Context mContext, String key, boolean value) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.commit();
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	public static void setSendGpsData(Context context, boolean is) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean("sendGpsData", is);
		editor.commit();
	}

	/**
	 * Once removed, the getters fall back to their defaults, for example 0 in getInt2 or "" in
	 * getString2.
	 */
	public static void remove(Context context, String key) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	// the stored value is read but ignored; always returns false
	public static boolean isDontShowAgain(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.getBoolean("dontshowagain", false);
		return false;
	}

	/**
	 * Returns "" until setLastSyncedDate has stored a value.
	 */
	public static String getLastSyncedDate(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("lastSyncedDateOfCalendarData", "");
	}

	public static void setCalendarData(Context context, String calendarData) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("calendarData", calendarData);
		editor.commit();
	}

	public static String getCalendarData(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("calendarData", "");
	}

	/**
	 * Returns "" for a missing key and null only if reading throws.
	 */
	public static String getString2(Context mContext, String key) {
		SharedPreferences settings;
		String result = null;
		try {
			settings = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			result = settings.getString(key, "");
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}

		return result;
	}
	
	/**
	 * Defaults to true, so it reads as enabled until setSendGpsData stores false.
	 */
	public static boolean isSendGpsData(Context context) {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getBoolean("sendGpsData", true);
	}

	/**
	 * Returns false both for a missing key and when reading throws.
	 */
	public static boolean getBoolean2(Context mContext, String key) {
		SharedPreferences settings;
		boolean result = false;
		try {
			settings = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			result = settings.getBoolean(key, false);
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}

		return result;
	}

	// gets SmartLinkConnectivityNo
	public static int getConnectivityNo(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPrefs.getInt("SmartLinkConnectivityNo", 0);
	}

	/**
	 * Returns 0 for a missing key. A key stored with another type makes SharedPreferences throw a
	 * ClassCastException, which is not caught here.
	 */
	public static int getInt2(Context context, String key) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getInt(key, 0);
	}

	/**
	 * Same as getInt2 except that a missing key gives 1.
	 */
	public static int getIntOrOne(Context context, String key) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getInt(key, 1);
	}

	/**
	 * Returns 0 for a missing key. As with getInt2, a key stored with another type throws a
	 * ClassCastException.
	 */
	public static long getLong2(Context context, String key) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getLong(key, 0);
	}
}
