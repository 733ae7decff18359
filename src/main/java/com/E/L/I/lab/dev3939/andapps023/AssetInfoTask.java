/*
 * doInBackground points a MediaMetadataRetriever at the opened asset, turns its tags into a
 * TrackInfo and closes everything. onPostExecute hands the result, null when reading failed, to
 * the DialogCallback.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset the screen has opened, closes it and hands them to the callback. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final DialogCallback callback;

	public AssetInfoTask(DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor covers the whole APK, so the offset and length pick out just
			// this entry.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever and the descriptor are released on success and failure alike.
			try {
				retriever.release();
				afd.close();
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
