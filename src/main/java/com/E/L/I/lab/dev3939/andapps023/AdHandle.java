/*
 * Declares the callback AudioCacheMap uses to report a key and its state after each change.
 */
package com.E.L.I.lab.dev3939.andapps023;

/** Implemented by the cache service; carries the listener type for cache status changes. */
public interface AdHandle {

	interface StatusListener {
		void onStatusChanged(String file, CacheItem.CacheState status);
	}
}
