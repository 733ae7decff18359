/*
 * Each start queues one job on AsyncTask.SERIAL_EXECUTOR, which the saver and updater also use, so
 * these services handle cache files one job at a time. The job merges the file into the registered
 * map or a new one and registers it. It then broadcasts the result locally with the starting
 * intent's extras and stops for its own start id.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME, on the cache files' worker thread, into the map registered under
 * that name (registering a new one when there is none) and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			String result = "LOADED";
			AudioCacheMap map = AudioCacheService.findCache(filename);
			try {
				if (map == null)
					map = new AudioCacheMap(null);
				read(this, filename, map);
				AudioCacheService.registerCache(filename, map);
			} catch (FileNotFoundException exception) {
				// Caught ahead of IOException, its superclass, so a missing file is told apart
				// from other failures; a bad state name in the file surfaces as a RuntimeException
				// and becomes ERROR.
				result = "FILE_NOT_FOUND";
			} catch (IOException | RuntimeException exception) {
				result = "ERROR";
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCacheLoader.broadcast." + result)
					.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			// stopSelf(startId) stops only when no later start has arrived, so the service stays
			// up for newer commands.
			stopSelf(startId);
		});
		return START_NOT_STICKY;
	}

	static void read(Context context, String filename, AudioCacheMap map) throws IOException {
		// openFileInput throws FileNotFoundException when the file does not exist; the stream is
		// closed even when readFrom fails.
		try (InputStream in = new BufferedInputStream(context.openFileInput(filename))) {
			map.readFrom(in);
		}
	}
}
