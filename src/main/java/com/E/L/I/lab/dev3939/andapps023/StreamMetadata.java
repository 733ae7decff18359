/*
 * Holds one reading of a stream server's listener counts, bitrate, online flag and current song,
 * with a shared empty instance for when none is available.
 */
package com.E.L.I.lab.dev3939.andapps023;

/** A live stream server's status: the seven values of its SHOUTcast v1 status page (7.html). */
public class StreamMetadata {
	/**
	 * All zeros and an empty title; an all-zero reading built elsewhere is a different object, so
	 * a reference check still tells it apart.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Nonzero when the server is online. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for "no metadata"; callers compare it by reference. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** The song on air now; empty, never null, when there is none. */
	public String getSongTitle() {
		return songTitle;
	}
}
