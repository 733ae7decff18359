/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast whose action is the action prefix plus a
 * suffix. Each step's status is written to private shared preferences by setStatus, so the static
 * readStatus and is... helpers can report progress from any ContextWrapper. A load stores its
 * playlist in a static field, and later expand and save requests read that field, so an expand
 * without an earlier successful load fails with ERROR_EXPANDING. Cancel requests are handled in
 * onStartCommand, and onDestroy cancels any loading or expanding still under way.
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

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a worker thread. The current status is kept in shared preferences and
 * results are reported through local broadcasts.
 */
public class Audio59318_PlaylistManager extends IntentService {
    /**
     * Prepended to every broadcast suffix, so a load sends this prefix plus
     * "broadcast.PLAYLIST_LOADED"; receivers get it from getActionPrefix().
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.";

    /**
     * Private preferences file shared by setStatus, which writes it, and the static status
     * queries, which read it.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager";

    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Request actions matched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.action.CANCEL";

    // Broadcast actions, appended to the action prefix
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "broadcast.ERROR";

    /**
     * Extra keys used both on request intents and on outgoing broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus constant's name.
     */
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the freshness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the string arrays handed to the expander; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio59318_PlaylistManager() {
        super("Audio59318_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load or save so that cancel and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so that it outlives a service instance, which lets a later expand or save, or callers
     * of getLoadedPlaylist, see the result of an earlier load.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by a cancel request and never cleared, so any later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Obtained in onCreate, which runs before any onHandleIntent call that broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Max age 0 turns off the freshness check, so any readable file is accepted; without this
     * extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio59318_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh;
     * otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING
     * when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before open, so the age is measured from when the request started.
            long now = System.currentTimeMillis();
            playlistFile.open(this, fileName);
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                boolean fresh = true;
                // Example: with maxAgeMillis 86,400,000 and a file stamped two days ago, fileAge
                // is 172,800,000, which exceeds the limit, so the status becomes STALE and null is
                // returned.
                long fileAge = now - playlistFile.timestamp;
                if (maxAgeMillis > 0) {
                    // A negative age means the timestamp is later than now; such a file is also
                    // treated as stale.
                    if (fileAge < 0 || fileAge > maxAgeMillis) {
                        fresh = false;
                    }
                }
                if (fresh) {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static so callers can check progress without the service; returns UNKNOWN when no status has
     * been written yet, and valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            String statusName = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the write and takes the same failure
     * path as an IOException: status ERROR_SAVING plus an error broadcast. On success the status
     * becomes SAVED and PLAYLIST_SAVED is broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // One failure path covers both rejected input and a failed write.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in other components already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_ERROR);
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
     * These helpers report the last persisted status, not whether the service is actually running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every result path broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to complete.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.isLoading() || playlistFile.isSaving())) {
            // A save in progress is not cancelled, and a loader that is neither loading nor
            // saving is left alone.
            playlistFile.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        // Only an expander that is pending or running is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time on its worker thread, so a
        // load, expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was returned.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver that calls getLoadedPlaylist
                        // sees the new playlist.
                        setLoadedPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever the last load or expand left in the static field.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name that is not the empty string; a
                    // missing name gets through here and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied onto the expander so that the built playlist
                                // keeps the original's description, genre, author and artwork.
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel from the main thread can
                    // arrive while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                playlist = expandedPlaylist;
                                // Replacing the stored playlist means a later SAVE request writes
                                // the expanded version.
                                setLoadedPlaylist(playlist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }
                            // When saving, the status moves from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save uses the stored playlist, so it needs an earlier load or expand.
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach work that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Later requests in the queue see this flag and report cancellation.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels remaining loader and
                // expander work; the cancel intent is still queued by super, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
