/*
 * check asks Preferences.isDontShowAgain and returns; neither branch has any further effect.
 */
package de.solraria.util;

import android.content.Context;

public class DontShowAgainCheck {

	private static final String TAG = DontShowAgainCheck.class.getSimpleName();

	public static void check(Context context) {
		if (Preferences.isDontShowAgain(context))
			return;
		
		
	}

}
