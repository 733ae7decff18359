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

import java.io.File;
import java.io.IOException;

/**
 * One instance takes every kind of user input: dock clicks through onClick, row taps through
 * onItemClick and row long-presses through onCreateItemContextMenu, so all of them go through the
 * same playlist and service fields.
 */
public class Audio59237
extends AndromoActivity
implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	// Context menu groups.
	private static final int CONTEXT_RINGTONE = 1;
	/**
	 * Each context menu entry uses one of these as its group id and the row position as its item
	 * id, and onContextItemSelected switches on the group to pick the action.
	 */
	private static final int CONTEXT_NOTIFICATION = 2;
	private static final int CONTEXT_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_INFO = 6;
	/**
	 * Groups 11 to 19 choose cache and playback actions in onContextItemSelected, where PLAY and
	 * PLAY_CACHED share one branch.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_CACHED = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESTART = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * These codes also act as keys for the pending action: requestSetAsSound stores one in
	 * pendingRequestCode and uses it as the runtime permission request code, and
	 * onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone, notification and alarm
	 * sound types.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Identifies the return from the system write-settings screen, so onActivityResult knows to
	 * check the permission again and retry the stored sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Dialog ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills on
	 * each show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_TRACK_INFO = 3;

	private static boolean initialized = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether a parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in playerConnection and set to null in onDestroy; it is null until the
	 * bind completes, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection when the cache service connects; while it is null, the cache actions
	 * fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a sync never outlives the activity's started state.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track info dialog's text is kept in these fields, not only in views, so
	 * onSaveInstanceState can save it and onPrepareDialog can copy it into a freshly inflated
	 * dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the wait dialog is up and is
	 * saved as a Parcelable, so a recreated activity can reopen the wait dialog and fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; the wait dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask infoTask;
	/**
	 * Read by isNewUri: a live stream whose URI equals this skips the network query and shows
	 * empty metadata. Because it is volatile, a write from any thread is visible to the next read.
	 */
	volatile String lastBadUri;
	/**
	 * True when the resource track types allow expansion; the playlist then goes through the
	 * manager service, is saved in onStop and is reloaded or expanded again in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; it is cleared once a
	 * play has been attempted, so auto-play happens at most once.
	 */
	private boolean autoPlay;
	/**
	 * Set when the framework asks to keep a non-configuration instance and cleared in onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean refreshable;
	/**
	 * True from the moment the info dialog is shown until it is dismissed; onPrepareDialog fills
	 * the views only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects, so it never points into a service that is gone.
	 */
	private AdHandle pendingCacheItem;
	/**
	 * The cached views below are found lazily with findViewById; onStop clears trackTitleView and
	 * seekBar so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView blinkView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not looked up yet; onCreate then resolves it through AppInfo, and the share
	 * fallbacks use it to get the app name.
	 */
	int appNameResId = -1;
	/**
	 * -1 in either field means no sound request is pending. Both fields are set together and
	 * cleared together after every outcome: granted, denied, cancelled or dispatched.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the toast already showing.
	 */
	private Toast toast = null;
	/**
	 * Tints for the dock icons and text. applyThemeColors recomputes them from the toolbar theme
	 * or the swatch colour, and inactiveTint is derived from activeTint.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true only after onServiceConnected. serviceStarted becomes true as soon
	 * as bindService is called, which stops onStart from binding twice and lets onStop unbind when
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	// Context menu options.
	private boolean ringtoneEnabled = false;
	/**
	 * Each flag gates both adding its entry in onCreateItemContextMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	// Toolbar Share button.
	private boolean shareMenuEnabled = false;

	/**
	 * Toggled on each blink tick; it decides whether the next tick shows or hides the current-time
	 * view.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread and can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Read from the "AutoPlayTrack" intent extra in onCreate; -1 means no track was asked for. It
	 * takes priority over autoPlay and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when bindService completes. It stores the service, refreshes the dock, reconciles the
	 * activity's playlist with the service's, then starts any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// audioService may still be null at this point, which is why each step below checks it
			// before use.
			audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// Restart the blinking time display when the service is paused on this playlist, so
			// the paused look is the same as the one AudioServiceReceiver sets on a Paused
			// broadcast.
			if (audioService != null &&
				isPlayingThisPlaylist() == true &&
				audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			// Make sure the activity's playlist is the service's playlist.
			if (playlist != null && audioService != null)
			{
				// When the service holds a non-empty playlist that is the same as ours, the
				// activity adopts the service's instance, keeping its index and state. An empty or
				// absent service playlist is replaced by ours. A different, non-empty service
				// playlist is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist) == true)
					{
						// Playlists match, so use the service's playlist.
						playlist = servicePlaylist;
						// Every time the service is handed this playlist, its start index is reset
						// and auto-resume is turned off; the same pairing comes before the play
						// requests elsewhere in the activity.
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// Auto play the requested or the first track if needed, but only when the service is
				// stopped, or paused on another playlist, so what it plays is not restarted.
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so play starts when the service is stopped, or when it
				// is paused on some other playlist. For example, a service paused on this same
				// playlist gives false, and it is not restarted from the top.
				boolean startPlaying = audioService.isStopped() || audioService.isPaused() && isServicePlaylist == false;
				// A requested track wins over plain auto-play. Both requests are cleared whether
				// or not play started, so a later reconnect cannot trigger them again.
				if (autoPlayTrack >= 0)
				{
					if (startPlaying == true)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay == true)
				{
					if (startPlaying == true)
					{
						playTrackAt(0);
					}
					autoPlay = false;
				}
			}

			// The indicators come from the saved preferences, so they match the modes that were
			// applied to the playlist when it was built.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service binder and loads this activity's cache data into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The cache service reference comes from the binder the same way the player service's
			// does in playerConnection.
			audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
			cacheBound = true;

			// Load in-memory cache data.
			audioCacheService.setCurrentFile
			(
				"audio_cache.dat"
			);

			// The shared cache file name is given first and this activity's own data file is
			// merged second, in that order.
			audioCacheService.loadAndMerge
			(
				"Audio59237_cache.dat"
			);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// pendingCacheItem is cleared because the service it belonged to has gone away.
			cacheBound = false;
			pendingCacheItem = null;
		}
	};

	/**
	 * Each tick flips blinkState and shows or hides the current-time view, which makes the paused
	 * position flash. stopBlinking stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer
	(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (blinkView != null)
				{
					blinkView.setVisibility(blinkState == true? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		}
	);

	/**
	 * Refreshes the seek bar and current-time text, then schedules itself again one second later
	 * through the seek bar, but only while the service is playing. The loop therefore ends by
	 * itself once playback stops or the service reference is cleared.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int seekPosition = audioService.getCurrentPosition();
				// -1 means the service has no position. setProgress(-1) is clamped to the bar's
				// minimum, and the text shows 0:00.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying() == true)
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the text "Title (Artist, Album, Year)", leaving out any empty part, adds the URI
	 * after a space when the item is shareable, and formats the result into the listening_to
	 * string. An item without a title falls back to its URI. A null item, or one with no title and
	 * no URI, formats an empty string.
	 */
	private String getTrackDescription(AudioItem audioItem)
	{
		String tracksText = "";
		if (audioItem != null &&
			audioItem.title != null &&
			audioItem.title.length() > 0)
		{
			String track = audioItem.title;

			String artist = audioItem.artist;
			boolean artistPresent = artist != null && artist.length() > 0;

			String album = audioItem.album;
			boolean albumPresent = album != null && album.length() > 0;

			String year = audioItem.year;
			boolean yearPresent = year != null && year.length() > 0;

			// Worked example: title "Song", artist empty, album "Live", year "1999" takes the
			// album branch and gives "Song (Live, 1999)". With only a year it gives "Song (1999)",
			// and with none of the three the parentheses are left out.
			if (artistPresent == true || albumPresent == true || yearPresent == true)
			{
				track += " (";
				if (artistPresent == true)
				{
					track += artist;
					if (albumPresent == true)
					{
						track += ", " + album;
					}
					if (yearPresent == true)
					{
						track += ", " + year;
					}
				}
				else if (albumPresent == true)
				{
					track += album;
					if (yearPresent == true)
					{
						track += ", " + year;
					}
				}
				else if (yearPresent == true)
				{
					track += year;
				}

				track += ")";
			}

			// A space goes between the description and the URI, so a shareable item reads "Song
			// (Live) uri".
			if (audioItem.isShareable() == true)
			{
				if (track.length() > 0)
				{
					track += " ";
				}
				track += audioItem.uri;
			}

			tracksText = track;
		}
		else if (audioItem != null &&
			audioItem.uri != null &&
			audioItem.uri.length() > 0
		)
		{
			tracksText = audioItem.uri;
		}

		return getString(R.string.listening_to, tracksText);
	}

	/**
	 * Starts the storage-permission flow for setting a track as a sound. With the permission
	 * already granted, it dispatches straight to setAsSound and clears the pending fields.
	 * Otherwise the result arrives in onRequestPermissionsResult, keyed by the request code, which
	 * finishes the job with pendingTrackIndex.
	 */
	private void requestSetAsSound(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale check is true when the user has denied the permission before, so a
			// confirm dialog explains the request before it is made again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
			{
				showConfirmDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions
									(
										Audio59237.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode
									);
									break;
								}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
									// Declining clears the pending request, so a later permission
									// result or settings return cannot act on stale values.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions
				(
					this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode
				);
			}
		}
		else
		{
			// Maps each request code to its RingtoneManager type; an unknown code does nothing but
			// still clears the pending fields below.
			switch (requestCode)
			{
			case REQUEST_CODE_RINGTONE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

			case REQUEST_CODE_NOTIFICATION:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

			case REQUEST_CODE_ALARM:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

			default:
				{
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMilliseconds is passed as an extra,
	 * and onCreate passes 0 when a track info dialog was open or pending.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Load the playlist in a background service.
		Intent playlistIntent = new Intent
		(
			"com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.action.LOAD",
			null,
			this,
			Audio59237_PlaylistManager.class
		);
		playlistIntent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME",
			"Audio59237_playlist.json"
		);
		playlistIntent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds
		);
		startService(playlistIntent);
	}

	/**
	 * Can be called from any thread: the work is posted to the UI handler, which closes the wait
	 * dialog, fills the trackInfo fields and shows the info dialog. infoTask and pendingItem are
	 * cleared first, so the fetch counts as finished even before the post runs.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata)
	{
		// The dialog views may not exist yet, so keep the strings in fields; onPrepareDialog fills the views.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_WAIT_TRACK_INFO);

						// The comparison with != is by reference, so metadata counts as missing
						// only when it is the very object that empty() returns.
						if (metadata != null && metadata != StreamMetadata.empty())
						{
							String systemLineEnd = System.getProperty("line.separator");

							// Title.
							if (metadata.getSongTitle().length() > 0)
							{
								// When the stream reports a song title, it goes below the track
								// title after a blank line; otherwise the title is just the item's
								// title.
								trackInfoTitle = trackItem.title + systemLineEnd + systemLineEnd + metadata.getSongTitle();
							}
							else
							{
								// The status line reads online for any non-zero status, and the
								// following lines format listener counts and bitrate through
								// string resources.
								trackInfoTitle = trackItem.title;
							}

							// Status and listeners.
							trackInfoShoutcast = new StringBuilder()
								.append(getString(metadata.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(systemLineEnd)
								.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
								.append(systemLineEnd)
								.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
								.append(systemLineEnd)
								.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
								.append(systemLineEnd)
								.append(getString(R.string.metadata_bitrate, metadata.bitrate))
								.toString();
						}
						else
						{
							trackInfoTitle = trackItem.title;
							trackInfoShoutcast = "";
						}

						// Artist, year and album are emptied for every track shown here, so
						// onPrepareDialog hides those rows and shows only title, stream details
						// and description.
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoAlbum = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						isNewUri(trackItem.uri);
					}
				}
			);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
		// SHUFFLE keeps whatever drawable is set and only switches to the active tint; any other
		// mode resets the icon and uses the inactive tint.
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (playlistMode)
			{
			case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}

			case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

			default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
	{
		// Update playlists.
		if (playlist != null)
		{
			// Changing the mode here also reshuffles the activity's playlist at once when SHUFFLE
			// is chosen, rather than waiting for the next load.
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled only if its order differs from ours. When the
				// activity adopted the service's own instance in onServiceConnected, that instance
				// was shuffled just above, hasSameOrder is true, and it is not shuffled a second
				// time.
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Update UI.
		updateShuffleIndicator(playlistMode);

		// Save mode in preferences so that it is used the next time the playlist loads.
		SharedPreferences prefs = getAppPrefs();
		// Saved under PLAYLIST_MODE so that getShuffleMode returns it the next time a playlist is
		// built or a broadcast swaps one in; commit writes it synchronously.
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				edit.commit();
			}
		}

		// Indicate mode.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK switches to the repeat-one icon, and any value outside the three known modes
		// returns early with the inactive tint.
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			boolean tintIsActive = false;
			switch (repeatMode)
			{
			case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintIsActive = false;
					break;
				}
			case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintIsActive = true;
					break;
				}
			case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintIsActive = true;
					break;
				}
			default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(tintIsActive? activeTint : inactiveTint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
	{
		// The mode goes to the service, to the activity's playlist and to preferences, so the
		// player, the indicator and later loads all agree.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons, which callers tell apart by the button constant; a
	 * back press or touch outside goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton
			(
				android.R.string.ok,
				onClickListener
			)
			.setNegativeButton
			(
				android.R.string.cancel,
				onClickListener
			)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * A pause request is honoured only while the service is on this playlist, so another
	 * playlist's playback never shows a pause button here. Exactly one of the two buttons is
	 * visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean makePause)
	{
		makePause = makePause && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(makePause == false? View.VISIBLE : View.GONE);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(makePause == true? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty file name and a file on disk at the
	 * service's path for that name.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * A null URI, or the one recorded in lastBadUri, counts as not new.
	 */
	private boolean isNewUri(String uri)
	{
		return uri != null && uri.equals(lastBadUri) == false;
	}

	/**
	 * Asks the user to open the system screen that grants write-settings permission for this
	 * package. The return lands in onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION,
	 * which retries the request stored here.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent openSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							openSettingsIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps023"));
							startActivityForResult(openSettingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							break;
						}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	// Makes the service use the given playlist, keeping the service's selection and player state.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. When the service has no playlist, it
		// simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.trace();
				// If the service's list already matches the activity's current playlist, the index
				// search is skipped. Otherwise the service's list must be the same list as
				// newPlaylist, or nothing changes at all.
				if (servicePlaylist.matches(playlist) == false)
				{
					if (servicePlaylist.isSameAs(newPlaylist) == false)
					{
						return;
					}
					int selectedIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the item the service is
					// playing in the new list as well. Otherwise the playing item is looked up in
					// the new list, first as an item, then by URI.
					if (selectedIndex == -1 || AudioItem.areSame(newPlaylist.getItem(selectedIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							selectedIndex = newPlaylist.indexOf(currentItem);
							if (selectedIndex == -1)
							{
								// Example: the service plays item X at index 3, and the reloaded
								// list has an extra entry before it, so index 3 now holds Y.
								// areSame fails, indexOf finds X at 4, and 4 becomes the new
								// list's current index.
								selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							selectedIndex = -1;
						}
					}
					// When nothing was found, -1 is not valid, so newPlaylist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(selectedIndex) == true)
					{
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// The new list takes the service's player state, so the rows show the real
				// playback state after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored, so callers can pass a null message to change a mode
	 * without showing a toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * themeColor -1 means derive the active tint from the toolbar theme's text colour, which is
	 * what onCreate does. onToolbarSwatchReady passes the swatch foreground colour instead. The
	 * inactive tint is then derived from the theme and the active tint, and both are applied to
	 * every dock view that exists.
	 */
	private void applyThemeColors(int themeColor)
	{
		if (themeColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
			}
		}
		else
		{
			activeTint = themeColor;
		}
		inactiveTint = activeTint;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), activeTint);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeTint);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(activeTint);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeTint);
		}
	}

	/**
	 * Sets the track at position as a system sound through SetRingtoneService. It needs mounted
	 * external storage, a loaded playlist, a valid index, an item that is not a live stream, and a
	 * phone radio when the type is ringtone. Each failed check shows its own long toast.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		// Make sure external storage is available.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem audioItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position) == true)
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					// A live stream has no file to copy, so the toast names the sound type that
					// could not be set.
					if (audioItem.type.isLiveStream() == false)
					{
						// Make sure a phone service exists if setting ringtone.
						if (hasPhoneService() == true ||
							ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// Start service.
							Intent intent = new Intent(Audio59237.this, SetRingtoneService.class);
							// The service receives the item, the playlist's asset folder and the
							// sound type; ringtoneReceiver later gets its RINGTONE_SET or ERROR
							// broadcast.
							intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText
							(
								Audio59237.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							)
							.show();
						}
					}
					else
					{
						Toast.makeText
						(
							Audio59237.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG
						)
						.show();
					}
				}
				else
				{
					Toast.makeText
					(
						Audio59237.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					)
					.show();
				}
			}
			else
			{
				Toast.makeText
				(
					Audio59237.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				)
				.show();
			}
		}
		else
		{
			Toast.makeText
			(
				Audio59237.this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			)
			.show();
		}
	}

	private void setTotalTime(String maxTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(maxTime);
		}
	}

	private void playTrackAt(int position)
	{
		// The index is set on the playlist first, so the playlist handed to the service already
		// points at the chosen track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The track comes from the adapter; with no adapter or no item at that position, nothing
		// is played, although the playlist index was already changed above.
		AudioItem track = adapter != null? adapter.getItem(position) : null;
		if (track == null)
		{
			return;
		}

		AudioService playerService = audioService;
		if (playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			playerService.setAutoResume(false);
			// Playback is requested as a start-service intent carrying TRACK_INDEX, built from the
			// service's own play action and class.
			Intent playerIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", position);
			startService(playerIntent);

			// Bind to the service if not bound yet so that we get a reference to it.
			trackTitleView = null;
			// Clearing trackTitleView makes setTrackTitle look the view up again. If the service
			// is not bound yet, binding with the play intent fills audioService and later runs
			// updatePlaybackUi through playerConnection; otherwise the UI is refreshed now.
			if (serviceBound == false)
			{
				serviceStarted = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTime(String minPosition)
	{
		// The current-time view is the same view that blinkController flashes while paused.
		if (blinkView == null)
		{
			blinkView = findViewById(R.id.time_current);
		}
		if (blinkView != null)
		{
			blinkView.setText(minPosition);
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name = null;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}

		case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}

		case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}

		default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return name;
	}

	private void setTrackTitle(String title)
	{
		// statusText keeps the last title even when no view exists. It is saved with the instance
		// state and compared with the no_track string to decide whether a title may be replaced.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist()
	{
		// Rebuilds the playlist from resource arrays through the manager service. An expander with
		// the resource path and the saved modes becomes the manager's current playlist before the
		// EXPAND intent goes out. The intent asks the manager to save after expanding, and the
		// PLAYLIST_EXPANDED or ERROR broadcast stops the refresh animation started here.
		Intent playlistIntent = new Intent
		(
			"com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio59237_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio59237/playlist_449172_57219_59237";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio59237_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio59237_track_files
		);
		playlistIntent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio59237_track_titles
		);
		playlistIntent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio59237_track_descriptions
		);
		playlistIntent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio59237_track_types
		);
		playlistIntent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME",
			"Audio59237_playlist.json"
		);
		playlistIntent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(playlistIntent);

		startRefreshAnimation();
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created on the first call and updated with setPlaylist after that, so
		// scroll state and view holders survive a playlist swap.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59237));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position.
		SharedPreferences activityState = getPreferences(MODE_PRIVATE);
		// Scrolls back to the first fully visible row that savePlaybackState stored; 0 is used
		// when nothing was stored.
		if (activityState != null)
		{
			int listIndex = activityState.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play follows the same rule as in onServiceConnected: play starts only when the
		// service is stopped, or paused on another playlist. It needs a service, so before the
		// bind completes the request waits for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && isServicePlaylist == false)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With neither a requested track nor autoPlay, it returns here, leaving the flags
				// untouched.
				if (autoPlay == false)
				{
					return;
				}
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && isServicePlaylist == false)
				{
					playTrackAt(0);
				}
			}
			autoPlay = false;
		}
	}

	private SharedPreferences getAppPrefs()
	{
		// A named preferences file, separate from the per-activity getPreferences used for list
		// position. It holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			// The stored enum name is parsed with valueOf; a missing key gives OFF.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
		{
			// A missing key gives SEQUENTIAL, the same default the shuffle toggle in onClick tests
			// against.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Save which item is visible so we can restore positioning.
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION appears when no row is fully visible, for example an empty list; 0 is
			// stored in that case so refreshList scrolls to the top.
			if (firstItemPosition == RecyclerView.NO_POSITION)
			{
				firstItemPosition = 0;
			}
			SharedPreferences activityState = getPreferences(MODE_PRIVATE);
			if (activityState != null)
			{
				SharedPreferences.Editor activityStateEditor = activityState.edit();
				if (activityStateEditor != null)
				{
					activityStateEditor.putInt("listIndex", firstItemPosition);
					// Besides the list position, the player state and current index are saved when
					// a playlist exists, all in one commit.
					if (playlist != null)
					{
						activityStateEditor.putString("playerState", playlist.playerState.name());
						activityStateEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					activityStateEditor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds a playlist that isSameAs ours, even when it is paused or
		// stopped; playback state is checked separately.
		return
			audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist())
		;
	}

	private boolean canWriteSettings()
	{
		boolean permissionGranted = true;
		// Before API 23 (M), writing settings needs no runtime grant, so the answer is always true
		// there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(Audio59237.this) == false)
			{
				permissionGranted = false;
			}
		}
		return permissionGranted;
	}

	private boolean hasPhoneService()
	{
		// Assume a phone service when the telephony manager is unavailable.
		boolean result = true;
		// Only PHONE_TYPE_NONE counts as no phone, so devices without a radio cannot set a
		// ringtone and get no ringtone menu entry.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}

	private void startRefreshAnimation()
	{
		// If the menu item does not exist yet, refreshAnimating stays true and onCreateOptionsMenu
		// starts the animation once it finds the item.
		refreshAnimating = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call, since onStop clears the cached reference; with
		// no seek bar the dock is left as it is.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// When the service is missing or playing another playlist, the dock shows an idle state:
		// bar disabled and at zero, play button, 0:00 times, the no_track title and no blinking.
		if (audioService == null || isPlayingThisPlaylist() == false)
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			seekBar.setEnabled(true);

			if (audioService.isPrepared() == true)
			{
				// Set track name.
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text is used only when no title view has been found
				// yet or the title is missing or no_track, so text set earlier by broadcasts is
				// kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Set initial progress bar values.
				int seekPosition = audioService.getCurrentPosition();
				// -1 from the service means no position yet, which shows 0:00; the same -1 rule
				// applies to the duration below.
				String minPosition;
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					minPosition = TimeFormatter.format(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					minPosition = "0:00";
				}
				setCurrentTime(minPosition);

				int totalTime = audioService.getDuration();
				String maxTime = totalTime != -1? TimeFormatter.format(totalTime) : "0:00";
				setTotalTime(maxTime);

				// Starts the one-second progressRunnable loop while the service plays.
				if (audioService.isPlaying() == true)
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser == true)
					{
						if (audioService != null)
						{
							// Only update player if service is playing us.
							if (isPlayingThisPlaylist() == true)
							{
								// A user drag seeks only when the service is playing this
								// playlist; otherwise just the time text follows the thumb.
								audioService.seekTo(progress);
							}

							// Set current time text.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Update play/pause buttons.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent playlistIntent = new Intent
		(
			"com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.action.SAVE",
			null,
			this,
			Audio59237_PlaylistManager.class
		);
		playlistIntent.putExtra
		(
			"com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME",
			"Audio59237_playlist.json"
		);
		Audio59237_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	// Stops blinking the current time and leaves it visible.
	private void stopBlinking()
	{
		// Does nothing before blinkView has been looked up, since there is nothing to make visible
		// yet.
		if (blinkController != null && blinkView != null)
		{
			blinkController.stop();
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as a row that was removed, are ignored before any playback or
		// analytics.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio59237");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry carries the row position as its item id and the action as its group id, which
		// onContextItemSelected reads back. A null item still gets a generic header and the
		// enabled sound and share entries.
		if (playlist != null && playlist.isValidIndex(position) == true)
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the check that setAsSound
			// makes later.
			if (ringtoneEnabled == true && hasPhoneService() == true)
			{
				menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled == true)
			{
				menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled == true)
			{
				menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled == true)
			{
				menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio59237_activity_title);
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
		return parentChecker.canReach
		(
			this,
			"material"
		);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * After the system write-settings screen, the stored request is retried when the permission is
	 * now granted, which moves on to the storage permission step. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings() == true)
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestSetAsSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands the activity's playlist to the service and plays its current index, or
			// index 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
				startService(playerIntent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio59237");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on this playlist, previous and next go to the service; otherwise
			// only the local selection moves and the rows are redrawn.
			if (isPlayingThisPlaylist() == true)
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist() == true)
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The saved mode decides the toggle, so the button always switches to the opposite of
			// what getShuffleMode returns.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch (getRepeatMode())
			{
			case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
			case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			default:
				{
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 marks an item that was not
		// added there.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
		case CONTEXT_INFO:
			{
				// Track info is fetched when the wait dialog is prepared.
				if (playlist != null)
				{
					// The wait dialog is shown with pendingItem set; its onPrepareDialog starts
					// the actual fetch.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_WAIT_TRACK_INFO);
					}
				}
				break;
			}
		case CONTEXT_RINGTONE:
			{
				if (ringtoneEnabled == true)
				{
					// Order for sound types: write-settings permission first, then storage
					// permission inside requestSetAsSound, then setAsSound.
					if (canWriteSettings() == true)
					{
						requestSetAsSound(REQUEST_CODE_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
					}
				}
				break;
			}
		case CONTEXT_NOTIFICATION:
			{
				if (notificationEnabled == true)
				{
					if (canWriteSettings() == true)
					{
						requestSetAsSound(REQUEST_CODE_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
					}
				}
				break;
			}
		case CONTEXT_ALARM:
			{
				if (alarmEnabled == true)
				{
					if (canWriteSettings() == true)
					{
						requestSetAsSound(REQUEST_CODE_ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
					}
				}
				break;
			}
		case CONTEXT_SHARE:
			{
				if (shareEnabled == true)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// The share text is the track description, falling back to the app
							// name in the listening_to string when the description is empty.
							String shareText = getTrackDescription(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText
							(
								Audio59237.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							)
							.show();
						}
					}
					else
					{
						Toast.makeText
						(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						)
						.show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
		case CONTEXT_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false)
					{
						// A fresh id from IdGenerator is the PendingIntent request code, so each
						// download's play intent stays separate instead of being merged with an
						// earlier one.
						int requestKey = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						// The play intent waits until the cache finishes downloading. It carries
						// the track index, playlist id, manager action prefix, optional title and
						// a pending load intent, so the service can reload this playlist first if
						// needed.
						Intent playItemIntent = new Intent
						(
							"com.E.L.I.lab.dev3939.andapps023.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						playItemIntent.putExtra
						(
							"com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX",
							position
						);
						playItemIntent.putExtra
						(
							"com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE",
							0
						);
						if (currentPlaylist != null)
						{
							playItemIntent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_ID",
								currentPlaylist.id
							);
						}
						playItemIntent.putExtra
						(
							"com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_MANAGER_PREFIX",
							Audio59237_PlaylistManager.getActionPrefix()
						);
						if (trackTitle != null && trackTitle.isEmpty() == false)
						{
							playItemIntent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps023.extra.TITLE",
								trackTitle
							);
						}

						Intent loadIntent = Audio59237_PlaylistManager.createLoadIntent
						(
							this,
							"Audio59237_playlist.json"
						);

						playItemIntent.putExtra
						(
							"com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService
							(
								this,
								IdGenerator.next(),
								loadIntent,
								0
							)
						);

						// The service plays the item once it is downloaded.
						PendingIntent onDownloaded = PendingIntent.getService
						(
							this,
							requestKey,
							playItemIntent,
							0
						);
						// With a bound cache service the download starts directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY true carries the same pending play intent.
						if (onDownloaded != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload
								(
									audioItem.uri,
									false,
									true,
									onDownloaded
								);
							}
							else
							{
								Intent cacheIntent = new Intent
								(
									"com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								cacheIntent.putExtra
								(
									"com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI",
									audioItem.uri
								);
								cacheIntent.putExtra
								(
									"com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY",
									true
								);
								cacheIntent.putExtra
								(
									"com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT",
									onDownloaded
								);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio59237");
						}
						else
						{
							Toast.makeText
							(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							)
							.show();
						}
					}
				}
				break;
			}
		case CONTEXT_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false)
					{
						// A plain download has no play intent; without a bound cache service it is
						// sent as an intent with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent
							(
								"com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							cacheIntent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI",
								audioItem.uri
							);
							cacheIntent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY",
								false
							);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
		case CONTEXT_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
		case CONTEXT_PLAY:
		case CONTEXT_PLAY_CACHED:
			{
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio59237");
				break;
			}
		case CONTEXT_PAUSE:
			{
				// Pause and stop act only when the row is the current item of the service's
				// playlist, so another row's menu cannot stop a different track.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				break;
			}
		case CONTEXT_STOP:
			{
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				break;
			}
		case CONTEXT_RESTART:
			{
				if (audioService != null && playlist != null)
				{
					boolean updateCacheStatus = false;
					// On the playing row, the player is rewound to 0 and the stored progress is
					// reset. On any other row only the stored progress is reset, which needs the
					// cache service. The list is redrawn whenever something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						updateCacheStatus = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						updateCacheStatus = true;
					}
					if (updateCacheStatus == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
		case CONTEXT_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deleting goes through the bound cache service when there is one, and
						// otherwise through a DELETE intent with the item's URI.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent
							(
								"com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							deleteIntent.putExtra
							(
								"com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI",
								audioItem.uri
							);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
		default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group returns true to consume the selection; unknown groups went to the
		// superclass above.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order: inflate and wire the dock, set up the list, restore saved dialog and title state,
		// read the launch extras, pick the playlist source, then apply theme colours.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Inflate the music controls.
		setToolbarTitle(R.string.Audio59237_activity_title);
		// The dock is a ViewStub filled with the music_controls layout; if inflation gives no
		// view, the stub is hidden.
		ViewStub dock = findViewById(R.id.music_controls);
		if (dock != null)
		{
			dock.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			dock.setInflatedId(View.NO_ID);
			View view = dock.inflate();
			if (view == null)
			{
				dock.setVisibility(View.GONE);
			}
		}

		// Every dock button reports to this activity's onClick, which switches on the view id.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean wasShowingTrackInfo = false;
		boolean wasGettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			// Both flags remember whether a track info dialog was showing or being fetched, which
			// later picks the max age passed to loadPlaylist.
			showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				wasGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack asks for a given track; a launch from a notification never auto-plays.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only on a fresh start: a recreated activity, or a launch from a notification,
		// leaves playback as it is.
		autoPlay = savedInstanceState == null && fromNotification == false;

		if (Audio59237_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// The manager is not loading or expanding it yet: load it if it is expandable, otherwise
			// build it from resources.
			playlistExpandable = Playlist.isExpandable
			(
				this,
				R.array.Audio59237_track_types,
				R.array.Audio59237_track_files
			);

			if (playlistExpandable == true)
			{
				refreshable = true;
				// The usual max age applies, except that 0 is passed when a track info dialog was
				// open or pending.
				loadPlaylist(wasShowingTrackInfo == true || wasGettingTrackInfo == true? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio59237/playlist_449172_57219_59237";
				// A non-expandable playlist is built in place from the resource arrays with the
				// saved modes and shown at once, without the manager service.
				Playlist.PlaylistExpander tracks = expander.fromResources
				(
					this,
					R.array.Audio59237_track_files,
					R.array.Audio59237_track_titles,
					R.array.Audio59237_track_descriptions,
					R.array.Audio59237_track_types
				);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, the flags are recomputed only on a fresh start; a
			// recreated activity already restored them from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable
				(
					this,
					R.array.Audio59237_track_types,
					R.array.Audio59237_track_files
				);
				refreshable = playlistExpandable;
			}
			// An expansion already running shows the refresh animation; the manager's broadcast
			// stops it later.
			if (Audio59237_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load content ad.
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// Track info inflates a fresh view each time the dialog is created and keeps it in
		// trackInfoView for onPrepareDialog and onSaveInstanceState. OK and cancel both clear
		// showingTrackInfo.
		Dialog dialog = null;
		ProgressDialog progress;
		switch (dialogId)
		{
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton
					(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}

		case DIALOG_WAIT_TRACK_INFO:
			{
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running fetch, forgets the pending item
				// and removes the dialog, so it is built anew next time.
				progress.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								Audio59237.this.removeDialog(DIALOG_WAIT_TRACK_INFO);
							}
						}
					}
				);
				dialog = progress;
				break;
			}

		default:
			{
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown as a toolbar icon when enabled and removed otherwise.
		if (shareMenuEnabled == true)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshable. A refresh animation asked for earlier
		// starts now that the item exists.
		if (refreshable == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating == true)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and the service reference dropped, so late callbacks find no
		// service to use.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			{
				// The goto_current_track item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		case R.id.refresh:
			{
				// A refresh first saves the list position and state, then rebuilds the playlist
				// through the manager service.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio59237");
				handled = true;
				break;
			}
		case R.id.shuffle_mode_on:
			{
				// The shuffle items leave handled false, so super.onOptionsItemSelected also
				// receives them after the mode is set.
				setPlaylistMode
				(
					Playlist.ShuffleMode.SHUFFLE,
					null
				);
				handled = false;
				break;
			}
		case R.id.shuffle_mode_off:
			{
				setPlaylistMode
				(
					Playlist.ShuffleMode.SEQUENTIAL,
					null
				);
				handled = false;
				break;
			}
		case R.id.repeat_mode_off:
			{
				// The repeat items act only when a playlist is loaded; otherwise they fall through
				// to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
		case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
		case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		case R.id.share:
			{
				String shareText = "";
				// The share text prefers the service's now-playing text, plus the URI for a
				// shareable item. Without a prepared service it uses the playlist's current item,
				// and when both are empty it names the app.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable() == true)
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null &&
					playlist.getCurrentIndex() != -1)
				{
					shareText = getTrackDescription(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		default:
			{
				break;
			}
		}

		if (handled == false)
		{
			if (super.onOptionsItemSelected(item) == true)
			{
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on pause stores the list position and player state before the activity may be
		// stopped or killed.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Each section (artist, album, year, stream details, description) is shown with its
		// heading and line only when its text is non-empty, and hidden otherwise.
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo == true && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the track_has_no_title string instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted, so it runs after layout, when the description's
						// height is known, and puts back the offset saved in onSaveInstanceState.
						if (scrollView != null)
						{
							scrollView.post
							(
								new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == DIALOG_WAIT_TRACK_INFO)
		{
			// Preparing the wait dialog starts the fetch. Assets need the playlist for their
			// folder; other items need only the pending item.
			final AudioItem trackItem = pendingItem;
			if (trackItem != null && (playlist != null || trackItem.isAsset() == false))
			{
				// For a live stream whose URI is new, stream metadata is queried in the
				// background. A repeat of lastBadUri shows empty metadata at once.
				if (trackItem.type.isLiveStream() == true)
				{
					if (isNewUri(trackItem.uri) == true)
					{
						pendingItem = trackItem;
						AudioTools streamInfoTask = new AudioTools
						(
							new Audio59237TrackInfoListener(this, trackItem)
						);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
						return;
					}
					showTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}

				pendingItem = trackItem;
				DialogCallback metadataCallback = new Audio59237TrackInfoCallback(this, trackItem);

				// Assets are opened under the playlist folder. Example: folder "songs" and URI
				// "a.mp3" open "songs/a.mp3"; an empty or null folder opens "a.mp3".
				if (trackItem.isAsset() == true)
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
					infoTask = assetInfoTask;
					try
					{
						String uri = trackItem.uri;
						String folder = playlist.folder;
						String assetPath = folder != null && "".equals(folder) == false? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException exception)
					{
						// An asset that cannot be opened shows only the item's title and description.
						exception.printStackTrace();
						// infoTask and pendingItem are cleared before the fallback runnable is
						// posted, so the wait dialog's cancel listener finds nothing to cancel.
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post
							(
								new Audio59237TrackInfoRunnable(this, trackItem)
							);
						}
						return;
					}
				}

				// Every other item has its metadata read through the cache by URI.
				CacheMetadataTask cacheMetadataTask = new CacheMetadataTask(metadataCallback);
				infoTask = cacheMetadataTask;
				cacheMetadataTask.execute(new String[] { trackItem.uri });
				return;
			}

			// With no pending item, or an asset while the playlist that gives its folder is still
			// loading, the wait dialog is closed and a toast says so.
			if (handler != null)
			{
				// The toast runnable is posted so it runs after the current dialog preparation
				// returns.
				handler.post
				(
					new Audio59237ToastRunnable(this)
				);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set shuffle submenu state.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleSubmenu = item.getSubMenu();
			if (shuffleSubmenu != null)
			{
				// The submenus are checked from the saved preferences, so they always match the
				// indicators.
				int subitemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
				(
					R.id.shuffle_mode_off
				)
				:
				(
					R.id.shuffle_mode_on
				);
				MenuItem subitem = shuffleSubmenu.findItem(subitemId);
				if (subitem != null)
				{
					subitem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatSubmenu = item.getSubMenu();
			if (repeatSubmenu != null)
			{
				int subitemId = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
				switch (getRepeatMode())
				{
				case ONE_TRACK:
					{
						subitemId = R.id.repeat_mode_single;
						break;
					}
				case ALL_TRACKS:
					{
						subitemId = R.id.repeat_mode_all;
						break;
					}
				default:
					{
						break;
					}
				}
				MenuItem subitem = repeatSubmenu.findItem(subitemId);
				if (subitem != null)
				{
					subitem.setChecked(true);
				}
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only the first grant result is checked, since each request asks for a single permission.
		// The pending fields are cleared after every result, granted or not.
		switch (requestCode)
		{
		case REQUEST_CODE_RINGTONE:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}
		case REQUEST_CODE_NOTIFICATION:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			}
		case REQUEST_CODE_ALARM:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			}
		default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on restart: EXPANDED status rebuilds it from
		// resources, and SAVED status reloads the saved file.
		if (playlistExpandable == true)
		{
			AdManager.resume();

			PlaylistStatus status = Audio59237_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
		// Marks that the framework is keeping an instance across a configuration change; onPause
		// clears the mark.
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys written here are the ones onCreate reads back; pendingItem is written only
		// while a fetch is in progress.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so onPrepareDialog can restore it
		// after recreation.
		if (showingTrackInfo == true && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// If service is not bound, bind it.
		if (serviceBound == false)
		{
			// BIND_AUTO_CREATE creates the service if needed; serviceStarted blocks a second bind
			// before onServiceConnected sets serviceBound.
			if (serviceStarted == false)
			{
				serviceStarted = true;

				Intent serviceIntent = new Intent
				(
					"com.E.L.I.lab.dev3939.andapps023.audio.action.START",
					null,
					this,
					AudioService.class
				);
				serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);

				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created and registered with the local broadcast manager only when none
		// exists, and onStop unregisters and clears it, so there is at most one registration of
		// each.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// The dock is refreshed with whatever the service reference holds now; playerConnection
		// refreshes it again once the bind completes.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it, so
		// two writes never overlap.
		if (playlistExpandable == true &&
			Audio59237_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only serviceStarted is set also covers a bind that was requested but has
		// not connected yet.
		if (serviceBound == true || serviceStarted == true)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlinking();

		// The cached views are cleared, so the next start looks them up again; the refresh
		// animation is stopped as well.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor)
	{
		// -1 means no toolbar colour, so only the foreground colour is applied.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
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

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist is swapped in, a failed load
	 * triggers expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Compatibility is judged against the old playlist before the swap. It holds when
				// the service has no playlist or shares ours, and only then is the service handed
				// the new one afterwards.
				boolean playlistLoadedCompatible = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio59237_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist takes the saved modes, is synced into the service,
					// shown, and saved back through the manager.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// Reset audio service's playlist.
					if (playlistLoadedCompatible == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// Blinking restarts when the service is paused on the new playlist, as it does
					// in onServiceConnected.
					if (audioService != null &&
						isPlayingThisPlaylist() == true &&
						audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as loading, but without saveaplaylist, since expandPlaylist already asks
				// the manager to save after expanding.
				boolean playlistExpandedCompatible = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio59237_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Reset audio service's playlist.
					if (playlistExpandedCompatible == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.Audio59237.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status name is parsed into PlaylistStatus; only an expansion error needs
					// the refresh animation stopped.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						{
							break;
						}

					case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

					default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the dock from the player service's local broadcasts.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is on this playlist, so another playlist's
			// playback never changes this screen.
			if (isPlayingThisPlaylist() == false)
			{
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.STATE");

				// The state arrives as a PlayerState name and is parsed with valueOf.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);

				switch (state)
				{
				case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					}

				case Stopped:
					{
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();

						// On stop the title is blanked, unless it already shows the no_track text.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
						break;
					}

				case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

				case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;
					}

				default:
					{
						break;
					}
				}

				// The rows are redrawn after every state change, so each row's playing mark stays
				// current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows no_track. A stopped service whose title is not already no_track
				// gets a blank title.
				String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.NOW_PLAYING_TEXT");
				if (status == null ||
					status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlayerState.Stopped &&
					statusText != null &&
					statusText.equals(getString(R.string.no_track)) == false)
				{
					status = "";
				}

				setTrackTitle(status);
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings cache flags and states in line with the files on disk and with what the service is
	 * playing. The activity field must be set before execute, since doInBackground reads it on a
	 * worker thread; the Boolean result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask
	extends AsyncTask
	{
		Audio59237 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheItemsUpdated = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Cached files count only while Wi-Fi is available; queued downloads start only
				// while connected.
				boolean cachingEnabled = NetworkState.isWifiAvailable();
				boolean autoDownloadAllowed = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					boolean isServiceTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// serviceItem is used only together with isServiceTrack, so an item from
					// another playlist is never marked as playing.
					AudioItem serviceItem = isServiceTrack == true?
					(
						activity.audioService.getCurrentItem()
					)
					:
					(
						AudioItem.empty()
					);

					// Look for items whose flags are out of sync with cache data and update cache settings.
					int audioItemCount = activity.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel stops it
					// between items.
					for (int i = 0; i < audioItemCount && isCancelled() == false; ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String itemId = audioItem.uri;
							boolean isServiceItem = audioItem.isSameAs(serviceItem);

							if (activity.audioCacheService.containsKey(itemId))
							{
								// Synchronize flags.
								CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
								// A cached item loses its flag when Wi-Fi is off or its file is
								// missing. A DOWNLOADED item is promoted to cached when the file
								// is usable and reset to NONE when it is not.
								if (cacheItem.cached)
								{
									if ((cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) == false)
									{
										activity.audioCacheService.setItemFlag(itemId, false);
										cacheItemsUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(itemId, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}

									cacheItemsUpdated = true;
								}

								CacheItem.CacheState cacheItemStatus = cacheItem.state;

								// Download cache items that are waiting in queue as needed.
								if (autoDownloadAllowed &&
									cacheItemStatus == CacheItem.CacheState.QUEUED)
								{
									// Queued items are downloaded only when they are cacheable and
									// not live streams.
									if (audioItem.isCacheable() == true &&
										audioItem.type.isLiveStream() == false)
									{
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								// Mark items that are no longer played as stopped.
								else if ((cacheItemStatus == CacheItem.CacheState.PLAYING ||
										cacheItemStatus == CacheItem.CacheState.STREAMING) &&
										(isServiceTrack == false || isServiceItem == false))
								{
									// A row still marked as playing or streaming, but no longer
									// the service's item, is set to STOPPED.
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
									cacheItemsUpdated = true;
								}
							}

							// Make sure cache data marks playing or paused tracks.
							if (isServiceTrack == true && isServiceItem == true)
							{
								// The service's current item is marked STREAMING or PLAYING while
								// it plays, and PAUSED while paused.
								if (activity.audioService.isPlaying() == true)
								{
									activity.audioCacheService.setItemStatus
									(
										itemId,
										activity.audioService.isStreaming() == true?
										(
											CacheItem.CacheState.STREAMING
										)
										:
										(
											CacheItem.CacheState.PLAYING
										)
									);
									cacheItemsUpdated = true;
								}
								else if (activity.audioService.isPaused() == true)
								{
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
									cacheItemsUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the cached flags and DOWNLOADED states are
					// reconciled; rows in any other state are skipped.
					int cachedItemCount = activity.playlist.size();
					for (int i = 0; i < cachedItemCount && isCancelled() == false; ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String itemId = audioItem.uri;

							if (activity.audioCacheService.containsKey(itemId))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
								if (cacheItem.cached)
								{
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(itemId, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(itemId, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
								}
								cacheItemsUpdated = true;
							}
						}
					}
				}
			}

			return cacheItemsUpdated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object rawResult)
		{
			// The adapter is redrawn only when the task was not cancelled and at least one cache
			// item changed.
			Boolean cacheItemsUpdated = (Boolean)rawResult;

			if (isCancelled() == false &&
				cacheItemsUpdated == true &&
				activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
