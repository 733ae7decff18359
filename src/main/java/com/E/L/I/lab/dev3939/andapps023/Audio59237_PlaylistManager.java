/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in shared preferences, and the static helpers such as getStatus and isExpanding
 * read it back from there. A successful load or expand replaces the static currentPlaylist, and
 * the expand and save actions read that playlist, so they need an earlier load or a call to
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the running loader or expander before the request reaches the queue.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio59237_PlaylistManager extends IntentService {

    /**
     * The max age extra is set to 0, and loadPlaylist reads 0 as no age limit, so a file built
     * from this intent is read however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio59237_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the loader opened the file, is neither cancelled nor
     * failed, and the file is young enough; in every other case it returns null and leaves the
     * reason in status. The loader is kept in a field so that onStartCommand and onDestroy can
     * cancel it while this thread is blocked in open or readPlaylist.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxFileAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is read before open, so the time spent opening the file is not
                // counted in the file's age.
                long currentDateTime = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge =
                            currentDateTime - loader.timestamp;

                    // For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE with null. A
                    // timestamp in the future gives a negative age, which is also treated as stale
                    // while a limit is set.
                    if (maxFileAgeMillis > 0 &&
                            (fileAge < 0 || fileAge > maxFileAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // No broadcast is sent here; onHandleIntent sees the null result and sends
                // PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus last committed to the preferences file named ACTION_PREFIX,
     * so other components get the value without binding to the service. Returns UNKNOWN until a
     * status has been stored; the stored text is an enum name and is parsed with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Notification for an error occurred in the playlist manager.
     */
    public static final String PLAYLIST_ERROR
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.ERROR";
    /**
     * Notification that a playlist file was successfully loaded.
     */
    public static final String PLAYLIST_LOADED
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Notification that a playlist file was <em>not</em> successfully
     * loaded.
     */
    public static final String PLAYLIST_NOT_LOADED
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Notification that a playlist was successfully saved.
     */
    public static final String PLAYLIST_SAVED
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Notification that a playlist was successfully expanded (tracks added).
     */
    public static final String PLAYLIST_EXPANDED
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * These fields are volatile because the worker thread assigns them and the main thread reads
     * and cancels them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast goes through it, so receivers must register with the
     * LocalBroadcastManager of the same process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio59237_PlaylistManager() {
        // Gives the IntentService worker thread its name.
        super("Audio59237_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }
    /**
     * Cancels the task being performed and stops this service.
     */
    static final String ACTION_CANCEL
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.action.CANCEL";
    /**
     * Starts this service to perform action Expand. If the service is already
     * performing a task this action will be queued.
     */
    static final String ACTION_EXPAND
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.action.EXPAND";

    /**
     * The in-memory copy of the last status. broadcastError and the not-loaded message send its
     * name, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.action.LOAD";
    private static final String ACTION_PREFIX
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager";
    /**
     * Starts this service to perform action Save. If the service is already
     * performing a task this action will be queued.
     */
    private static final String ACTION_SAVE
            = "com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.action.SAVE";

    /**
     * Gets the current playlist being managed.
     *
     * @return the current playlist being managed, or <tt>null</tt> if
     * no playlist is being managed or none can be loaded.
     */
    static Playlist getCurrentPlaylist() {
        // The value is static, so it outlives a service instance and is shared with every caller
        // in the process.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both checks read the persisted status, so they show what the service last recorded, not
     * whether an intent is still queued.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistManagerStatus =
                getStatus(context);
        return (playlistManagerStatus == PlaylistStatus.LOADING ||
                playlistManagerStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistManagerStatus =
                getStatus(context);
        return (playlistManagerStatus == PlaylistStatus.SAVING ||
                playlistManagerStatus == PlaylistStatus.EXPANDING);
    }

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME
            = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID
            = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISEC
            = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS
            = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID
            = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static Playlist currentPlaylist;
    /**
     * Set to true only by onStartCommand on a cancel request; the load and expand branches check
     * it after or before their work.
     */
    private volatile boolean cancelled;

    /**
     * A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the playlist is wrapped in a new loader, which is stored
     * in the field so the cancel paths can see it. After a successful save the service sends
     * PLAYLIST_SAVED with the file name; an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String fileName) {
        if (playlist == null ||
                fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(
                            PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is written before the preference, so a broadcast built right after this call
     * carries the new status. commit writes synchronously on the worker thread, so getStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences
                (ACTION_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The file name and playlist id extras are added only
     * when they are non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(final String playlistFile,
                                final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set by the time
        // onHandleIntent uses it.
        this.broadcastManager =
                android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the requested action in the provided background thread with the
     * provided parameters.
     *
     * @param intent Intent action to perform.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the single worker thread, so load, expand and save requests never overlap; each
        // branch sets an opening status before doing its work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent the limit defaults to 1000 × 60 × 60 × 24 = 86,400,000 ms,
                // one day; createLoadIntent passes 0 instead.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
                                (1000L * 60L * 60L * 24L));
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    Playlist result =
                            loadPlaylist(playlistFile, maxAgeMillis);
                    // A cancellation signal from the service flag, the loader or the expander wins
                    // over the result, so even a playlist that was read is reported as
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (result == null) {
                        Intent msg = new Intent();
                        msg.setAction(PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(msg);
                    } else {
                        if (result != null) {
                            Intent msg = new Intent();
                            msg.setAction(
                                    PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load; a failed load
                            // keeps the earlier playlist for expand and save.
                            currentPlaylist = result;
                            msg.putExtra(EXTRA_FILENAME, playlistFile);
                            msg.putExtra(EXTRA_PLAYLIST_ID,
                                    result.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy means a setCurrentPlaylist call from another thread cannot
                // change the playlist partway through this expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String sourcePlaylistID = sourcePlaylist.id;
                    // Each of the four resource IDs defaults to 0 when its extra is missing.
                    final int fileResourceID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResourceID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResourceID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResourceID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag set and a non-empty name. A null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(fileName) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false));
                    Playlist addedTracksPlaylist = null;
                    // A cancel that arrived before this point ends the request with no expansion
                    // and no save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a cancel request on the main thread can
                            // call expander.cancel() while expand is running.
                            expander =
                                    new Playlist.PlaylistExpander(sourcePlaylist.id,
                                            sourcePlaylist.folder);
                            if (expander != null) {
                                final String[] origAudioItemFiles
                                        = resources
                                        .getStringArray(fileResourceID);
                                final String[] origAudioItemTitles
                                        = resources
                                        .getStringArray(titleResourceID);
                                final String[] origAudioItemDescriptions
                                        = resources
                                        .getStringArray(descriptionResourceID);
                                final String[] origAudioItemTrackTypes
                                        = resources
                                        .getStringArray(trackTypeResourceID);
                                // The source's metadata is copied onto the expander so that the
                                // built playlist keeps it.
                                expander.description = sourcePlaylist.description;
                                expander.genre = sourcePlaylist.genre;
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types; the expander matches them up.
                                addedTracksPlaylist =
                                        expander.expand(origAudioItemFiles,
                                                origAudioItemTitles,
                                                origAudioItemDescriptions,
                                                origAudioItemTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand is reported
                    // as CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (addedTracksPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    } else {
                        // On success AudioService is told first, then currentPlaylist becomes the
                        // expanded playlist and PLAYLIST_EXPANDED carries its id. The optional
                        // save then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(
                                PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(addedTracksPlaylist);
                        if (addedTracksPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction(
                                    PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = addedTracksPlaylist;
                            msg.putExtra(EXTRA_PLAYLIST_ID,
                                    addedTracksPlaylist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(addedTracksPlaylist, fileName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this request is handled; if it is
                // null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist sourcePlaylist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode =
                            Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only while it is loading or saving and the status is not SAVING,
        // so a save in progress is left to finish; a pending or running expander is always
        // cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isLoading() ||
                        loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
