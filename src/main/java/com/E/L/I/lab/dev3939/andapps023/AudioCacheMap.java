/*
 * Every access to the entries holds this map's lock, and the setters create missing entries and
 * tell statusListener after a change. writeTo and readFrom define the cache file format the
 * loader, saver and updater services use: an entry count, then for each entry the key, state name,
 * cached flag and file name. Progress is kept in memory only.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: audio URL to CacheItem, safe to use from any thread. Downloads live in one
 * directory below the app's private files, set once at the app's start (AudioApplication).
 */
public class AudioCacheMap {
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Null until init runs; new File(null, name) then gives the bare name.
	 */
	private static String directory;

	public AudioCacheMap.DeleteListener deleteListener;
	public AdHandle.StatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public interface DeleteListener {
		void onFileDeleted(String key, String oldPath, boolean success);
	}

	public AudioCacheMap(AudioCacheMap.DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static void init(Context context) {
		directory = new File(context.getFilesDir(), "audio_cache").getPath();
	}

	public synchronized boolean containsKey(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields CacheItem.empty() instead of null.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getItemStatus(String key) {
		return getItem(key).state;
	}

	/** Takes a key, or a stored file name: an absolute one as it is, a relative one in the directory. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		String path = item != null ? item.fileName : key;
		if (path == null || path.length() <= 0)
			return "";
		return new File(path).isAbsolute() ? path : new File(directory, path).getPath();
	}

	public String createPath(String key) {
		return new File(directory, UUID.randomUUID().toString()).getPath();
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/** other holds the newer entries, so they win. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> newer;
		// The two locks are taken one after the other, never together, so two maps merging into
		// each other cannot deadlock.
		synchronized (other) {
			newer = new HashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(newer);
		}
	}

	public synchronized void setItemFlag(String key, boolean flag) {
		CacheItem item = edit(key);
		if (item != null && item.cached != flag) {
			item.cached = flag;
			changed(key, item);
		}
	}

	public synchronized void setItemProgress(String key, int progressPercent) {
		CacheItem item = edit(key);
		if (item != null && item.progressPercent != progressPercent) {
			item.progressPercent = progressPercent;
			changed(key, item);
		}
	}

	public synchronized void setItemStatus(String key, CacheItem.CacheState status) {
		// Unlike the flag and progress setters, this notifies even when the state is unchanged.
		CacheItem item = edit(key);
		if (item != null) {
			item.state = status;
			changed(key, item);
		}
	}

	/** A replaced file is deleted in the background and the outcome reported to deleteListener. */
	public synchronized void setItemPath(String key, String path) {
		CacheItem item = edit(key);
		// A null or empty key, or the same path again, changes nothing.
		if (item == null || item.fileName.equals(path))
			return;
		final String oldPath = item.fileName;
		item.fileName = path;
		// Only an existing old file is deleted. deleteListener is read when the deletion ends, so
		// a listener set after this call still gets the outcome.
		if (oldPath.length() > 0 && new File(oldPath).exists())
			new FileDeleteTask((success) -> {
				DeleteListener listener = deleteListener;
				if (listener != null)
					listener.onFileDeleted(key, oldPath, success);
			}).execute(oldPath);
		changed(key, item);
	}

	/** Writes every entry; readFrom reads it back. */
	synchronized void writeTo(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		// writeUTF throws when a string encodes to more than 65535 bytes, which fails the whole
		// save.
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			data.writeUTF(entry.getKey());
			data.writeUTF(entry.getValue().state.name());
			data.writeBoolean(entry.getValue().cached);
			data.writeUTF(entry.getValue().fileName);
		}
		data.flush();
	}

	/** Adds the entries read whose keys this map lacks, since the entries in memory are newer. */
	void readFrom(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		for (int count = data.readInt(); count > 0; count--) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.state = CacheItem.CacheState.valueOf(data.readUTF());
			item.cached = data.readBoolean();
			item.fileName = data.readUTF();
			// The lock is taken per entry, so the map stays usable while the file is read. An
			// unknown state name makes valueOf throw after the earlier entries are already in.
			synchronized (this) {
				// Example: if memory and file both hold key A, memory's entry stays and the file's
				// is dropped; a key found only in the file is added.
				items.putIfAbsent(key, item);
			}
		}
	}

	/** The entry for key, created when missing; none for a null or empty key. */
	private CacheItem edit(String key) {
		if (key == null || key.length() <= 0)
			return null;
		CacheItem item = items.get(key);
		if (item == null)
			items.put(key, item = new CacheItem());
		return item;
	}

	/**
	 * Reports the entry's state, also when only its flag, progress or path changed.
	 */
	private void changed(String key, CacheItem item) {
		// Read into a local once, so a listener cleared by another thread between the check and
		// the call cannot cause a call on null; deleteListener is read the same way.
		AdHandle.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, item.state);
	}
}
