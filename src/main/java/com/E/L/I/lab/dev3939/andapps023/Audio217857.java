/*
 * Runs a playlist screen for audio tracks. It lists the tracks in a RecyclerView, drives an
 * AudioService through intents for play, pause, stop, previous, next and seek, and mirrors the
 * service's state in a control bar with a seek bar, time labels and shuffle and repeat toggles.
 * The playlist comes either straight from resource arrays or from Audio217857_PlaylistManager,
 * which loads, expands and saves it as JSON and answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers,
 * onServiceConnected reconciles the activity's playlist with the one the service holds, and onStop
 * saves the playlist, unbinds and unregisters. Shuffle and repeat modes persist in shared
 * preferences, and each track's context menu offers a track info dialog, sharing, caching and
 * setting the track as a ringtone, notification or alarm sound behind permission prompts.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.E.L.I.lab.dev3939.andapps023.AudioService.PlayerState;
import com.E.L.I.lab.dev3939.andapps023.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps023.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio217857 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;	//	Represents first (progress) field
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched for the progress dialog (id 3). It is saved under
	 * GettingTrackInfo so the fetch starts again after recreation, and it is cleared when the info
	 * is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream uri that isDifferentUri compares against. A live stream whose uri equals it gets its
	 * info dialog with empty metadata instead of a new fetch. Saved under LastBad7Html.
	 */
	volatile String lastBadUri;
	/**
	 * Whether the track arrays describe a playlist that the playlist manager loads and expands.
	 * Only then does onStop save the list and onRestart reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that was not opened from a notification. Whichever of
	 * refreshList and onServiceConnected first finds both playlist and service ready plays track 0
	 * if the service is idle, then clears it.
	 */
	private boolean startPlayback;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh indicator was requested before onCreateOptionsMenu stored
	 * refreshMenuItem; onCreateOptionsMenu then shows it. Saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for an expandable playlist.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog (id 2) is open. The dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdHandle cacheClient;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate reads the app name's string id from AppInfo.
	 */
	int appNameResId = -1;
	/**
	 * Context-menu group carried through the write-settings and storage permission prompts: 1
	 * ringtone, 2 notification, 3 alarm. -1 means no request is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index for the pending request, passed to setTrackAsSound once permission is granted;
	 * -1 when none.
	 */
	private int permissionSoundType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for enabled controls; applyThemeColors replaces this default with the toolbar text
	 * colour.
	 */
	private int activeTint = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat while off; applyThemeColors derives it from activeTint through
	 * the toolbar theme.
	 */
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceStarted marks that a bind was requested and serviceBound that onServiceConnected has
	 * run. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareIconShown = false;
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to post dialog changes out of callbacks and out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. refreshList or
	 * onServiceConnected consumes it once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds the service in serviceReference, which is read through get(). audioService
			// stays null if that reference is already empty, so every later use checks for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshControls();

			// A paused player on this list makes the time label blink from the moment the activity
			// attaches.
			if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
					(audioService.getState() == PlayerState.Paused)) {
				startBlinking();
			}

			// Reconciles the two lists. When the service already holds the same non-empty list,
			// the activity adopts the service's instance so the current index and player state are
			// shared. When the service's list is missing or empty, it is given the activity's
			// list. A different non-empty service list is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist playingList = audioService.getPlaylist();
				if ((playingList != null) && (playingList.size() != 0)) {
					if (playlist.isSameAs(playingList)) {
						playlist = playingList;
						// startIndex is reset and auto resume turned off, so attaching does not
						// move or restart playback.
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						// The adapter is pointed at the adopted instance so the rows and the
						// controls read one list.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playingList);
						}
					}
				} else {
					//	The service's list is empty, give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// An explicit AutoPlayTrack from the launching intent wins over the plain
				// start-of-list request. As in refreshList, either plays only if the service is
				// stopped, or paused on a different list, so a track the service is already
				// playing is left alone. Both flags are cleared even when nothing is played, so a
				// later reconnect does not start playback again.
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !isSameList);
				if (autoPlayTrack >= 0) {
					if (startPlaying) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayback = false;
				} else if (startPlayback) {
					if (startPlaying) {
						playTrackAt(0);
					}
					startPlayback = false;
				}
			}
			// The icons are drawn from the stored preferences, not from the service.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The current cache file is set before this activity's own cache file is merged into
			// it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio217857_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. startBlinking runs it
	 * while the player is paused on this list, and stopBlinking leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			//	Blink the current time display
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Re-posts itself on the seek bar every second only while the service reports playing, so the
	 * loop ends by itself on pause or stop. refreshControls starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position, and the time text then
					// shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. The title comes first, then artist, album and year in parentheses,
	 * separated by commas, for those that are non-empty, then the uri for shareable items; with no
	 * title only the uri is used. For title Song, artist Band and year 1999 the text is "Song
	 * (Band, 1999)" before it goes into the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String message = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				String trackText = title;
				if (hasArtist || hasAlbum || hasYear) {
					trackText += " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText += ", " + album;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}
				if (item.isShareable()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
				message = trackText;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Runs a sound-type request once write-settings is allowed. The pending request is stored
	 * first so that the dialogs' listeners and the permission result can find it. Without storage
	 * permission it shows a rationale dialog or asks directly, and the answer comes back to
	 * onRequestPermissionsResult under the same request code. With permission it applies code 1, 2
	 * or 3 at once.
	 */
	private void requestSoundType(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		permissionSoundType = index;
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio217857.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionSoundType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionSoundType = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// The codes match the context menu groups: 1 ringtone, 2 notification, 3 alarm.
		switch (requestCode) {
			case 1:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Reached only on the granted path, so the request is finished here.
		permissionRequestCode = -1;
		permissionSoundType = -1;
	}

	/**
	 * Asks the service to load the playlist.
	 *
	 * @param maxAgeMilliseconds the acceptable age in milliseconds or {@code 0} for forced refresh.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles. savePlaylist and expandPlaylist use the same file name.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.action.LOAD", null,
				this, Audio217857_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio217857_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the fields onPrepareDialog reads for dialog 2. With stream metadata, the title gets
	 * the current song after a blank line, and the shoutcast section lists status, listeners,
	 * peak, maximum and bitrate, one per line. Artist, album and year are always blanked here. The
	 * empty check compares against StreamMetadata.empty() by reference.
	 */
	private void setTrackInfoFromMetadata(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A status of 0 is shown as offline and any other value as online.
			shoutcast = getString(metadata.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += lineSeparator +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners);
			shoutcast += lineSeparator +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			shoutcast += lineSeparator +
					getString(R.string.metadata_max_listeners, metadata.maxListeners);
			shoutcast += lineSeparator +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Drops the task and pending item at once, then posts the dialog swap to the handler so it
	 * runs on the main thread after the current callback. Removing dialog 3 closes the progress
	 * dialog before dialog 2 opens with its scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfoFromMetadata(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentUri(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps whatever drawable is set; the other modes reset the
	 * drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(ShuffleMode playlistMode)
	{
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list. hasSameOrder skips a
	 * second shuffle when the service list already has the order just made. The mode is stored
	 * under PLAYLIST_MODE, which getShuffleMode reads. A non-empty message is toasted, and the
	 * options-menu callers pass null.
	 */
	private void setShuffleMode(ShuffleMode playlistMode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				//	Don't shuffle the same list a second time
				boolean shouldShuffle = ((playlist == null) ||
						(!servicePlaylist.hasSameOrder(playlist)));
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted active; OFF and
	 * any other value are tinted inactive.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the icon and stores the mode under
	 * REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode itemRepeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(itemRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = itemRepeatMode;
		}
		updateRepeatIcon(itemRepeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", itemRepeatMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Both buttons share one click listener, so callers switch on which; a dismissal goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing this
	 * activity's list, so playback of another list leaves play visible. Both buttons are looked up
	 * lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False with no cache service or an empty name; otherwise checks that a file exists at the
	 * path the cache service gives.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(audioCacheService.getPath(fileName)).exists();
	}

	private boolean isDifferentUri(String uri)
	{
		// This is true only for a non-null value that differs from lastBadUri.
		return ((uri != null) && (!uri.equals(lastBadUri)));
	}

	/**
	 * On OK, opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then re-checks canWriteSettings and continues with requestSoundType. Cancel
	 * or dismissal clears the pending request.
	 */
	private void requestWriteSettings(int requestType, final int index)
	{
		permissionRequestCode = requestType;
		permissionSoundType = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps023"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionSoundType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionSoundType = -1;
					}
				});
	}

	/**
	 * Hands the new playlist to the service, keeping the service's current track if it is the same list.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if ((audioService != null) && (newList != null)) {
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null) {
				Playlist.trace();
				// When the service list matches the old activity list, newList is handed over
				// without recomputing its index. Otherwise a service list that is neither list is
				// left untouched, and for the same list the playing track is located in newList.
				// For example, if the service plays item X at index 3 and newList holds X at 5,
				// getItem(3) differs, indexOf finds 5 and newList's current index becomes 5.
				if (!playingList.matches(playlist)) {
					if (!playingList.isSameAs(newList)) {
						return;
					}
					int trackIndex = playingList.getCurrentIndex();
					// The service list's own index is trusted only if, in newList, it points at the item
					// the service is playing. Otherwise the item is looked up in newList, first as
					// an item and then by its uri. Both lookups can fail, which leaves -1, and -1
					// is not applied.
					if ((trackIndex == -1) || (!AudioItem.areSame(newList.getItem(trackIndex),
							audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newList.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's player state whenever the service already had a
				// list.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;	//	Reset the seek accumulator but do not change the seek position
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * A primaryTextColor of -1 means none was supplied, and the toolbar theme's text colour is
	 * used if the theme attribute resolves. The inactive tint starts equal to the active one and
	 * is dimmed through the toolbar theme when it exists. Play, pause, prev, next and the time and
	 * title labels get the active tint; shuffle and repeat start inactive until updateModeIcons
	 * runs.
	 */
	private void applyThemeColors(int primaryTextColor)
	{
		if (primaryTextColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				activeTint = primaryTextColor;
			}
		} else {
			activeTint = primaryTextColor;
		}
		inactiveTint = activeTint;
		//	Grab the toolbar_theme attribute
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeTint);
		}
		//	Update the different controls
		ImageView control;
		control = findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		control = findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textControl;
		textControl = findViewById(R.id.track_title);
		if (textControl != null) {
			textControl.setTextColor(activeTint);
		}
		textControl = findViewById(R.id.time_current);
		if (textControl != null) {
			textControl.setTextColor(activeTint);
		}
		control = findViewById(R.id.prev);
		if (control != null) {
			control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		control = findViewById(R.id.next);
		if (control != null) {
			control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		control = findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		control = findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textControl = findViewById(R.id.time_total);
		if (textControl != null) {
			textControl.setTextColor(activeTint);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream, and that a phone radio exists for ringtones;
	 * each failure shows a long toast. On success, SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type, and it reports back through the broadcasts
	 * SetRingtoneReceiver listens for.
	 */
	private void setTrackAsSound(int index, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String toastText = getString(R.string.
								unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
						toast.show();
					} else if ((!isPhoneAvailable()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		//	If we can't find it, and it doesn't already exist, ignore the request
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks idx as current, reads the item through the adapter, hands the service this list and
	 * sends the play action with the index. If the service is not bound yet, it binds and returns,
	 * and onServiceConnected refreshes the controls; otherwise they are refreshed here. Nothing
	 * happens if the adapter has no item at idx or no service is attached.
	 */
	private void playTrackAt(int idx)
	{
		//	First set it as the current track in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(idx);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(idx);
		}
		if ((item != null) && (audioService != null)) {
			// The service gets this list before the play intent, so TRACK_INDEX refers to it.
			audioService.setPlaylist(playlist);
			//	Reset the seek offset and do not start the player yet
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			//	Add the track index to it
			intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", idx);
			startService(intent);
			//	Refresh the things that need refreshing
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		//	If we can't find it, and it doesn't already exist, ignore the request
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Lower-cases the literal and appends _event, giving audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * The title is also kept in statusText, which is saved with the instance state and compared
	 * against no_track to decide whether later updates may overwrite it.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Starts a full expansion. A playlist with this activity's path and current modes is passed to
	 * the manager through the static setLoadedPlaylist, together with the four track resource
	 * arrays, and the manager saves the result to the JSON file. The answer is a PLAYLIST_EXPANDED
	 * or ERROR broadcast, which hides the refresh indicator shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio217857_PlaylistManager.class);
		//	Create a playlist to expand
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio217857/playlist_449172_57219_217857";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio217857_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio217857_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio217857_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio217857_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio217857_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio217857_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current list, then scrolls to
	 * the position savePlaybackState stored under listIndex. With a service attached, it consumes
	 * a pending AutoPlayTrack or start-of-list request and plays only when the service is stopped,
	 * or paused on another list. Without a list or a service, both requests stay pending for
	 * onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio217857));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startPlayback) {
					return;
				}
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrackAt(0);
				}
			}
			startPlayback = false;
		}
	}

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position and
	 * playback state go to the activity's own preferences instead.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, and the fallbacks run only when no preferences object is returned. A
	 * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode itemRepeatMode = null;
		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			itemRepeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (itemRepeatMode == null) {
			if (playlist != null) {
				itemRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				itemRepeatMode = audioService.getRepeatMode();
			} else {
				itemRepeatMode = RepeatMode.OFF;
			}
		}
		return itemRepeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default stored name.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position and playback state.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) {
			return;
		}
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, for example in an empty list, so the top position is
		// stored.
		if (firstVisible == -1) {
			firstVisible = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
					// Player state and current track are written only when a playlist exists; the
					// list position is written either way.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service is attached and holds a list that isSameAs this activity's list. Prev,
	 * next and the service broadcasts use it to choose between the service and the local list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Before API level M, writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * A device without a telephony service counts as having a phone; only PHONE_TYPE_NONE counts
	 * as none. The ringtone menu entry and setTrackAsSound rely on it.
	 */
	private boolean isPhoneAvailable()
	{
		boolean result = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			result = true;
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * Shows the refresh indicator, or remembers to do so once the menu item exists.
	 */
	private void showRefreshProgress()
	{
		// Expanding the action view is the indicator; before the menu exists, the request is
		// parked in progressPending.
		boolean needsProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needsProgress = false;
		}
		progressPending = needsProgress;
	}

	/**
	 * Looks up the seek bar if needed, then sets it and the time label to zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Hides the refresh indicator.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar again on every call. If the service is playing this list, the bar is
	 * enabled and filled from the prepared player's duration and position. The title is set when
	 * none or no_track is shown, and the once-a-second updater starts while playing. An unprepared
	 * player leaves the bar at zero. In every other case the controls show the stopped state, with
	 * no_track as the title.
	 */
	private void refreshControls()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null) || (statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String posText;
					if (pos != -1) {
						seekBar.setProgress(pos);
						posText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTimeText(posText);
					int total = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the player, and only while this list is playing; the time
				// label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							//	Update the current time display
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			//	Stopped state
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// The rows redraw for the stopped state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Save the playlist and playback information.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.action.SAVE", null,
				this, Audio217857_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio217857_playlist.json");
		// The list reaches the manager through a static slot before the SAVE intent, which only
		// names the file.
		Audio217857_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// When the label exists, the timer is stopped and the label left visible, so a pause blink
		// never ends with it hidden.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio217857");
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio217857_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.canReach(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If the
		// grant now holds, the stored request continues into the storage permission step;
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionSoundType != -1)) {
					requestSoundType(permissionRequestCode, permissionSoundType);
				}
			} else {
				permissionRequestCode = -1;
				permissionSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands this list to the service and starts at its current
	 * index. Prev and next go to the service only when it is playing this list; otherwise they
	 * just move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View viewClicked)
	{
		if (viewClicked != null) {
			switch (viewClicked.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						//	Add the track index to it
						intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio217857");
					}
					break;
				// Pause and stop are forwarded whichever list the service holds.
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this,
								audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
					// toast for each.
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
					RepeatMode itemRepeatMode = getRepeatMode();
					switch (itemRepeatMode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action; id -1 is not a row entry and
	 * goes to the superclass. Groups 1 to 3 first make sure write-settings is allowed, then
	 * continue into the storage permission step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6: {	//	Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1:	//	Ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSoundType(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:	//	Notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSoundType(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:	//	Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSoundType(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4: {	//	Share
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String itemDescription = describeItem(audioItem);
							if (itemDescription.length() == 0) {
								itemDescription = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Builds a PendingIntent that plays this position from this list. It carries the list
			// id, the manager prefix, the title and a second PendingIntent that reloads the
			// playlist file, and it goes to the cache service to fire after the download. Each
			// PendingIntent gets a fresh request code from IdGenerator, so an earlier one with
			// equal intents is not reused. Without a bound cache service, the same request is sent
			// as a DOWNLOAD intent.
			case 11: {	//	Add item to cache and play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentList = playlist;
						String streamTitle = audioItem.title;
						Intent playbackIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.PLAY",
								null, this, AudioService.class);
						playbackIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", position);
						playbackIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							playbackIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_ID",
									currentList.id);
						}
						playbackIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_MANAGER_PREFIX",
								Audio217857_PlaylistManager.getPrefix());
						if ((streamTitle != null) && (!streamTitle.isEmpty())) {
							playbackIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TITLE", streamTitle);
						}
						Intent loadIntent = Audio217857_PlaylistManager.loadIntent(this, "Audio217857_playlist.json");
						playbackIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								playbackIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", true);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio217857");
					}
				}
				break;
			}
			// Downloads without playing; the intent fallback sets AUTOPLAY to false.
			case 12: {	//	Download item to cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both groups play the row.
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio217857");
				break;
			case 16:	//	Pause the current item
				// Pause and stop reach the service only when the row is the current track of the
				// list the service holds.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			case 17:	//	Stop the current item
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			// Rewinding the playing row seeks to zero and clears its stored progress; for any
			// other row only the cache service's stored progress is cleared. The rows redraw when
			// either happened.
			case 18: {	//	Rewind the item
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes through the bound cache service, or by a DELETE intent when it is not bound.
			case 19: {	//	Remove item from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio217857_activity_title);

		// The control bar is inflated from its stub before any of its buttons are looked up.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the root id from its own file instead
			// of taking the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the share fallbacks use it to name the app.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean gettingTrackInfo;
		// Restores the track info dialog state and the menu flags. A saved pendingItem means a
		// fetch was running, which also counts as getting track info for the load decision below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent activityIntent = getIntent();
		boolean fromNotification = false;
		if (activityIntent != null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Playback starts by itself only on a fresh launch; a recreated activity, or one opened
		// from a notification, leaves the player as it is.
		startPlayback = (savedInstanceState == null) && (!fromNotification);

		// If the manager is not already loading, an expandable playlist is loaded with a maximum
		// age of one day (1000 * 60 * 60 * 24 = 86,400,000 ms), or forced with 0 when the track
		// info dialog was showing or pending. A plain playlist is built from the resource arrays
		// and shown at once. If a load is running, its broadcast will deliver the list, and only
		// the flags and the indicator are set up here.
		if (!Audio217857_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio217857_track_types,
					R.array.Audio217857_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 1000 * 60 * 60 * 24L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio217857/playlist_449172_57219_217857";
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio217857_track_files,
						R.array.Audio217857_track_titles,
						R.array.Audio217857_track_descriptions,
						R.array.Audio217857_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation these flags were already restored from the saved state.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio217857_track_types,
						R.array.Audio217857_track_files);
			}
			if (Audio217857_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColors use the toolbar theme's text colour until onToolbarSwatchReady
		// supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info from a layout kept in trackInfoView for onPrepareDialog to fill,
	 * and both of its closing paths clear showingTrackInfo. Dialog 3 is an indeterminate progress
	 * dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cleans up only when a fetch is running; removeDialog drops the dialog so
						// the next request builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share action is shown as an icon when shareIconShown is set and removed otherwise. The
	 * refresh item stays only for an expandable playlist; keeping a reference to it lets
	 * showRefreshProgress expand it, including a request parked in progressPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareIconShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The fetch is cancelled and the service reference dropped; the unbinding itself happens in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for handled items. Unhandled items and the shuffle entries go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio217857");
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					isHandled = false;
				}
				break;
			// Builds the share text from the service's now-playing text, plus the shareable uri,
			// when the player is prepared; otherwise from the list's current item. With nothing to
			// say, it shares listening_to with the app name.
			case R.id.share: {
				String itemDescription = "";
				if ((audioService != null) && (audioService.isPrepared())) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							(!trackTitle.equals(getString(R.string.no_track)))) {
						itemDescription = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isShareable())) {
						if (itemDescription.length() > 0) {
							itemDescription += " ";
						}
						itemDescription += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					itemDescription = describeItem(playlist.getCurrentItem());
				}
				if (itemDescription.length() == 0) {
					itemDescription = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				// Left unhandled so the superclass also sees the selection.
				isHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			default:
				isHandled = false;
				break;
		}
		if (!isHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		//	Save the current list index and playback state
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, the title falls back to track_has_no_title, and the artist, album, year,
	 * shoutcast and description sections each show heading, divider and text only when their value
	 * is non-empty. For dialog 3, this is where the fetch for pendingItem starts, chosen by the
	 * kind of item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextControl = (TextView) trackInfoView.
						findViewById(R.id.title_text);
				if (titleTextControl != null) {
					String titleText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextControl.setText(titleText);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextControl = (TextView) trackInfoView.
						findViewById(R.id.artist_text);
				boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
				if (hasArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextControl != null) {
						artistTextControl.setText(trackInfoArtist);
						artistTextControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextControl != null) {
						artistTextControl.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextControl = (TextView) trackInfoView.
						findViewById(R.id.album_text);
				boolean hasAlbum = (trackInfoAlbum != null) &&
						(trackInfoAlbum.length() > 0);
				if (hasAlbum) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextControl != null) {
						albumTextControl.setText(trackInfoAlbum);
						albumTextControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextControl != null) {
						albumTextControl.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextControl = (TextView) trackInfoView.
						findViewById(R.id.year_text);
				boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
				if (hasYear) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextControl != null) {
						yearTextControl.setText(trackInfoYear);
						yearTextControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextControl != null) {
						yearTextControl.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextControl = (TextView) trackInfoView.
						findViewById(R.id.shoutcast_text);
				boolean hasShoutcast = (trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0);
				if (hasShoutcast) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextControl != null) {
						shoutcastTextControl.setText(trackInfoShoutcast);
						shoutcastTextControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextControl != null) {
						shoutcastTextControl.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextControl = (TextView) trackInfoView.
						findViewById(R.id.description_text);
				boolean hasDescription = (trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0);
				if (hasDescription) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextControl != null) {
						descriptionTextControl.setText(trackInfoDescription);
						descriptionTextControl.setVisibility(View.VISIBLE);
						//	Restore the scroll position once the text has been laid out
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextControl != null) {
						descriptionTextControl.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			// An asset needs the playlist for its folder, so an asset item with no playlist falls
			// through to the failure message below.
			if ((item != null) && ((playlist != null) || !item.isAsset())) {
				if (item.type.isLiveStream()) {
					// A stream uri equal to lastBadUri skips the fetch and shows the dialog with
					// empty metadata. A null uri also takes this path, because isDifferentUri
					// returns false for null.
					if (isDifferentUri(item.uri)) {
						pendingItem = item;
						// The stream metadata fetch runs through AudioTools with a listener that
						// holds this activity and the item.
						AudioTools.ResultCallback listener = new Audio217857DialogListener(this, item);
						AudioTools streamTask = new AudioTools(listener);
						infoTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingItem = item;
				DialogCallback listener = new TrackInfoDialogCallback(this, item);
				// Assets are opened from the app's assets under the playlist folder: folder tracks
				// and uri a.mp3 give tracks/a.mp3. A file that cannot be opened falls back to
				// showing the item's own info.
				if (item.isAsset()) {
					AssetInfoTask loader = new AssetInfoTask(listener);
					infoTask = loader;
					try {
						String fileName = item.uri;
						String audioFolder = playlist.folder;
						if ((audioFolder != null) && (!"".equals(audioFolder))) {
							fileName = audioFolder + "/" + fileName;
						}
						loader.execute(getAssets().openFd(fileName));
					} catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						pendingItem = null;
						// The fallback is posted rather than run inline, because this code runs while
						// dialog 3 is in the middle of being shown.
						if (handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, item));
						}
					}
					return;
				}
				// Other items get their metadata from their uri through CacheMetadataTask.
				CacheMetadataTask remoteTask = new CacheMetadataTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}
			// Reached when no item is pending, for example after a restore without one, or for an
			// asset whose playlist is not loaded yet. The progress dialog is closed with a toast,
			// because there is nothing to load.
			if (handler != null) {
				handler.post(new UnableToGetTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * opens; a repeat mode other than ALL_TRACKS or ONE_TRACK checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				int itemID;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					itemID = R.id.shuffle_mode_off;
				} else {
					itemID = R.id.shuffle_mode_on;
				}
				MenuItem shuffleSubItem = submenu.findItem(itemID);
				if (shuffleSubItem != null) {
					shuffleSubItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				int itemID;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					default:
						itemID = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatSubItem = submenu.findItem(itemID);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the storage requests from requestSoundType; on a grant, the stored track
	 * index is applied with the matching type. A denial does nothing, and the pending request is
	 * cleared either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		boolean permissionGranted;
		switch (requestCode) {
			case 1:
				permissionGranted = ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED));
				if (permissionGranted) {
					setTrackAsSound(permissionSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				permissionGranted = ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED));
				if (permissionGranted) {
					setTrackAsSound(permissionSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				permissionGranted = ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED));
				if (permissionGranted) {
					setTrackAsSound(permissionSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionSoundType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist, the manager's stored status picks the reload: EXPANDED
		// re-expands, SAVED reloads with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio217857_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is saved only while the dialog shows;
	 * otherwise the key is omitted and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedState.putString("LastBad7Html", lastBadUri);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the service with the START action rather than starting it, so the connection
	 * callback delivers the service instance; the bind is skipped while one is pending or held.
	 * Each receiver is registered only if it is not already, matching the unregistering in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Without an attached service this draws the stopped state, and onServiceConnected redraws
		// the controls.
		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds, unregisters the receivers and drops the cached views, which the next use looks up
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio217857_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that is still pending (serviceStarted without serviceBound) is unbound too.
		// Unbinding also resets serviceStarted so the next onStart binds again.
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor)
	{
		// A toolbarColor of -1 leaves the control bar background unchanged; the text colour goes
		// to applyThemeColors, where -1 means use the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		//	Update the color for all the buttons
		applyThemeColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The receiver for playlist manager events.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service gets the new list afterwards
				// only if it had none or held the old one.
				boolean updateServicePlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio217857_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs first, so the new list's current index matches the
					// service before refreshList may start playback and before the list is saved.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Loaded lists are saved back right away; expanded lists are saved by the
					// manager itself, since expandPlaylist asks it to.
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
							(audioService.getState() == PlayerState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no stored list to load, so the resource arrays are expanded instead.
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateServicePlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio217857_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The indicator is hidden even when no list arrived.
				hideRefreshAction();
			} else if ("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignore it.
			} else if ("com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					if ((status == PlaylistStatus.ERROR_LOADING) ||
							(status == PlaylistStatus.ERROR_SAVING)) {
						//	Nothing to do for load or save errors
					} else if (status == PlaylistStatus.ERROR_EXPANDING) {
						hideRefreshAction();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from service broadcasts, but only while the service is playing this
	 * activity's list, which also keeps audioService non-null in every branch.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			//	Only react to broadcasts about this activity's playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.STATE");
				PlayerState playerState = PlayerState.valueOf(stateCode);
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						//	Clear the title text but don't overwrite error messages
						if ((statusText != null) && (statusText.equals(audioService.getNowPlayingText()))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The rows redraw after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.NOW_PLAYING_TEXT");
				//	Without any text, show "No track"
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					//	Ignore updates while stopped unless an error occurs
					if ((audioService != null) && (audioService.getState() == PlayerState.Stopped) &&
							(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED".equals(action)) {
				//	Not currently used
			} else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the player, on a background thread.
	 * It reads everything through activity, which must be set before execute, and returns true
	 * when any record changed, so that onPostExecute redraws the rows. The first loop also tracks
	 * the playing item when a service is attached; the second loop does the file checks only.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio217857 activity;

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			Playlist playlist = activity.playlist;
			boolean result = false;

			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean wifiAvailable = NetworkState.isWifiAvailable();
				boolean networkAvailable = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.containsKey(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								// A cached flag is cleared when Wi-Fi is unavailable or the file
								// is gone. A DOWNLOADED record is promoted to cached when both
								// hold, and otherwise reset to NONE. Each change counts toward the
								// result.
								if (!(wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are downloaded once a network connection exists.
							// PLAYING or STREAMING records that are not the service's current item
							// in this list are set to STOPPED.
							if (networkAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) &&
									(!isActivePlaylist || !isCurrentItem)) {
								//	Any item listed as playing or streaming has to reflect
								//	what the audio player is actually doing.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The current item's record then follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused, and untouched otherwise.
						if (isActivePlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					int itemCount = activity.playlist.size();
					// Without a service, only the file checks run, and play states are left as
					// they are.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.containsKey(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								if (!(wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The redraw is skipped when the task was cancelled or nothing changed.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
