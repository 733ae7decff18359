/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Progress is written as a
 * PlaylistStatus name to private shared preferences, so other components can poll it through the
 * static helpers without binding. The last loaded or expanded playlist sits in a static field that
 * EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * may be using.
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

public class Audio456947_PlaylistManager
extends IntentService {
    /**
     * Loader and expander are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, so they are volatile to keep the latest job visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status last passed to updateStatus; sendErrorBroadcast and the
     * not-loaded broadcast copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD and EXPAND in this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances; it is set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Audio456947_PlaylistManager() {
        super("Audio456947_PlaylistManager");
    }

    /**
     * Max age 0 switches off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.action.LOAD", null, context, Audio456947_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; when the
     * loader reports cancelled or failed it returns null with the status left at LOADING for
     * onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (this.loader == null) return null;
        long started = System.currentTimeMillis();
        try {
            this.loader.open(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed()) return null;
            // Age is measured from the moment this call began. Example: started 100000 and
            // timestamp 40000 give age 60000, kept when maxAge is 86400000 but rejected as STALE
            // when maxAge is 30000.
            long age = started - this.loader.timestamp;
            // a positive max age rejects playlists saved too long ago (or in the future)
            if (maxAge > 0) {
                if (age < 0 || age > maxAge) {
                    this.updateStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            p = this.loader.readPlaylist(this);
            this.updateStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(p);
            return p;
        }
        catch (FileNotFoundException e) {
            this.updateStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the status persisted by updateStatus and gives UNKNOWN when nothing has been stored
     * yet; since it reads preferences rather than the field, it works from any ContextWrapper in
     * the app.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return status;
        if (!prefs.contains("STATUS")) return status;
        String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
        return status;
    }

    /**
     * Action strings are this prefix followed by action. or broadcast. and a name; the extra keys
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
     * broadcast; otherwise SAVING is set before writing and SAVED after, and PLAYLIST_SAVED
     * carries the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
            return;
        }
        this.updateStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(p);
        if (this.loader == null) return;
        try {
            this.loader.save(this, filename);
            this.updateStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", filename);
            this.localBroadcastManager.sendBroadcast(savedIntent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
            return;
        }
    }

    /**
     * The field is set first and the preference is written with commit, which blocks until stored,
     * so a status check made right afterwards sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
        edit.putString("STATUS", status.name());
        edit.commit();
    }

    /**
     * The broadcast carries the current status, so callers set the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return Audio456947_PlaylistManager.readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers query the persisted status, so they reflect the last job of any service
     * instance, even one that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = Audio456947_PlaylistManager.readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = Audio456947_PlaylistManager.readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // path uses it.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader's cancel mode is left untouched while the status is SAVING; the expander is
        // cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.action.LOAD".equals(action)) {
            this.updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day limit of 86400000 ms; createLoadIntent always sends
            // 0, which disables the limit.
            long maxAge = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (filename == null || "".equals(filename)) {
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
                this.sendErrorBroadcast(filename, null);
                return;
            }
            Playlist p = this.loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result, so a cancelled job reports
            // CANCELLED_LOADING through an ERROR broadcast even when a playlist was read.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                this.sendErrorBroadcast(filename, null);
                return;
            }
            // PLAYLIST_NOT_LOADED carries the status set in loadPlaylist, such as STALE or
            // NOT_FOUND, so receivers can tell why it failed.
            if (p == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (p == null) return;
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The loaded playlist becomes current before the broadcast goes out, so receivers
                // can fetch it with getCurrentPlaylist.
                currentPlaylist = p;
                loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.PLAYLIST_ID", p.id);
                this.localBroadcastManager.sendBroadcast(loadedIntent);
            }
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.action.EXPAND".equals(action)) {
            this.updateStatus(PlaylistStatus.EXPANDING);
            Playlist pIn = currentPlaylist;
            if (pIn == null) {
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, null);
                return;
            }
            // The input playlist's id is kept so the error broadcasts below can name it even when
            // expansion yields nothing.
            String id = pIn.id;
            // Each resource id defaults to 0, which is not a valid resource id, so all four arrays
            // must be supplied for getStringArray to succeed.
            int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME");
            boolean saveAfter = false;
            // A null filename still passes this test, so SAVE_AFTER_EXPANDING is read and
            // savePlaylist later fails with ERROR_SAVING; only an empty string skips saving.
            if (!"".equals(filename)) {
                saveAfter = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist pOut = null;
            if (this.cancelled) {
                this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, pIn.id);
                return;
            } else if (pIn != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The expanded copy keeps the description, artwork, author and genre of the
                    // current playlist.
                    this.expander = new Playlist.PlaylistExpander(pIn.id, pIn.folder);
                    if (this.expander != null) {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = pIn.description;
                        this.expander.artwork = pIn.artwork;
                        this.expander.author = pIn.author;
                        this.expander.genre = pIn.genre;
                        pOut = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during expansion takes precedence over any result pOut holds.
            if (this.expander != null && this.expander.isCancelled()) {
                this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, id);
                return;
            }
            if (pOut != null) {
                // EXPANDED is stored before AudioService is notified and the broadcast sent; when
                // a save follows, the status then moves on to SAVING and then SAVED or
                // ERROR_SAVING.
                this.updateStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(pOut);
                if (pOut != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one, so a later SAVE writes the
                    // expanded version.
                    currentPlaylist = pOut;
                    expandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.PLAYLIST_ID", pOut.id);
                    this.localBroadcastManager.sendBroadcast(expandedIntent);
                }
                if (!saveAfter) return;
                this.savePlaylist(pOut, filename);
                return;
            }
            this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
            this.sendErrorBroadcast(null, id);
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.action.SAVE".equals(action)) {
            // If no playlist has been loaded or expanded, savePlaylist turns this into
            // ERROR_SAVING with an ERROR broadcast.
            this.updateStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME"));
            return;
        }
        // CANCEL intents also reach this queue through super.onStartCommand but need no work here,
        // since onStartCommand has already acted on them.
        if (!"com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.action.CANCEL".equals(action)) return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so the cancel flags are
            // set while the worker thread may still be busy with an earlier job.
            if ("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel of a running or pending
                // expander.
                this.stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent and returns the IntentService
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
