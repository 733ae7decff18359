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

public class Audio58570 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Request code used when returning from the write settings screen
    private static final int REQUEST_CHECK_SETTINGS = 50;

    // Runtime permission request codes
    private static final int RINGTONE = 1;
    /**
     * Each value is also passed to requestPermissions and dispatched in
     * onRequestPermissionsResult, so the three must stay distinct.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    // Receiver for AudioService events
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for SetRingtoneService events
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for PlaylistManager events
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager for registering local receivers
    private LocalBroadcastManager localBroadcastManager;

    private int themeColor;

    private Playlist playlist;

    /**
     * -1 means no permission flow is in progress. handleStoragePermission and
     * requestWriteSettingsPermission set both fields, and every end of the flow resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionSetting = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // Fields for AudioService connectivity
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Reused by showToast so that each new message replaces the one on screen.
     */
    private Toast toast = null;

    // Colors for active and inactive UI elements
    private int activeColor = 0xdfffffff;
    /**
     * Both start out equal; applyThemeColors replaces them once the theme or the toolbar swatch is
     * known.
     */
    private int inactiveColor = 0xdfffffff;

    // Fields for AudioService binding/unbinding
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared in onStop. It keeps onStart from binding twice before
     * the connection arrives.
     */
    private boolean serviceBindRequested = false;

    // Flags for supported operations
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    // True if "Share" can be shown as an action item
    private boolean shareAsAction = true;

    // On/off state for the blinking current time view
    private boolean blinkOn = false;

    // For saving/restoring playlist list scroll position
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while refreshNeeded is set and the options menu exists.
     */
    private MenuItem refreshMenuItem;

    // Handler used to post work to the UI thread
    private final Handler handler = new Handler();

    // Data for track info view/dialog
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose track info is loading. It is saved across recreation so the progress dialog
     * can start the load again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask pendingTrackTask;

    // Last stream URL known to have no metadata
    volatile String lastBadUri;

    // Playlist info
    private boolean playlistExpandable;
    // True if the first track should be played once the playlist is ready
    private boolean autoPlayPending;
    /**
     * -1 means the launch intent requested no track.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text given to setTrackTitle; null means no title has been set yet.
     */
    private String statusText;

    // Whether the refresh action is shown
    private boolean refreshNeeded;
    // Whether we need to start showing a progress indicator
    // in place of the refresh button when onCreateOptionsMenu is called
    private boolean progressPending;

    // Display rotation at creation time
    private int lastRotation = -1;

    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaybackCacheTask playbackCacheTask;
    // True while connected to the AudioCacheService
    private boolean cacheServiceBound;

    private boolean retainedInstance;

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Initialize the audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder
                serviceBinder) {

            // Get the audio service
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

            // Save the current flag for the service binding
            serviceBound = true;

            // Always update controls (needed to register seekbar change listener)
            updateControls();

            // If the service is paused, blink the current time
            if (audioService != null && isPlaybackActive() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinkingTitle();
            }

            // Synchronize the activity playlist and the service playlist
            if (playlist != null && audioService != null) {
                // The service can already hold this playlist from an earlier visit. When it does,
                // the activity adopts the service's instance so both sides share one current index
                // and one order. An empty service playlist counts as none, and the activity's
                // playlist is handed over instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and the service refer to the same object, so
                        // changes that either side makes to its order or current index are seen by
                        // both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A track named by the launch intent wins over the generic auto-play of track 0.
                // As in refreshPlaylistAdapter, it plays only when the service is stopped, or
                // paused on a different playlist, so a second launch or a recreation never
                // interrupts or restarts what is playing. Both requests are cleared after this one
                // attempt, even when nothing was played. If the playlist is still loading, this
                // block is skipped and refreshPlaylistAdapter serves the request later.
                // Is this the current playlist?
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                // Play if AudioService is stopped, or paused on another playlist
                boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && (!playlistsMatch));
                if (autoPlayTrack >= 0) {
                    if (startPlaying) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startPlaying) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Update the indicator for playlist shuffle mode
            updateShuffleIndicator(getShuffleMode());

            // Update the indicator for playlist repeat mode
            updateRepeatIndicator(getRepeatMode());
        }

        // The platform calls this only when the connection is lost, not on unbindService.
        // audioService keeps its last value until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Initialize the audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The current cache file is set before the saved content is merged in; keep this order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder
                serviceBinder) {

            // Get the audio cache service
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

            // Save the current flag for the service binding
            cacheServiceBound = true;

            // Set the current cache file
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Load and merge the cache content from file
            audioCacheService.loadAndMerge("Audio58570_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Save the current flag for the service binding
            cacheServiceBound = false;

            // Clear the loader reference
            trackInfoLoader = null;
        }
    };
    // Value passed to AppInfo to obtain the app name for sharing
    int appNameResId = -1;
    private AdHandle trackInfoLoader;

    // Blinks the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time between visible and invisible. stopBlinkingTitle leaves
        // it visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Seek bar update code (runs every second while the service is playing)
    private Runnable seekBarUpdater = new Runnable() {

        // Reposts itself every 1000 ms only while the service is playing, so pausing or stopping
        // ends the chain; updateControls starts it again. A position of -1 means the service
        // reports none, and the time then shows 0:00.
        @Override
        public final void run() {

            // If the audio service is available and the seek bar
            // is present, update the seekbar's position along with the
            // displayed time
            int currentPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Re-check every second as long as AudioService is playing
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gets the "listening to" text to be used when sharing a track.
     * @param audioItem AudioItem to describe
     * @return A title string
     */
    private String getListeningToText(AudioItem audioItem) {

        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null &&
                    audioItem.title.length() > 0) {

                // Track title is non-null
                text = audioItem.title;

                // Get useful metadata
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String year = audioItem.year;

                // Determine which parts of metadata are available and create a
                // compound string if available
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length()
                        > 0;
                boolean hasArtistName = artistName != null && artistName.length()
                        > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append metadata if present
                if (hasAlbumTitle || hasArtistName || hasYear) {

                    // Start the metadata...
                    text += " (";

                    // Show only the available metadata fields
                    if (hasAlbumTitle) {
                        // Album title
                        text += albumTitle;
                        if (hasArtistName) {
                            // comma, artist name
                            text += ", " + artistName;
                        }
                        if (hasYear) {
                            // comma, year
                            text += ", " + year;
                        }
                    } else if (hasArtistName) {
                        // Album title not available; show artist name
                        text += artistName;
                        if (hasYear) {
                            // comma, year
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        // Album title and artist name not available; show
                        // year
                        text += year;
                    }

                    // End metadata
                    text += ")";
                }

                // A public URI follows after one space, for example Song (A, 1999) and then the
                // URI.
                if (audioItem.isShareable()) {

                    if (text.length() > 0) {

                        // Add a space between the metadata and the URI
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {

                // No title is available; show the URI if available
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks for the WRITE_EXTERNAL_STORAGE permission and requests it if
     * necessary.
     * @param request Request code; see RINGTONE, NOTIFICATION_SOUND, and
     *                ALARM_SOUND.
     * @param setting Playlist index of the track to set if permission is
     *                granted
     */
    private void handleStoragePermission(final int request,
                                         final int setting) {

        // Store the request and setting in case of permission callbacks
        pendingPermissionRequest = request;
        pendingPermissionSetting = setting;

        // When the permission is already held, the action runs at once below. Otherwise it resumes
        // in onRequestPermissionsResult under the same request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Need to obtain write permission for external storage
            boolean shouldShowRationale = ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {

                // Notify user about permission, then request if OK is chosen
                String rationale = getString(
                        R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Permission has not been granted and must be requested.
                                        ActivityCompat.requestPermissions(Audio58570.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionSetting = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelHandler =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionSetting = -1;

                            }
                        };
                showConfirmDialog(rationale, handler, cancelHandler);
            } else {

                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission is already granted
            // Handle the request and setting
            switch (request) {

                // Request codes map one to one to RingtoneManager types. An unknown code does
                // nothing but still clears the pending fields.
                case RINGTONE:

                    setAsRingtoneType(setting, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND:

                    setAsRingtoneType(setting, RingtoneManager
                            .TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND:

                    setAsRingtoneType(setting, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionSetting = -1;
        }
    }

    /**
     * Starts the PlaylistManager service to load the playlist
     * @param maxAge Maximum age for the playlist in milliseconds, or 0
     */
    private void startPlaylistLoad(long maxAge) {
        // Start PlaylistManager to load the playlist
        Intent playlistIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.action.LOAD", null,
                Audio58570.this, Audio58570_PlaylistManager.class);
        // Uses the same file name as savePlaylist and expandPlaylist; changing only one of them
        // separates loading from saving.
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME",
                "Audio58570_playlist.json");
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(playlistIntent);
    }

    /**
     * Fills the track info fields from the AudioItem and stream metadata and
     * shows the track info dialog.
     * @param info AudioItem associated with the metadata
     * @param metadata StreamMetadata associated with the item, optional
     */
    void showTrackInfo(final AudioItem info, final StreamMetadata
            metadata) {

        // Clear the task reference
        pendingTrackTask = null;

        // Clear the pending item
        pendingTrackItem = null;

        // Reached from the info task's completion. Fields and dialogs are touched only inside the
        // posted runnable, on the main thread. The pending task and item are cleared first, so
        // onSaveInstanceState no longer records a load in progress.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Dismiss the progress dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // Set the values of the track info fields
                    if (metadata != null && metadata != StreamMetadata.empty()) {

                        // Append the stream title to the track title
                        String lineBreak = System.getProperty("line.separator");
                        // StreamMetadata.empty() is compared by reference as the marker for no
                        // metadata. Example: title Radio and song Tune give Radio, two line
                        // breaks, then Tune.
                        trackInfoTitle = info.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += lineBreak + lineBreak + metadata
                                    .getSongTitle();
                        }

                        // Load the shoutcast metadata
                        trackInfoShoutcast = "";

                        // Stream status
                        trackInfoShoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The lines are status, listeners, peak, maximum and bitrate. Each ends
                        // with the platform line separator except the last.
                        trackInfoShoutcast += lineBreak;

                        // Current listeners
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += lineBreak;

                        // Peak listeners
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += lineBreak;

                        // Max listeners
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += lineBreak;

                        // Bitrate
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        // No metadata; just set the title
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    // Always blank on this path, so onPrepareDialog hides the artist, album and
                    // year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;

                    // A new dialog starts at the top. A restored one uses the position saved in
                    // onSaveInstanceState.
                    trackInfoScrollY = 0;

                    // Set the flag to show dialog
                    showingTrackInfo = true;

                    // Display the dialog
                    showDialog(TRACK_INFO_DIALOG);

                    // Compare the URI with the last bad URL
                    isLastBadUriChanged(info.uri);

                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator.
     * @param shuffleMode Playlist shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            switch (shuffleMode) {

                case SEQUENTIAL:

                    // Show the inactive indicator
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    // Show the active indicator
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the shuffle mode of the activity and service playlists.
     * @param mode Shuffle mode
     * @param shuffleStatusMessage Message to show in a toast, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String
            shuffleStatusMessage) {

        if (playlist != null) {

            // Update activity playlist
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // Shuffle the playlist
                playlist.shuffle();
            }
        }

        // Update the AudioService playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {

            // Update the playlist shuffle mode
            servicePlaylist.shuffleMode = mode;

            // After onServiceConnected has adopted the service's playlist, both names refer to one
            // object that was already shuffled above. hasSameOrder then holds, so a second shuffle
            // is skipped.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null
                        || !servicePlaylist.hasSameOrder(playlist)) {

                    // The playlists do not match so shuffle the service one
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // The mode is stored as the enum name and getShuffleMode reads it back with valueOf, so
        // renaming a ShuffleMode constant makes stored values unreadable. commit writes
        // synchronously before returning.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Save shuffle mode
                editor.putString("PLAYLIST_MODE", mode.name());

                // Commit changes
                editor.commit();
            }
        }

        if (shuffleStatusMessage != null && shuffleStatusMessage.length() > 0) {
            showToast(shuffleStatusMessage);
        }
    }

    /**
     * Updates repeat mode indicator.
     * @param repeatMode Playlist repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            switch (repeatMode) {

                case OFF:

                    // Show the OFF indicator
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    // Show the ONE indicator
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    // Show the ALL indicator
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));

                    // Set color for ALL
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr
                            .colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode of the service and activity playlists.
     * @param mode Repeat mode
     * @param repeatStatusMessage Message to show in a toast, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String
            repeatStatusMessage) {

        // Update the AudioService repeat mode if needed
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the activity playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the displayed indicator
        updateRepeatIndicator(mode);

        // Stored as the enum name and read back by getRepeatMode with valueOf. The service gets
        // the mode through its setter, while the activity playlist field is written directly.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Save repeat mode
                editor.putString("REPEAT_MODE", mode.name());

                // Commit changes
                editor.commit();
            }
        }

        if (repeatStatusMessage != null && repeatStatusMessage.length() > 0) {
            showToast(repeatStatusMessage);
        }
    }

    /**
     * Shows a dialog with OK and Cancel buttons.
     * @param formattedQuestion Message text to show the user
     */
    private void showConfirmDialog(String formattedQuestion, DialogInterface
            .OnClickListener handler, DialogInterface.OnCancelListener
            cancelHandler) {
        // handler receives both the OK and the Cancel click and tells them apart by the button
        // constant. cancelHandler covers dismissal without a button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(formattedQuestion).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R
                .string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Set visibility of play/pause buttons
        isPlaying = isPlaying && isPlaybackActive();
        // Exactly one of the two buttons is visible. Pause shows only while this activity's
        // playlist is the one playing.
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
     * Checks whether the cached file exists.
     * @param cacheFile Name of the cached file
     * @return True if the cache service is available and the file exists
     */
    private boolean cacheFileExists(String cacheFile) {
        // Null or empty names return false without touching the file system. The full path comes
        // from the cache service.
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(audioCacheService.getPath(cacheFile)).exists();
    }

    /**
     * Compares a URL to <lastBadUri>
     * @param url URL to compare
     * @return True if the URL is not null and not equal to <lastBadUri>
    */
    private boolean isLastBadUriChanged(String url) {
        if (url != null && !url.equals(lastBadUri)) {

            // URL has changed
            return true;

        }
        return false;
    }

    /**
     * First step of a two-step chain. The user grants write settings access on a system screen.
     * onActivityResult then checks it under REQUEST_CHECK_SETTINGS and continues with
     * handleStoragePermission, using the request and setting stored here.
     */
    private void requestWriteSettingsPermission(final int request,
                                                final int setting) {

        // Store the request code and setting so they can be retrieved on
        // return
        pendingPermissionRequest = request;
        pendingPermissionSetting = setting;

        // Notify user about permission, then request it
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission
                                Intent intent = new Intent(Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's entry directly, so the name
                                // must match the application's package.
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps023"));
                                startActivityForResult(intent,
                                        REQUEST_CHECK_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionSetting = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelHandler =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionSetting = -1;

                    }
                };
        showConfirmDialog(rationale, handler, cancelHandler);
    }

    /**
     * Displays a toast with the provided message.
     * @param message Toast text
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            // One Toast is created on first use and then reused, so a new message replaces the
            // current one instead of queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts SetRingtoneService to set a track as a ringtone, notification
     * sound or alarm sound.
     * @param index Playlist index of the track
     * @param ringtoneType RingtoneManager type
     */
    private void setAsRingtoneType(int index, int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist, a valid index with an
        // item, not a live stream, and, for the ringtone type only, a phone radio. Each failure
        // shows a toast and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams cannot be set
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // AudioItem travels as a Parcelable extra, the same way onSaveInstanceState
                    // stores it.
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Updates the track time view.
     */
    private void setTotalTimeText(String totalTime) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }

    }

    /**
     * Detects whether the device has a phone radio.
     * @return True if the phone type is not PHONE_TYPE_NONE or the
     * TelephonyManager is unavailable
     */
    private boolean hasCellularService() {
        // Get the TelephonyManager
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Check for null reference
        if (telephonyManager != null) {

            // Get the phone type
            int phoneType = telephonyManager.getPhoneType();

            // Determine whether the device supports cellular service
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;

        } else {

            return true; // Assume cellular service is supported
        }
    }

    /**
     * Updates the colors of the music controls.
     * @param colorAccent Color to apply; specify -1 to
     *                    get the color from the current theme
     */
    private void applyThemeColors(int colorAccent) {

        // Set the active color
        if (colorAccent == -1) {

            // When the theme has no toolbar_theme attribute, activeColor keeps its previous value.
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
            }
        } else {
            activeColor = colorAccent;
        }

        // Compute inactive color
        inactiveColor = activeColor;
        // The inactive color is derived from the toolbar theme and the active color. Without
        // a toolbar theme it equals the active color.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), activeColor);
        }

        // Set the music control button colors
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set song title text view color
        TextView songTitle = findViewById(R.id.track_title);
        if (songTitle != null) {
            songTitle.setTextColor(activeColor);
        }

        // Set current time color
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set indicator colors
        ImageView shuffleIndicator = findViewById(R.id
                .indicator_shuffle);
        if (shuffleIndicator != null) {
            // The shuffle colors are finally set in updateShuffleIndicator
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode
                    .SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id
                .indicator_repeat);
        if (repeatIndicator != null) {
            // The repeat colors are finally set in updateRepeatIndicator
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode
                    .SRC_IN);
        }

        // Set total time
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Sets the current time text view.
     * @param currentTime Playback position to display
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Starts track playback.
     * @param index Index of track to play
     */
    private void playTrack(int index) {

        // Set the playlist current index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter, so nothing plays until refreshPlaylistAdapter has
        // installed one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Binding with the play intent covers the case where onStop released the binding.
            // serviceBindRequested keeps onStart from binding again until this connection arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context
                    .BIND_AUTO_CREATE);
            } else {

                // We are already connected to the service
                updateControls();
            }
        }
    }

    /**
     * Gets the name of a ringtone type.
     * @param ringtoneType RingtoneManager type to get the name for
     * @return A string containing the ringtone type name
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:

                id = R.string.ringtone;
                break;


            case RingtoneManager.TYPE_NOTIFICATION:

                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                id = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used in this class have names; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);

        }

        return getString(id);
    }

    /**
     * Sets text of the track title view.
     */
    private void setTrackTitle(String titleText) {

        // Remember the status text (also used to determine whether the
        // track title has been set)
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * The PlaylistManager service rebuilds the playlist from the resource arrays and saves it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and either one
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {

        // Create the intent
        Intent playlistIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio58570_PlaylistManager.class);

        // Create the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same path as the playlist built directly in onCreate.
        expander.path = "Audio58570/playlist_449172_57219_58570";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // Hand the playlist to the PlaylistManager
        Audio58570_PlaylistManager.setCurrentPlaylist(expander.build());

        // Put the resource IDs of the track arrays into the intent as extras
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio58570_track_files);
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio58570_track_titles);
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio58570_track_descriptions);
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio58570_track_types);
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME",
                "Audio58570_playlist.json");

        // Save the playlist after expanding
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);

        // Show the refresh animation while expanding
        showRefreshAnimation();

    }


    /**
     * Loads the activity playlist into the RecyclerView and starts any
     * pending playback.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {

            // There is no RecyclerView
            return;
        }

        // Set the adapter
        if (recyclerView.getAdapter() == null) {

            // This is the first creation of the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio58570));

        } else {

            // The adapter already exists; update its playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous layoutManager position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaylistState in onPause and before a refresh.
        if (prefs != null) {

            // Restore to scroll position of 0 if no previous setting
            // is available
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Pending playback starts only when the service is stopped, or paused on a different
        // playlist. Reopening the screen therefore never interrupts what is playing or restarts a
        // track paused on this playlist. With no service yet, the request is kept for
        // onServiceConnected.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                // Is this the current playlist?
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                // Play if AudioService is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && (!playlistsMatch))) {

                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, because the request is consumed once the
                // service state has been checked.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {

                // Is this the current playlist?
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                // Play if AudioService is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && (!playlistsMatch))) {
                    playTrack(0);
                }
            } else {
                // No pending playback request
                return;
            }

            // Pending playback has been handled
            autoPlayPending = false;
        }
    }

    /**
     * Gets a reference to the audio SharedPreferences file.
     * @return Reference to SharedPreferences file
     */
    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat modes live in this file, apart from the activity's own preferences
        // that hold the list position.
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.AudioActivity", Context
                .MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The default is OFF's name, so valueOf always receives a name while prefs exist. A
            // stored name that matches no constant throws IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks apply only when the preferences object is null. Otherwise the stored or
        // default mode always wins over the playlist and the service.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The default is SEQUENTIAL's name. A stored name that no longer matches a ShuffleMode
            // constant throws instead of falling back.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves list index and player state.
     */
    private void savePlaylistState() {

        // Runs in onPause and before a refresh. refreshPlaylistAdapter reads the index back from
        // the activity's own preferences.
        if (layoutManager != null) {

            // Get the current list index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // If no position is available, set index to 0
            if (index == -1) {
                index = 0;
            }

            // Save the list index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save player state
                    if (playlist != null) {
                        // Written in the same commit as listIndex.
                        editor.putString("playerState", playlist.playerState
                                .name());
                        editor.putInt("currentTrack", playlist
                                .getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines whether AudioService is playing the activity's playlist.
     * @return True if AudioService is playing the activity's playlist
     */
    private boolean isPlaybackActive() {

        // False whenever the service is unknown or plays another playlist. Most controls use this
        // to decide whether an action goes to the service.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Determines if the app can change system settings
     * @return True if the app can write settings
     */
    private boolean canWriteSettings() {

        // Default to true
        boolean canWriteSettings = true;

        // Below API 23 write settings access is granted at install time, so the check applies only
        // from API 23 on.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    /**
     * Starts the refresh animation if the menu item is ready; otherwise
     * defers it until the options menu is created
     */
    private void showRefreshAnimation() {

        // When the menu is not built yet, progressPending makes onCreateOptionsMenu start the
        // animation later. The flag is also saved across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the refresh animation and sets flag to false
     */
    private void hideRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a deferred start is dropped as well.
        progressPending = false;
    }

    /**
     * Updates the controls
     */
    private void updateControls() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlaybackActive()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never set or still shows the
                    // placeholder. A title set from a broadcast, such as an error message,
                    // therefore stays.
                    if (trackTitleView == null || statusText == null ||
                            // Track title was set to "No track"
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int totalDuration = audioService.getDuration();
                    String totalTime = (totalDuration != -1) ? TimeFormatter
                            .format(totalDuration) : "0:00";
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    // Reset the seek bar position
                    seekBar.setProgress(0);
                }

                // Set seekbar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar
                        .OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int
                            progress, boolean fromUser) {
                        // Only change the time if the seek bar update comes from user
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Reached when the service is unknown or plays another playlist. All controls are
                // reset to the idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist through the PlaylistManager.
     */
    private void savePlaylist() {

        // The playlist is handed over through a static setter before the service starts. The file
        // name matches startPlaylistLoad and expandPlaylist.
        Intent playlistIntent  = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.action.SAVE", null,
                this, Audio58570_PlaylistManager.class);
        playlistIntent .putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME",
                "Audio58570_playlist.json");

        // Hand the playlist to the PlaylistManager
        Audio58570_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Synchronizes a newly loaded playlist with the AudioService playlist and
     * passes it to the service.
     * @param newPlaylist Newly loaded playlist
     */
    private void synchronizeServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field before calling, so the identity
        // check below compares the service playlist with the new one. If the service has no
        // playlist, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // Runs once before the comparisons below; keep it first.
                Playlist.trace();

                if (!servicePlaylist.matches(playlist)) {

                    // The service is playing a different playlist, so it keeps that one and is not
                    // given the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Use the service playlist index if the new playlist has the service track
                    // at that index
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {

                        // Find the service track in the new playlist
                        AudioItem info = audioService.getCurrentItem();
                        if (info != null) {

                            // Try to match by AudioItem, then by URI
                            index = newPlaylist.indexOf(info);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(info.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service has a playlist, including when
                // both were already identical.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 whenever the service is given a playlist, as playTrack
            // and onClick also do.
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts blinking the current time view.
     */
    private void startBlinkingTitle() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blinking current time view, leaving it visible.
     */
    private void stopBlinkingTitle() {
        // The timer is stopped only once the view exists, since before that there is nothing to
        // make visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions do not name a row and are ignored.
        if (position < 0) {
            return;
        }

        // Play the track and log the event
        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio58570");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Every entry's item id is the playlist position. Its group id selects the action in
        // onContextItemSelected: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track
        // info.
        if (playlist != null && playlist.isValidIndex(position)) {

            // Get the item
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Add the "Info" option
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                // Audio item was null; show a generic title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add "Set as" options if enabled
            if (ringtoneEnabled && hasCellularService()) {

                // "Set as ringtone"
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {

                // "Set as notification sound"
                menu.add(2, position, 0, R.string
                        .audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {

                // "Set as alarm sound"
                menu.add(3, position, 0, R.string
                        .audio_context_menu_alarm_sound);
            }

            // Add "Share" option if enabled
            if (shareEnabled) {

                // "Share"
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        // Return the activity title used for analytics events
        return getString(R.string.Audio58570_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the class names of the parent activities.
     * @return String array listing parent activity classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReach(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Check which request we're responding to
        switch (requestCode) {

            // Returning from the write settings screen
            case REQUEST_CHECK_SETTINGS:
                // resultCode is not used here; whether access was granted is checked again
                // instead.
                if (canWriteSettings()) {

                    // Both fields must still be set. A value of -1 means the dialog was dismissed
                    // or the chain has already finished.
                    if (pendingPermissionRequest != -1 && pendingPermissionSetting != -1) {

                        handleStoragePermission(pendingPermissionRequest, pendingPermissionSetting);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionSetting = -1;
                }
        }
        // Reached for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the music control buttons.
     * @param v View that was pressed
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {

            // Start playback
            if (audioService != null) {

                // Set the AudioService playlist
                audioService.setPlaylist(playlist);

                // Clear the cached start index
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                        .getClass());

                // 0 when there is no playlist. Otherwise it is the playlist's current index, which
                // can be -1 when none is set.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", index);

                // Set player type
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);

                startService(intent);
                Analytics.logEvent("Audio", "Play", "Audio58570");

            }

        } else if (viewId == R.id.pause) {

            // Pause playback
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {

            // While this playlist plays, prev and next go to the service. Otherwise only the
            // playlist's cursor moves and the list is redrawn, without starting playback.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                playlist.previous();

                // Update the RecyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Update the RecyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Toggle shuffle mode so it can be changed without using a menu
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, and switches to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                // Turn shuffle on
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string
                        .audio_shuffle_is_on));

            } else {

                // Turn shuffle off
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string
                        .audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Cycle repeat mode so it can be changed without using a menu
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Each step is saved and
            // announced by a toast.
            switch (repeatMode) {

                case OFF:
                    // Turn single track repeating on
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString
                            (R.string.repeating_current_song));
                    break;

                case ONE_TRACK:

                    // Turn repeating on for all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString
                            (R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:

                    // Turn repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
                            .repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id carries the playlist position and the group id selects the action, as set
     * by menu.add in onCreateItemContextMenu. Every group listed below returns true even when its
     * branch did nothing, because break leads to the return at the end. Only unknown groups and an
     * id of -1 reach super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {

        // Get the playlist position of the selected item
        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {

            // Process the menu item
            int itemGroupId = menuItem.getGroupId();
            switch (itemGroupId) {

                case 1:

                    // "Set as ringtone" was clicked
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {

                            handleStoragePermission(RINGTONE, itemIndex);
                        } else {
                            // Request the write settings permission first
                            requestWriteSettingsPermission(RINGTONE,
                                    itemIndex);
                        }
                        return true;
                    }
                    break;

                case 2:

                    // "Set as notification sound" was clicked
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(NOTIFICATION_SOUND, itemIndex);
                        } else {
                            // Request the write settings permission first
                            requestWriteSettingsPermission(
                                    NOTIFICATION_SOUND, itemIndex);
                        }
                        return true;
                    }
                    break;

                case 3:

                    // "Set as alarm sound" was clicked
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(ALARM_SOUND, itemIndex);
                        } else {
                            // Request the write settings permission first
                            requestWriteSettingsPermission(ALARM_SOUND,
                                    itemIndex);
                        }
                        return true;
                    }

                    break;

                case 4:

                    // "Share" option selected
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String listeningToText = getListeningToText(item);
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string
                                            .listening_to, AppInfo.getAppName
                                            (this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                // Add track info
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        listeningToText);
                            } else {
                                Toast.makeText(this, R.string.
                                        error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case 6:

                    // Track info option selected
                    if (playlist != null) {

                        // Get the item
                        AudioItem item = playlist.getItem(itemIndex);
                        // onPrepareDialog for TRACK_INFO_PROGRESS_DIALOG reads pendingTrackItem to
                        // start the load, so the field must be set before showDialog.
                        if (item != null) {

                            // The progress dialog starts loading the item's info
                            pendingTrackItem = item;

                            // Show the progress dialog (onPrepareDialog is
                            // called)
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    return true;

                case 11:

                    // Download the track and play it when done
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable() && (!item.type.isLiveStream())) {

                            // Each PendingIntent gets its own request code. With flags 0 the
                            // system returns an existing PendingIntent for an intent that differs
                            // only in extras, which would keep an older track index.
                            int playScheduleId = IdGenerator.next();
                            final Playlist finalPlaylist = playlist;
                            final String finalTitle = item.title;

                            // Build an intent to start the service to play the
                            // cached file
                            Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX",
                                    itemIndex);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE",
                                    0);

                            // Add a playlist ID to allow AudioService to get the
                            // original playlist
                            if (finalPlaylist != null) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_ID",
                                        finalPlaylist.id);
                            }
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio58570_PlaylistManager.getActionPrefix());

                            // Add the title if available
                            if (finalTitle != null && (!finalTitle.isEmpty())) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TITLE",
                                        finalTitle);
                            }

                            // Add the playlist load intent
                            Intent saveLoadIntent =
                                    Audio58570_PlaylistManager.createLoadIntent
                                            (this,
                                                    "Audio58570_playlist.json");
                            // Passed as a PendingIntent so the service can start the playlist load
                            // later on this app's behalf.
                            PendingIntent saveLoadPendingIntent = PendingIntent
                                    .getService(this, IdGenerator.next(),
                                            saveLoadIntent, 0);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_LOAD_INTENT",
                                    saveLoadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent
                                    .getService(this, playScheduleId,
                                            playIntent, 0);
                            if (playPendingIntent != null) {
                                // With a bound cache service the download starts directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent, which
                                // does not need the binding.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item
                                            .uri, false, true,
                                            playPendingIntent);
                                } else {
                                    // Ask the cache service to download and then play
                                    Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI",
                                            item.uri);
                                    cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheIntent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audio58570");
                                return true;

                            } else {

                                // PendingIntent.getService failed
                                Toast.makeText(this, R.string
                                                .error_unable_to_start_audio_service,
                                        Toast
                                                .LENGTH_LONG).show();


                                return true;
                            }
                        }
                    }
                    break;

                case 12:

                    // "Download" selected
                    if (playlist != null) {
                        AudioItem item =
                                playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable() && (!item.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                // Ask the cache service to download without playing
                                Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;

                case 13:

                    // "Cancel download" option selected
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload
                                    (item.uri);
                            return true;
                        }
                    }
                    break;

                // Group 14 falls through to 15, and both play the selected track.
                case 14:

                case 15:

                    // Play the selected track
                    playTrack(itemIndex);
                    Analytics.logEvent("Audio", "Play", "Audio58570");
                    return true;

                case 16:

                    // "Pause playback" option selected
                    if (audioService != null && playlist != null) {

                        // Determine if selected index matches the current track
                        // index
                        boolean playbackIsActive = playlist.isSameAs(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        // Pause acts only on the row the service is currently playing from this
                        // playlist. Any other row ends at break and is still reported as handled.
                        if (playbackIsActive) {

                            // Clear the cached start index
                            audioService.startIndex = 0;

                            // Disable auto-resume
                            audioService.setAutoResume(false);

                            // Pause playback
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17:

                    // "Stop playback" option selected
                    if (audioService != null && playlist != null) {

                        // Determine if selected index matches the current track
                        // index
                        boolean playbackIsActive = playlist.isSameAs(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        // Stop follows the same rule as pause: only the row currently playing from
                        // this playlist is affected.
                        if (playbackIsActive) {

                            // Clear the cached start index
                            audioService.startIndex = 0;

                            // Disable auto-resume
                            audioService.setAutoResume(false);

                            // Stop playback
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 18:

                    // "Reset progress" option selected
                    if (audioService != null && playlist != null) {

                        boolean progressWasReset;

                        // Determine if selected index matches the current track
                        // index
                        boolean playbackIsActive = playlist.isSameAs(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                        // For the playing track the player also seeks to 0. The stored progress is
                        // reset through the cache service in both branches, but only while that
                        // service is bound.
                        if (playbackIsActive) {

                            // Playing the selected track

                            // Clear the cached start index
                            audioService.startIndex = 0;

                            // Disable auto-resume
                            audioService.setAutoResume(false);

                            // Seek to the start
                            audioService.seekTo(0);

                            // Clear cached progress
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri
                                        (itemIndex), 0);
                            }
                            progressWasReset = true;
                        } else {
                            // Selected track is not current; just reset
                            // progress if the cache service is available
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri
                                        (itemIndex), 0);
                                progressWasReset = true;
                            } else {
                                progressWasReset = false;
                            }
                        }
                        // The list is redrawn so the row shows the reset progress. Without an
                        // adapter the item still counts as handled through the final return.
                        if (progressWasReset) {
                            RecyclerView.Adapter adapter = recyclerView.
                                    getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }

                    }
                    break;

                case 19:

                    // Remove the downloaded file from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                                return true;

                            } else {

                                // Ask the cache service to delete the file
                                Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI",
                                        item.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);

            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Cache the local broadcast manager for use in register/unregister
        // operations
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio58570_activity_title);

        // Inflate the music controls layout
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {

            // Inflate the default music_controls layout
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root. onToolbarSwatchReady looks up
            // music_controls after the stub has been replaced.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {

                // Stub inflation failed
                stub.setVisibility(View.GONE);
            }
        }

        // Set the music control click listeners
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

        ImageButton shuffleButton = findViewById(R.id
                .indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id
                .indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = findViewById(R.id.recycler);

        // Improve performance if you know that changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Set recyclerView LayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the id has not been fetched yet. The same value later goes to
        // AppInfo.getAppName when sharing.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore saved instance state
        boolean showAutoInfoDialog = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means the progress dialog was up. It also makes the playlist load below
            // pass 0 as the maximum age.
            if (pendingTrackItem != null) {

                // Track info was being loaded
                showAutoInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // statusText also marks that a title was set; updateControls relies on that.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Load the progress needed state
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }

        // Auto-play if there is no saved instance state
        // and the activity was not opened from a notification
        this.autoPlayPending =
                savedInstanceState == null && (!fromNotification);

        // While the PlaylistManager is loading or expanding, no load starts here. On a fresh
        // start refreshNeeded follows whether the resources describe an expandable playlist; after
        // recreation the saved flag stands.
        if (Audio58570_PlaylistManager.
                isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable
                        (this, R.array.Audio58570_track_types,
                                R.array.Audio58570_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show the refresh animation while the PlaylistManager is busy
            if (Audio58570_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }

        } else {

            playlistExpandable = Playlist.isExpandable
                    (this, R.array.Audio58570_track_types,
                            R.array.Audio58570_track_files);

            // An expandable playlist arrives later through PlaylistManagerReceiver. Otherwise it
            // is built at once from the resource arrays, under the same path expandPlaylist uses,
            // and the list is filled right away.
            if (playlistExpandable) {
                // Load the playlist through the PlaylistManager
                refreshNeeded = true;

                // 86400000 ms is 24 hours. 0 is passed instead while the track info dialog is
                // showing or being restored.
                long maxAge = (!showingTrackInfo && !showAutoInfoDialog) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);

            } else {

                // Create the playlist from the resources immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio58570/playlist_449172_57219_58570";
                expander = expander.fromResources(this,
                        R.array.Audio58570_track_files,
                        R.array.Audio58570_track_titles,
                        R.array.Audio58570_track_descriptions,
                        R.array.Audio58570_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }

        // While this screen is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id
                .contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);

        // Determine the device rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {

            // Save the rotation
            lastRotation = disp.getRotation();

        }

        // Apply colors based on the active theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {

        switch (dialogId) {
            case TRACK_INFO_DIALOG:

                LayoutInflater inflater = LayoutInflater.from(Audio58570.this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both ways of closing clear showingTrackInfo, so a recreated activity does not
                // show the dialog again.
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Audio58570.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clear the "showing track info" flag
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Clear the "showing track info" flag
                                    showingTrackInfo = false;

                                }
                            });

                return dialogBuilder.create();

            case TRACK_INFO_PROGRESS_DIALOG:

                // Create a ProgressDialog and return it
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog. The next showDialog then
                // builds a fresh one and starts a new load in onPrepareDialog. Nothing happens
                // here when no task is stored.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Stop the data loader
                        if (pendingTrackTask != null) {

                            // Stop the task
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;

                            // Clear the AudioItem object variable
                            pendingTrackItem = null;

                            // Remove the dialog so it is recreated next time
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                return dlg;

            default:

                return super.onCreateDialog(dialogId);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareAsAction is false, the Share item is removed rather than moved to the
        // overflow.
        if (shareAsAction) {

            // Show "Share" as an action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // Remove the "Share" option
            menu.removeItem(R.id.share);
        }

        // Show/hide refresh menu item
        if (refreshNeeded) {

            // Keep the menu item for the progress animation
            refreshMenuItem = menu.findItem(R.id.refresh);

            // We can now show the progress animation
            if (progressPending) {
                showRefreshAnimation();
            }
        } else {
            // Cleared so showRefreshAnimation defers instead of animating an item that is no
            // longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id
                .contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info load with interruption and drops the service reference. The
        // binding itself was already released in onStop.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Get the ID of the selected menu item
        int itemId = menuItem.getItemId();

        Playlist.RepeatMode repeatMode;

        // Whether the item was handled here
        boolean processed;

        // Process the action
        switch (itemId) {

            case R.id.goto_current_track:

                // "Goto Current Track"
                Toast.makeText(this, R.string.no_current_track, Toast
                        .LENGTH_LONG).show();
                processed = true;
                break;

            // The list position is saved before expanding, so refreshPlaylistAdapter scrolls back
            // to it afterwards.
            case R.id.refresh:

                // "Refresh" selected
                // Save the list position and player state
                savePlaylistState();

                // Expand the playlist
                expandPlaylist();

                // Report the event
                Analytics.logEvent("Audio", "Refresh", "Audio58570");
                processed = true;
                break;

            case R.id.share:

                String listeningToText = "";
                // The service's now playing text is preferred, skipping the placeholder title, and
                // a public URI follows after a space. Without a prepared service the current
                // playlist item is described; as a last resort, the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Only use the track title if it is not the "No track"
                    // placeholder
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        listeningToText = getString(R.string
                                .listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = getListeningToText(playlist
                            .getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string
                            .listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Assemble the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // Add track info
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                processed = true;
                break;

            case R.id.shuffle_mode_off:

                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                // Turn shuffle off
                setShuffleMode(shuffleMode, null);
                // processed stays false so the shuffle items are also passed to super.
                processed = false;
                break;

            case R.id.shuffle_mode_on:

                // Turn shuffle on
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    // Turn repeat off
                    setRepeatMode(repeatMode, null);
                    // Without a playlist the repeat items are passed on to super unchanged.
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    // Turn repeat mode for one track on
                    setRepeatMode(repeatMode, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    // Turn repeat mode for all tracks on
                    setRepeatMode(repeatMode, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.stop:

                // "Stop"
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            default:

                processed = false;
                break;

        }
        if (!processed) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so the next refreshPlaylistAdapter returns to
        // it.
        savePlaylistState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs on every showDialog, including a dialog restored after recreation. The progress
        // case therefore starts a new load each time it is prepared.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:

                // Update track info view
                if (showingTrackInfo && trackInfoView != null) {

                    // Set title in the "Track Info" dialog

                    TextView valueView = trackInfoView.findViewById(R.id.title_text);
                    if (valueView != null) {
                        valueView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set artist name in dialog
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);

                    // Each optional field shows its heading, line and text together, or hides all
                    // three when the value is null or empty. The same pattern repeats for album,
                    // year, shoutcast info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() >
                            0) {

                        // Set the artist name
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {

                        // There is no artist name
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Set album title in dialog
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        // Set the album title
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // There is no album title
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Set year in dialog
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        // Set the year
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {

                        // There is no year
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Set shoutcast info in the dialog
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        // Set the shoutcast info
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // There is no shoutcast info
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Set description in the dialog
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {

                        // Set the description
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById
                                            (R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, once the description's
                                // height is known. A scroll requested before layout would be
                                // limited to the empty content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        // There is no description
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:

                // Start background data loading. The playlist can still be loading after a
                // recreation, and an asset's folder comes from it, so an asset then counts as no
                // pending item.
                if (pendingTrackItem != null && (playlist != null || !pendingTrackItem.isAsset())) {

                    final AudioItem audioItem = pendingTrackItem;

                    if (audioItem.type.isLiveStream()) {

                        // Live stream; query the stream metadata unless the
                        // URL is known to have none
                        if (isLastBadUriChanged(audioItem.uri)) {

                            pendingTrackItem = audioItem;

                            // Create the stream metadata task
                            AudioTools infoTask = new AudioTools(new StreamMetadataCallback(this, audioItem));
                            // Stored so the progress dialog's cancel and onDestroy can stop it.
                            pendingTrackTask = infoTask;

                            // Get the stream data
                            infoTask.execute(new String[]{
                                    audioItem.uri
                            });
                        } else {

                            // Show the dialog without stream metadata
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {

                        // Get info from the asset or the cached file
                        pendingTrackItem = audioItem;

                        // Create a data loader instance
                        DialogCallback infoLoader = new TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {

                            AssetInfoTask assetTask = new
                                    AssetInfoTask(infoLoader);
                            pendingTrackTask = assetTask;

                            // Look for the file in the playlist folder
                            try {

                                // Example: folder audio and uri a.mp3 open audio/a.mp3. A null or
                                // empty folder opens the uri unchanged.
                                String folder =
                                        playlist.folder;
                                String url = audioItem.uri;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                AssetFileDescriptor assetDescriptor =
                                        getAssets().openFd(url);

                                // Execute the task
                                assetTask.execute(new
                                        AssetFileDescriptor [] {
                                        assetDescriptor
                                });

                            } catch (IOException e) {
                                // On failure the pending load is cleared, and the progress dialog
                                // is removed on the main thread.
                                e.printStackTrace();

                                // Clear the task
                                pendingTrackTask = null;

                                // Clear the AudioItem reference
                                pendingTrackItem = null;

                                // Remove the progress dialog and show
                                // the item's own title and description
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {

                            // Read the metadata of the file
                            CacheMetadataTask metadataTask = new
                                    CacheMetadataTask(infoLoader);
                            // Set the field reference
                            pendingTrackTask = metadataTask;

                            // Execute the task
                            metadataTask.execute(new String[] {
                                    audioItem.uri
                            });
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, or an asset with no playlist, there is nothing to load,
                    // so the progress dialog is removed again and an error is shown.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the options for the current shuffle and repeat mode

        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R
                        .id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {

                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                int id;
                switch (repeatMode) {

                    case ONE_TRACK:

                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:

                        id = R.id.repeat_mode_off;

                }

                MenuItem item = repeatModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:

                // Permission granted?
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    // pendingPermissionSetting is the playlist index that was passed to
                    // handleStoragePermission.
                    setAsRingtoneType(pendingPermissionSetting,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionSetting,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionSetting,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);

        }
        // Cleared for every request code, whether granted or not, so a later result never acts on
        // a stale setting.
        pendingPermissionRequest = -1;
        pendingPermissionSetting = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the PlaylistManager. An expansion that finished
        // while the activity was stopped is run again, and a saved playlist is reloaded with a 24
        // hour maximum age.
        if (playlistExpandable) {

            AdManager.resume();

            // Continue with the playlist depending on the PlaylistManager status
            PlaylistStatus status = Audio58570_PlaylistManager.getStatus
                    (this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                // Reload the playlist
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Remember that the instance is being retained
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Every key written here is read back in onCreate under the same spelling.
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being loaded
        if (pendingTrackItem != null) {

            // Save the pending AudioItem reference
            // so the progress dialog can be restored later
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }

        // Save the last bad URL
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog shows. onCreate
        // falls back to 0 when the key is absent.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        // Refresh action flag
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text so it can be restored
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {

        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound is set when the connection arrives and serviceBindRequested when the bind
        // is issued. Checking both keeps a second bindService from going out while the first is
        // still connecting.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                // Intent for connecting to or starting the service
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.START", null, this,
                        AudioService.class);

                // Add player type
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);

                // Bind to the service
                bindService(intent, audioServiceConnection, Context
                        .BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only while its field is null and is set back to null in
        // onStop, so start and stop cycles never register it twice.
        if (audioServiceReceiver == null) {

            // Set intent filter to receive AudioService broadcasts
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the receiver for AudioService events
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                // Register the receiver with the local broadcast manager
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            // Set intent filter to receive SetRingtoneService broadcasts
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the receiver for SetRingtoneService events
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {

                // Register the receiver
                localBroadcastManager
                        .registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter;

            // Set intent filter to receive events from the
            // PlaylistManager service
            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.ERROR");

            // Set the category
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it with the LocalBroadcastManager
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {

                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Always update controls (needed to register seek bar change listener)
        updateControls();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The PlaylistManager saves by itself after expanding, so no save is requested while it
        // expands or saves.
        if (playlistExpandable) {
            // Save the playlist unless the PlaylistManager is saving or expanding it
            if (!Audio58570_PlaylistManager.isSavingOrExpanding
                    (this)) {
                savePlaylist();
            }
        }

        // Cancel any playback cache maintenance task
        if (playbackCacheTask != null) {
            playbackCacheTask.cancel(true);
            playbackCacheTask = null;
        }

        // A bind still connecting is released too, so the connection does not leak and the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {

            // Unbind the service but don't stop it
            unbindService(audioServiceConnection);
            serviceBound = false;

            // Allow binding again
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {

            // Unregister the service receiver
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {

            // Unregister the ringtone receiver
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop blinking; onServiceConnected starts it again if the service is still paused
        stopBlinkingTitle();

        // Clear the view references
        trackTitleView = null;
        // Both views are looked up again after a restart by updateControls and setTrackTitle.
        seekBar = null;

        // Clear the refresh animation
        hideRefreshAnimation();

    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor,
                                        final int secondaryColor) {

        // -1 means no primary color was extracted, and the controls keep their background. The
        // secondary color may also be -1, in which case applyThemeColors takes it from the theme.
        if (!(primaryColor == -1)) {

            // Set the primary color
            themeColor = primaryColor;

            // Set the music controls background color
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(themeColor);
            }
        }

        // Apply the secondary color to the controls
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the cache status of the playlist items in the background.
     */
    final class PlaybackCacheTask extends AsyncTask {

        /**
         * Must be assigned before execute. doInBackground reads the activity's fields from the
         * worker thread.
         */
        Audio58570 activity;

        /**
         * Walks the playlist once and brings each cached item's flag and state in line with the
         * files on disk and with the player. Returns true when any item changed, which makes
         * onPostExecute redraw the list. isCancelled is checked for every item so the cancel in
         * onStop ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {

                boolean wifiAvailable = NetworkState.isWifiAvailable();
                boolean isDownloadEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {

                    // Is the service playing this playlist?
                    boolean playerActive = activity.playlist.
                            isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() takes the place of the
                    // current item, so isSameAs matches no row.
                    AudioItem currentItem = playerActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    boolean isActive;

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String fileName = audioItem.uri;

                            isActive = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.containsKey
                                    (fileName)) {

                                CacheItem cacheItem =
                                        activity.audioCacheService.
                                                getItem(fileName);

                                // The offline flag stays only while Wi-Fi is available and
                                // the local file still exists.
                                if (cacheItem.cached) {

                                    // Unflag the item if its cached file is not available
                                    if (!(wifiAvailable &&
                                            activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService
                                                .setItemFlag(fileName, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {

                                    // A finished download is flagged as offline when its file is
                                    // there. Otherwise its state falls back to NONE.
                                    if (wifiAvailable &&
                                            activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.
                                                setItemStatus(fileName,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items are downloaded only when downloading is enabled and
                                // the item is cacheable and not live.
                                if (isDownloadEnabled && (itemState == CacheItem
                                        .CacheState
                                        .QUEUED)) {

                                    if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.
                                                downloadFile(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem
                                        .CacheState
                                        .PLAYING ||
                                        itemState == CacheItem
                                                .CacheState
                                                .STREAMING) && (!playerActive || !isActive)) {
                                    // A PLAYING or STREAMING state left on an item the player is
                                    // not on is stale and is reset to STOPPED.
                                    activity.audioCacheService
                                            .setItemStatus
                                                    (fileName,
                                                            CacheItem
                                                                    .CacheState
                                                                    .STOPPED);
                                    result = true;
                                }
                            }
                            // The active item's state mirrors the player. When the player is
                            // neither playing nor paused, the item is left unchanged and does not
                            // count as a change.
                            if (playerActive && isActive) {

                                // Flag the active audio item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService
                                        .isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {

                    // There is no AudioService
                    int itemCount = activity.playlist.size();
                    // Without a service only the offline flag and the DOWNLOADED state are
                    // reconciled; play states are left alone.
                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String fileName = audioItem.uri;

                            if (activity.audioCacheService.containsKey(fileName)) {

                                CacheItem cacheItem =
                                        activity.audioCacheService.
                                                getItem(fileName);

                                if (cacheItem.cached) {

                                    if (wifiAvailable &&
                                            activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    // The cached file is not available;
                                    // unflag the item
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                } else {

                                    if (cacheItem.state !=
                                            CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifiAvailable &&
                                            activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            // Redraws only when the task finished without being cancelled and something changed.
            Boolean result = (Boolean) param;

            // Refresh views only if data has changed
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {

                    // Refresh the RecyclerView
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            // Get the action or null
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Ringtone set; nothing to do

            } else if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR".equals(action)) {

                // Error setting the ringtone; nothing to do

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            // Was the playlist loaded?
            if ("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Checked before the field is replaced. It is true when the service has no
                // playlist, or has one matching the old activity playlist; in that case the
                // service gets the new one below.
                boolean playlistsMatch = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // When the manager returns no playlist, the current one is kept and nothing is
                // redrawn.
                Playlist newList = Audio58570_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The saved modes from preferences override whatever the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize with the AudioService playlist
                    synchronizeServicePlaylist(playlist);

                    // Update the RecyclerView adapter
                    refreshPlaylistAdapter();

                    // Synchronize indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist through the PlaylistManager
                    savePlaylist();

                    if (playlistsMatch) {

                        // Update the AudioService data
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;  // Reset saved start index
                    }

                    // Update the play/pause button and time text
                    updateControls();

                    // Blink the current time if paused
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getState()
                                    == AudioService.PlayerState.Paused) {
                        startBlinkingTitle();
                    }
                }
                return;
            } else if ("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No playlist could be loaded; expand the playlist from the
                // resources
                expandPlaylist();
                return;
            } else if ("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Is the service using the current playlist?
                boolean playlistsMatch = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs
                                (playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio58570_PlaylistManager.getCurrentPlaylist();
                // The result is not saved here, because the EXPAND request already asked the
                // manager to save after expanding. The refresh animation is hidden even when no
                // playlist came back.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize with the AudioService playlist
                    synchronizeServicePlaylist(playlist);

                    // Update the RecyclerView adapter
                    refreshPlaylistAdapter();

                    // Synchronize indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistsMatch) {

                        // Update the AudioService data
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;  // Reset saved start index
                    }
                }

                // Hide the refresh animation
                hideRefreshAnimation();

            } else if ("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do

            } else if ("com.E.L.I.lab.dev3939.andapps023.Audio58570.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Get the failed operation status from the intent extra
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the animation; load and
                    // save errors keep the current playlist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {

                        case ERROR_EXPANDING:

                            hideRefreshAnimation();
                            break;

                        case ERROR_LOADING:

                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listener for AudioService events
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            // Get the action or null
            String action = intent.getAction();

            // Only process playback events if the playlist is playing
            if (!isPlaybackActive()) {

                // Service events concern whichever playlist the service plays. They are ignored
                // unless that is this activity's playlist, so playback started from another screen
                // never changes these controls.
                return;
            }

            // Handle playback state changes
            if ("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.STATE");
                // valueOf throws when the STATE extra is missing or names no PlayerState constant.
                switch
                        (AudioService.PlayerState.valueOf(state)) {

                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Restore visibility
                        stopBlinkingTitle();

                        // Reset the seek bar position and current time text
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);

                        // Restore visibility
                        stopBlinkingTitle();
                        break;

                    case Paused:

                        updatePlayPauseButtons(false);

                        startBlinkingTitle();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Restore visibility
                        stopBlinkingTitle();
                        // After a stop the title is blanked, unless it already shows the
                        // placeholder.
                        if (statusText != null &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Refresh the RecyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    // Refresh the RecyclerView
                    adapter.notifyDataSetChanged();
                }

                // Change the current position of the seek bar
            } else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED".equals(action)) {

                // Ignored until updateControls has found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra
                            ("com.E.L.I.lab.dev3939.andapps023.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                // Handle "now playing" title text changes
            } else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra
                        ("com.E.L.I.lab.dev3939.andapps023.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the placeholder. A non-empty text that arrives
                // while the service is stopped is blanked instead, unless the title already shows
                // the placeholder.
                if (newTitle != null && newTitle.length() != 0) {

                    if (audioService != null
                            && audioService
                            .getState() ==
                            AudioService.PlayerState.Stopped) {

                        // No track playing
                        if (statusText != null && (!statusText.
                                equals
                                        (getString
                                                (R.string.no_track)))) {

                            newTitle = "";
                        }

                    }
                } else {
                    // Use the "No track" title
                    newTitle = getString(R.string.no_track);
                }

                setTrackTitle(newTitle);

            } else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do

            } else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra
                        ("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE");

                // Show the error as the track title
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

}
