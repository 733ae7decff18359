/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share ACTION_PREFIX. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, so static helpers
 * such as isLoadingOrExpanding can read progress from other components. The playlist in use is
 * kept in a static field: LOAD fills it, EXPAND reads it as a skeleton and replaces it with the
 * expanded result, and SAVE writes it to a file. A CANCEL intent is caught in onStartCommand
 * before it reaches the queue; it flags the service and stops any running loader or expander.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.E.L.I.lab.dev3939.andapps023.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps023.Playlist.PlaylistLoader;
import com.E.L.I.lab.dev3939.andapps023.Playlist.PlaylistLoader.LoaderCancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio104193_PlaylistManager extends IntentService {
	
	/**
	 * The name passed to super labels the worker thread that runs onHandleIntent.
	 */
	public Audio104193_PlaylistManager() {
		super("Audio104193_PlaylistManager");
	}
	
	
	//broadcast actions
	private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	//Intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	//saved preferences
	private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1 );
	/**
	 * The preferences file is named after ACTION_PREFIX without its trailing dot, and this key
	 * holds the PlaylistStatus name last written by setStatus.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	//intent extras
	private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	
	//default age in milliseconds after which a saved playlist counts as stale
	private static final long DEFAULT_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
	
	
	/**
	 * These fields refer to the most recent worker objects, not only the ones for the current
	 * intent. They are volatile because onStartCommand and onDestroy run on the main thread and
	 * cancel them while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Mirrors the value last written to preferences, and is copied into the error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand. Nothing in this class clears it, so it also
	 * affects later LOAD and EXPAND intents handled by the same service instance.
	 */
	private volatile boolean cancelled;
	
	//the current Playlist is held statically; it does not last through a process restart.
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate, so it exists before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;


	/**
	 * get the Intent to start loading a Playlist
	 * @param context the context that will fire this intent
	 * @param filename filename of the playlist
	 * @return the Intent for the action to start loading a Playlist
	 */
	static Intent createLoadIntent(Context context, String filename){
		// The explicit component makes the intent start this service, and the action selects the
		// LOAD branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio104193_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age
		// is accepted. DEFAULT_MAX_AGE_MILLIS applies only to intents that leave this extra out.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns the playlist read from filename, or null when it is cancelled, failed, stale,
	 * missing or unreadable. On cancel or failure it returns without setting a status, so the
	 * status stays LOADING as onHandleIntent set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist loadedPlaylist = null;
		loader = new PlaylistLoader();
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		if (loader != null){
			try{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled()){
					return loadedPlaylist;
				}
				if (loader.isFailed()){
					return loadedPlaylist;
				}
				// With maxAgeMillis of one day (86,400,000) and a copy saved two days ago,
				// ageMillis is 172,800,000, which is past the limit, so STALE is set and null is
				// returned. A timestamp later than now gives a negative age and also counts as
				// stale.
				long ageMillis = now - loader.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)){
					setStatus(PlaylistStatus.STALE); //recent saved copy out-of-date
					return loadedPlaylist;
				}
				else{
					loadedPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH); //playlist found
					// AudioService is told first; onHandleIntent then stores the playlist as
					// current and broadcasts.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				}
			}catch (FileNotFoundException fileNotFound){
				errorStatus = PlaylistStatus.NOT_FOUND;
			}catch (IOException ioEx){
				ioEx.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return loadedPlaylist;
	}
	
	/**
	 * get the Status of the PlaylistManager last saved in shared preferences
	 * @param contextWrapper the context from which to get the shared preferences
	 * @return the last-known PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		// Reads the persisted status name, so it works from any component without a running
		// service, and gives UNKNOWN when nothing has been stored yet.
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		String statusString = defaultStatus.name();
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null){
			if (preferences.contains(PREFS_STATUS)){
				statusString = preferences.getString(PREFS_STATUS, statusString);
				return PlaylistStatus.valueOf(statusString);
			}
			else{
				return defaultStatus;
			}
		}
		return defaultStatus;
	}
	
	/**
	 * get the prefix of all actions that may be sent to the PlaylistManager by broadcast
	 * intent, including those sent by the PlaylistManager itself
	 * @return the prefix of action names, including the trailing '.'
	 */
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * set the PlaylistManager's Playlist member for current use
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist){
		// Replaces whatever LOAD or EXPAND stored; the next EXPAND or SAVE works from this
		// playlist.
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast carrying the filename. A successful save sets SAVED and broadcasts PLAYLIST_SAVED
	 * with the filename, and an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			if (loader == null){
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		//didn't save
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the preferences together. commit writes synchronously, so getStatus
	 * called right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status so receivers can tell which step failed. The
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * get the current Playlist stored by the Manager
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so callers need only a context.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper){
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once here; every broadcast in this class is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				// LOADING is persisted before the filename is checked, and an empty filename then
				// becomes ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else{
					//if cancelled, report the cancellation instead of the result.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading finishes. The service-wide flag or the
					// loader's or expander's own cancel state turns the outcome into
					// CANCELLED_LOADING, even when a playlist was read.
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled()) ){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The not-loaded broadcast gives the reason in its status: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
						// failure.
						if (loadedPlaylist == null){
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
						else{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			
			else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs an earlier LOAD or setCurrentPlaylist; without either it ends in
				// ERROR_EXPANDING.
				Playlist skeletalPlaylist = currentPlaylist;
				if (skeletalPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String id = skeletalPlaylist.id;
				Resources resources = null;
				
				// Each id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so the sender must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String savePlaylistAsFilename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a missing filename still allows saving when the
				// flag is set, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(savePlaylistAsFilename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, skeletalPlaylist.id);
					return;
				}
				else {
					resources = getResources();
					if (resources != null){
						expander = new PlaylistExpander(skeletalPlaylist.id, skeletalPlaylist.folder);
						if (expander != null){
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Metadata is copied from the skeleton so that the expanded playlist
							// keeps it.
							expander.description = skeletalPlaylist.description;
							expander.genre = skeletalPlaylist.genre;
							expander.author = skeletalPlaylist.author;
							expander.artwork = skeletalPlaylist.artwork;
							
							expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during expansion takes priority over any result.
				if (expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (expandedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;	
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(expandedIntent);
					
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding){
						savePlaylist(expandedPlaylist, savePlaylistAsFilename);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					
				}
			}
			
			else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)){
				//note: IntentService will stop itself when the work queue is empty
			}
			
		}
		
	}
	
	/**
	 * This runs on the main thread, unlike onHandleIntent, so a cancel takes effect while the
	 * worker is busy. super still queues the CANCEL intent, and onHandleIntent does nothing with
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		if (intent != null){
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (loader != null){
					loader.cancelMode = LoaderCancelMode.CANCEL;
				}
				if (expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running; in any other state, a loader that
		// is loading or saving gets cancel mode CANCEL.
		if (status != PlaylistStatus.SAVING && loader != null){
			if (loader.isLoading() || loader.isSaving()){
				loader.cancelMode = LoaderCancelMode.CANCEL;
			}
		}
		if (expander != null){
			if (expander.isRunning() || expander.isPending()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}

}
