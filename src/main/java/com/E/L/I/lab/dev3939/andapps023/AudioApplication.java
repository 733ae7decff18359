/*
 * Runs once per process before any activity or service is created, so both static setups are done
 * before the screens and cache services use them.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.Application;

/** The app's start: hands NetworkState the application context and the cache its download directory. */
public class AudioApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkState.init(this);
		AudioCacheMap.init(this);
	}
}
