package com.E.L.I.lab.dev3939.andapps023;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this app. Events are written to the
 * log instead of being sent.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, category + " / " + action + " / " + label);
	}
}
