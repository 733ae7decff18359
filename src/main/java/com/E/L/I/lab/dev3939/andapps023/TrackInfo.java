/*
 * Collects three text tags from a MediaMetadataRetriever whose data source the caller has already
 * set.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.media.MediaMetadataRetriever;

/** A file's artist, album and year tags, as the tag tasks read them. */
public class TrackInfo {
	String artist;
	String album;
	String year;

	/** The tags of the retriever's data source, or null when it has none of them. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Any one tag is enough to return an object, whose other fields may still be null; the
		// caller gets null only when all three are missing.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}
}
