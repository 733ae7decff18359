/*
 * Holds a list of AudioItems with a cursor that advance() and previous() move through a play
 * order: list order, or the permutation shuffle() draws while the shuffle mode is SHUFFLE.
 * PlaylistExpander collects items from string-array resources or, for PODCAST entries, from RSS
 * feeds fetched on the calling thread, and build() turns them into a Playlist. PlaylistLoader
 * writes a Playlist's fields and tracks to a private JSON file and reads them back; open() must
 * run before readPlaylist(). Both builders poll a volatile cancel flag that another thread may
 * set, and then give null instead of a partial playlist.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The tracks a screen shows and AudioService plays, with a cursor, the play order and the
 * repeat mode. Screens build it with a PlaylistExpander; the managers expand it and keep it as
 * JSON with a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is the Next button; COMPLETED is the service moving on when a track ends. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public String description;
	public String genre;
	public String author;
	public String artwork;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track; setCurrentIndex does not check its range, while getCurrentItem
	 * gives null for any index outside the list.
	 */
	private int currentIndex = -1;
	// The shuffled play order (item indices), drawn by shuffle(); null plays in list order.
	private List<Integer> order;

	Playlist(String id, String folder, List<AudioItem> items) {
		this.id = id;
		this.folder = folder;
		this.items = items;
	}

	/** True when some entry is a feed, so the playlist is built by its manager in the background. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		// A type name that is no TrackType makes valueOf throw IllegalArgumentException.
		for (String type : context.getResources().getStringArray(trackTypesResId)) {
			if (trackType(type) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/** Runs before the playlist comparisons of the screens' sync code; it changes nothing. */
	public static void trace() {
	}

	private static AudioItem.TrackType trackType(String name) {
		// Locale.US keeps the upper-casing independent of the device language, so podcast always
		// becomes PODCAST.
		return AudioItem.TrackType.valueOf(name.toUpperCase(Locale.US));
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even when the cursor is -1.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// First match in list order; items without a uri never match.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** Same playlist: the same id. */
	public boolean isSameAs(Playlist other) {
		// Two playlists without an id are never the same, not even a playlist and itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int position = 0; position < size(); position++) {
			// Items are compared position by position in play order: the same three tracks played
			// as 0,1,2 and as 2,0,1 do not match.
			if (!AudioItem.areSame(items.get(indexAt(position)), other.items.get(other.indexAt(position)))) {
				return false;
			}
		}
		return true;
	}

	/** Draws a new play order that starts with the current track; the item indices stay. */
	public void shuffle() {
		List<Integer> newOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			newOrder.add(i);
		}
		Collections.shuffle(newOrder);
		if (isValidIndex(currentIndex)) {
			// Moving the current track to position 0 lets playback continue from it: with 4 items,
			// current 2 and a draw of [3, 2, 0, 1], the order becomes [2, 3, 0, 1], so advance()
			// next plays item 3. Without a current track the draw is kept as drawn.
			Collections.swap(newOrder, 0, newOrder.indexOf(currentIndex));
		}
		// The order is read only while shuffleMode is SHUFFLE; switching to SEQUENTIAL leaves it
		// in place for a later switch back.
		order = newOrder;
	}

	/**
	 * Moves the cursor one step on in play order: ONE_TRACK keeps it on a completed track, and
	 * only ALL_TRACKS wraps from the last track to the first.
	 * @return false when there is no track to move to
	 */
	public boolean advance(AdvanceReason reason) {
		// A completed track under ONE_TRACK stays current; a manual step moves on as in the other
		// modes.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no valid current track positionOf gives -1, so the step lands on position 0, the
		// first track of the play order.
		int position = positionOf(currentIndex) + 1;
		if (position >= size()) {
			// At the last of 3 positions the step reaches 3: OFF and ONE_TRACK stop with false,
			// while ALL_TRACKS wraps to position 0. An empty list always returns false, as
			// position 0 would not exist.
			if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves the cursor one step back in play order; only ALL_TRACKS wraps from the first track to
	 * the last.
	 * @return false when there is no track to move to
	 */
	public boolean previous() {
		// With no valid current track the step reaches -2, so ALL_TRACKS starts from the last
		// track in play order and the other modes return false.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
				return false;
			}
			position = size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private boolean isShuffled() {
		// order stays null until shuffle() runs, so SHUFFLE alone still plays in list order.
		return shuffleMode == ShuffleMode.SHUFFLE && order != null;
	}

	private int indexAt(int position) {
		// indexAt turns a play position into an item index and positionOf does the reverse; both
		// are the identity unless shuffled.
		return isShuffled() ? order.get(position) : position;
	}

	private int positionOf(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		return isShuffled() ? order.indexOf(index) : index;
	}


	/**
	 * Builds a Playlist: from the resource arrays at once (screens), or expanding the feeds among
	 * them on a worker thread (managers), where the main thread may cancel it.
	 */
	public static class PlaylistExpander {
		// The playlist's id and folder, "AudioNNN/playlist_449172_57219_NNN".
		public String path;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String genre;
		public String author;
		public String artwork;

		private String id;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * pending is true until fromResources or expand starts, and running only while expand is
		 * under way. cancelled is set by cancel() from another thread and read by the worker,
		 * hence volatile.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		/** The screens' builder. */
		public PlaylistExpander(Context context) {
		}

		/** The managers' builder of the expanded copy of a playlist; it keeps its id and folder. */
		public PlaylistExpander(String id, String folder) {
			this.id = id;
			// path is the folder, and build() also uses it as the id when none was given.
			this.path = folder;
		}

		/** Adds one track per entry of the four arrays, as they are. */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			pending = false;
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);
			// Each of the other three arrays must be at least as long as files, or the loop throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(trackTypes[i])));
			}
			return this;
		}

		/**
		 * Adds one track per entry, replacing each PODCAST entry by its feed's items, fetched on
		 * the calling thread. A feed that cannot be read makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			pending = false;
			running = true;
			try {
				// A cancel is noticed between entries and, inside addFeed, between feed items;
				// build() then returns null whatever was collected.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = trackType(trackTypes[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						// An unreadable feed ends the whole loop through the catch below; entries
						// after it are not added.
						addFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				// running drops to false on every exit, including a failed or cancelled run and an
				// unknown type name thrown out of trackType.
				running = false;
			}
			return this;
		}

		/** Adds the RSS 2.0 feed's items with an enclosure, in feed order, as FILE tracks. */
		private void addFeed(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				// Every item element anywhere in the document is taken, in document order.
				NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
				for (int i = 0; i < entries.getLength() && !cancelled; i++) {
					Element entry = (Element) entries.item(i);
					NodeList enclosures = entry.getElementsByTagName("enclosure");
					if (enclosures.getLength() > 0) {
						// Only the first enclosure's url attribute is used; items without an
						// enclosure are skipped.
						String uri = ((Element) enclosures.item(0)).getAttribute("url");
						items.add(new AudioItem(uri, text(entry, "title"), text(entry, "description"), AudioItem.TrackType.FILE));
					}
				}
			} catch (ParserConfigurationException | SAXException e) {
				// Parser errors are wrapped so that expand() treats a malformed feed like an
				// unreachable one.
				throw new IOException(e);
			} finally {
				connection.disconnect();
			}
		}

		private static String text(Element parent, String tag) {
			NodeList nodes = parent.getElementsByTagName(tag);
			// The first descendant with that tag, or null when there is none.
			return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
		}

		/** The playlist, with no current track; null when cancelled or a feed failed. */
		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			// The items are copied, so the expander's list and the new playlist do not share later
			// changes; the cursor starts at -1.
			Playlist playlist = new Playlist(id != null ? id : path, path, new ArrayList<>(items));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.genre = genre;
			playlist.author = author;
			playlist.artwork = artwork;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}
	}


	/** Reads and writes a playlist as JSON in a file of the app's private files. */
	public static class PlaylistLoader {

		public enum LoaderCancelMode { CANCEL }

		// When the file was saved, in ms since the epoch; open() reads it.
		public long timestamp;
		// Null until a cancel is asked for from the main thread.
		public volatile LoaderCancelMode cancelMode;

		/**
		 * Null for a loader made to read; save() needs a playlist.
		 */
		private final Playlist playlist;
		private JSONObject json;
		private volatile boolean loading;
		private volatile boolean saving;
		private boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException, a bad
		 * one IOException; a cancelled read leaves isFailed() true.
		 */
		public void open(Context context, String filename) throws IOException {
			loading = true;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel is checked before each read of up to 8192 bytes.
				for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, count);
				}
				if (isCancelled()) {
					// A cancelled read returns without throwing and leaves json null, so
					// readPlaylist() then gives null.
					failed = true;
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp key throws JSONException, which is reported as
				// IOException.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				loading = false;
			}
		}

		/** The playlist open() read, with no current track; null when cancelled. */
		public Playlist readPlaylist(Context context) throws IOException {
			if (json == null || isCancelled()) {
				return null;
			}
			loading = true;
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// A missing or unknown type ends the read with IOException; the other track
					// fields may be absent.
					AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"), string(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = string(track, "artist");
					item.album = string(track, "album");
					item.year = string(track, "year");
					items.add(item);
				}
				Playlist loaded = new Playlist(string(json, "id"), string(json, "folder"), items);
				loaded.description = string(json, "description");
				loaded.genre = string(json, "genre");
				loaded.author = string(json, "author");
				loaded.artwork = string(json, "artwork");
				// Files without a mode load as SEQUENTIAL and OFF.
				loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				// A cancel during parsing discards the finished playlist.
				return isCancelled() ? null : loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			} finally {
				loading = false;
			}
		}

		private static String string(JSONObject json, String name) throws JSONException {
			// isNull is true for an absent key as well as for a JSON null, so missing text fields
			// read as null.
			return json.isNull(name) ? null : json.getString(name);
		}

		/** Writes the playlist with the current time; a save either completes or throws. */
		public void save(Context context, String filename) throws IOException {
			saving = true;
			try {
				// The timestamp field changes even when the save is then cancelled or fails.
				timestamp = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				// org.json's put with a null value leaves the key out, so null fields are not
				// written and string() reads them back as null.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("folder", playlist.folder)
						.put("description", playlist.description).put("genre", playlist.genre).put("author", playlist.author)
						.put("artwork", playlist.artwork).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
				// The cancel check comes before the file is opened, so a cancelled save leaves any
				// earlier file untouched.
				if (isCancelled()) {
					throw new IOException("Save cancelled");
				}
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		public boolean isCancelled() {
			return cancelMode == LoaderCancelMode.CANCEL;
		}

		public boolean isFailed() {
			return failed;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}
	}
}
