/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in shared preferences, so the static helpers can read the state from any
 * context, even without a running instance. A successful load or expand becomes the static
 * currentPlaylist, which later expand and save requests work on, so one of those (or
 * setCurrentPlaylist) must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander; the worker checks for this
 * after loading or expanding.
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

public class Audio58570_PlaylistManager extends IntentService
{
	/**
	 * Also names the shared preferences file that holds the status; getActionPrefix returns it
	 * with a trailing dot.
	 */
	private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager";

	/**
	 * The stored value is read back with PlaylistStatus.valueOf, so it must be the name of an enum
	 * constant, as setStatus writes it.
	 */
	private static final String KEY_STATUS = "STATUS";

	/** Actions that should be used only internally */
	private static final String ACTION_LOAD 	= ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND 	= ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE 	= ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL 	= ACTION_PREFIX + ".action.CANCEL";

	/** Outgoing broadcasts */
	private static final String BROADCAST_PLAYLIST_LOADED 		= ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 	= ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED 	= ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_SAVED 		= ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR 				= ACTION_PREFIX + ".broadcast.ERROR";

	/** Intent extras */
	private static final String EXTRA_FILENAME 					= EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS 		= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 		= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID 				= EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS 					= EXTRA_PREFIX + ".extra.STATUS";
	/** String array resource IDs used when expanding */
	private static final String EXTRA_FILES_RES_ID 				= EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 		= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 		= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * Assigned in onCreate; every broadcast from this service goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	

	/**
	 * Static, so it outlives a single service instance and is shared by all of them and by the
	 * static getter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread assigns them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	/**
	 * Holds the last status written by setStatus; broadcastError and the not-loaded broadcast send
	 * this value, so the status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Service that loads, expands or saves the {@link Playlist} in the background.
	 */
	public Audio58570_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio58570_PlaylistManager");
	}

	/**
	 * Creates an Intent to load the playlist specified by filename.
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio58570_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra
		// onHandleIntent would use one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);//force load
		return intent;
	}

	/**
	 * Opens the file, rejects it as stale if its timestamp is too old, then reads the playlist and
	 * tells AudioService. It returns null on STALE, NOT_FOUND or ERROR_LOADING, and also when the
	 * loader reports cancelled or failed, in which case no status is set here. Example: maxAge
	 * 86400000 and a timestamp 90000000 ms before now gives age 90000000 > maxAge, so STALE and
	 * null. A timestamp in the future gives a negative age and is stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) 
		{
			try 
			{
				// Taken before open, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				if ((!loader.isCancelled()) && (!loader.isFailed())) 
				{
					long age = now - loader.timestamp;
					
					if (maxAgeMilliSecs > 0l && (age < 0l || age > maxAgeMilliSecs)) 
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears about the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} 
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Used to get the current status of playlist manager.
	 * @param context 
	 * @return The value from the stored preference or UNKNOWN if not set
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		// Reads the stored value rather than the instance field, so it works from any
		// ContextWrapper.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		return null == prefs || !prefs.contains(KEY_STATUS) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	public static String getActionPrefix() 
	{
		return ACTION_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader, which replaces the field so that
	 * onDestroy and cancel act on the saving loader. On success the status becomes SAVED and a
	 * saved broadcast with the filename is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist == null || filename == null || "".equals(filename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		} 
		catch (IOException e) 
		{ 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) 
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
					
			if (editor != null) 
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the error that has occurred in playlist manager
	 */
	private void broadcastError(String filename, String playlistId)
	{
	    // Receivers tell which step failed from the status name; filename and playlist id are
	    // added only when non-null.
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    
	    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    
	    broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() 
	{
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() 
	{
		// The loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish. The expander is cancelled whether it is running or only pending.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
			    // Stored first, so isLoadingOrExpanding is true for the whole load, including the
			    // empty-filename check.
			    setStatus(PlaylistStatus.LOADING);
			    
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the caller sent no max age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}


				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
    			// A cancel that arrives during the load wins over a loaded playlist: no loaded
    			// broadcast is sent and currentPlaylist is kept.
    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
                
				if (playlist != null) 
    			{
    				if (playlist != null) 		   
    				{
    	                Intent loadedIntent = new Intent();
	                	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// currentPlaylist is replaced only when a load succeeds.
	                	setCurrentPlaylist(playlist);
	                	loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                	broadcastManager.sendBroadcast(loadedIntent);
                	}
    			}
				else {
                    Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Carries the status left by loadPlaylist, for example STALE, NOT_FOUND or
                	// ERROR_LOADING.
                	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

			    // Expansion works on whatever playlist the last load or expand left behind.
			    Playlist current = getCurrentPlaylist();

			    if (current == null)
			    {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    	return;
			    }
			    
			    String playlistId = current.id;
			    
			    // Each of the four arrays must be supplied; an ID of 0 or an unknown ID makes
			    // getStringArray throw Resources.NotFoundException.
			    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // A null filename passes the emptiness test, so with the flag set savePlaylist
			    // later reports ERROR_SAVING.
			    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            final Playlist playlist;
				
				if (cancelled) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null) 
				{
					Resources resources = getResources();
					
					if (resources != null) 
					{
	                	expander = new Playlist.PlaylistExpander(current.id, current.folder); 
	                	
	        			if (expander != null) 	
	        			{
	        				final String[] files = resources.getStringArray(filesResId);
	        				final String[] titles = resources.getStringArray(titlesResId);
	        				final String[] descriptions = resources.getStringArray(descriptionsResId);
	        				final String[] tracks = resources.getStringArray(trackTypesResId);
				
	        				// Copied so the expanded playlist keeps the current playlist's description,
	        				// genre, author and artwork.
	        				expander.description = current.description;
	        				expander.genre = current.genre;
        					expander.author = current.author;
        					expander.artwork = current.artwork;
        					
	        				// The four arrays are passed together to expand, and build produces
	        				// the new playlist.
	        				playlist = expander.expand(files, titles, descriptions, tracks).build();
	        			}
	        			else {
	        				playlist = null;
	        			}
					} 
					else {
						playlist = null;
					}
				} 
				else {
					playlist = null;
				}
	
				// A cancel during expansion discards the result, and currentPlaylist stays as it
				// was.
				if (expander != null && expander.isCancelled()) 
				{
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
				}

				if (playlist != null) 
			    {
		    		// EXPANDED is stored and AudioService notified before the broadcast. If
		    		// shouldSave is set, the status then moves on to SAVING and then SAVED or
		    		// ERROR_SAVING.
		    		setStatus(PlaylistStatus.EXPANDED);		    		

		    		AudioService.onPlaylistExpanded(playlist);
		    		if (playlist != null) 		   
		    		{
		                Intent expandedIntent = new Intent();
	                	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	setCurrentPlaylist(playlist);
	                	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                	broadcastManager.sendBroadcast(expandedIntent);
            		}

		    		if (shouldSave) 
		    		{
						savePlaylist(playlist, filename);
			    	}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// savePlaylist may replace this with ERROR_SAVING, for example when no playlist
				// has been loaded.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. The cancel intent is still passed to super and later
		// reaches onHandleIntent, where it does nothing.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
