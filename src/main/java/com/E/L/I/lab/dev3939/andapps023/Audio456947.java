/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, drives a bound AudioService
 * through start intents, and mirrors its state in a seek bar, time labels, a title and play/pause
 * buttons. The playlist is either built at once from resource arrays or loaded, expanded and saved
 * by the playlist manager service, which answers with local broadcasts that replace the shared
 * playlist field. onStart binds the playback service and registers three broadcast receivers, and
 * onStop saves, unbinds and unregisters them, so all service-driven updates happen between those
 * two calls. Context menu entries set ringtones through a permission chain, share text, manage
 * cached downloads and open a track info dialog whose data is fetched by background tasks.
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
 * Audio player screen: track list, playback controls and track info.
 */
public class Audio456947 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances of the screen; isParentReachable is the only shown user, asking it
     * whether the parent screen can be reached with the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Builds the lowercase event name from the fixed type word, giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    //region Fields
    int appNameResId = -1;

    private static boolean enabledByDefault = true;

    /**
     * The same playlist file name goes with the load, expand and save requests, so all three
     * playlist manager actions work on one stored list.
     */
    private static final String LIVE_PLAYLIST_FILENAME = "Audio456947_playlist.json";
    /**
     * Merged into the cache service's records by loadAndMerge when cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Audio456947_cache.dat";
    /**
     * The start action is the binding intent in onStart; the play action below is the deferred
     * play intent that context menu group 11 wraps in a PendingIntent for the download-then-play
     * path.
     */
    private static final String PRIVATE_START_INTENT = "com.E.L.I.lab.dev3939.andapps023.audio.action.START";
    private static final String PRIVATE_PLAY_INTENT = "com.E.L.I.lab.dev3939.andapps023.audio.action.PLAY";

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * populateList or onServiceConnected uses it once and then resets it to -1, so a later
     * reconnect does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from the notification; cleared once a
     * playback decision has been made, whether or not anything played.
     */
    private boolean autoPlayPending;
    /**
     * The list shown on screen. Manager broadcasts replace it, and onServiceConnected may swap it
     * for the service's own instance when both describe the same list, so that index and state
     * changes are then shared with the service.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to replace the title, and it is saved
     * in the instance state.
     */
    private String statusText;
    /**
     * Flipped on every blinkTimer tick, so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleBlinkOn;
    /**
     * Both colors are overwritten by applyToolbarColors once the toolbar theme or swatch is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private int displayRotation = -1;
    private boolean retainedConfig;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; metadata callbacks use it to reach dialogs from there.
     */
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Set only while the options menu keeps its refresh entry; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays it through showRefreshAction once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist goes through the playlist manager service (load, expand, save)
     * instead of being built directly from the resource arrays; it also decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * The track info dialog's state lives in these fields, not in the dialog, so
     * onSaveInstanceState can store it and onPrepareDialog can rebuild dialog 2 after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Volatile because it may be read off the main thread. isDifferentFromLastBad compares stream
     * uris against it, and a stream whose uri equals it skips the metadata fetch in
     * onPrepareDialog.
     */
    volatile String lastBadUri;
    /**
     * Item whose info dialog 3 is fetching. It is saved as a parcelable, and a non-null value
     * after a restore makes onCreate treat a dialog as pending and load the playlist with a zero
     * max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;

    private AdHandle pendingDialogTask;

    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * -1 in either field means no ringtone request is waiting. Both fields carry a request across
     * the rationale dialog, the system permission prompt and the write settings screen, and each
     * exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each flag gates one context menu entry in onCreateItemContextMenu and the matching handler
     * in onContextItemSelected.
     */
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; serviceBinding is
     * true from a bindService call until onStop. Together they stop onStart and playTrackAt from
     * binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until playbackConnection connects, and cleared in onDestroy; every use in this class
     * checks for null first.
     */
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast object is reused, so a quick second message replaces the text of the first instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Inflated once in onCreateDialog(2); onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    //endregion

    private Runnable progressUpdater = new Runnable() {
        // Reposts itself on the seek bar every 1000 ms while the service reports playing, so the
        // loop ends on its own when playback stops or the service reference is gone. A position of
        // -1 means none is available and shows as 0:00.
        @Override
        public void run() {
            if (Audio456947.this.audioService == null) return;
            if (Audio456947.this.seekBar != null) {
                int pos = Audio456947.this.audioService.getCurrentPosition();
                if (pos != -1) {
                    Audio456947.this.seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                } else {
                    Audio456947.this.seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (Audio456947.this.audioService.isPlaying()) {
                    // Continue to update position async
                    Audio456947.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareEnabled;

    /**
     * Builds share text for one item and wraps it in the listening_to format string. For title
     * "Song", artist "A", no album and year "1999" the inner text is "Song (A, 1999)"; a shareable
     * item then gets a space and its uri appended. An untitled item uses its uri alone, and a null
     * item leaves the inner text empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present, and ", " goes only between present parts, so an album-only item gives
                // "Song (Album)".
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) {
                            text = text + ", " + album;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveAlbum) {
                        text = text + album;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                // Only items that report themselves shareable expose their uri in the text.
                if (item.isShareable()) {
                    if (text.length() > 0) text = text + " ";
                    text = text + item.uri;
                }
            } else {
                // With no title the uri is the whole text, and an empty uri leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification sound or alarm sound. trackIndex
     * carries the playlist position passed in from onContextItemSelected. Both are stored first so
     * the permission dialog, onRequestPermissionsResult and onActivityResult can resume the
     * request.
     */
    private void startRingtoneRequest(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage write permission the flow goes through the system prompt, whose result
        // comes back to onRequestPermissionsResult under the same request code; with permission
        // already granted the sound is set at once and the pending state cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK asks the system using pendingRequestCode, so the code stored
                                // at the top of the method is the one that comes back; Cancel and
                                // any other button drop the pending request.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio456947.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale without a button also drops the
                                // request, so no stale index is resumed later.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // pendingRequestCode is reset (to -1) in onRequestPermissionsResult
                // when app has been granted or denied access
            }
        } else {
            // Codes outside 1 to 3 set nothing, but the pending fields are still cleared below.
            switch(requestCode) {
                case 1:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved list, passing the file name and the maximum
        // age as extras. The answer arrives as PLAYLIST_LOADED, which PlaylistManagerReceiver
        // adopts, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes 0 when
        // restoring a track info dialog, and onCreate and onRestart otherwise pass 86,400,000 ms,
        // that is 24 hours.
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.action.LOAD", null,
                this, Audio456947_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", LIVE_PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    void showTrackInfo(AudioItem item, final StreamMetadata metadata) {
        // The fetch state is cleared right away, so a recreation after this point does not start
        // the fetch again; the dialog work itself is posted to the handler.
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            final AudioItem localItem = item;

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog(3)
                    // builds a fresh one for the next fetch.
                    Audio456947.this.removeDialog(3);

                    String shoutcast;
                    // Without stream metadata only the item title is shown and the stream section
                    // stays empty, which makes onPrepareDialog hide it.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // not a stream or no metadata
                        Audio456947.this.trackInfoTitle = localItem.title;
                        shoutcast = "";
                    } else {
                        // The stream section is five lines joined by the platform line separator:
                        // online or offline from a non-zero status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        String nl = System.getProperty("line.separator");
                        // The song on air, when present, goes under the title after a blank line:
                        // title, two line separators, song title.
                        Audio456947.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? localItem.title +
                                nl +
                                nl +
                                metadata.getSongTitle() :
                                localItem.title;
                        // @formatter:off
                        shoutcast = getString(
                                (metadata.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        ) +
                                nl +
                                getString(
                                        R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners
                                ) +
                                nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        // @formatter:on
                    }

                    Audio456947.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream status and description come from this path.
                    Audio456947.this.trackInfoArtist = "";
                    Audio456947.this.trackInfoAlbum = "";
                    Audio456947.this.trackInfoYear = "";
                    Audio456947.this.trackInfoDescription = localItem.description;
                    Audio456947.this.trackInfoScrollY = 0;
                    // Set before showDialog(2), because onPrepareDialog fills the dialog only when
                    // this flag is true.
                    Audio456947.this.showingTrackInfo = true;
                    Audio456947.this.showDialog(2);
                    Audio456947.this.isDifferentFromLastBad(localItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL resets the
     * shuffle icon and tints it inactive. Any other mode resets the icon, tints it inactive and
     * returns before the shared tint call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The displayed list is reshuffled whenever SHUFFLE is chosen.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list gets the same mode but is reshuffled only when its order differs from
        // the displayed list. When both fields point to one object, hasSameOrder holds and the
        // list is not shuffled a second time.
        Playlist livePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (livePlaylist != null) {
            livePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !livePlaylist.hasSameOrder(this.playlist))) {
                livePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE in the getPrefs file, which
        // getSavedShuffleMode reads back; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null to change the mode silently, while the toolbar indicator
        // passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. OFF is tinted
     * inactive, the two repeat modes end with the active color, and any other mode is tinted
     * inactive and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, then the displayed list, then the indicator, and stores it
     * under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it receives; the
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist, so a different list
        // playing in the service still shows Play here. Exactly one of the two buttons is visible,
        // and each is looked up lazily.
        boolean show = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null uri never counts as different, so callers treat it like the last failing uri.
        return uri != null && !uri.equals(this.lastBadUri);
    }

    /**
     * Stores the pending request, explains why, and on OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult(50) resumes through
     * startRingtoneRequest if the grant was given, and clears the pending fields otherwise.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps023"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Empty or null messages are dropped without showing anything.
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

    private void setTotalTimeText(String text) {
        // The view is looked up lazily because the field may not be set yet when the first time
        // text arrives.
        if (totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void applyToolbarColors(int textColor) {
        // -1 means no text color was supplied, so the toolbar theme's text color is used; without
        // a toolbar theme the previous active color stays.
        if (textColor != -1) {
            this.activeColor = textColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }

        // The inactive color starts equal to the active one and is derived from the toolbar theme
        // only when one exists.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
        }

        // Play, pause, prev, next, title and both time labels take the active color, while the
        // shuffle and repeat indicators start inactive until their update methods run.
        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }

        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    private void setRingtoneFor(int position, int ringtoneType) {
        // Checks, in order, mounted external storage, a loaded playlist, a valid position, a
        // non-live item and, for ringtones, a phone; each failure shows its own long toast. On
        // success the item, the playlist folder and the type go to SetRingtoneService, whose
        // answer comes back as a broadcast to SetRingtoneReceiver.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // A device without telephony can still set notification and alarm sounds,
                        // but not a ringtone.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // run service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        // A live stream has no fixed file to use as a sound, so it is refused with
                        // the label of the requested type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void playTrackAt(int trackIndex) {
        // The displayed list's index moves first; the item comes from the adapter, so recyclerView
        // must already exist.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (this.audioService != null) {
                // The service gets this playlist, a zero start index and auto-resume off before
                // the play intent is sent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoResume(false);

                // TRACK_INDEX names the track to start; the action and the target class both come
                // from the connected service.
                Intent startIntent = new Intent(this.audioService.getPlayAction(), null,
                        this,
                        this.audioService.getClass());
                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                this.trackTitleView = null;
                // When not yet bound, the UI is refreshed by onServiceConnected after binding;
                // when already bound it is refreshed here.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; the shown callers pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    private void setTrackTitle(String nowPlaying) {
        // statusText is recorded even when the view is missing, so the instance state still saves
        // it.
        this.statusText = nowPlaying;
        if (trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(nowPlaying);
        }
    }

    private void expandPlaylist() {
        // Builds the playlist description from a fixed path and the saved modes, stores it as the
        // manager's current playlist, and sends EXPAND with the resource arrays for files, titles,
        // descriptions and types. SAVE_AFTER_EXPANDING asks the manager to write the result to the
        // live playlist file. The application context is used as the intent's context.
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio456947_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio456947/playlist_449172_57219_456947";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlistInfo = expander.build();
        Audio456947_PlaylistManager.setCurrentPlaylist(playlistInfo);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio456947_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio456947_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio456947_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio456947_track_types);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", LIVE_PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Refresh progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's reference; a null result leaves
            // audioService null, and each later step checks for that.
            Audio456947.this.audioService = (AudioService) binder.serviceReference.get();
            Audio456947.this.serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, and the reconciliation
            // below may refresh it again through playTrackAt.
            refreshPlaybackUi();
            if (Audio456947.this.audioService != null) {
                // Paused on this playlist starts the time label blinking, matching the Paused
                // state broadcast.
                if (Audio456947.this.isPlayingThisPlaylist() && Audio456947.this.audioService
                        .getState() == AudioService.PlayerState.Paused) {
                    if (Audio456947.this.blinkTimer != null) Audio456947.this.blinkTimer.start();
                }
            }
            // When the service holds a non-empty list that is the same as ours, its instance is
            // adopted so both sides share one object; when it holds nothing or an empty list, ours
            // is handed over. A different non-empty list in the service is left alone.
            if (Audio456947.this.playlist != null && Audio456947.this.audioService != null) {
                Playlist livePlaylist = Audio456947.this.audioService.getPlaylist();
                if (livePlaylist != null && livePlaylist.size() != 0) {
                    if (Audio456947.this.playlist.isSameAs(livePlaylist)) {
                        Audio456947.this.playlist = livePlaylist;
                        Audio456947.this.audioService.startIndex = 0;
                        Audio456947.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(livePlaylist);
                    }
                } else {
                    Audio456947.this.audioService.setPlaylist(Audio456947.this.playlist);
                    Audio456947.this.audioService.startIndex = 0;
                    Audio456947.this.audioService.setAutoResume(false);
                }

                // An explicit track index from the launch intent takes precedence over a plain
                // auto-play request, which starts at track 0. As in populateList, either plays only
                // when the service is stopped, or paused on a different playlist. Both flags are
                // cleared even when nothing plays, so a later reconnect does not start playback
                // again.
                boolean isExistingPlaylist = Audio456947.this.playlist.isSameAs(Audio456947.this.audioService.getPlaylist());
                boolean startPlaying = Audio456947.this.audioService.isStopped() ||
                        (Audio456947.this.audioService.isPaused() && !isExistingPlaylist);
                if (autoPlayTrack >= 0) {
                    if (startPlaying) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startPlaying) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved modes, not the service's list.
            Audio456947.this.updateShuffleIndicator(getSavedShuffleMode());
            Audio456947.this.updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio456947.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialogTask = null;
        }
    };

    /**
     * Needs recyclerView; returns silently without it. The first call creates the adapter with
     * this activity as context and both listeners, and later calls only swap in the new playlist.
     */
    private void populateList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio456947));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restores the scroll position from the activity-private preferences that
        // savePlaylistState writes, a different file from the getPrefs file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int selection = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(selection);
            }
        }

        // Auto-play needs both a playlist and a connected service; otherwise the flags stay set
        // for onServiceConnected. Playback starts only when the service is stopped, or paused on
        // another playlist. For example, autoPlayTrack 2 with the service paused on another list
        // plays track 2, and with it paused on this list nothing plays but the flag is still
        // cleared.
        if (this.playlist != null && this.audioService != null) {
            boolean startPlaying = false;
            if (this.autoPlayTrack >= 0) {
                boolean isExistingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                startPlaying = this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isExistingPlaylist);
                if (startPlaying) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isExistingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                startPlaying = this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isExistingPlaylist);
                if (startPlaying) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play request there is nothing to clear.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes, separate from
        // getPreferences, which holds the list position and player state.
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name with OFF as the default; valueOf throws IllegalArgumentException
     * for a name the enum no longer has. The fallbacks to the playlist or service apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as the repeat mode, with SEQUENTIAL as the default and the stored name under
     * PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Runs only with a layout manager. Stores the first fully visible row (0 when none is), plus
     * the playlist's player state name and current index, in the activity-private preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int currentSelection = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentSelection == RecyclerView.NO_POSITION) {
                currentSelection = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentSelection);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same list as the screen, whether or not it is playing; false
     * while either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if (this.audioService != null && this.playlist != null) {
            isThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return isThisPlaylist;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so those versions always pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again each time because onStop clears the field.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service, or the service on another list, the controls reset: seek bar
            // disabled at 0, times 0:00, no_track title, blinking stopped, and the list redrawn so
            // no row looks active.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                // no service or different playlist
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // The seek bar's range is the track duration, so its progress is a position in the
            // same unit. A missing position or duration (-1) shows 0:00.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown yet, so a title set
                // by a broadcast is not overwritten.
                if (this.trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(this.getString(R.string.no_track))) {
                    // no track title set
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String text;
                int currentPos = this.audioService.getCurrentPosition();
                if (currentPos != -1) {
                    this.seekBar.setProgress(currentPos);
                    text = TimeFormatter.format(currentPos);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                int duration = this.audioService.getDuration();
                text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(text);

                // Starts the once-per-second updater only while playing; a paused track keeps the
                // position just set.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser) {
                    // A user drag seeks only when the service plays this playlist, but the time
                    // label follows the thumb in either case; programmatic changes are ignored.
                    if (fromUser && Audio456947.this.audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            Audio456947.this.audioService.seekTo(progress);
                        }
                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // Expands the refresh action view when the menu exists; otherwise it records the request
        // so onCreateOptionsMenu can show it later.
        boolean shouldStart = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            shouldStart = false;
        }
        this.startProgressWhenReady = shouldStart;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clearing the flag stops a menu created later from showing progress again.
        this.startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The displayed list becomes the manager's current playlist before SAVE is sent, because
        // the manager saves that list to the live playlist file.
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.action.SAVE", null,
                this, Audio456947_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", LIVE_PLAYLIST_FILENAME);
        Audio456947_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(serviceIntent);
    }

    private void resetTitleBlink() {
        // Runs only once the time view has been found, and leaves the label visible after the
        // blinking stops.
        if (blinkTimer != null && this.currentTimeView != null) {
            blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current time label according to titleBlinkOn and flips it;
     * start and stop are driven by the pause and play paths.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio456947.this.currentTimeView != null) {
                Audio456947.this.currentTimeView.setVisibility(Audio456947.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio456947.this.titleBlinkOn = !Audio456947.this.titleBlinkOn;
            }
        }
    });

    @Override
    public void onItemClick(int selected) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (selected < 0) return;

        this.playTrackAt(selected);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        // Logs a Play event under the Audio category with this screen's name.
        Analytics.logEvent("Audio", "Play", "Audio456947");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456947_activity_title);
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
        // Parent screen class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReach(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // When the grant arrived and both pending values are set, the ringtone request resumes and
        // may still ask for storage permission; otherwise both fields are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Unlike playTrackAt, this path does not change auto-resume and does not bind.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null,
                            this,
                            this.audioService.getClass());
                    startIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio456947");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // cycle shuffle mode
                Playlist.ShuffleMode currentMode = getSavedShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // cycle repeat mode
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch(currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean logPlayEvent = false;

        // The menu item id carries the playlist position and the group id selects the action (see
        // onCreateItemContextMenu).
        int position = item.getItemId();

        // A NO_POSITION id is passed to the superclass without handling.
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Info stores the item and opens progress dialog 3; onPrepareDialog(3) then starts
                // the fetch that ends in showTrackInfo.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm share one shape: with the write-settings grant
                // the request starts at once, otherwise the write-settings explanation comes first
                // and onActivityResult resumes it.
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Share builds the same text as describeItem and sends it as plain text with
                // ACTION_SEND; an app-name message is the fallback.
                case 4: {
                    if (this.shareAllowed) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = describeItem(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, this.appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Downloads the item and plays it afterwards. The play intent carries the track
                // index, player type 0, playlist id, manager prefix, title and a pending load
                // intent, so the service can reload this list when the download finishes. Each
                // PendingIntent gets its own request code from IdGenerator; PendingIntents that
                // differ only in extras and share a request code would otherwise be treated as the
                // same one.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int reqId = IdGenerator.next();
                            Playlist optionPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(PRIVATE_PLAY_INTENT, null,
                                this,
                                AudioService.class);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
                            if (optionPlaylist != null) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_ID", optionPlaylist.id);
                            }
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_MANAGER_PREFIX", Audio456947_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio456947_PlaylistManager.createLoadIntent(this,
                                    LIVE_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, reqId,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true starts it, and the same PendingIntent
                                // travels as an extra.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri,
                                            false, true,
                                            autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                logPlayEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download without playback, through the bound service or a DOWNLOAD intent
                // with AUTOPLAY false; live streams and non-cacheable items are skipped.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service, and nothing happens without one.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy, starting the cache service with a DELETE intent when it
                // is not bound.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Pause and stop act only when the chosen row is the service's current track on
                // this same list; other rows do nothing.
                case 16: {
                    boolean isCurrentTrack = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    boolean isCurrentTrack = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Reset progress: on the playing track it seeks to 0 and clears the stored
                // progress; on other rows only the stored progress is cleared, which needs the
                // cache service. The rows are redrawn only if something changed.
                case 18: {
                    boolean active = false;
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            active = true;
                        }
                        if (active) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Both groups play the chosen track and log a Play event.
                case 14:
                case 15: {
                    this.playTrackAt(position);
                    logPlayEvent = true;
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Only successful download-and-play and the play groups log an event; every handled
            // group returns true.
            if (logPlayEvent) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio456947");
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean autoPlay = false;

        // The music controls stub must be inflated before the listener wiring below, since play,
        // pause, prev, next and the indicators live in its layout.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456947_activity_title);

        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout. The findViewById
            // calls below for play, pause, prev and next depend on that, and they must run after
            // inflate().
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is set here unconditionally, and later code such as playTrackAt and the
        // broadcast receivers reads its adapter without checking the view.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean savedPendingDialog = false;
        // Restored keys must match those written in onSaveInstanceState, including the key for
        // lastBadUri.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                savedPendingDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Playback starts by itself only on a fresh launch that did not come from the
        // notification, so rotation or a notification tap never restarts it.
        autoPlay = savedInstanceState == null && !fromNotification;

        this.autoPlayPending = autoPlay;

        // When the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list.
        boolean loadingOrExpanding = Audio456947_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio456947_track_types,  R.array.Audio456947_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = 0;
                // Restoring an open or pending info dialog loads with a max age of 0; otherwise
                // saved lists up to 86,400,000 ms (24 hours) old are accepted.
                if (!this.showingTrackInfo && !savedPendingDialog) maxAgeMillis =
                        86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // create playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio456947/playlist_449172_57219_456947";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio456947_track_files,
                        R.array.Audio456947_track_titles,
                        R.array.Audio456947_track_descriptions,
                        R.array.Audio456947_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                populateList();
            }
        } else {
            // Only a fresh creation recomputes the expandable flags here; a recreation keeps the
            // saved ones. Progress shows if an expansion is running.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio456947_track_types,  R.array.Audio456947_track_files);
            }
            if (Audio456947_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adHostView = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adHostView);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Audio456947.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio456947.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch exists; otherwise the dialog's default
                        // dismissal applies.
                        if (Audio456947.this.metadataTask != null) {
                            Audio456947.this.metadataTask.cancel(true);
                            Audio456947.this.metadataTask = null;
                            Audio456947.this.pendingTrackItem = null;
                            Audio456947.this.removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed.
        if (this.shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when refreshing is possible, and pending progress is
        // replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same host view used in onCreate.
        LinearLayout adHostView = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adHostView);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference; unbinding itself happens
        // in onStop.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Repeat entries need a loaded playlist.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // populateList can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio456947");
                handled = true;
                break;

            case R.id.share: {
                String nowPlaying = "";
                // With a prepared service the text is its now-playing title, unless that equals
                // no_track, plus the current item's uri when shareable. For example, "Song" with a
                // shareable item gives the listening_to text for "Song", a space and the uri.
                // Otherwise the displayed list's current item goes through describeItem, and with
                // nothing at all the app name is used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause, so a later populateList
        // restores the scroll.
        savePlaylistState();

        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fills each section from the saved fields. An empty or null value hides its heading,
            // divider and text; the title falls back to track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = this.trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                text = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        // Restoring the scroll is posted so it runs after the dialog view has been
                        // laid out.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio456947.this.trackInfoScrollY);
                                }
                            });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem localItem = this.pendingTrackItem;
            // A fetch runs only for a stored item, and an asset item also needs the playlist,
            // whose folder builds the asset path.
            if (localItem != null && (this.playlist != null || !localItem.isAsset())) {
                if (localItem.type.isLiveStream()) {
                    // Live streams fetch stream metadata unless the uri equals lastBadUri, in
                    // which case the dialog opens at once without metadata.
                    if (this.isDifferentFromLastBad(localItem.uri)) {
                        this.pendingTrackItem = localItem;
                        AudioTools.ResultCallback callback = new Audio456947MetadataCallback(this, localItem);
                        AudioTools tools = new AudioTools(callback);
                        this.metadataTask = tools;
                        tools.execute(new String[] { localItem.uri });
                    } else {
                        this.showTrackInfo(localItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = localItem;
                    DialogCallback callback = new Audio456947TrackInfoCallback(this, localItem);

                    if (localItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        this.metadataTask = infoTask;
                        try {
                            // The asset name is joined to the playlist folder with a slash; for
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3", and an
                            // empty folder leaves the uri alone.
                            String fname = localItem.uri;
                            String dir = this.playlist.folder;
                            if (dir != null && !"".equals(dir))
                                fname = dir + "/" + fname;
                            AssetFileDescriptor fd = getAssets().openFd(fname);
                            infoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // On a missing asset, the task and item are dropped so no fetch
                            // resumes after recreation. The dialog is closed and dialog 2 shows the
                            // item's title and description.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (Audio456947.this.handler != null) {
                                Audio456947.this.handler.post(new Audio456947TrackInfoRunnable(this, localItem));
                            }
                        }
                    } else {
                        // Other non-stream items are read through the cache metadata task by uri.
                        CacheMetadataTask infoTask = new CacheMetadataTask(callback);
                        this.metadataTask = infoTask;
                        infoTask.execute(new String[] { localItem.uri });
                    }
                }
            } else {
                // With nothing to fetch, or an asset whose playlist (and so its folder) has not
                // loaded yet, the progress dialog is removed in a posted runnable that runs after
                // this callback returns, and a toast says so.
                if (this.handler != null) {
                    this.handler.post(new Audio456947ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes; the repeat entry defaults to off
        // when the mode is neither ONE_TRACK nor ALL_TRACKS.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                MenuItem mi = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?  R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) mi.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = subMenu.findItem(id);
                if (mi != null) mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the ones startRingtoneRequest passes to requestPermissions. An empty
        // result array means the prompt was cancelled, so nothing is set; other codes go to the
        // superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending ringtone request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven lists react. A list whose stored status is EXPANDED is expanded
        // again, a SAVED one is loaded with the 24-hour max age, and any other status changes
        // nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio456947_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else  if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a fetch is running, which is how onCreate detects
        // a pending dialog.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing, so an older value
        // is otherwise kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the private start action and player type 0 only when neither bound nor
        // binding, so repeated starts do not stack bindings.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent(PRIVATE_START_INTENT, null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager, which delivers only
        // in-process broadcasts; the null checks stop a second registration when onStart runs
        // again before onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }


        // Refreshes the UI at once; while the service is not yet connected this shows the reset
        // state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list unless the manager is already saving or expanding, which would write it
        // anyway.
        if (this.playlistExpandable && !Audio456947_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding is reset as well, so onStart binds again after a restart. A binding still
        // waiting for onServiceConnected is released too.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Stops blinking and drops the cached views, since onStart looks them up again.
        this.resetTitleBlink();

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }


    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background color; the text color is applied either way.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout audioPlayer = this.findViewById(R.id.music_controls);
            if (audioPlayer != null) {
                audioPlayer.setBackgroundColor(bgColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's layout resource, which must contain the music controls stub and the
        // recycler view used in onCreate.
        setContentView(R.layout.audio_main);
    }

    //region ServiceBroadcastReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All service broadcasts are ignored while the service holds another list, so another
            // screen's playback never changes this UI.
            boolean isPlaying = isPlayingThisPlaylist();
            if (!isPlaying)
                // not playing current playlist
                return;

            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.STATE");
                // The state arrives as an enum name; valueOf throws for a missing or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes fully, which also restarts the progress updater, and stops
                    // the blinking.
                    case Playing: {
                        Audio456947.this.refreshPlaybackUi();
                        Audio456947.this.updatePlayPauseButtons(true);
                        Audio456947.this.resetTitleBlink();
                        break;
                    }

                    // Paused shows Play and starts blinking the time label.
                    case Paused: {
                        Audio456947.this.updatePlayPauseButtons(false);
                        if (Audio456947.this.blinkTimer != null) Audio456947.this.blinkTimer.start();
                        break;
                    }

                    // Preparing shows the new title and the pause button, and resets the position
                    // to 0:00 before the track starts.
                    case Preparing: {
                        if (Audio456947.this.audioService != null) {
                            Audio456947.this.setTrackTitle(
                                    Audio456947.this.audioService.getNowPlayingText());
                        }

                        Audio456947.this.updatePlayPauseButtons(true);
                        Audio456947.this.resetTitleBlink();
                        if (Audio456947.this.seekBar != null) Audio456947.this.seekBar.setProgress(0);
                        Audio456947.this.setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets the controls and clears a real title to empty, leaving
                    // no_track in place.
                    case Stopped: {
                        if (Audio456947.this.seekBar == null) {
                            Audio456947.this.seekBar = Audio456947.this.findViewById(R.id.seekbar);
                        }
                        if (Audio456947.this.seekBar != null) Audio456947.this.seekBar.setProgress(0);
                        Audio456947.this.setCurrentTimeText("0:00");
                        Audio456947.this.updatePlayPauseButtons(false);
                        Audio456947.this.resetTitleBlink();
                        if (Audio456947.this.statusText != null &&
                                !Audio456947.this.statusText.equals(
                                        Audio456947.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }
                // The rows are redrawn after every state change so the active-row display follows
                // the service.
                RecyclerView.Adapter adapter = Audio456947.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio456947.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.extra.SEEK_POSITION", 0);
                    Audio456947.this.seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps023.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. While the service is stopped and a real
                // title is shown, incoming text is replaced by empty; for example, "Song B"
                // arriving while stopped with "Song A" shown clears the title.
                if (nowPlaying != null &&
                        nowPlaying.length() != 0) {
                    if (Audio456947.this.audioService != null &&
                            Audio456947.this.audioService.getState() ==
                                    AudioService.PlayerState.Stopped) {
                        if (Audio456947.this.statusText != null &&
                                !Audio456947.this.statusText.equals(
                                        Audio456947.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = Audio456947.this.getString(R.string.no_track);
                }
                Audio456947.this.setTrackTitle(nowPlaying);
            } else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio456947.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    //endregion

    //region SetRingtoneReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //endregion

    //region AudioCacheServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //endregion

    //region PlaylistManagerReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both loaded and expanded results carry the list through the manager's current
            // playlist, not through the intent.
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when a service exists and holds
                // either no list or the same list as the one shown before.
                boolean isPlaying = Audio456947.this.audioService != null
                        && (Audio456947.this.audioService.getPlaylist() == null ||
                        Audio456947.this.audioService.getPlaylist().isSameAs(Audio456947.this.playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio456947_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio456947.this.playlist = newPlaylist;
                    // The saved modes override whatever modes the loaded list carries.
                    Audio456947.this.playlist.repeatMode = repeatMode;
                    Audio456947.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio456947.this.playlist);

                    Audio456947.this.populateList();
                    Audio456947.this.updateShuffleIndicator(getSavedShuffleMode());
                    Audio456947.this.updateRepeatIndicator(getSavedRepeatMode());

                    // The loaded list is saved straight back through the manager.
                    Audio456947.this.savePlaylist();

                    if (isPlaying) {
                        Audio456947.this.audioService.setPlaylist(playlist);
                        Audio456947.this.audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (Audio456947.this.audioService != null) {
                        if (Audio456947.this.isPlayingThisPlaylist() && Audio456947.this.audioService
                                .getState() == AudioService.PlayerState.Paused) {
                            if (Audio456947.this.blinkTimer != null) Audio456947.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = Audio456947.this.audioService != null
                        && (Audio456947.this.audioService.getPlaylist() == null ||
                        Audio456947.this.audioService.getPlaylist().isSameAs(Audio456947.this.playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio456947_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio456947.this.playlist = newPlaylist;
                    Audio456947.this.playlist.repeatMode = repeatMode;
                    Audio456947.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio456947.this.playlist);

                    Audio456947.this.populateList();
                    Audio456947.this.updateShuffleIndicator(getSavedShuffleMode());
                    Audio456947.this.updateRepeatIndicator(getSavedRepeatMode());

                    // The expanded branch does not save, because the expand request already asked
                    // the manager to save afterwards; progress is hidden even when no list
                    // arrived.
                    if (isPlaying) {
                        Audio456947.this.audioService.setPlaylist(playlist);
                        Audio456947.this.audioService.startIndex = 0;
                    }
                }

                Audio456947.this.hideRefreshAction();
            } else if ("com.E.L.I.lab.dev3939.andapps023.Audio456947.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by hiding progress; valueOf throws for an
                // unknown status name.
                String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio456947.this.hideRefreshAction();
                            break;
                    }
                }
            }
        }

        // Carries the service's current track and state over to a freshly loaded playlist
        private void syncServicePlaylist(Playlist newPlaylist) {
            // Runs after this.playlist has been replaced by newPlaylist, so the matches
            // test below asks whether the service already holds the new list itself. If it holds
            // some other, unrelated list, the method returns early and the service keeps playing
            // that list.
            AudioService service = Audio456947.this.audioService;
            // A service with no list simply receives the new one; one that already holds the new
            // list gets its state copied over.
            if (service != null && newPlaylist != null) {
                Playlist livePlaylist = service.getPlaylist();
                if (livePlaylist != null) {
                    Playlist.trace();
                    if (!livePlaylist.matches(Audio456947.this.playlist)) {
                        if (!livePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        // Use the live list's index only if it points, in the new list, at the item
                        // the service is actually playing. Otherwise look that item up in the new
                        // list, first by item and then by uri. For example, live index 3 with the
                        // playing track now at position 5 in the reloaded list gives index 5.
                        int index = livePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), service.getCurrentItem())) {
                            AudioItem current = service.getCurrentItem();
                            if (current != null) {
                                index = newPlaylist.indexOf(current);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(current.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The new list takes the service's current player state so rows and buttons
                    // show what is actually playing.
                    newPlaylist.playerState = service.getState();
                }
                service.setPlaylist(newPlaylist);
                // Start index reset to 0 after the handover, as everywhere else the service gets a
                // list.
                service.startIndex = 0;
            }
        }
    }

    //endregion

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio456947 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkState.isWifiAvailable();
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playItem = isPlayPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int sz = activity.playlist.size();
                    for (int ix = 0; ix < sz && !isCancelled(); ++ix) {
                        boolean missingFile = false;
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String link = item.uri;
                            boolean isCurrentItem = item.isSameAs(playItem);

                            // Only items that already have a cache record are checked.
                            if (activity.audioCacheService.containsKey(link)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(link);
                                // A cached record whose file cannot be confirmed loses its cached
                                // flag; a DOWNLOADED record either gains the flag or drops to
                                // NONE.
                                if (cacheItem.cached) {
                                    boolean fileExists = wifiAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getPath(cacheItem.fileName)).exists();
                                    missingFile = !fileExists;
                                    if (missingFile) {
                                        activity.audioCacheService.setItemFlag(link, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getPath(cacheItem.fileName)).exists();
                                    missingFile = !fileExists;
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(link, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(link, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested again only when a network is
                                // connected; only cacheable items that are not live streams are
                                // requested.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    // restart caching by adding again
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state ==
                                        CacheItem.CacheState.STREAMING) &&
                                        (!isPlayPlaylist || !isCurrentItem)) {
                                    // make sure state reflects real actual state
                                    activity.audioCacheService.setItemStatus(link,
                                            CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            if (isPlayPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                // The current item becomes STREAMING or PLAYING when playing,
                                // PAUSED when paused; in any other state the record is left as it
                                // is.
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                // make sure state reflects real actual state
                                activity.audioCacheService.setItemStatus(
                                        link,
                                        state);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run.
                    int sz = activity.playlist.size();
                    for (int ix = 0; ix < sz && !isCancelled(); ++ix) {
                        boolean missingFile = false;
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String link = item.uri;
                            if (activity.audioCacheService.containsKey(link)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(link);
                                if (cacheItem.cached) {
                                    boolean fileExists = wifiAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getPath(cacheItem.fileName)).exists();
                                    missingFile = !fileExists;
                                    if (missingFile) {
                                        activity.audioCacheService.setItemFlag(link, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getPath(cacheItem.fileName)).exists();
                                    missingFile = !fileExists;
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(link, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(link, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // no cache service
            }
            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!this.isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
