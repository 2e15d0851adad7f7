/*
 * Reads the app's default shared preferences and resets the stored Bluetooth password entry.
 */
package de.solraria.dtcorc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class AppPreferences
{
	protected Resources resources;
	protected SharedPreferences preferences;

	public AppPreferences(Context context)
	{
		resources = context.getResources();
		preferences = PreferenceManager.getDefaultSharedPreferences(context); 
	}

	public void clearBluetoothPassword()
	{
		SharedPreferences.Editor editor = this.preferences.edit();
		// Overwrites the value with an empty string instead of removing the key, and commit writes
		// it synchronously.
		editor.putString("BTPassword", "");
		editor.commit();
	}	
}
