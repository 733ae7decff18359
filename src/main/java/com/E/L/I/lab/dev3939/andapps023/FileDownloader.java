/*
 * A started Service that keeps one worker thread per download request and a map from URL to that
 * download's cancel flag. A normal start registers a fresh flag and starts a thread that streams
 * the response body to TO_PATH. The thread's end is posted back to the main thread, which drops
 * the flag and stops the service once the map is empty. A CANCEL start only sets the flag, which
 * the copy loop checks before each read.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a URL to a file on a worker thread per download, reporting DOWNLOADING, PROGRESS and
 * then one of DOWNLOADED, CANCELLED or ERROR as local broadcasts. A CANCEL intent stops a running
 * download of its URL.
 */
public class FileDownloader extends Service {
	private static final String BROADCAST = "com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.";
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps023.extra.";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/** The cancel flag of each running download, by URL. Changed on the main thread only. */
	private final Map<String, AtomicBoolean> downloads = new HashMap<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("com.E.L.I.lab.dev3939.andapps023.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A CANCEL for a URL with no running download stops the service, and only when nothing
			// else runs, so the CANCEL start itself does not keep it alive.
			AtomicBoolean cancelled = url != null ? downloads.get(url) : null;
			if (cancelled != null)
				cancelled.set(true);
			else if (downloads.isEmpty())
				stopSelf();
		} else {
			final AtomicBoolean cancelled = new AtomicBoolean();
			// A second start for the same URL replaces the entry, so a later CANCEL reaches only
			// the newest download of that URL.
			downloads.put(url, cancelled);
			new Thread(() -> {
				download(intent, cancelled);
				mainHandler.post(() -> {
					// The two-argument remove drops the entry only while it still holds this
					// download's flag, so an older download of a URL that finishes late leaves a
					// newer one's flag in place.
					downloads.remove(url, cancelled);
					if (downloads.isEmpty())
						stopSelf();
				});
			}).start();
		}
		return START_NOT_STICKY;
	}

	private void download(Intent intent, AtomicBoolean cancelled) {
		final String path = intent.getStringExtra(EXTRA + "TO_PATH");
		final File file = new File(path);
		// DOWNLOADING goes out before connecting, so listeners see it even when the connection
		// then fails.
		send(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// On a non-200 reply nothing has been written yet, so no file is touched and
			// ERROR_MESSAGE carries, for example, HTTP 404.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, "HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			// Parameters and case are dropped: Audio/MPEG; charset=UTF-8 becomes audio/mpeg, so
			// the UNACCEPTABLE_MIME_TYPES list must hold lowercase types without parameters to
			// match.
			String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				sendError(intent, "Unacceptable content type " + mimeType);
				return;
			}
			// An unknown length, reported by the connection as -1, goes out as TOTAL_BYTES 0.
			long total = Math.max(0, connection.getContentLength());
			long done = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS broadcast, and after that
			// at most one goes out per 500 ms.
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled.get() && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					done += count;
					if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = System.currentTimeMillis();
						// Progress extras go on a copy, so the later DOWNLOADED, CANCELLED or
						// ERROR replies built from intent do not carry them.
						send(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
					}
				}
			}
			// A cancel that lands after the final read still counts: the file is deleted and
			// CANCELLED is sent instead of DOWNLOADED.
			if (cancelled.get()) {
				file.delete();
				send(intent, "CANCELLED");
			} else
				send(intent, "DOWNLOADED");
		} catch (IOException exception) {
			file.delete();
			sendError(intent, exception.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void sendError(Intent intent, String message) {
		send(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
	}

	/** Every reply carries the extras received, FROM_URI and AUDIO_CACHE_FILENAME among them. */
	private void send(Intent intent, String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
