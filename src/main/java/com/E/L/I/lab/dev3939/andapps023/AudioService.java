package com.E.L.I.lab.dev3939.andapps023;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the current playlist's tracks for the screens, which bind to it. */
public class AudioService extends Service {

	/** The names are sent as the STATE extra and read back with valueOf. */
	public static enum PlayerState { Stopped, Preparing, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
