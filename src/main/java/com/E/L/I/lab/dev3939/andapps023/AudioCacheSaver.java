/*
 * Each start first goes to the foreground, then queues the write on AsyncTask.SERIAL_EXECUTOR
 * behind any loader or updater job. A file name with no registered map ends as ERROR. The
 * broadcast carries the starting intent's extras, and stopSelf(startId) keeps the service running
 * for later starts.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the private file of that name, in the foreground and
 * on the cache files' worker thread, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends Service {
	/**
	 * Each instance takes its own id from IdGenerator for startForeground.
	 */
	private final int notificationId = IdGenerator.next();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Called before queuing, so the service is in the foreground from the start of the
		// command.
		startForeground(notificationId, notification(this));
		final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			String result = "ERROR";
			AudioCacheMap map = AudioCacheService.findCache(filename);
			try {
				if (map != null) {
					write(this, filename, map);
					result = "SAVED";
				}
			} catch (IOException exception) {
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCacheSaver.broadcast." + result)
					.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			stopSelf(startId);
		});
		return START_NOT_STICKY;
	}

	/** The quiet notification of the cache file services while they run in the foreground. */
	static Notification notification(Context context) {
		// Built on the audio_cache channel with only the sync icon.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	/** Writes a temporary file first and renames it, so a failed save leaves the old file whole. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		try (OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
		// A failed rename throws, and the save ends as ERROR with the .tmp file left in place.
		if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename)))
			throw new IOException("Unable to replace " + filename);
	}
}
