/*
 * A mutable record whose fields callers set directly; empty() gives a fresh entry in state NONE
 * with cached false.
 */
package com.E.L.I.lab.dev3939.andapps023;

/** One entry of the download cache, keyed by the audio URL: its state, its kept flag and its file. */
public class CacheItem {
	public CacheItem.CacheState state = CacheState.NONE;
	public boolean cached;
	public String fileName = "";
	int progressPercent;

	public static CacheItem empty() {
		return new CacheItem();
	}

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, PAUSED, STOPPED, STREAMING
	}
}
