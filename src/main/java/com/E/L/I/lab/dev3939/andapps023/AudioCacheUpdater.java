/*
 * Runs on AsyncTask.SERIAL_EXECUTOR like the loader and saver, so it cannot interleave with them.
 * It changes the registered map when one exists, so that map's listeners hear of the update.
 * Otherwise it reads the file into a new map, and a missing file just starts empty.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for another cache file: marks KEY as DOWNLOADED at PATH in the
 * cache file AUDIO_CACHE_FILENAME and saves it, in the foreground and on the cache files' worker
 * thread. Its SAVED or ERROR answer carries the extras received.
 */
public class AudioCacheUpdater extends Service {
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps023.extra.";

	private final int notificationId = IdGenerator.next();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(notificationId, AudioCacheSaver.notification(this));
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			String result = "SAVED";
			AudioCacheMap map = AudioCacheService.findCache(filename);
			try {
				if (map == null) {
					map = new AudioCacheMap(null);
					try {
						AudioCacheLoader.read(this, filename, map);
					} catch (FileNotFoundException exception) {
					}
				}
				// The path goes first, so a replaced file is deleted. The flag and the DOWNLOADED
				// state follow, each reported to the map's listeners.
				map.setItemPath(key, intent.getStringExtra(EXTRA + "PATH"));
				map.setItemFlag(key, true);
				map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, filename, map);
			} catch (IOException | RuntimeException exception) {
				result = "ERROR";
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCacheUpdater.broadcast." + result)
					.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			stopSelf(startId);
		});
		return START_NOT_STICKY;
	}
}
