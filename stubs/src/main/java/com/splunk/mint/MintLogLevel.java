// Stand-in (own code, written from its callers) for the log level of a crash-reporting service
// that no registry serves; it maps to an android.util.Log priority.
package com.splunk.mint;

import android.util.Log;

public enum MintLogLevel {

	Error(Log.ERROR);

	final int priority;

	MintLogLevel(int priority) {
		this.priority = priority;
	}
}
