package com.E.L.I.lab.dev3939.andapps023;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio616127 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True while the track info dialog (id 2) is meant to be shown. onPrepareDialog fills that
	 * dialog only while this is set, and the flag is saved to and restored from the instance
	 * state.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts for the rows of the track info dialog. showTrackInfo fills them, onPrepareDialog hides
	 * the row of any that is null or empty, and all six go into the instance state bundle so the
	 * dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's description. onSaveInstanceState reads it from the
	 * dialog and onPrepareDialog applies it again.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose metadata fetch was requested through dialog 3. When it is non-null in the
	 * instance state, onCreate treats the info dialog as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * Uri checked by differsFromLastBadUri: a live stream whose uri equals it opens the info
	 * dialog with empty metadata instead of starting a new query. It is restored from and saved to
	 * the bundle under the key LastBad7Html.
	 */
	volatile String lastBadUri;
	/**
	 * Set when showRefreshItem runs before the options menu exists. onCreateOptionsMenu then shows
	 * the progress once it has found refreshMenuItem.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Whether the track resource arrays need expanding through the playlist manager. It decides
	 * whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that was not opened from a notification. It makes the first track
	 * play once both the list and the service are ready, and it is then cleared.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private int accentColor;
	private int toolbarColor;
	private int tintColor;
	private TextView totalTimeView;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, so a second bind is not stacked before the
	 * first one connects.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheConnected;
	private AdHandle cacheObserver;
	private CacheSyncTask cacheTask;
	private String statusText;
	/**
	 * These flags gate the ringtone, notification, alarm and share items in the item context menu
	 * and in their handlers. All of them start false.
	 */
	private boolean canSetRingtone;
	private boolean canSetNotification;
	private boolean canSetAlarm;
	private boolean canShare;
	private boolean showShareItem;
	/**
	 * Blink phase of the elapsed time view, flipped on every blinkTimer tick.
	 */
	private boolean titleBlinkOn;
	/**
	 * Created together with the activity on its thread, so runnables posted to it update the views
	 * on the UI thread.
	 */
	private final Handler handler;
	/**
	 * Metadata task started by onPrepareDialog for dialog 3. It is kept so the spinner's cancel
	 * listener and onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;
	private int displayRotation;
	/**
	 * Sound action waiting on a permission answer (1 ringtone, 2 notification, 3 alarm), paired
	 * with the track index below. A value of -1 means nothing is pending.
	 */
	private int pendingPermissionCode;
	private int pendingTrackIndex;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
	 */
	private int autoPlayTrack;
	private PlayerType playerType;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast;
	int appNameResId;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * Kept in fields so that onStop passes unbindService the same object that onStart and
	 * playTrack passed to bindService.
	 */
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private static boolean enabled;
	private BlinkTimer blinkTimer;
	private Runnable progressUpdater;
	private static AndromoActivity.ParentChecker parentChecker;
	
	/**
	 * Sets the -1 sentinels that mean none for the rotation, app name resource, pending
	 * permission, pending track and auto-play fields. The player type starts as STREAM until
	 * onStart reads the stored one. The connections and runnables are built once, so the same
	 * instances are reused for every bind and every repost.
	 */
	public Audio616127() {
		super();
		// Starting colors, used until applyToolbarColor runs from onCreate.
		this.accentColor = -536870913;
		this.tintColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.canSetRingtone = false;
		this.canSetNotification = false;
		this.canSetAlarm = false;
		this.canShare = false;
		this.showShareItem = false;
		this.titleBlinkOn = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.appNameResId = -1;
		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
		this.autoPlayTrack = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.playerConnection = new ServiceConnection() {
			// Runs when the binding to AudioService completes. It records the service, redraws the
			// controls, reconciles the service's playlist with this one, tries auto-play once and
			// refreshes the indicators.
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder is a ServiceBinder whose serviceReference yields the service. get()
				// can return null, and the checks on audioService below allow for that.
				final ServiceBinder serviceBinder = (ServiceBinder)binder;
				Audio616127.this.audioService = (AudioService)serviceBinder.serviceReference.get();
				Audio616127.this.serviceBound = true;
				Audio616127.this.refreshPlaybackUi();
				// A screen that binds while the service is already paused on this list starts
				// blinking the elapsed time at once, the same as the Paused branch of
				// AudioServiceReceiver.
				if (Audio616127.this.audioService != null && Audio616127.this.isPlayingThisPlaylist() && Audio616127.this.audioService.getState() == AudioService.PlayerState.Paused && Audio616127.this.blinkTimer != null) {
					Audio616127.this.blinkTimer.start();
				}
				// Skipped while the playlist is still loading. The auto-play flags then stay set,
				// and refreshList handles them after PLAYLIST_LOADED.
				if (Audio616127.this.playlist != null && Audio616127.this.audioService != null) {
					final Playlist servicePlaylist = Audio616127.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// The service already holds a non-empty list that isSameAs this one, so
						// this screen adopts the service's object and points the adapter at it.
						// From then on, changes to the current index or player state are seen by
						// both.
						if (Audio616127.this.playlist.isSameAs(servicePlaylist)) {
							Audio616127.this.playlist = servicePlaylist;
							Audio616127.this.audioService.startIndex = 0;
							Audio616127.this.audioService.setAutoResume(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio616127.this.recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						// The service has no list, or an empty one, so it is given this screen's
						// list. A non-empty list that is not the same is left alone, and playback
						// of that list continues.
						Audio616127.this.audioService.setPlaylist(Audio616127.this.playlist);
						Audio616127.this.audioService.startIndex = 0;
						Audio616127.this.audioService.setAutoResume(false);
					}
					// A specific track from the launching intent wins over autoPlayFirst. As in
					// refreshList, it plays only when the service is stopped, or paused on a
					// different list, so it never interrupts playback or a paused track of this
					// list. Both are cleared whether or not it played, so auto-play is tried at
					// most once per launch.
					final boolean sameAsService = Audio616127.this.playlist.isSameAs(Audio616127.this.audioService.getPlaylist());
					final boolean startPlaying = Audio616127.this.audioService.isStopped() || (Audio616127.this.audioService.isPaused() && !sameAsService);
					if (Audio616127.this.autoPlayTrack >= 0) {
						if (startPlaying) {
							Audio616127.this.playTrack(Audio616127.this.autoPlayTrack);
						}
						Audio616127.this.autoPlayTrack = -1;
						Audio616127.this.autoPlayFirst = false;
					}
					else if (Audio616127.this.autoPlayFirst) {
						if (startPlaying) {
							Audio616127.this.playTrack(0);
						}
						Audio616127.this.autoPlayFirst = false;
					}
				}
				// The indicators follow the stored modes. getShuffleMode and getRepeatMode read
				// them from preferences before falling back to the lists.
				Audio616127.this.updateShuffleIndicator(Audio616127.this.getShuffleMode());
				Audio616127.this.updateRepeatIndicator(Audio616127.this.getRepeatMode());
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared. audioService keeps its reference until onDestroy.
				Audio616127.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				final ServiceBinder serviceBinder = (ServiceBinder)binder;
				Audio616127.this.audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
				// The current file is set first, then loadAndMerge is given this screen's own
				// cache file name.
				Audio616127.this.cacheConnected = true;
				Audio616127.this.audioCacheService.setCurrentFile("audio_cache.dat");
				Audio616127.this.audioCacheService.loadAndMerge("Audio616127_cache.dat");
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio616127.this.cacheConnected = false;
				Audio616127.this.cacheObserver = null;
			}
		};
		// Toggles the elapsed-time view on and off while playback is paused.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// currentTimeView is found lazily by setCurrentTimeText, so ticks that come before
				// that lookup change nothing.
				if (Audio616127.this.currentTimeView != null) {
					int visibility;
					// INVISIBLE keeps the view's space, so the controls do not shift while it blinks.
					if (Audio616127.this.titleBlinkOn) {
						visibility = View.VISIBLE;
					}
					else {
						visibility = View.INVISIBLE;
					}
					Audio616127.this.currentTimeView.setVisibility(visibility);
					// Example: the first tick after start, with titleBlinkOn false, hides the time
					// and sets the flag; the next tick shows the time again.
					Audio616127.this.titleBlinkOn = !Audio616127.this.titleBlinkOn;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Runs once a second while playing: refreshPlaybackUi posts it and it reposts
				// itself. Rescheduling stops once isPlaying is false, or when the service or the
				// seek bar is gone.
				if (Audio616127.this.audioService != null) {
					if (Audio616127.this.seekBar != null) {
						final int position = Audio616127.this.audioService.getCurrentPosition();
						// A position of -1 means none is known, and the time then reads 0:00.
						if (position != -1) {
							Audio616127.this.seekBar.setProgress(position);
							Audio616127.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else {
							Audio616127.this.seekBar.setProgress(position);
							Audio616127.this.setCurrentTimeText("0:00");
						}
						if (Audio616127.this.audioService.isPlaying()) {
							// The runnable is posted on the seek bar. After onStop sets seekBar to
							// null, the next run takes no branch and the loop ends.
							Audio616127.this.seekBar.postDelayed(Audio616127.this.progressUpdater, 1000L);
						}
						return;
					}
				}
			}
		};
	}
	
	static {
		// enabled and parentChecker are shared by all instances. isParentReachable asks
		// parentChecker about the key material.
		Audio616127.enabled = true;
		Audio616127.parentChecker = new AndromoActivity.ParentChecker();
	}
	
	/**
	 * Builds the share text for one item. With a title, any artist, album and year go in
	 * parentheses in that order, joined by commas: title Song, artist A and year 1999 give Song
	 * (A, 1999); album B with year 1999 gives Song (B, 1999); year alone gives Song (1999). A
	 * shareable item gets its uri appended after a space. With no title the uri alone is used, and
	 * a null item gives an empty string. Every result is passed through the listening_to format
	 * string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					}
					else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				if (item.isShareable()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}
	
	/**
	 * Second permission step for setting a sound; the first, WRITE_SETTINGS, is handled by
	 * onContextItemSelected. The code and index are stored because the dialog and
	 * onRequestPermissionsResult answer later. Without WRITE_EXTERNAL_STORAGE, this shows the
	 * rationale dialog or asks directly. With it, code 1, 2 or 3 maps to the ringtone,
	 * notification or alarm type. Example: code 2 and index 5, with the permission held, call
	 * setTrackAsSound(5, TYPE_NOTIFICATION) and then clear both pending fields.
	 */
	private void setTrackAsSoundWithPermission(final int permissionCode, final int trackIndex) {
		this.pendingPermissionCode = permissionCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							// The positive button asks for the permission using the
							// stored code. The negative button or any other answer drops the
							// pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio616127.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio616127.this.pendingPermissionCode);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio616127.this.pendingPermissionCode = -1;
								Audio616127.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio616127.this.pendingPermissionCode = -1;
						Audio616127.this.pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No rationale is needed, so the system prompt opens at once. The answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionCode);
			}
		}
		else {
			switch (permissionCode) {
				case 1: {
					this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingPermissionCode = -1;
			this.pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load Audio616127_playlist.json, the same file savePlaylist
	 * writes. maxAgeMillis is passed through unchanged; callers give 86400000 (24 hours) or 0. The
	 * outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * on the latter the receiver expands the list from resources.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.action.LOAD", null, this, Audio616127_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio616127_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	
	/**
	 * Called with the fetch result. The fetch state is cleared at once, and the dialog work is
	 * posted to handler so it runs on the UI thread. With stream metadata, the song title is
	 * appended after a blank line: Radio X and Tune become Radio X, two line separators, then
	 * Tune. The stream status and listener figures then fill their own row. With no metadata, only
	 * the item title is shown. Artist, album and year are blanked, so onPrepareDialog hides those
	 * rows.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
		this.metadataTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress spinner is removed before the info dialog opens.
					Audio616127.this.removeDialog(3);
					// The metadata is compared by reference with StreamMetadata.empty(), so only
					// that instance counts as no metadata.
					if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						String trackInfoTitle;
						if (streamMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						Audio616127.this.trackInfoTitle = trackInfoTitle;
						Audio616127.this.trackInfoShoutcast = Audio616127.this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio616127.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator + Audio616127.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator + Audio616127.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator + Audio616127.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					}
					else {
						Audio616127.this.trackInfoTitle = item.title;
						Audio616127.this.trackInfoShoutcast = "";
					}
					Audio616127.this.trackInfoArtist = "";
					Audio616127.this.trackInfoAlbum = "";
					Audio616127.this.trackInfoYear = "";
					Audio616127.this.trackInfoDescription = item.description;
					// A newly shown item starts at the top of its description.
					Audio616127.this.trackInfoScrollY = 0;
					// Set before showDialog, because onPrepareDialog fills dialog 2 only while
					// this flag is true.
					Audio616127.this.showingTrackInfo = true;
					Audio616127.this.showDialog(2);
				}
			});
		}
	}
	
	/**
	 * The mode is set on the local playlist and also on the service's playlist, since the two can
	 * be separate objects. The service's list is shuffled on its own only when hasSameOrder
	 * reports it differs from the local list, so a shared list is not shuffled twice. The mode is
	 * saved by enum name under PLAYLIST_MODE, which getShuffleMode reads back.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and colors it with accentColor. SEQUENTIAL and any other
	 * mode restore the shuffle drawable and use the inactive tintColor.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * OFF shows the repeat icon in tintColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
	 * the repeat icon, both in accentColor. The filter set after the switch replaces the
	 * colorPrimary filter from the ALL_TRACKS case. The default case sets its own filter and
	 * returns.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.tintColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.accentColor;
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service gets the mode through setRepeatMode and the local list through its field, so
	 * both agree whichever list the service holds. The name is saved under REPEAT_MODE, which
	 * getRepeatMode reads back. The optional message is shown as a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * One listener handles both buttons and tells them apart by which (BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE).
	 * The cancel listener covers the dialog being dismissed without a button.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Exactly one of play and pause is visible, the other GONE. Pause shows only when playing
	 * is true and the service plays this playlist, so playback of another list shows the play
	 * button here.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A null uri counts as not different, so a live stream with no uri takes the empty-metadata
	 * path.
	 */
	private boolean differsFromLastBadUri(final String uri) {
		return uri != null && !uri.equals(this.lastBadUri);
	}
	
	/**
	 * Asks the user to allow changes to system settings. OK opens the MANAGE_WRITE_SETTINGS screen
	 * for this package with request code 50, and onActivityResult then resumes with the stored
	 * code and index if permission was given. Cancel, dismissing the dialog, or any other button
	 * clear the pending pair.
	 */
	private void requestWriteSettingsPermission(final int pendingPermissionCode, final int pendingTrackIndex) {
		this.pendingPermissionCode = pendingPermissionCode;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps023"));
						Audio616127.this.startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Audio616127.this.pendingPermissionCode = -1;
						Audio616127.this.pendingTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio616127.this.pendingPermissionCode = -1;
				Audio616127.this.pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text of the toast on screen instead of
	 * queuing another. Null or empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	/**
	 * The view is looked up once and cached. If the view is missing, the call does nothing.
	 */
	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	/**
	 * An accentColor of -1 asks for the toolbar theme's text color; if that theme attribute is
	 * missing, the previous accentColor stays. tintColor is then the theme's inactive variant of
	 * the accent, or the accent itself when there is no theme. The accent colors the play, pause,
	 * previous and next buttons, the title and both times. The tint goes to the shuffle and repeat
	 * indicators. onCreate calls this with -1, and onToolbarSwatchReady calls it with the swatch
	 * accent.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
				this.accentColor = accentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}
		this.tintColor = this.accentColor;
		final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), this.accentColor);
		}
		final ImageView playView = this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.accentColor);
		}
		final TextView timeCurrentView = this.findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.accentColor);
		}
		final ImageView prevView = this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalView = this.findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.accentColor);
		}
	}
	
	/**
	 * The checks run in order: external storage must be mounted, a playlist must exist, the index
	 * must be valid, the item must not be a live stream, and a ringtone needs telephony. Each
	 * failure shows a long toast, naming the sound type where it applies. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
	 * its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(final int trackIndex, final int soundType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Plays one track. The local cursor moves first, then the item is fetched from the adapter;
	 * nothing more happens if the item or the service is missing. The service gets this list with
	 * startIndex 0 and auto-resume off, plus a play intent carrying the track index. If the
	 * service is not bound yet, the same intent binds it and onServiceConnected redraws; otherwise
	 * the controls are redrawn now.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item;
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem(trackIndex);
		}
		else {
			item = null;
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoResume(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			this.titleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.refreshPlaybackUi();
			}
		}
	}
	
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	/**
	 * Lower-cases Audio and appends _event, giving audio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException. Callers in this class pass only those three types.
	 */
	private String getSoundTypeName(final int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return this.getString(resId);
	}
	
	/**
	 * statusText is recorded even when the view is missing. It is saved in the bundle and compared
	 * with no_track by refreshPlaybackUi and AudioServiceReceiver.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.titleView == null) {
			this.titleView = this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}
	}
	
	/**
	 * Rebuilds the playlist from the resource arrays through the manager. PlaylistExpander builds
	 * a list with the path, AUTOMATIC mode, the stored modes and this class as owner. That list is
	 * handed over through the static setLoadedPlaylist before the EXPAND intent starts; the intent
	 * names the four resource arrays and asks the manager to save after expanding. The refresh
	 * progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio616127_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio616127/playlist_449172_57219_616127";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio616127_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616127_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616127_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616127_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616127_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio616127_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshItem();
	}
	
	/**
	 * Binds the adapter to the current playlist, creating the adapter on first use, scrolls to the
	 * row savePosition stored, and then tries auto-play, which needs both the list and the
	 * service. Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays
	 * and both autoPlayTrack and autoPlayFirst are cleared. If the service is playing, nothing
	 * plays but the flags are still cleared.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio616127));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// savePosition stores the first fully visible row here. The value is 0 when nothing
			// has been stored.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else if (this.autoPlayFirst) {
				final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
					this.playTrack(0);
				}
			}
			else {
				// Neither auto-play request is pending, so there is nothing to clear.
				return;
			}
			this.autoPlayFirst = false;
		}
	}
	
	/**
	 * A shared preferences file holding the shuffle and repeat modes. It is separate from
	 * getPreferences(MODE_PRIVATE), which holds this activity's list position, player state and current
	 * track.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The stored name wins, and a missing key falls back to OFF. The later fallbacks to the
	 * playlist, the service and OFF therefore run only when getPrefs returns null. valueOf throws
	 * IllegalArgumentException on a name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Follows the same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as
	 * the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible. 0 is stored
	 * instead, so refreshList scrolls to a valid index. Player state and current track are saved
	 * only when a playlist exists.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service and a local list both exist and the service's list isSameAs this
	 * one. Most controls and every AudioServiceReceiver broadcast depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	/**
	 * Below API 23 (M) there is no runtime check for writing system settings, so this passes. From
	 * M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Expands the refresh item's action view to show progress. If the menu does not exist yet, the
	 * request is kept in progressPending and onCreateOptionsMenu applies it.
	 */
	private void showRefreshItem() {
		boolean progressPending;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
		this.progressPending = progressPending;
	}
	
	/**
	 * Collapses the action view and drops any pending request.
	 */
	private void hideRefreshItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPending = false;
	}
	
	/**
	 * Redraws the control bar from the service. The seek bar is looked up on each call because
	 * onStop clears the field. When the service plays this list and is prepared, the bar gets the
	 * duration as its maximum and the current position as its progress, both times are set, and
	 * progressUpdater is scheduled if the service is playing.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when none is shown yet or it reads no_track, so a
					// newer title from a broadcast is kept.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getCurrentPosition();
					String currentText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						currentText = TimeFormatter.format(position);
					}
					else {
						this.seekBar.setProgress(0);
						currentText = "0:00";
					}
					this.setCurrentTimeText(currentText);
					final int duration = this.audioService.getDuration();
					String totalText;
					if (duration != -1) {
						totalText = TimeFormatter.format(duration);
					}
					else {
						totalText = "0:00";
					}
					this.setTotalTimeText(totalText);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// Installed on every redraw. Only changes made by the user seek the service, and
				// only while it still plays this list. The elapsed time follows the thumb either
				// way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && Audio616127.this.audioService != null) {
							if (Audio616127.this.isPlayingThisPlaylist()) {
								Audio616127.this.audioService.seekTo(progress);
							}
							Audio616127.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// The pause button shows only if the service reports that it is playing.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				// Another list is playing, or there is no service: the bar is disabled and reset,
				// the play button shows, the title reads no_track, blinking stops and the rows are
				// redrawn.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTitleBlink();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The manager receives the playlist through the static setLoadedPlaylist before the SAVE
	 * intent starts, and it writes the list to the file loadPlaylist reads.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.action.SAVE", null, this, Audio616127_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio616127_playlist.json");
		Audio616127_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * The time view is made visible, because blinking may have stopped on an INVISIBLE phase.
	 */
	private void stopTitleBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored. Otherwise the click plays
	 * the row and logs an Audio Play event.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio616127");
	}
	
	/**
	 * The group id names the action and the item id carries the row position, which
	 * onContextItemSelected reads back. Group 6 opens track info, 1 sets a ringtone (only on a
	 * device with telephony), 2 a notification sound, 3 an alarm, and 4 shares. An invalid
	 * position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.canSetRingtone && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.canSetNotification) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.canSetAlarm) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.canShare) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio616127_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio616127.parentChecker.canReach(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If the grant was given and a
	 * pending pair exists, the second step, the storage permission check, continues; if the grant
	 * was refused, the pair is cleared. Every result still reaches the base class.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
					this.setTrackAsSoundWithPermission(this.pendingPermissionCode, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingPermissionCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// Play sends this list to the service and starts it at the list's current index,
				// or at 0 without a list. It needs a service reference and does not bind one.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio616127");
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// Previous and next drive the service when it plays this list. Otherwise they only
				// move the local cursor and redraw the rows, so the highlighted row changes
				// without playback starting.
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast at each step.
				switch (this.getRepeatMode()) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Reads the action from the group id and the row from the item id that onCreateItemContextMenu
	 * set. An item id of -1 and any unknown group go to the base class. Every known group returns
	 * true, even when its checks stop it.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			default: {
				return super.onContextItemSelected(menuItem);
			}
			// Sound groups 1 to 3 take the permission steps in order: write settings first, when
			// needed, then external storage, then setTrackAsSound.
			case 1: {
				if (this.canSetRingtone) {
					if (this.canWriteSettings()) {
						this.setTrackAsSoundWithPermission(1, itemId);
					}
					else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;
			}
			case 2: {
				if (this.canSetNotification) {
					if (this.canWriteSettings()) {
						this.setTrackAsSoundWithPermission(2, itemId);
					}
					else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;
			}
			case 3: {
				if (this.canSetAlarm) {
					if (this.canWriteSettings()) {
						this.setTrackAsSoundWithPermission(3, itemId);
					}
					else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;
			}
			// Share sends plain text built by buildNowPlayingText, falling back to a line that
			// names the app when that text is empty.
			case 4: {
				if (this.canShare) {
					Intent intent = null;
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							final String nowPlayingText = this.buildNowPlayingText(item);
							String shareText;
							if (nowPlayingText.length() == 0) {
								shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
							}
							else {
								shareText = nowPlayingText;
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				return true;
			}
			// Track info: storing pendingItem before showDialog(3) lets onPrepareDialog, when it
			// prepares the spinner, start the metadata fetch.
			case 6: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.pendingItem = item;
						this.showDialog(3);
					}
				}
				return true;
			}
			// Download then play, only for cacheable items that are not live streams. A play
			// PendingIntent carries the track index, the playlist id, the manager's action prefix,
			// the title, and a nested PendingIntent that reloads the playlist file. It is handed
			// to the cache service with autoplay set. Each PendingIntent gets its own request code
			// from IdGenerator, so the two do not replace each other.
			case 11: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						final Playlist playlist = this.playlist;
						final String title = item.title;
						final Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_MANAGER_PREFIX", Audio616127_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TITLE", title);
						}
						final Intent loadIntent = Audio616127_PlaylistManager.createLoadIntent(this, "Audio616127_playlist.json");
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With a connected cache service the download starts directly. Otherwise a
						// DOWNLOAD intent carries the uri, the autoplay flag and the play
						// PendingIntent.
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(item.uri, false, true, service);
						}
						else {
							final Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT", service);
							this.startService(downloadIntent);
						}
						getAnalyticsEvent();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio616127");
						return true;
					}
				}
				return true;
			}
			// Download only, again for cacheable items that are not live streams, either directly
			// or through a DOWNLOAD intent with autoplay false.
			case 12: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(item.uri);
							return true;
						}
						final Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			// Cancelling needs the connected cache service; there is no intent path for it.
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			}
			// Groups 14 and 15 both play the row.
			case 14:
			case 15: {
				this.playTrack(itemId);
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio616127");
				return true;
			}
			// Pause and stop act only when the row is the current track of the list the service is
			// playing.
			case 16: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			// Restart: for the current track of this list, playback seeks to 0 and the stored
			// progress is reset. For any other row only the stored progress is reset, which needs
			// the cache service. The rows are redrawn only after a change.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the cached file, either directly or through a DELETE intent.
			case 19: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item.uri);
							return true;
						}
						final Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", item.uri);
						this.startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
		}
	}
	
	/**
	 * Sets up the views before reading any state: the control bar is inflated from its stub, its
	 * buttons send clicks to onClick, and the list gets a linear layout. The saved instance state
	 * then restores the info dialog texts, the title and the refresh flags. The launching intent
	 * gives the auto-play track, and the playlist is either requested from the manager or built
	 * from resources. Binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio616127_activity_title);
		// setInflatedId(View.NO_ID) lets the inflated layout keep its own id.
		final ViewStub viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		(this.recyclerView = this.findViewById(R.id.recycler)).setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = AppInfo.getAppNameResId(this);
		}
		// True when the info dialog was open or its fetch was in progress. In that case the
		// playlist is loaded with a max age of 0 instead of 86400000.
		boolean restoringTrackInfo = false;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadUri = bundle.getString("LastBad7Html");
			this.pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a first launch from the launcher sets autoPlayFirst. A recreation after
		// rotation, which has a bundle, or a launch from the notification does not.
		this.autoPlayFirst = (bundle == null && !fromNotification);
		// When the manager is idle, an expandable list is loaded from the saved file and arrives
		// later through PlaylistManagerReceiver. A plain list is built from the resource arrays at
		// once and shown.
		if (!Audio616127_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio616127_track_types, R.array.Audio616127_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio616127/playlist_449172_57219_616127";
				final Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio616127_track_files, R.array.Audio616127_track_titles, R.array.Audio616127_track_descriptions, R.array.Audio616127_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		}
		else {
			// The manager is busy. On a fresh start the flags are recomputed, and a running
			// expansion shows the refresh progress; the result arrives through the receiver.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio616127_track_types, R.array.Audio616127_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio616127_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// Applies the theme colors before any toolbar swatch arrives.
		this.applyToolbarColor(-1);
	}
	
	// Dialog 2 shows the track info, dialog 3 is the progress spinner while it is fetched.
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 2: {
				// The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Closing the dialog either way clears the flag, so the dialog is not
						// restored after recreation.
						Audio616127.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio616127.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancelling the spinner cancels the fetch and forgets the pending item.
						// removeDialog(3) makes the next showDialog(3) build a fresh spinner.
						if (Audio616127.this.metadataTask != null) {
							Audio616127.this.metadataTask.cancel(true);
							Audio616127.this.metadataTask = null;
							Audio616127.this.pendingItem = null;
							Audio616127.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
	}
	
	/**
	 * When showShareItem is set, the share item is pinned to the toolbar; otherwise it is
	 * removed. The refresh item exists only while
	 * needRefresh is set, and a progress request made before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareItem) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showRefreshItem();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Stops a running metadata fetch and drops the references to the pending item and the service.
	 */
	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Items that leave handled false are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			// This item always shows the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the playlist is rebuilt.
				this.savePosition();
				this.expandPlaylist();
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio616127");
				handled = true;
				break;
			}
			// The repeat items need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			// With a prepared service, the text is the service's now-playing text (unless it is
			// empty or no_track), followed by the current item's uri when that item is shareable.
			// Otherwise the local current item is used through buildNowPlayingText. An empty
			// result falls back to a line that names the app.
			case R.id.share: {
				String text = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items change the mode but report false, so the base class sees them too.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * Saves the list position and player state every time the screen leaves the foreground. It
	 * also resets retainingInstance, which onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePosition();
		this.retainingInstance = false;
	}
	
	/**
	 * Runs on each showDialog. For dialog 2 it fills the rows, and hides the heading, divider and
	 * text of every empty field. For dialog 3 it starts the fetch for pendingItem,
	 * choosing the task by where the track comes from.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			default: {
				break;
			}
			case 2: {
				// There is nothing to fill when the dialog is not meant to show or its view was
				// never inflated.
				if (!this.showingTrackInfo || this.trackInfoView == null) {
					break;
				}
				final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to track_has_no_title.
					titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				// Each field row has a heading, a divider line and a text. All three show when the
				// value is non-empty and are GONE otherwise, and the album, year, stream and
				// description rows follow the same rule.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted to the scroll view so it runs after this
							// preparation returns. Example: a dialog scrolled to 320 pixels when
							// the screen rotates saves 320 in onSaveInstanceState and returns to
							// 320 here. showTrackInfo sets 0 for a new item.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio616127.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				final AudioItem item = this.pendingItem;
				if (item != null && (this.playlist != null || !item.isAsset())) {
					// Live streams are queried with AudioTools unless the uri equals lastBadUri;
					// in that case the dialog opens with empty metadata. Assets are opened as
					// "folder/uri", or as the bare uri when the playlist has no folder. All other
					// items go to CacheMetadataTask.
					if (item.type.isLiveStream()) {
						if (this.differsFromLastBadUri(item.uri)) {
							this.pendingItem = item;
							final AudioTools streamTask = new AudioTools(new Audio616127TrackInfoListener(this, item));
							// The task is stored so that the spinner's cancel listener and
							// onDestroy can cancel it.
							this.metadataTask = streamTask;
							streamTask.execute(new String[] { item.uri });
							return;
						}
						this.showTrackInfo(item, StreamMetadata.empty());
						return;
					}
					this.pendingItem = item;
					// Assets and plain files share one callback, built for this item.
					final DialogCallback trackInfoTaskListener = new Audio616127TrackInfoCallback(this, item);
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(trackInfoTaskListener);
						this.metadataTask = assetTask;
						try {
							final String uri = item.uri;
							final String folder = this.playlist.folder;
							// Example: folder sounds with uri a.mp3 opens sounds/a.mp3.
							final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
							return;
						}
						catch (IOException e) {
							// Opening the asset failed. The state is cleared, and the spinner is
							// replaced by the info dialog with the item's title and description,
							// posted so that it runs after onPrepareDialog returns.
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio616127TrackInfoRunnable(this, item));
							}
							return;
						}
					}
					final CacheMetadataTask fileTask = new CacheMetadataTask(trackInfoTaskListener);
					this.metadataTask = fileTask;
					fileTask.execute(new String[] { item.uri });
					return;
				}
				// There is no item to fetch, or an asset with no playlist yet (a recreated activity
				// whose playlist is still loading), so the spinner is removed and an error toast is
				// shown.
				if (this.handler != null) {
					this.handler.post(new Audio616127ToastRunnable(this));
				}
				break;
			}
		}
	}
	
	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are the permission codes from setTrackAsSoundWithPermission and map to
	 * sound types 1, 2 and 4. An empty grantResults, which an interrupted
	 * request produces, counts as refused. The pending state is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	/**
	 * Acts only for an expandable list, and the manager's status decides the step. EXPANDED
	 * expands from resources again, and SAVED reloads the file with a 24 hour max age. Other
	 * statuses do nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus status = Audio616127_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves what onCreate restores. pendingItem is written only when it is set, so a later restore
	 * sees it as a fetch in progress. The scroll offset is read from the dialog only while the
	 * dialog is showing; otherwise no TrackInfoScrollY is stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadUri);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	/**
	 * Reads the player type, binds AudioService unless it is already bound or binding, and
	 * registers three local receivers: one for playback broadcasts, one for ringtone results and
	 * one for playlist manager results. Each receiver is registered only while its field is null,
	 * and onStop clears the fields, so every start registers each receiver once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			// Set before binding, so a second onStart does not bind again before
			// onServiceConnected.
			this.serviceBinding = true;
			final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		// Redraws with whatever service reference is held. onServiceConnected redraws again when
		// the binding completes.
		this.refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding, and releases the
	 * binding with the same connection object. It stops blinking, unregisters all three receivers,
	 * and drops the cached title view and seek bar so onStart finds fresh ones. The refresh
	 * progress is hidden and any pending request dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio616127_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinds even when only binding was requested, and clears both flags so the next onStart
		// binds again.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		this.stopTitleBlink();
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}
	
	/**
	 * A toolbarColor of -1 leaves the control bar background alone. The accent, which may also be
	 * -1, goes to applyToolbarColor, where -1 means the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColor(accentColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Mirrors playback broadcasts from the service in the control bar. Every broadcast is dropped
	 * unless the service plays this screen's list, so playback of another list does not change
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio616127.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.STATE");
				// The STATE extra holds a PlayerState name.
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing: the title comes from the service, the pause button shows, and the
					// seek bar and time restart at zero.
					case Preparing: {
						if (Audio616127.this.audioService != null) {
							Audio616127.this.setTrackTitle(Audio616127.this.audioService.getNowPlayingText());
						}
						Audio616127.this.updatePlayPauseButtons(true);
						Audio616127.this.stopTitleBlink();
						if (Audio616127.this.seekBar != null) {
							Audio616127.this.seekBar.setProgress(0);
						}
						Audio616127.this.setCurrentTimeText("0:00");
						break;
					}
					// Stopped: the bar is looked up again if needed and reset. A real title is
					// blanked, while no_track stays.
					case Stopped: {
						if (Audio616127.this.seekBar == null) {
							Audio616127.this.seekBar = Audio616127.this.findViewById(R.id.seekbar);
						}
						if (Audio616127.this.seekBar != null) {
							Audio616127.this.seekBar.setProgress(0);
						}
						Audio616127.this.setCurrentTimeText("0:00");
						Audio616127.this.updatePlayPauseButtons(false);
						Audio616127.this.stopTitleBlink();
						if (Audio616127.this.statusText != null && !Audio616127.this.statusText.equals(Audio616127.this.getString(R.string.no_track))) {
							Audio616127.this.setTrackTitle("");
						}
						break;
					}
					// Playing: refreshPlaybackUi sets the duration and position and schedules
					// progressUpdater.
					case Playing: {
						Audio616127.this.refreshPlaybackUi();
						Audio616127.this.updatePlayPauseButtons(true);
						Audio616127.this.stopTitleBlink();
						break;
					}
					// Paused: the play button shows and the elapsed time starts blinking.
					case Paused: {
						Audio616127.this.updatePlayPauseButtons(false);
						if (Audio616127.this.blinkTimer != null) {
							Audio616127.this.blinkTimer.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// The rows are redrawn after every state change, so the list reflects the new
				// state.
				final RecyclerView.Adapter adapter = Audio616127.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio616127.this.seekBar != null) {
					// The new position defaults to 0 when the extra is missing.
					final int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.extra.SEEK_POSITION", 0);
					Audio616127.this.seekBar.setProgress(position);
					Audio616127.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and a real title is shown, matching the Stopped branch.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio616127.this.audioService != null && Audio616127.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio616127.this.statusText != null && !Audio616127.this.statusText.equals(Audio616127.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				else {
					nowPlaying = Audio616127.this.getString(R.string.no_track);
				}
				Audio616127.this.setTrackTitle(nowPlaying);
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED".equals(action)) {}
			else {
				// An error message replaces the title; without a message the title stays.
				if ("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio616127.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Runs off the main thread and reconciles the cache service's records with the files on disk
	 * and with playback. A cached flag is cleared when Wi-Fi is not connected or the file is gone.
	 * A DOWNLOADED item is flagged cached if its file exists, otherwise it is reset to NONE.
	 * Queued downloads restart only when connected. Any change sets the result, so that
	 * onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services the task reads. doInBackground dereferences it, so
		 * it must be set before execute.
		 */
		Audio616127 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			// There is nothing to check without a list or a cache service. False means no redraw.
			if (this.activity.playlist == null || this.activity.audioCacheService == null) {
				return false;
			}
			final boolean wifiAvailable = NetworkState.isWifiAvailable();
			final boolean connected = NetworkState.isConnected();
			if (this.activity.audioService != null) {
				// When the service plays another list, the current item is AudioItem.empty(), and
				// each item is compared against that.
				final boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
				AudioItem currentItem;
				if (playingThis) {
					currentItem = this.activity.audioService.getCurrentItem();
				}
				else {
					currentItem = AudioItem.empty();
				}
				final int count = this.activity.playlist.size();
				// The loop stops early once the task is cancelled.
				for (int i = 0; i < count && !this.isCancelled(); ++i) {
					final AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						final String uri = item.uri;
						final boolean isCurrent = item.isSameAs(currentItem);
						if (this.activity.audioCacheService.containsKey(uri)) {
							final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								// Example: a cached item whose file was deleted, or any cached
								// item while Wi-Fi is unavailable, loses its cached flag.
								if (!wifiAvailable || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
									this.activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
									this.activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// Besides needing a connection, the restart is limited to cacheable
							// items that are not live streams.
							if (connected && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									this.activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark left on an item that is no longer
								// the service's current track becomes STOPPED.
								if (!playingThis || !isCurrent) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's state follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other service state is skipped
						// without counting a change.
						if (playingThis && isCurrent) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
							}
							else {
								if (!this.activity.audioService.isPaused()) {
									continue;
								}
								this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
			}
			else {
				// Without a service, only the cached flags and DOWNLOADED states are reconciled.
				// Valid cached items and other states are skipped without counting a change.
				final int count = this.activity.playlist.size();
				for (int i = 0; i < count && !this.isCancelled(); ++i) {
					final AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						final String uri = item.uri;
						if (this.activity.audioCacheService.containsKey(uri)) {
							final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								if (wifiAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
									continue;
								}
								this.activity.audioCacheService.setItemFlag(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (wifiAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
									this.activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Object result) {
			// The list is redrawn on the UI thread only when the task was not cancelled and
			// something changed.
			final Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both replace the local playlist with the one the manager built, but keep
	 * the repeat and shuffle modes stored in preferences. updateService is computed before the
	 * swap, so it is judged against the old list. If the service's list matches the new one, only
	 * the player state is copied. If it isSameAs the new one but does not match, the service's
	 * current index is kept when the new list holds the playing track at that index; otherwise the
	 * track is looked up in the new list by item, then by uri, and set as current. A different list
	 * makes the code break out and leaves the service untouched.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService holds when the service has no list, or its list isSameAs the list
				// about to be replaced.
				final boolean updateService = Audio616127.this.audioService != null && (Audio616127.this.audioService.getPlaylist() == null || Audio616127.this.audioService.getPlaylist().isSameAs(Audio616127.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio616127.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio616127.this.getShuffleMode();
				final Playlist loadedPlaylist = Audio616127_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list replaces the local one and takes the modes stored in
					// preferences.
					Audio616127.this.playlist = loadedPlaylist;
					Audio616127.this.playlist.repeatMode = repeatMode;
					Audio616127.this.playlist.shuffleMode = shuffleMode;
					syncPlaylist: {
						if (Audio616127.this.audioService != null && Audio616127.this.playlist != null) {
							final Playlist servicePlaylist = Audio616127.this.audioService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.trace();
								if (!servicePlaylist.matches(Audio616127.this.playlist)) {
									if (!servicePlaylist.isSameAs(Audio616127.this.playlist)) {
										break syncPlaylist;
									}
									// Example: the service is on index 4 and item 4 of the new
									// list is the service's current item, so 4 is kept. If not,
									// the item is searched with indexOf and then by uri, and an
									// index that stays invalid leaves the cursor unchanged.
									int index = servicePlaylist.getCurrentIndex();
									if (index == -1 || !AudioItem.areSame(Audio616127.this.playlist.getItem(index), Audio616127.this.audioService.getCurrentItem())) {
										final AudioItem currentItem = Audio616127.this.audioService.getCurrentItem();
										if (currentItem != null) {
											index = Audio616127.this.playlist.indexOf(currentItem);
											if (index == -1) {
												index = Audio616127.this.playlist.indexOfUri(currentItem.uri);
											}
										}
										else {
											index = -1;
										}
									}
									if (Audio616127.this.playlist.isValidIndex(index)) {
										Audio616127.this.playlist.setCurrentIndex(index);
									}
								}
								// The new list takes over the service's player state, and the
								// service is then given the new list.
								Audio616127.this.playlist.playerState = Audio616127.this.audioService.getState();
							}
							Audio616127.this.audioService.setPlaylist(Audio616127.this.playlist);
							Audio616127.this.audioService.startIndex = 0;
						}
					}
					// Redraws the rows and indicators. refreshList also handles any pending
					// auto-play flags here.
					Audio616127.this.refreshList();
					Audio616127.this.updateShuffleIndicator(Audio616127.this.getShuffleMode());
					Audio616127.this.updateRepeatIndicator(Audio616127.this.getRepeatMode());
					// LOADED saves the list again. The EXPANDED branch does not, because its
					// request asked the manager to save after expanding.
					Audio616127.this.savePlaylist();
					if (updateService) {
						Audio616127.this.audioService.setPlaylist(Audio616127.this.playlist);
						Audio616127.this.audioService.startIndex = 0;
					}
					Audio616127.this.refreshPlaybackUi();
					// A service already paused on this list makes the elapsed time blink at once.
					if (Audio616127.this.audioService != null && Audio616127.this.isPlayingThisPlaylist() && Audio616127.this.audioService.getState() == AudioService.PlayerState.Paused && Audio616127.this.blinkTimer != null) {
						Audio616127.this.blinkTimer.start();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				Audio616127.this.expandPlaylist();
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateService = Audio616127.this.audioService != null && (Audio616127.this.audioService.getPlaylist() == null || Audio616127.this.audioService.getPlaylist().isSameAs(Audio616127.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio616127.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio616127.this.getShuffleMode();
				final Playlist loadedPlaylist = Audio616127_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					Audio616127.this.playlist = loadedPlaylist;
					Audio616127.this.playlist.repeatMode = repeatMode;
					Audio616127.this.playlist.shuffleMode = shuffleMode;
					syncPlaylist: {
						if (Audio616127.this.audioService != null && Audio616127.this.playlist != null) {
							final Playlist servicePlaylist = Audio616127.this.audioService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.trace();
								if (!servicePlaylist.matches(Audio616127.this.playlist)) {
									if (!servicePlaylist.isSameAs(Audio616127.this.playlist)) {
										break syncPlaylist;
									}
									int index = servicePlaylist.getCurrentIndex();
									if (index == -1 || !AudioItem.areSame(Audio616127.this.playlist.getItem(index), Audio616127.this.audioService.getCurrentItem())) {
										final AudioItem currentItem = Audio616127.this.audioService.getCurrentItem();
										if (currentItem != null) {
											index = Audio616127.this.playlist.indexOf(currentItem);
											if (index == -1) {
												index = Audio616127.this.playlist.indexOfUri(currentItem.uri);
											}
										}
										else {
											index = -1;
										}
									}
									if (Audio616127.this.playlist.isValidIndex(index)) {
										Audio616127.this.playlist.setCurrentIndex(index);
									}
								}
								Audio616127.this.playlist.playerState = Audio616127.this.audioService.getState();
							}
							Audio616127.this.audioService.setPlaylist(Audio616127.this.playlist);
							Audio616127.this.audioService.startIndex = 0;
						}
					}
					// Same steps as LOADED, except that the list is not saved and the playback
					// controls are not redrawn.
					Audio616127.this.refreshList();
					Audio616127.this.updateShuffleIndicator(Audio616127.this.getShuffleMode());
					Audio616127.this.updateRepeatIndicator(Audio616127.this.getRepeatMode());
					if (updateService) {
						Audio616127.this.audioService.setPlaylist(Audio616127.this.playlist);
						Audio616127.this.audioService.startIndex = 0;
					}
				}
				// The refresh progress ends whether or not a list came back.
				Audio616127.this.hideRefreshItem();
			}
			else if (!"com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.E.L.I.lab.dev3939.andapps023.Audio616127.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS");
					if (status != null) {
						switch (PlaylistStatus.valueOf(status)) {
							case ERROR_SAVING:
							case ERROR_LOADING: {
								break;
							}
							case ERROR_EXPANDING: {
								Audio616127.this.hideRefreshItem();
								break;
							}
							default: {
								break;
							}
						}
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else {
				if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR".equals(action)) {}
			}
		}
	}
}
