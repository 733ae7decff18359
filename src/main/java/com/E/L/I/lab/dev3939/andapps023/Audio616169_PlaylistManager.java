/*
 * Runs playlist loading, expansion and saving as background jobs, one intent at a time on the
 * IntentService worker thread, and reports each outcome with a local broadcast. onHandleIntent
 * picks a job by intent action: load goes through loadPlaylist and hands the result to
 * AudioService; expand builds a new playlist from four string-array resources and can then call
 * savePlaylist; save writes the shared playlist to a file. Every step records its state through
 * setStatus, both in a field and in shared preferences, so the static query helpers can read it
 * without a running instance. A cancel request is handled in onStartCommand on the main thread,
 * which sets flags and cancel modes that the worker checks after each step.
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

public class Audio616169_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the last status name, written by setStatus and read by
     * readStatus and the isX helpers.
     */
    private static final String PREFS_NAME =
            "com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Prefix for the accepted intent actions and, through BROADCAST_ACTION_PREFIX, for the
     * outgoing broadcasts; getActionPrefix exposes it so receivers can match them.
     */
    private static final String MANAGER_ACTION_PREFIX =
            "com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.";

    private static final String ACTION_CANCEL =
            MANAGER_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD =
            MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            MANAGER_ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_ACTION_PREFIX = MANAGER_ACTION_PREFIX
            + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, not MANAGER_ACTION_PREFIX, so senders and receivers must
     * use these exact strings.
     */
    private static final String EXTRA_PREFIX =
            "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate; every broadcast path goes through it, which the service lifecycle
     * allows because onCreate runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance: load and expand replace it on success, and expand
     * and save both read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it
     * to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader of the current load or save job; the main thread sets its cancelMode from
     * onStartCommand or onDestroy while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never reset here, so every later load or expand handled by
     * this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio616169_PlaylistManager() {
        super(Audio616169_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist; without this extra
     * the load handler would use a one-day default instead.
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio616169_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a cancelled or failed read, a stale file, a missing file or an I/O error; on
     * success it sets FRESH and notifies AudioService before the caller sends its broadcast. After
     * a failed read the status stays LOADING, because no branch here changes it.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
        Playlist playlist = null;

        //
        //  create the PlaylistLoader for the filename
        //  supplied; adopt various strategies on
        //  error, as needed
        //
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                //
                //  age of the playlist file (in millisecs)
                //
                long playlistAgeMillisecs;
                // The current time is taken before open, so the read time doesn't add to the
                // file's measured age.
                long nowMillisecs;
                //
                //  get the 'now' value in millisecs
                //
                nowMillisecs = System.currentTimeMillis();
                //
                //  load the file by giving a context
                //  and a file name
                //
                playlistFile.open(this, filename);
                //
                //  if the file is cancelled or its
                //  read failed, then we simply don't do
                //  anything; the caller will get null
                //  as an answer
                //
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    //
                    //  noop
                    //
                } else {
                    //
                    //  calculate how long ago
                    //  the file was created
                    //
                    playlistAgeMillisecs =
                            nowMillisecs - playlistFile.timestamp;
                    //
                    //  if the age is greater than expected, then we fail the load
                    //  branch; if this happens, we want to provide at least
                    //  a proper status
                    //
                    if (maxAgeMillisecs > 0
                            && (playlistAgeMillisecs < 0
                            || playlistAgeMillisecs > maxAgeMillisecs)) {
                        // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago
                        // is stale; a timestamp in the future gives a negative age and is also
                        // rejected; a limit of 0 skips the check.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        //
                        //  hand the loaded playlist to the audio service
                        //
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                /*
                 *  simply store the 'not found' status
                 */
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other read errors get here and become ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Still null on every path except the FRESH branch.
        return playlist;
    }

    /**
     * Reads the persisted status and gives UNKNOWN when nothing has been stored yet. setStatus
     * stores value.name(), so valueOf maps the string back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

@SuppressWarnings("WeakerAccess")
    static public String getActionPrefix() {
        return MANAGER_ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save jobs use as their input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED and broadcasts the filename; on bad input or an IOException it sets
     * ERROR_SAVING and sends an error broadcast. It also replaces playlistFile, so a cancel
     * request during the save reaches this saver.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        Playlist.PlaylistLoader    savePlaylistFile;
        //
        //  basic sanity check
        //
        if (playlist == null
                || filename == null || "".equals(filename)) {
            //
            //  broadcast the play list save error
            //
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then leaves that extra out.
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            //
            //  create the play list file object
            //
            playlistFile = new Playlist.PlaylistLoader(playlist);
            // Local copy, so the rest of the save keeps using this saver even if the volatile
            // field is reassigned.
            savePlaylistFile = playlistFile;
            if (savePlaylistFile == null) {
                return ;
            }
            //
            //  in case of an IO exception, output its
            //  stack trace and broadcast the error
            //
            try {
                //
                //  store our saved play list into
                //  the preferred file name
                //
                savePlaylistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                //
                //  broadcast the app that we saved a play list
                //
                Intent updateIntent = new Intent();
                updateIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                updateIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(updateIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so the static
     * helpers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status with the error so receivers can tell error kinds apart; each caller
     * sets the status first for that reason.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_ACTION_ERROR);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            updateIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(updateIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, not the field, so any component with a
     * ContextWrapper can ask whether a job is in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper)
                == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //
        //  acquire a broadcast manager so that we can send
        //  load and save messages
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled only when the status isn't SAVING, so destroying the service doesn't
     * cut short a save, while an explicit cancel intent still does.
     */
    @Override
    public void onDestroy() {
        /*
         *  first of all, signal any task we have to
         *  stop immediately
         */
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        // The expander is cancelled only while it is running or pending.
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        //
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch ends by setting a status and,
     * in every branch except cancel, sending a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                //
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, and applies
                // only when the extra is absent.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                24L * 60L * 60L * 1000L);
                //  maybe we received a filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    //  now that we have a filename, load the playlist
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    //  handle a few corner cases
                    if (cancelled
                            || (playlistFile != null
                            && playlistFile.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        // Cancellation is checked before the null result, so a cancelled load
                        // reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        // The attached status tells receivers why: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed read.
                        Intent updateIntent = new Intent();
                        updateIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        updateIntent.putExtra(EXTRA_STATUS, status.name());
                        updateIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(updateIntent);
                    } else {
                        //
                        //  broadcast the app that we loaded a new
                        //  playlist (as long as it's valid, of course)
                        //
                        if (newPlaylist != null) {
                            Intent updateIntent = new Intent();
                            updateIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(newPlaylist);
                            updateIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            updateIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(updateIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already in place from an earlier load or a
                // setCurrentPlaylist call.
                setStatus(PlaylistStatus.EXPANDING);
                //  without a current playlist there is nothing to expand
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                //
                //  remember the current playlist ID; should
                //  be useful also in cases when errors occur
                //
                String currentPlaylistId = currentPlaylist.id;
                //  get the resource IDs of the 'track file name'
                //  array, of the 'track titles' array, of the
                //  'track descriptions' array and of the 'track types' array
                final int trackFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                //  just copy the 'filename', we'll need it later on
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                //  finally, figure out if we need to save after expanding
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                //  basic sanity checks
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        /*
                         *  build the playlist expander
                         */
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.folder);
                        if (expander != null) {
                            String[] trackFiles =
                                    resources.getStringArray(trackFilesResId);
                            String[] trackTitles =
                                    resources.getStringArray(trackTitlesResId);
                            String[] trackDescriptions =
                                    resources.getStringArray(trackDescriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.genre = currentPlaylist.genre;
                            expander.author = currentPlaylist.author;
                            expander.artwork = currentPlaylist.artwork;
                            //
                            //  now call expand() to build
                            //  the expanded playlist
                            //
                            expandedPlaylist =
                                    expander
                                            .expand(trackFiles, trackTitles,
                                                    trackDescriptions, trackTypes)
                                            .build();
                        }
                    }
                }
                // As with load, cancellation takes priority over a null result when choosing the
                // status.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    // AudioService gets the expanded playlist before the broadcast, and the shared
                    // playlist is replaced just before sending.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    //
                    //  broadcast the app that we loaded and
                    //  expanded a new playlist (as long as it's
                    //  valid, of course)
                    //
                    if (expandedPlaylist != null) {
                        Intent updateIntent = new Intent();
                        updateIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        updateIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(updateIntent);
                    }
                    //
                    //  if the 'expand' request also handles
                    //  saving, then save the playlist under
                    //  the given filename
                    //
                    if (saveAfterExpanding) {
                        // savePlaylist overwrites the status with SAVING and then SAVED or
                        // ERROR_SAVING, so after a save the persisted status shows the save result
                        // rather than EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no shared playlist or an empty filename, savePlaylist turns this SAVING
                // into ERROR_SAVING and sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                /*
                 *  savePlaylist() checks that there is a
                 *  current playlist and a non-empty filename
                 *
                 *  if all is well, then it saves the current
                 *  playlist
                 */
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The super call still queues the cancel intent, and onHandleIntent
     * treats it as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The load and expand branches read this flag after their work, and expand also
                // reads it before building anything.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and the
                // expander again under its own conditions.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
