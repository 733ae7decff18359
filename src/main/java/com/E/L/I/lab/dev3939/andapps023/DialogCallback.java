/*
 * A single-method callback through which CacheMetadataTask hands over what it read.
 */
package com.E.L.I.lab.dev3939.andapps023;

/** Receives a tag task's result on the main thread; null means no tags could be read. */
public interface DialogCallback {
	void onTrackInfo(TrackInfo info);
}
