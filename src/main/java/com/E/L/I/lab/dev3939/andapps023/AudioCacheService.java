/*
 * Runs as an Android service that keeps an AudioCacheMap of audio items for a named cache file,
 * starts the downloader, saver, loader and updater services by intent, and hears back from them
 * through four inner receivers on a LocalBroadcastManager. Each reply updates item states in the
 * current map and is re-broadcast as an AudioCache action for the rest of the app. startDownload
 * raises activeDownloads, records the URL in pendingDownloads and enters the foreground; the
 * receivers remove the URL and lower the count, and at zero they save if changed and leave the
 * foreground. A static registry maps cache filenames to maps, and startSaver registers the map
 * under the name it sends. onCreate must run before anything else, because it sets
 * broadcastManager and attaches the map's status listener.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdHandle
{
	/**
	 * Shared by every instance and created on the first registerCache call. Keys are cache
	 * filenames. The checks in registerCache and findCache keep null keys and null values out,
	 * which ConcurrentHashMap would reject.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * these calls need onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener statusListener;
    /**
     * Holds URLs handed to the downloader or reported as downloading. It is created lazily by
     * addPendingDownload, and the receivers set it back to null when the last entry is removed, so
     * null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;
    /**
     * Names the file the cache field belongs to, and an empty value means none has been chosen. It
     * goes into each download intent as AUDIO_CACHE_FILENAME, so the receivers can tell whether a
     * reply was meant for this map.
     */
    private String currentFile = "";
    /**
     * The file whose save is in flight. startSaver skips a second save of the same name until a
     * saver reply clears it back to an empty string.
     */
    private String savingFile;
    /**
     * The file whose load is in flight. loadFile skips a repeat load of the same name until a
     * loader reply clears it.
     */
    private String loadingFile;
    /**
     * A file to load once the current save ends. Every saver outcome loads it and then clears it.
     */
    private String nextFile = "";
    /**
     * Counts downloads this service is waiting on. Each end-of-download path lowers it and clamps
     * it at zero, so an extra reply cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * hasUnsavedChanges compares these two times. For example, a change at 1600 ms after a save at
     * 1500 ms counts as unsaved, while a change at 1000 ms does not.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Attached to every map the service adopts, so a delete made inside any of them is reported as
     * DELETED, or as ERROR with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = (deletedKey, oldPath, success) -> {
        if (success)
            broadcastDeleted(deletedKey, oldPath);
        else
            broadcastErrorMessage(deletedKey, getString(R.string.unable_to_delete_file, oldPath));
    };

	/**
	 * Built with the delete listener when the service is constructed. onCreate replaces it only
	 * when it is null or the EMPTY map, and it attaches the status listener there.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);


    /**
     * An empty or null key is ignored. A null map removes the key, so registerCache("a", null)
     * drops the entry for "a", and a non-null map replaces any earlier map under that key.
     */
    public static void registerCache(String key, AudioCacheMap map)
    {
        if (key == null || key.length() <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();

        if (cacheRegistry != null) {
            if (map != null)
                cacheRegistry.put(key, map);
            else
                cacheRegistry.remove(key);
        }
    }


    /**
     * Returns null for an empty key, or if nothing has been registered yet, because the registry
     * then still does not exist.
     */
    public static AudioCacheMap findCache(String key)
    {
        if (key == null || key.length() <= 0 || cacheRegistry == null)
            return null;

        return cacheRegistry.get(key);
    }


    /**
     * Every item status change sets lastChangeTime, so the cache counts as unsaved until the next
     * SAVED reply. The change is then broadcast as STATUS_CHANGE with the enum name, and passed to
     * statusListener when one is set.
     */
    private AdHandle.StatusListener cacheStatusListener = (file, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.STATUS", status.name());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
        if (statusListener != null)
            statusListener.onStatusChanged(file, status);
    };


    /**
     * Saves the current map under currentFile, but only if it changed after the last confirmed
     * save. It runs when the last download ends and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, cache);
        }
    }


    /**
     * Writes a "notfound_" flag for the file into the service's private preferences, and
     * loadAndMerge skips any file that has this flag. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }


    /**
     * The map is registered under the same filename the intent carries before the saver starts.
     * savingFile is set before the start, so a second request for that name is skipped until a
     * reply arrives. ContextCompat.startForegroundService calls startForegroundService on Android
     * 8.0 and later, and startService on older versions.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0 ||
            map == null || filename.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }


    // Hands a download that finished for another cache file over to AudioCacheUpdater.
    private void startCacheUpdate(String cacheFilename, String fileUrl, String filePath, Intent sourceIntent)
    {
        // All three values must be non-empty; otherwise nothing is sent, which includes a
        // downloader reply with no AUDIO_CACHE_FILENAME.
        if (cacheFilename == null || cacheFilename.isEmpty() ||
            fileUrl == null || fileUrl.isEmpty() ||
            filePath == null || filePath.isEmpty())
            return;

        // The source extras are copied first, so the cache filename, key and path set below
        // override any keys with the same name. Extras such as AUTOPLAY and AUTOPLAY_INTENT from
        // the downloader reply travel along with them.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.KEY", fileUrl);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PATH", filePath);
        ContextCompat.startForegroundService(this, intent);
    }


    /**
     * The broadcast manager is set up first because everything after it uses it. Each receiver is
     * created and registered only if it is still null, and registering the saver and loader
     * receivers resets savingFile and loadingFile to empty strings.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On Android 8.0 and later, notifications need a channel. The id "audio_cache" must match
        // the one given to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            // Low importance, with no badge, lights or vibration and hidden on the lock screen, so
            // the download notification stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Makes sure the service holds its own map with its listeners, rather than the shared
        // EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);

        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.ERROR");
            // An intent matches only if each of its categories is in the filter, so this lets
            // replies that carry CATEGORY_DEFAULT through.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.E.L.I.lab.dev3939.andapps023.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.E.L.I.lab.dev3939.andapps023.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.E.L.I.lab.dev3939.andapps023.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.E.L.I.lab.dev3939.andapps023.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.E.L.I.lab.dev3939.andapps023.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.E.L.I.lab.dev3939.andapps023.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.E.L.I.lab.dev3939.andapps023.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }

    }


    /**
     * Clients get a ServiceBinder built around this instance, through which they reach the public
     * methods.
     */
    @Override
	public IBinder onBind(Intent intent)
	{
        return new ServiceBinder<>(this);
	}


	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	/**
	 * Receivers are unregistered first, so no reply can touch the map while it is being torn down.
	 * savingFile is cleared before saveIfChanged, so the final save is not skipped even if a save
	 * of the same file was in flight. The listeners are detached before the field is cleared, so a
	 * map kept in the registry no longer calls into this service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
		super.onDestroy();
	}


	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}


	/**
	 * Every start intent must carry an action, because action.equals is called on it. START and
	 * SET_ITEM only ensure the service is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		if (action.equals("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.START"))
        {
		}
        else if (action.equals("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty,
            // startSaver returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // With ONLY_IF_CHANGED set and nothing changed after the last save, nothing happens.
            // Otherwise the current map is saved under the chosen name, even when that name
            // differs from currentFile.
            if (!intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps023.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveFile(filename);
        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // The same fallback applies here. loadFile then ignores an empty name, or a name that
            // is already loading.
            loadFile(filename);
        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD"))
        {
            // The boolean result is dropped, so a download refused for lack of network sends no
            // reply from here.
            startDownload(
                intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI"),
                intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps023.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI"));
        }

		// After the process is killed, the system does not restart the service for this command.
		return Service.START_NOT_STICKY;
	}


	/**
	 * Null-safe: if the set is null or the URL is null, the answer is false.
	 */
	final boolean isPendingDownload(final String fileUrl)
	{
		return
            pendingDownloads != null &&
            fileUrl != null &&
            pendingDownloads.contains(fileUrl);
	}


	/**
	 * Adding a URL that is already in the set changes nothing.
	 */
	private void addPendingDownload(String fileUrl)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(fileUrl);
	}


	/**
	 * The builder is created once and shared, so each build keeps whatever text and progress were
	 * last set on it. startDownload resets only the content text.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);

		return notificationBuilder;
	}


	/**
	 * Sends ERROR with an empty FILE extra, for failures that have no file or message to report.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sends ERROR carrying both the message and the file or URL it concerns.
	 */
	final void broadcastErrorMessage(final String filename, final String message)
	{
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
	}


    /**
     * Tells listeners that the named cache file has been loaded or merged.
     */
    final void broadcastLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Tells listeners that a save or load of the named file was cancelled.
     */
    final void broadcastCancelled(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The URL goes in FROM_URI and the removed path in TO_PATH, the same keys the download
     * broadcasts use.
     */
    final void broadcastDeleted(final String fileUrl, final String oldPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", fileUrl);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TO_PATH", oldPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent for both the downloader and updater replies. The path comes from whichever reply
     * triggered it.
     */
    final void broadcastDownloaded(final String fileUrl, final String filePath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", fileUrl);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Starts a download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(final String fileUrl)
    {
        return startDownload(fileUrl, false, false, null);
    }


    /**
     * Returns true when the URL is already pending, already cached with its file present, or
     * handed to the downloader. Returns false for a missing cache, an empty URL or no network.
     * activeDownloads rises on every call that hands a URL to the downloader, the receivers lower
     * it as downloads end, and at zero the cache is saved and the foreground state dropped.
     */
    public final boolean startDownload(final String fileUrl, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // This check comes first, so a repeat request neither restarts the download nor counts it
        // twice. It answers true even when cache is null.
        if (isPendingDownload(fileUrl))
            return true;

        if (cache == null || fileUrl == null || fileUrl.length() <= 0) {
            return false;
        }

        // overwrite skips this check. An entry whose file has gone missing falls through and is
        // downloaded again.
        if (!overwrite && cache.isCached(fileUrl))
        {
            final String filePath = cache.getPath(fileUrl);
            File file = new File(filePath);
            if (file.exists())
            {
                // A present file has its status reset to READY and is reported as ALREADY_IN_CACHE
                // instead of DOWNLOADED, and no counter changes.
                cache.setItemStatus(fileUrl, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", fileUrl);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // The network is checked only after the cache check, so cached items are still reported
        // when the device is offline.
        if (!NetworkState.isConnected())
            return false;

        Intent intent = new Intent(this, FileDownloader.class);
        // Marking the item QUEUED before the downloader replies lets cancelDownload cancel it
        // right away.
        cache.setItemStatus(fileUrl, CacheItem.CacheState.QUEUED);
        new File(cache.getDirectory()).mkdirs();
        // A fresh path from createPath replaces any earlier path for this URL. The directory is
        // created first so the downloader can write there.
        cache.setItemPath(fileUrl, cache.createPath(fileUrl));

        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", fileUrl);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TO_PATH", cache.getPath(fileUrl));
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", autoplay);
        // The cache file in use right now is stamped on the request. If the current file changes
        // before the reply arrives, the downloaded reply is handed to startCacheUpdate.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader is always told OVERWRITE false. The overwrite parameter only decides
        // whether the cache check above is skipped.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // text/html is sent in the list of MIME types the downloader should not accept.
        unacceptableMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps023.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        final Notification notification = getNotificationBuilder().setContentText("").build();
        // Each download started here raises the count and calls startForeground with the same
        // notification id, so only one notification shows however many downloads are running.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        // The URL is recorded after the downloader starts, and the DOWNLOADING reply adds it
        // again, which does nothing because it is a set.
        addPendingDownload(fileUrl);

        return true;
    }


    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. State and counters change later, when the
     * CANCELLED reply comes back.
     */
    public final void cancelDownload(final String fileUrl)
    {
        if (cache != null && fileUrl != null && fileUrl.length() > 0)
        {
            final CacheItem.CacheState status = cache.getItemStatus(fileUrl);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", fileUrl);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }


    /**
     * A name equal to loadingFile is ignored. loadingFile is set before the loader starts, and a
     * matching nextFile is cleared because this call already loads it.
     */
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(nextFile))
            nextFile = "";
    }


    /**
     * The filename must be non-null. A file flagged by markNotFound, or equal to currentFile, is
     * skipped. MERGE_AND_DELETE makes the loader receiver merge the current items into the loaded
     * map and then remove the stored file.
     */
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0)
        {
            boolean fileNotFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    fileNotFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!fileNotFound && !filename.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME", filename);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }


    /**
     * With no registered map for the name, a new empty map is registered under it and a load is
     * started. The LOADED reply later calls this method again, with merging on. With a registered
     * map, the listeners are attached and, if asked, the outgoing map's entries are merged into it
     * before it is adopted.
     */
    private void switchCache(String filename, boolean mergeWithCurrent)
    {
        AudioCacheMap map = findCache(filename);
        if (map == null)
        {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            loadFile(filename);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (mergeWithCurrent)
            {
                if (cache != null && map != cache)
                    map.mergeFrom(cache);
            }
            cache = map;
        }
        // currentFile changes last, in both branches, after the map has been chosen.
        currentFile = filename;
    }


    /**
     * The filename must be non-null, and an empty one is ignored. If no file was chosen yet, the
     * items gathered so far are merged into the target; for example, 3 items collected with
     * currentFile empty end up in the map for "a". Otherwise the outgoing map is registered and
     * saved under its own name, and the switch is made without merging.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFile, cache);
                saveFile(currentFile);
            }
            switchCache(filename, false);
        }
    }


    /**
     * True only if an item status changed, or a load or merge completed, after the last SAVED
     * reply arrived.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Re-broadcasts the downloader's DOWNLOADING reply with its URL and target path.
     */
    final void broadcastDownloading(final String fileUrl, final String filePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", fileUrl);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Saves the current map under the given name.
	 */
	private void saveFile(String filename)
	{
        startSaver(filename, cache);
	}


    /**
     * Returns false with no network, no map, an empty URL, or a URL that is not cached. An empty
     * path returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String fileUrl)
    {
        if (cache == null ||
            fileUrl == null ||
            fileUrl.length() <= 0 ||
            !NetworkState.isConnected() ||
            !cache.isCached(fileUrl))
            return false;

        final String path = cache.getPath(fileUrl);

        if (path == null || path.length() <= 0)
            return true;

        final File file = new File(path);
        if (file.exists())
        {
            // The map is held here, because onDestroy clears the field while the delete may still run.
            final AudioCacheMap map = cache;
            // The delete runs asynchronously, so this method returns true before it ends. On
            // success the flag is cleared, the status set to READY and DELETED sent; on failure
            // ERROR is sent with a formatted message.
            final FileDeleteTask task = new FileDeleteTask((success) -> {
                if (success) {
                    map.setItemFlag(fileUrl, false);
                    map.setItemStatus(fileUrl, CacheItem.CacheState.READY);
                    broadcastDeleted(fileUrl, path);
                }
                else
                    broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
            });
            task.execute(path);
        }
        else
        {
            // A file that is already missing gets the same state reset at once, and no broadcast
            // is sent.
            cache.setItemFlag(fileUrl, false);
            cache.setItemStatus(fileUrl, CacheItem.CacheState.READY);
        }
        return true;
    }


    /**
     * With no map, the result is CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String filename)
    {
        return cache != null ? cache.getItem(filename) : CacheItem.empty();
    }


    public final boolean containsKey(String filename)
    {
        return cache != null && cache.containsKey(filename);
    }


    public final void setItemFlag(String filename, boolean flag)
    {
        if (cache != null)
            cache.setItemFlag(filename, flag);
    }


    public final void setItemProgress(String filename, int progressPercent)
    {
        if (cache != null)
            cache.setItemProgress(filename, progressPercent);
    }


    public final void setItemStatus(String filename, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setItemStatus(filename, status);
    }


    public final boolean isCached(String filename)
    {
        return cache != null && cache.isCached(filename);
    }


    /**
     * With no map, the result is an empty string rather than null.
     */
    public final String getPath(String filename)
    {
        if (cache != null)
            return cache.getPath(filename);
       else
           return "";
    }



	/**
	 * Applies the downloader's replies to the current map. cache is used without a null check;
	 * onDestroy unregisters this receiver before clearing the field, and switchCache always leaves
	 * a map in place.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
            final String intentCacheFilename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUDIO_CACHE_FILENAME");
            // Only a reply stamped with the current cache file counts as current. For other
            // replies, the URL must already be a key in the current map before the map is changed.
            final boolean isCurrentFile = intentCacheFilename != null && intentCacheFilename.equals(currentFile);

			if ("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
                final String fileUrl = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI");

                if (fileUrl != null &&
                    fileUrl.length() > 0 &&
                    (isCurrentFile || cache.containsKey(fileUrl)))
                {
                    final String filePath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.TO_PATH");
                    cache.setItemStatus(fileUrl, CacheItem.CacheState.DOWNLOADING);
                    // Records the URL as pending without raising activeDownloads, so downloads
                    // started elsewhere are still tracked.
                    addPendingDownload(fileUrl);
                    broadcastDownloading(fileUrl, filePath);
                }
            }
			else if ("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // The map is updated only when the reply belongs here. Even so, a reply stamped
                // with another cache file is also passed on to the updater below.
                final String fileUrl = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI");

                if (fileUrl != null &&
                    fileUrl.length() > 0)
                {
                    if (isCurrentFile || cache.containsKey(fileUrl))
                    {
                        final String filePath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.TO_PATH");
                        cache.setItemFlag(fileUrl, true);
                        cache.setItemStatus(fileUrl, CacheItem.CacheState.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so the download still completes
                        // normally.
                        if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", false))
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException exception)
                                {
                                }
                            }
                        }

                        // This is computed before the URL leaves the set, because the set is what
                        // makes a download started by this service count.
                        boolean actualDownload = isCurrentFile || isPendingDownload(fileUrl);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fileUrl, filePath);
                        if (actualDownload) {
                            // For example, with a count of 2 it drops to 1 and nothing else
                            // happens. At 1 it drops to 0, the cache is saved if changed, and
                            // stopForeground(true) removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A null AUDIO_CACHE_FILENAME makes startCacheUpdate return without doing
                    // anything.
                    if (!isCurrentFile)
                    {
                        final String filePath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.TO_PATH");
                        startCacheUpdate(intentCacheFilename, fileUrl, filePath, intent);
                    }
                }
            }
			else if ("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.PROGRESS".equals(action))
			{
                final String fileUrl = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI");

                if (fileUrl != null &&
                    fileUrl.length() > 0 &&
                    (isCurrentFile || cache.containsKey(fileUrl)))
                {
                    final long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps023.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps023.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.TO_PATH");
                    filePath = filePath != null ? filePath : "";
                    // Falls back to a backslash when there is no slash. For example,
                    // "/cache/song.mp3" gives "song.mp3", and a path with neither separator is
                    // used whole.
                    int slashIndex = filePath.lastIndexOf('/');
                    if (slashIndex < 0)
                        slashIndex = filePath.lastIndexOf('\\');
                    String fileName = slashIndex >= 0 ? filePath.substring(slashIndex + 1) : filePath;
                    // An absent TOTAL_BYTES defaults to 0, which passes a maximum of 0. Both
                    // values are cast to int for the notification.
                    final Notification notification =
                            getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Reusing the startForeground id updates the existing foreground notification
                    // instead of posting a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
			else if ("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fileUrl = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI");

                if (fileUrl != null &&
                    fileUrl.length() > 0 &&
                    (isCurrentFile || cache.containsKey(fileUrl)))
                {
                    // The status is set for any matching URL, but the counter falls only for the
                    // current file or a pending URL, as in the DOWNLOADED case.
                    cache.setItemStatus(fileUrl, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fileUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
			else if ("com.E.L.I.lab.dev3939.andapps023.FileDownloader.broadcast.ERROR".equals(action))
			{
                final String fileUrl = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI");

                if (fileUrl != null &&
                    fileUrl.length() > 0 &&
                    (isCurrentFile || cache.containsKey(fileUrl)))
                {
                    cache.setItemStatus(fileUrl, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra of the ERROR broadcast.
                    // Without one, broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    // Ends the download the same way as the cancelled case: the URL leaves the
                    // set, and the count drops and is clamped at zero.
                    if (isCurrentFile || isPendingDownload(fileUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
		}
	}


    /**
     * Every branch acts only when the reply names savingFile, so replies for other saves are
     * ignored. Each outcome clears savingFile and then loads any waiting nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // The save time is taken when the reply arrives, so every change made before
                    // that moment counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps023.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                // unsaved.
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // A failed save is reported with an empty FILE, and the cache stays unsaved.
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }


    /**
     * Applies loader replies. Merge requests from loadAndMerge and plain loads from loadFile are
     * told apart by MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps023.extra.MERGE_AND_DELETE", false))
                    {
                        boolean loadSuccess = false;
                        // A merge happens only if the loaded name is not currentFile and a map is
                        // registered under it. Otherwise nothing is merged and no LOADED is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
                        {
                            final AudioCacheMap map = findCache(filename);
                            if (map != null)
                            {
                                if (map != null)
                                {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheStatusListener;
                                    // The current items are merged into the loaded map, which then
                                    // becomes the current map.
                                    if (map != cache && cache != null)
                                        map.mergeFrom(cache);
                                    cache = map;
                                    // The adopted map is registered under currentFile, so the
                                    // current name stays the same while its contents now come from
                                    // the merged map.
                                    registerCache(currentFile, cache);
                                }
                                // The stored file is looked up in the app's private file directory
                                // and deleted asynchronously, and the result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    final FileDeleteTask task = new FileDeleteTask((success) -> {
                                    });
                                    task.execute(path);
                                }
                                // Flagging the file and dropping its registry entry mean later
                                // loadAndMerge calls skip it. For example, merging "old" into
                                // "main" once leaves "old" marked as not found.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);

                                loadSuccess = true;
                            }
                        }
                        if (loadSuccess)
                        {
                            // Marks the merged map as unsaved, so the next saveIfChanged writes it
                            // under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // Switch file if loading file and current file is the same
                        if (filename.equals(currentFile))
                        {
                            // Merges the placeholder map that switchCache created, holding items
                            // added while loading, into the loaded map. A load whose file is no
                            // longer current is ignored, and loadingFile is cleared only here.
                            switchCache(filename, true);
                            if (filename.equals(nextFile))
                                nextFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");

                // Only the load in flight is reported and cleared.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");

                // A merge source that does not exist is flagged so it is not asked for again. A
                // plain load of loadingFile reports an error.
                if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps023.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.FILENAME");

                // Errors on merge requests are dropped without a broadcast. Plain loads report the
                // error and clear loadingFile.
                if (!intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps023.extra.MERGE_AND_DELETE", false))
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
            }
        }
    }


    /**
     * Handles replies from AudioCacheUpdater, which receives downloads stamped with another cache
     * file. Its KEY extra holds the URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fileUrl = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0)
                {
                    final String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.PATH");

                    // Autoplay runs here too, using the extras that startCacheUpdate copied from
                    // the downloader reply.
                    if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", false))
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException exception)
                            {
                            }
                        }
                    }


                    // DOWNLOADED is sent in both branches. Only a URL still pending also ends the
                    // download and lowers the count, with the same save and foreground handling at
                    // zero.
                    if (isPendingDownload(fileUrl))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fileUrl, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(fileUrl, path);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fileUrl = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.KEY");
                // A cancelled update changes counters only for a pending URL. No item status is
                // changed and nothing is broadcast.
                if (fileUrl != null && fileUrl.length() > 0 && isPendingDownload(fileUrl))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fileUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fileUrl = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.KEY");
                // A failed update likewise only ends a pending download. It sends no ERROR
                // broadcast.
                if (fileUrl != null && fileUrl.length() > 0 && isPendingDownload(fileUrl))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fileUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
