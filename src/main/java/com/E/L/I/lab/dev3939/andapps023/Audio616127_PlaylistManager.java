/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress and results are stored as a
 * PlaylistStatus name in private shared preferences, so the static helpers can check state from
 * any context. The current playlist is kept in a static field shared across service instances. A
 * load reads a file through Playlist.PlaylistLoader and may reject it as stale. An expand rebuilds
 * the loaded playlist from four string-array resources and can save it afterwards. Cancel intents
 * are handled in onStartCommand and flag whichever loader or expander is running.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616127_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives a single service instance. It is set by a successful load or expand
	 * and by setLoadedPlaylist, and read by SAVE and EXPAND.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Mirrors the persisted status. broadcastError and the not-loaded broadcast read this field,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the thread that calls onStartCommand and read on the worker thread, hence
	 * volatile. It is never cleared, so after a cancel every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Holds the most recent loader so onStartCommand and onDestroy can signal work running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio616127_PlaylistManager() {
		super("Audio616127_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so the file is accepted whatever its
	 * timestamp. Without this extra, onHandleIntent falls back to a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio616127_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and the cause
	 * is left in status. Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms
	 * before now, age exceeds the limit and the result is STALE. A timestamp ahead of the clock
	 * gives a negative age and is also stale. A limit of 0 or less never marks a file stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;
				boolean bStale = (maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis));
				if (bStale) {
					errorStatus = PlaylistStatus.STALE;
				} else {
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation. It can therefore receive a playlist that is then reported as
					// cancelled and never stored in loadedPlaylist.
					playlist = loader.readPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// Caught before IOException, which it extends, so a missing file yields NOT_FOUND
			// rather than ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		if (errorStatus != null) {
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast. On
	 * success the SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			status = PlaylistStatus.SAVED;
			setStatus(status);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the field and the preferences. commit writes synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The load paths pass a filename and no id, while the expand paths pass an id and no filename.
	 * The status extra is whatever the field holds at call time.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last value written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save can finish. Otherwise a
		// loader that is still loading or saving is switched to CANCEL mode.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 86,400,000 ms (24 hours) when the caller supplies no age limit.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation can come from the service flag, the loader or an expander left over
			// from an earlier request, and each case produces the same CANCELLED_LOADING error.
			if (cancelled) {
				status = PlaylistStatus.CANCELLED_LOADING;
				setStatus(status);
				broadcastError(filename, null);
				return;
			}

			if ((loader != null) && loader.isCancelled()) {
				status = PlaylistStatus.CANCELLED_LOADING;
				setStatus(status);
				broadcastError(filename, null);
				return;
			}

			if ((expander != null) && expander.isCancelled()) {
				status = PlaylistStatus.CANCELLED_LOADING;
				setStatus(status);
				broadcastError(filename, null);
				return;
			}

			// Status here is STALE, NOT_FOUND or ERROR_LOADING. If the loader stopped without
			// throwing, status keeps the LOADING value set above.
			if (playlist == null) {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);

				return;
			}

			if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist becomes the shared one only after every cancellation check has
				// passed.
				loadedPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loadedIntent);
			}

			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Work on a snapshot in case loadedPlaylist changes.
			final Playlist sourcePlaylist = loadedPlaylist;

			if (sourcePlaylist == null) {
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, null);
				return;
			}

			final String playlistId = sourcePlaylist.id;

			Playlist playlist = null;

			// Each id is 0 when its extra is missing, and getStringArray with an id of 0 throws
			// Resources.NotFoundException. Callers must therefore supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving. A null filename does not, and savePlaylist then
			// reports ERROR_SAVING.
			final boolean bSaveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(status);
				broadcastError(null, playlistId);
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Metadata is copied from the source playlist so the rebuilt playlist
						// keeps its description, genre, author and artwork.
						expander.description = sourcePlaylist.description;
						expander.genre = sourcePlaylist.genre;
						expander.author = sourcePlaylist.author;
						expander.artwork = sourcePlaylist.artwork;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if ((expander != null) && expander.isCancelled()) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(status);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist == null) {
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, playlistId);
				return;
			}

			status = PlaylistStatus.EXPANDED;
			setStatus(status);

			// AudioService hears about the expansion before loadedPlaylist is replaced and before
			// the broadcast goes out.
			AudioService.onPlaylistExpanded(playlist);

			if (playlist != null) {
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = playlist;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(expandedIntent);
			}

			// Saving runs on the same worker thread, so status moves from EXPANDED to SAVING and
			// then to SAVED or ERROR_SAVING.
			if (bSaveAfterExpanding) {
				savePlaylist(playlist, filename);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. With no loaded playlist it ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs as soon as the intent is delivered, before it joins the worker
		// queue, so a cancel reaches work in progress instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf requests a stop. The cancel intent is still passed to super below, is
				// queued, and is ignored by onHandleIntent.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
