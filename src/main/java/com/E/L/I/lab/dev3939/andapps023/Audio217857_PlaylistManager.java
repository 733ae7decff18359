/*
 * Handles load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load opens a file with
 * Playlist.PlaylistLoader, checks its age and publishes the result in the static loadedPlaylist.
 * An expand builds a new playlist from that one plus four string-array resources, and a save
 * writes loadedPlaylist out. So EXPAND and SAVE depend on an earlier LOAD or a call to
 * setLoadedPlaylist. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so the static status readers work without the service. Cancels arrive through
 * onStartCommand on the main thread and flag the loader or expander, and the worker checks those
 * flags after the work returns.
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
 * Instance fields last only as long as one service instance. loadedPlaylist is static, so it
 * outlives onDestroy and is shared with callers through getLoadedPlaylist.
 */
public class Audio217857_PlaylistManager
        extends IntentService
{
    // Recognized user actions by this Service - Intent (strings)
    public static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager";
    /**
     * Each action is ACTION_PREFIX plus a suffix. The broadcast names below also build on
     * ACTION_PREFIX, while the extras use the separate EXTRA_PREFIX.
     */
    public static final String ACTION_LOAD   = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE   = ACTION_PREFIX + ".action.SAVE";
    // Extras (strings) to allow passing of information to the Receivers
    public static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Read as a long by the LOAD handler. Zero or a negative value turns the age check off in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so a receiver can map it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS   = EXTRA_PREFIX + ".extra.STATUS";
    // Used to pass resources into this service, so that we can expand the playlist -
    // files, titles, descriptions and track types
    // Used in the EXPAND action
    public static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Each resource id is read with getIntExtra, defaulting to 0, and passed to
     * Resources.getStringArray in the EXPAND handler.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    /**
     * Honoured only when the EXPAND intent's filename extra is not the empty string. A null
     * filename still lets it through, and savePlaylist then rejects the name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    // Broadcast messages received by Receivers when the Intent Service finishes
    // loading, expanding or saving a playlist, or fails to. The broadcast doesn't contain the
    // playlist itself; it is available statically from this class.
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    /**
     * Sent when loadPlaylist returns null without a cancel. Its EXTRA_STATUS then holds whatever
     * status loadPlaylist left.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    /**
     * Sent for bad input, cancellation and failed expands or saves. It carries EXTRA_STATUS plus
     * the filename or playlist id when the caller knows them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    // The most recent playlist loaded or expanded
    private static Playlist loadedPlaylist;
    /**
     * onHandleIntent writes this field on the worker thread while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and save. onStartCommand and onDestroy set its cancelMode from the
     * main thread, and the LOAD handler checks isCancelled afterwards.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this instance. Any LOAD or EXPAND handled later
     * by the same instance therefore reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio217857_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio217857_PlaylistManager");
    }

    // Builds an Intent to kick off the service and load the specified playlist file
    // - explicitly set the component, so we will get the service under the current package
    //
    static Intent loadIntent(Context context, String filename)
    {
        // Naming the service class makes this an explicit intent, and the data Uri is left null.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio217857_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No maximum age: a stored playlist is never considered stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Adds the trailing dot so callers can append a suffix directly.
     */
    public static String getPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE request works on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel a running load (but not a save) and a running expansion
        //
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isLoading() || loader.isSaving()))
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        // cancel() is requested only while the expander is running or pending, so a finished
        // expander is left alone.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Requests are handled one at a time, so LOAD, EXPAND and SAVE never overlap. A CANCEL intent
     * also reaches this method but does nothing here, because onStartCommand has already acted on
     * it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // The status is persisted before any work starts, so readStatus reports LOADING
                // while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum interval of time since a stored playlist was written to disk
                // (defaults to one day)
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING. When the name was
                // null, the error broadcast carries no filename extra.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns a
                // playlist only in the FRESH case.
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel that arrives
                // mid-load discards even a successful result. The expander test can also match an
                // expander left over from an earlier EXPAND in this instance.
                if ((cancelled) || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && (expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loaded != null)
                {
                    if (loaded != null)
                    {
                        // - broadcast message to activity indicating that we have loaded the
                        // playlist
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // store reference to the loaded playlist here..
                        loadedPlaylist = loaded;
                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(intentLoaded);
                    }
                }
                else
                {
                    // broadcast error message indicating that the playlist was not loaded
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Example: a file written two days ago with the default one-day limit arrives
                    // here with status STALE. A cancelled or failed open leaves the status at
                    // LOADING.
                    intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist that is loaded when this request is handled
                Playlist sourcePlaylist = loadedPlaylist;
                // Without an earlier LOAD or setLoadedPlaylist there is nothing to expand, so the
                // error broadcast carries neither a filename nor an id.
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured so that the error broadcasts below can name the source playlist.
                String playlistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off. An absent filename (null) passes this
                // test and is rejected later by savePlaylist with ERROR_SAVING.
                boolean saveFilename = (!"".equals(expandedFilename));
                boolean saveAfterExpanding = saveFilename &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this request was handled stops it before any
                // resources are read.
                if (cancelled)
                {
                    // If we were cancelled, send back a failure message
                    // as an error broadcast message
                    //
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null)
                {
                    Resources r = getResources();
                    if (r != null)
                    {
                        // A new expander is created per request. Assigning it to the field lets
                        // onStartCommand and onDestroy cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.folder);
                        if (expander != null)
                        {
                            String[] files = r.getStringArray(filesResourceId);
                            String[] titles = r.getStringArray(titlesResourceId);
                            String[] descriptions = r.getStringArray(descriptionsResourceId);
                            String[] trackTypes = r.getStringArray(typesResourceId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            // The expanded playlist keeps the source playlist's description, genre,
                            // author and artwork.
                            currentExpander.description = sourcePlaylist.description;
                            currentExpander.genre = sourcePlaylist.genre;
                            currentExpander.author = sourcePlaylist.author;
                            currentExpander.artwork = sourcePlaylist.artwork;
                            // expand takes the arrays in the order files, titles, descriptions,
                            // types, and build returns the new playlist.
                            expandedPlaylist = currentExpander.
                                    expand(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }
                // A cancel during expansion wins over a built result, which is then dropped
                // without replacing loadedPlaylist.
                if ((expander != null) && (expander.isCancelled()))
                {
                    // If we were cancelled, send back a failure message
                    // as an error broadcast message
                    //
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before loadedPlaylist is replaced and the broadcast
                    // is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // broadcast that we have expanded a playlist now
                    if (expandedPlaylist != null)
                    {
                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // store reference to the expanded playlist here..
                        loadedPlaylist = expandedPlaylist;
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentExpanded);
                    }

                    // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, expandedFilename);
                    }
                }
                else {
                    // broadcast an error message that we could not expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and reports its outcome. A null loadedPlaylist or
                // a missing filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the last loaded playlist to the file given in the intent
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {}
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect while a
     * long request is still inside onHandleIntent, instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Allow for cancelling any load, expand or save operation
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The worker reads this flag only at its check points, so work already in progress
            // finishes before the flag is seen.
            cancelled = true;
            if (loader != null)
            {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then repeats the cancel for any load or
            // expansion still active.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * context. EXPANDING makes isExpanding, isLoading and isSaving all true.
     */
    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus ps = readStatus(cw);
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper cw)
    {
        PlaylistStatus ps = readStatus(cw);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }

    // The status is persisted in the shared preferences, so it can be read
    // even when the service itself is not running

    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        // UNKNOWN is returned until setStatus has stored a value.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and STATUS key that setStatus writes.
        SharedPreferences s = cw.getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((s != null) && (s.contains("STATUS")))
        {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(s.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the playlist only when the file opens and is recent enough, and records each outcome
     * as a status. Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms ago,
     * elapsedMillis is 3600000, within the limit, so the result is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        // Kept in the field so a cancel can reach this loader while open runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The current time is taken before open, so the time spent reading does not count
                // toward the file's age.
                long nowMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open leaves the result null and the status unchanged.
                if ((loader.isCancelled()) || (loader.isFailed()))
                {
                    // nothing loaded
                }
                else
                {
                    // Calculate the elapsed interval since the stored timestamp
                    long elapsedMillis = nowMillis - loader.timestamp;
                    // A timestamp in the future gives a negative elapsedMillis, which counts as
                    // stale unless the age check is off.
                    if ((maxAgeMillis <= 0) ||
                            ((elapsedMillis >= 0) &&
                                    (elapsedMillis <= maxAgeMillis)))
                    {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        // The stored playlist is too old, so it is not used
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // This handler sits before the IOException handler because FileNotFoundException
                // is a subclass. A missing file therefore yields NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Updates both the field and the preferences. commit() writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences s = getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager",
                Context.MODE_PRIVATE);
        if (s != null)
        {
            SharedPreferences.Editor e = s.edit();
            if (e != null)
            {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping this playlist replaces the field, and onDestroy will not cancel
            // it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    // On success the status becomes SAVED, and the broadcast carries only the
                    // filename.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentSaved = new Intent();
                    intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentSaved);
                } catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is read at send time, so callers set it first. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentError);
    }
}
