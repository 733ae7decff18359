/*
 * Screens bind through ServiceBinder to query it and send PLAY, PAUSE, STOP, NEXT and PREVIOUS as
 * start commands. Every change goes out as a local broadcast, and setState copies the state into
 * the shared Playlist. A PLAY for a playlist the service does not hold fires the caller's
 * PLAYLIST_LOAD_INTENT and waits. The manager then calls onPlaylistLoaded or onPlaylistExpanded
 * from its worker thread, and deliver hands the playlist over on the main thread. That manager's
 * PLAYLIST_NOT_LOADED or ERROR broadcast gives the wait up. Each track gets a fresh MediaPlayer
 * prepared asynchronously.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist's tracks for the screens, which bind to it. Positions and durations
 * are in milliseconds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The names are sent as the STATE extra and read back with valueOf. */
	public static enum PlayerState { Stopped, Preparing, Playing, Paused }

	/**
	 * Actions, extras and the broadcasts below all begin with this package prefix.
	 */
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps023.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	// The running service, which the managers' hooks reach from their worker threads.
	private static volatile AudioService instance;
	/**
	 * Bound to the main looper so deliver can hand over work from the managers' worker threads.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Reset to 0 by the screens whenever they hand over a playlist or a command. */
	public int startIndex;

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next releasePlayer; the position, duration and seek
	 * calls check it before touching the player.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	private String nowPlayingText;
	// Off, the next PLAY of the paused track starts it again from the beginning.
	private boolean autoResume = true;
	// A PLAY that waits for its playlist to be loaded by the manager it named.
	private String pendingPlaylistId;
	/**
	 * Index of the waiting PLAY, checked against the loaded playlist on delivery.
	 */
	private int pendingIndex;

	// Gives up a waiting PLAY when the manager could not load its playlist.
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abandonPendingPlay();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: holding playlist a, a PLAY for b waits for that load, while a PLAY for a or
			// with no id plays the index on the current playlist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(intent, playlistId, index);
			}
			else {
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			// A PAUSE while Preparing or Stopped is ignored.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action)) {
			// advance returns false when there is no next track, and then the command does
			// nothing.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so runnables that deliver has already posted find service != instance and
		// do nothing.
		instance = null;
		broadcastManager.unregisterReceiver(managerReceiver);
		releasePlayer();
		super.onDestroy();
	}

	/** Resumes the paused track, or plays the track at index; an index of no track plays the first. */
	private void play(int index) {
		// autoResume is used once: every PLAY resets it to true, including one that returns early.
		boolean resume = autoResume;
		autoResume = true;
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Resuming needs a paused player, the same index and the same uri at it, since the
		// playlist may have been replaced by one with another track at that index.
		if (state == PlayerState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			if (!resume) {
				player.seekTo(0);
			}
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Example: index 7 in a five-track playlist sets the current index to -1 and lets
			// advance choose, and that choice is played.
			playlist.setCurrentIndex(-1);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		playTrack(index);
	}

	/** Sends the PLAY's PLAYLIST_LOAD_INTENT; onPlaylistLoaded then brings the playlist to play. */
	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		// The old player goes and currentItem is cleared, so a later PLAY cannot resume it.
		releasePlayer();
		currentItem = null;
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			// LocalBroadcastManager ignores a receiver that is not registered; removing before
			// re-registering leaves it listening only to the latest manager's broadcasts.
			broadcastManager.unregisterReceiver(managerReceiver);
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
		// Reports the wait as Preparing before any track is chosen.
		setState(PlayerState.Preparing);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if (loadIntent != null) {
				loadIntent.send();
			}
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent can never load the playlist, so the wait is given up at
			// once.
			abandonPendingPlay();
		}
	}

	private void abandonPendingPlay() {
		// The receiver stays registered, so this check turns its broadcasts after a delivery into
		// no-ops.
		if (pendingPlaylistId != null) {
			pendingPlaylistId = null;
			broadcastError(getString(R.string.error_no_playlist));
			stop();
		}
	}

	/** Hands a waiting PLAY its playlist, on the main thread. */
	private static void deliver(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread: the same service is still running, it still waits
				// for this id, and the waiting index exists in the loaded playlist.
				if (service == instance && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)
						&& loaded.isValidIndex(service.pendingIndex)) {
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					service.playTrack(service.pendingIndex);
				}
			}
		});
	}

	/** Called by the playlist managers on their worker threads after a fresh load. */
	public static void onPlaylistLoaded(Playlist playlist) {
		deliver(playlist);
	}

	/** Called by the playlist managers with the playlist an expansion built. */
	public static void onPlaylistExpanded(Playlist playlist) {
		deliver(playlist);
	}

	private void playTrack(int index) {
		// Releasing first means no two players run at once; TRACK_CHANGED goes out before the
		// Preparing state.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		setNowPlayingText(currentItem.title);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		setState(PlayerState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(currentItem.assetPath(playlist.folder));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has taken the descriptor by the time it returns, so it is closed
				// here.
				fd.close();
			}
			else {
				player.setDataSource(currentItem.uri);
			}
			// Playback starts in onPrepared; until then the state stays Preparing and prepared
			// stays false.
			player.prepareAsync();
		} catch (IOException e) {
			// A missing asset or an unreadable uri ends here as an ERROR broadcast and a stop.
			broadcastError(e.toString());
			stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	/** Moves on as the repeat mode says: OFF stops after the last track, ONE_TRACK replays, ALL_TRACKS wraps. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		broadcastError("MediaPlayer error " + what + " (" + extra + ")");
		stop();
		// Returning true marks the error as handled, so onCompletion is not called as well.
		return true;
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		// stopSelf ends the started state; the service itself lives on while screens remain bound.
		stopSelf();
	}

	private void releasePlayer() {
		// Cleared before release, so the getters never reach a released player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** The playlist the screens share with the service carries the state for their lists. */
	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", state.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// All of an intent's categories must appear in a filter, so receivers list
		// CATEGORY_DEFAULT to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Swaps the playlist without touching the player; its playerState is updated only at the
		// next setState.
		this.playlist = playlist;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** True when the current track plays from the network. */
	public boolean isStreaming() {
		return player != null && currentItem != null && !currentItem.isAsset();
	}

	/** -1 when no track is prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// A seek before preparation is dropped without a broadcast.
		if (prepared) {
			player.seekTo(position);
			Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The repeat and shuffle modes are those of the playlist the service plays. */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist the mode is dropped, and the getters answer OFF and SEQUENTIAL.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * The action getters let screens build start intents without the private constants.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
