/*
 * Keeps the application context in a static field and asks the ConnectivityManager for the active
 * network on each call, so every answer reflects the moment of asking.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the network may be used. The application hands over its context once at start
 * (AudioApplication); before that, and without a connectivity service, there is no network.
 */
public final class NetworkState {
	/**
	 * volatile, so a context set on one thread is seen by callers on another.
	 */
	private static volatile Context appContext;

	private NetworkState() {
	}

	static void init(Context context) {
		// Only the application context is held, so an activity passed in is not kept alive by this
		// static field.
		appContext = context.getApplicationContext();
	}

	/** Whether a download may start now: some network is connected. */
	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/** Whether a Wi-Fi network is connected now. */
	public static boolean isWifiAvailable() {
		NetworkInfo info = activeNetwork();
		// A connected mobile network gives false here but true from isConnected().
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		Context context = appContext;
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
