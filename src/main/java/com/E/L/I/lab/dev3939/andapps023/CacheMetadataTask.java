/*
 * Opens the uri with MediaMetadataRetriever on the background thread, reads it through
 * TrackInfo.read and delivers the result, or null, to a DialogCallback on the main thread.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at its uri and hands them to the callback. */
public class CacheMetadataTask extends TrackInfoTask<String, TrackInfo> {
	private final DialogCallback callback;

	public CacheMetadataTask(DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released on every path, success or failure.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
