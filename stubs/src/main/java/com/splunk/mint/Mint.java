// Stand-in (own code, written from its callers) for a crash-reporting service that no registry
// serves: instead of sending anything, it writes the session start and the events to android.util.Log.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

	private static final String TAG = "Mint";

	private Mint() {
	}

	/** Starts the session: logs it, with the app's package (the key is not logged). */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getPackageName());
	}

	/** Logs the event at the level's priority. */
	public static void logEvent(String event, MintLogLevel level) {
		Log.println(level.priority, TAG, event);
	}
}
