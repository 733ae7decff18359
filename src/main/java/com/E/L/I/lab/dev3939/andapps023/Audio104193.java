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

@SuppressWarnings("unused")
public class Audio104193 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created once when the class loads and shared by all instances; isParentReachable passes it
     * this activity and the "material" key through canReach.
     */
    private static AndromoActivity.ParentChecker parentNavigator;
    private static boolean enabled;

    /**
     * Resource id of the app name, -1 until onCreate asks AppInfo for it. The share paths pass it
     * to AppInfo.getAppName when they fall back to a generic listening_to text built from the app
     * name.
     */
    int appNameResId;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a bound service
     * consumes it and resets it to -1, whether or not a track actually started.
     */
    private int autoPlayTrack;
    /**
     * A sound assignment waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm)
     * and the playlist row it applies to. Both stay set across the storage permission prompt and
     * the system write-settings screen, and go back to -1 when the flow finishes, is declined or
     * is cancelled.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;

    private PlayerType playerType;
    private AudioService audioService;
    /**
     * serviceBound turns true once onServiceConnected runs; serviceBinding marks a bindService
     * call in flight. onStart binds only when both are false, so a repeated start doesn't bind a
     * second time, and onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view can't be found. It is saved
     * in the instance state, and it is compared with the no_track string to tell whether a real
     * title is showing before the title is replaced or blanked.
     */
    private String statusText;

    /**
     * Each flag gates one context menu entry in onCreateItemContextMenu, and onContextItemSelected
     * checks the same flag again before acting, so an entry chosen while its flag is off does
     * nothing.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides whether the share action stays in the options menu; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareVisible;
    private TextView currentTimeView;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkOn;
    private TextView totalTimeView;
    private Toast toast;
    /**
     * Tints for active controls and for inactive indicators. Both start at the same constant and
     * are replaced by applyThemeColors, which runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;

    /**
     * The refresh action, known only after onCreateOptionsMenu has run. progressPending records a
     * refresh animation requested before that item existed, so the menu code can start it late;
     * needRefresh decides whether the refresh action is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;
    /**
     * True when the track resources need expanding by the playlist manager. It decides between
     * loading through the manager and building the playlist directly in onCreate, and whether
     * onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that didn't come from a notification; it asks for
     * row 0 to start once the playlist and the service both exist, and is cleared after that
     * single attempt.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    private CacheSyncTask cacheSyncTask;
    /**
     * Both are created in onCreate; layoutManager also reports the first completely visible row
     * that savePlaybackState stores as listIndex and refreshPlaylistView scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It can be the very object the service plays, because
     * onServiceConnected adopts the service's instance when isSameAs ties them; after that,
     * shuffling or moving the cursor here changes the service's playlist too.
     */
    private Playlist playlist;

    private AdHandle metadataLoader;
    private View trackInfoView;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo and the track info error paths use it to run their dialog work
     * later.
     */
    private final Handler uiHandler;
    private int lastRotation;

    /**
     * State of track info dialog 2. The strings are filled by showTrackInfo or the tag lookup
     * callback and read by onPrepareDialog; they, the scroll offset and the in-progress item are
     * all written to the instance state so the dialog can be rebuilt after a restart.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    /**
     * Uri of the stream whose lookup last failed with code -1 or -3. isNewUri compares against it
     * so the same stream isn't queried again; it is volatile because the lookup's error callback
     * writes it.
     */
    volatile String lastBadUri;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The running track info lookup, if any; cancelling progress dialog 3 or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    static {
        parentNavigator = new AndromoActivity.ParentChecker();
        enabled = true;
    }

    /**
     * The -1 values mean no app name id, no pending permission type or track, no rotation read yet
     * and no auto-play track. Playback starts as STREAM until onStart reads the user's player type
     * from PodcastPreferences.
     */
    public Audio104193() {
        appNameResId = -1;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        blinkOn = false;
        uiHandler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Connects the bound AudioService to the activity. On connect it refreshes the controls,
     * resumes a paused blink, reconciles which playlist the service plays and then runs any
     * pending auto-play; on disconnect it only drops the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service comes out of the binder's reference; the checks that follow still allow
            // it to be null.
            Audio104193.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio104193.this.serviceBound = true;
            // Redraws the controls against the service's current playlist, before any reconciling
            // below changes it.
            Audio104193.this.refreshPlaybackUi();
            // Resumes the blinking time label when the freshly bound service is already paused on
            // this playlist.
            if (Audio104193.this.audioService != null && Audio104193.this.isPlayingThisPlaylist()
                    && Audio104193.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio104193.this.startBlinking();
            }
            if (Audio104193.this.playlist != null && Audio104193.this.audioService != null) {
                final Playlist servicePlaylist = Audio104193.this.audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ties to ours wins: the activity
                // adopts that instance, so its cursor and player state show in the list. A
                // non-empty unrelated playlist is left playing untouched. Only an absent or empty
                // service playlist is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio104193.this.playlist.isSameAs(servicePlaylist)) {
                        Audio104193.this.playlist = servicePlaylist;
                        // startIndex is reset to 0 and auto-resume switched off on both the adopt
                        // and the hand-over paths, as playTrack also does before starting
                        // playback.
                        Audio104193.this.audioService.startIndex = 0;
                        Audio104193.this.audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio104193.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio104193.this.audioService.setPlaylist(Audio104193.this.playlist);
                    Audio104193.this.audioService.startIndex = 0;
                    Audio104193.this.audioService.setAutoResume(false);
                }
                // The AutoPlayTrack index from the launching intent wins over shouldAutoPlay. As in
                // refreshPlaylistView, a track plays only when the service is stopped or is paused
                // on another playlist, so a second launch leaves the current playback alone. Both
                // are cleared after one attempt, even when nothing plays, so that a later rebind
                // doesn't start playback again.
                final boolean sameAs = Audio104193.this.playlist.isSameAs(Audio104193.this.audioService.getPlaylist());
                final boolean startPlaying = Audio104193.this.audioService.isStopped() || (Audio104193.this.audioService.isPaused() && !sameAs);
                if (Audio104193.this.autoPlayTrack >= 0) {
                    if (startPlaying) {
                        Audio104193.this.playTrack(Audio104193.this.autoPlayTrack);
                    }
                    Audio104193.this.autoPlayTrack = -1;
                    Audio104193.this.shouldAutoPlay = false;
                }
                else if (Audio104193.this.shouldAutoPlay) {
                    if (startPlaying) {
                        Audio104193.this.playTrack(0);
                    }
                    Audio104193.this.shouldAutoPlay = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the service, once the
            // bind is done.
            Audio104193.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio104193.this.serviceBound = false;
        }
    };

    /**
     * Gives cacheService to the activity. On connect it points the service at the shared cache
     * file and merges in this screen's own cache file; on disconnect it also drops metadataLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio104193.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio104193.this.cacheBound = true;
            Audio104193.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio104193.this.cacheService.loadAndMerge("Audio104193_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio104193.this.cacheBound = false;
            Audio104193.this.metadataLoader = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Alternates between VISIBLE and INVISIBLE on each tick. INVISIBLE keeps the
            // label's space, so the layout doesn't shift.
            if (Audio104193.this.currentTimeView != null) {
                if (Audio104193.this.blinkOn) {
                    Audio104193.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio104193.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio104193.this.blinkOn = !Audio104193.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the current time label. It reposts
     * itself only while the service is playing, so a pause or stop ends the polling, and
     * refreshPlaybackUi starts it again. A position of -1 shows 0:00 instead of a formatted time.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio104193.this.audioService != null) {
                if (Audio104193.this.seekBar != null) {
                    final int position = Audio104193.this.audioService.getCurrentPosition();
                    // A position of, say, 65000 sets progress 65000 against the max that
                    // refreshPlaybackUi took from getDuration, so bar and label use the service's
                    // own units.
                    if (position != -1) {
                        Audio104193.this.seekBar.setProgress(position);
                        Audio104193.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio104193.this.seekBar.setProgress(position);
                        Audio104193.this.setCurrentTimeText("0:00");
                    }
                    if (Audio104193.this.audioService.isPlaying()) {
                        Audio104193.this.seekBar.postDelayed(Audio104193.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", skipping empty parts. For example, "Intro" with artist
     * "Band" and album "Live" gives "Intro (Band, Live)"; with album "Live" alone it gives "Intro
     * (Live)"; with no extras it gives "Intro". Without a title the uri is used alone. A
     * shareable uri is appended after a space. The result is always wrapped in
     * listening_to.
     */
    private String formatNowPlaying(final AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String titleLine = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String withExtras = title + " (";
                    if (hasArtist) {
                        String withArtist = withExtras + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        withExtras = withArtist;
                        if (hasYear) {
                            withExtras = withArtist + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        String withAlbum = withExtras + album;
                        withExtras = withAlbum;
                        if (hasYear) {
                            withExtras = withAlbum + ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            withExtras = withExtras + year;
                        }
                    }
                    titleLine = withExtras + ")";
                }
                nowPlaying = titleLine;
                // A shareable item gets its uri after the title line. The title is non-empty in
                // this branch, so titleLine is never empty and the space is always added: "Intro
                // (Band)" with uri u becomes "Intro (Band) u".
                if (audioItem.isShareable()) {
                    if (titleLine.length() > 0) {
                        titleLine += " ";
                    }
                    nowPlaying = titleLine + audioItem.uri;
                }
            }
            else {
                // An untitled item falls back to its bare uri whether or not it is shareable; a
                // null or empty uri leaves the text empty, so only the listening_to wrapper
                // remains.
                if (audioItem.uri != null) {
                    if (audioItem.uri.length() > 0) {
                        nowPlaying = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the sound type and track, then makes sure storage permission is granted before
     * setAsSound runs. Type 1 is ringtone, 2 notification and 3 alarm. The type doubles as the
     * permission request code, which onRequestPermissionsResult maps back. Types 1, 2 and 3 become
     * the RingtoneManager sound types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM for
     * setAsSound; any other type only clears the pending state.
     */
    private void setRingtoneWithPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        // WRITE_EXTERNAL_STORAGE is checked on every call, so a call that resumes from
        // onActivityResult after the write-settings screen still passes through this check.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees an explanation,
            // and only its OK button starts the system request, with the sound type as request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, int which) {
                        // Declining, cancelling or any other button clears the pending type and
                        // track.
                        switch (which) {
                            default: {
                                Audio104193.this.pendingPermissionType = -1;
                                Audio104193.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio104193.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio104193.this.pendingPermissionType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio104193.this.pendingPermissionType = -1;
                                Audio104193.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio104193.this.pendingPermissionType = -1;
                        Audio104193.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the system prompt opens directly; the pending fields stay
                // set for onRequestPermissionsResult to use and clear.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                return;
            }
        }
        else {
            // Permission already held: the type is mapped and applied at once, then the pending
            // state is cleared here because no permission callback will come.
            switch (pendingPermissionType) {
                case 1: {
                    this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio104193_PlaylistManager to load the saved playlist file, passing maxAgeMillis as
     * the oldest acceptable age. The answer arrives as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the resources instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.action.LOAD", null, this, Audio104193_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio104193_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info strings for a stream and opens dialog 2. Clearing trackInfoTask and
     * trackInfoItem first marks the lookup finished, so onSaveInstanceState no longer saves it as
     * pending. The dialog work is posted to uiHandler, and progress dialog 3 is removed before
     * dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio104193.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    String text = "";
                    // StreamMetadata.empty() is compared by identity: only that exact object
                    // counts as no metadata, and then the title alone is shown and the stream
                    // section stays empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // The song title follows after a blank line. For example, title
                            // "Morning Show" with song title "News" gives "Morning Show", two
                            // line separators, then "News".
                            text = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            text = audioItem.title;
                        }
                        Audio104193.this.trackInfoTitle = text;
                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line, using the app's string resources; any
                        // non-zero status reads as online.
                        text = Audio104193.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio104193.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + Audio104193.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + Audio104193.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + Audio104193.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        Audio104193.this.trackInfoTitle = audioItem.title;
                    }
                    Audio104193.this.trackInfoShoutcast = text;
                    // A stream carries no tag data here, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    Audio104193.this.trackInfoArtist = "";
                    Audio104193.this.trackInfoAlbum = "";
                    Audio104193.this.trackInfoYear = "";
                    Audio104193.this.trackInfoDescription = audioItem.description;
                    Audio104193.this.trackInfoScrollY = 0;
                    final Audio104193 activity = Audio104193.this;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                    Audio104193.this.isNewUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button by mode: sequential gets the plain shuffle icon and the inactive
     * tint, while shuffle keeps whatever icon is set and takes the active tint. Any other mode
     * falls into the default branch, which also gives the inactive look. A layout without the
     * button is skipped.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * PLAYLIST_MODE preference, then toasts. shuffle is called only for SHUFFLE; for SEQUENTIAL
     * only the field is set. getShuffleMode reads the preference, so the choice outlasts this
     * activity, and commit writes it before returning.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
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
            // The service's playlist is shuffled on its own only when hasSameOrder doesn't match it
            // with the local one; when it matches, only the local shuffle above runs.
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
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Picks the icon and tint for a repeat mode: the repeat-one icon for ONE_TRACK and the plain
     * repeat icon otherwise, with the active tint for ONE_TRACK and ALL_TRACKS and the inactive
     * tint for OFF. The SRC_IN filter set after the switch is the one that stays.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setPlaylistMode, the service is told through its own setRepeatMode rather than by
     * editing its playlist. The REPEAT_MODE preference written here is what getRepeatMode and
     * onPrepareOptionsMenu read; a null or empty toast text, as from the options menu, shows
     * nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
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
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back or a touch outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist.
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
     * True only when the cache service is connected and the file it maps the name to exists on
     * disk; a null or empty name counts as absent.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getPath(path)).exists();
    }

    /**
     * False for a null uri or for the last failed one: after stream u fails with code -1, a second
     * info request for u skips the network and shows empty metadata.
     */
    private boolean isNewUri(final String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    /**
     * Records the pending sound and asks the user to open the system screen that grants
     * WRITE_SETTINGS to this package. OK starts it with request code 50, and onActivityResult
     * rechecks canWriteSettings and, if granted, resumes through setRingtoneWithPermission with
     * the stored type and row. Cancel, back or any other button clears the pending state.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio104193.this.pendingPermissionType = -1;
                        Audio104193.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps023"));
                        Audio104193.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio104193.this.pendingPermissionType = -1;
                        Audio104193.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio104193.this.pendingPermissionType = -1;
                Audio104193.this.pendingTrackIndex = -1;
            }
        });
    }

    // Moves the service onto the freshly loaded playlist, keeping its current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes. A service that has no playlist
        // skips the index work and simply receives the new one with startIndex 0.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // When the service already holds the new playlist itself, the index mapping
                // is skipped and only the player state is carried over. When it holds an unrelated
                // playlist that isSameAs doesn't tie to the new one, the method returns and leaves
                // the service untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when, in the new playlist, it still points at the
                    // item being played. Otherwise that item is looked up in the new playlist,
                    // first as an item and then by uri. With no match the index stays -1, and
                    // isValidIndex keeps it from being applied.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service plays item X at index 2 and the new playlist holds X at
                    // index 4. getItem(2) isn't X, so indexOf finds 4 and the new playlist's
                    // cursor moves to 4. If indexOf found nothing, indexOfUri would match X by its
                    // uri.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new playlist carries the service's current
                // state, for example Paused, before it is handed over.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the shown text instead of queueing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves the active and inactive tints and paints the controls. -1 asks for the toolbar
     * theme's text color; with no toolbar theme the previous activeColor is kept. The inactive
     * tint is derived from the active one through the same theme, and equals it when there is no
     * theme. The shuffle and repeat indicators start inactive until updateModeIndicators runs.
     */
    private void applyThemeColors(final int activeColor) {
        if (activeColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
        }
        final ImageView playImage = this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.activeColor);
        }
        final TextView currentTimeLabel = this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.activeColor);
        }
        final ImageView prevImage = this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeColor);
        }
    }

    /**
     * The sound type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, the only
     * values getSoundTypeName accepts. The call needs mounted external storage, a valid index and
     * a non-stream item, and a ringtone also needs telephony. SetRingtoneService does the actual
     * work, and its result broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // The checks run in order: mounted external storage, a playlist, a valid row with an item,
        // not a live stream and, for a ringtone, telephony. Each failure shows its own long toast
        // and starts nothing.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // RingtoneManager type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                    else {
                        // The toast names the sound type through getSoundTypeName, which expects
                        // the RingtoneManager type passed into this method.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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
     * The label is looked up once and cached; if it is missing, the next call looks it up again.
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
     * The same trackIndex moves the playlist cursor and picks the adapter item, so the adapter must
     * show this.playlist in the same order. startService comes before bindService so the service
     * keeps running after onStop unbinds. When the adapter has no item or the service is unbound,
     * nothing plays, though the cursor has already moved.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            // The TRACK_INDEX extra tells the service which row to start; the same intent doubles
            // as the bind intent when the activity isn't bound yet.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as stale and
            // read the service's now-playing text again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound: the controls are redrawn at once; otherwise onServiceConnected
                // redraws them when the bind completes.
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Caches the label like setTotalTimeText; the blink runnable and stopBlinking work on the same
     * cached view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event"; the analytics call sites compute it and then log with fixed
     * category, action and label arguments.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; anything else throws.
     * Callers must therefore pass mapped sound types, never the request code 3.
     */
    private String getSoundTypeName(final int soundType) {
        int resId = 0;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
        }
        return this.getString(resId);
    }

    /**
     * Stores the text first so it is saved and compared even when the title view can't be found,
     * then shows it through the cached view.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * built by the expander, carrying the stored shuffle and repeat modes and this class's name,
     * becomes the manager's current playlist before the intent starts, and the manager is told to
     * save after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio104193_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio104193/playlist_449172_57219_104193";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio104193_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID", R.array.Audio104193_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio104193_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio104193_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio104193_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio104193_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The adapter is created once; later calls only swap its playlist. The scroll position saved
     * by savePlaybackState is restored. Auto-play runs only when the service is stopped or is paused
     * on another playlist. autoPlayTrack is cleared even when nothing plays, so it is one-shot.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio104193));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex comes from the activity's own preferences, written by savePlaybackState in
            // onPause and before a refresh; it defaults to row 0.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto-play waits until both the playlist and the service exist; whichever path
            // reaches this point first, here or onServiceConnected, consumes it.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else {
                    // Returning here skips the shouldAutoPlay reset, which is already false.
                    if (!this.shouldAutoPlay) {
                        return;
                    }
                    final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                        this.playTrack(0);
                    }
                }
                this.shouldAutoPlay = false;
            }
        }
    }

    /**
     * Shared preference file holding the REPEAT_MODE and PLAYLIST_MODE names; the scroll row and
     * player state go to getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; valueOf throws on a name that isn't a
     * RepeatMode. The playlist, service and OFF fallbacks apply only when getSharedPreferences
     * returns null, because otherwise a mode always comes back.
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
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL. The shuffle button and menu
     * toggle from this stored value, not from either playlist's field.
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
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it; -1, when no
     * row is fully visible, is saved as 0. The playlist's player state name and current index are
     * saved alongside. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition;
            if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * True only when both sides exist and isSameAs ties the service's playlist to this screen's;
     * the controls and the service broadcasts act only then.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M onward; on older versions WRITE_SETTINGS is
     * granted at install, so they always count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it leaves
     * progressPending set so onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean progressPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressPending = false;
        }
        this.progressPending = progressPending;
    }

    /**
     * Also clears progressPending, so a menu built afterwards doesn't restart a refresh that has
     * ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. The seek bar is looked up on
     * every call because onStop drops it. With no service, or one playing another playlist,
     * everything resets to 0:00 and no_track and the blink stops. A prepared track sets the bar's
     * max to its duration, shows position and duration, and starts the poller while playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when none is showing: no
                // cached view, no stored text, or the no_track placeholder. An error message or a
                // broadcast title already on screen is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTimeText(currentTime);
                final int duration = this.audioService.getDuration();
                String totalTime;
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                else {
                    totalTime = "0:00";
                }
                this.setTotalTimeText(totalTime);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on every refresh. Only user drags act: they seek the service
            // when it plays this playlist and always move the time label, so dragging to 30000
            // seeks to 30000 and shows TimeFormatter's text for it. Progress set by code arrives
            // with fromUser false and is ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio104193.this.audioService != null) {
                        if (Audio104193.this.isPlayingThisPlaylist()) {
                            Audio104193.this.audioService.seekTo(progress);
                        }
                        Audio104193.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this.playlist to the manager as its current playlist and asks it to write the JSON
     * file; the answer is PLAYLIST_SAVED, which the receiver ignores, or an ERROR broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.action.SAVE", null, this, Audio104193_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio104193_playlist.json");
        Audio104193_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the timer whose runnable toggles the time label while playback is paused.
     */
    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Stops the timer and forces the label visible, since a tick may have left it invisible.
     * Without a cached time label nothing is done.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored preferences rather than from either playlist.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * A tap plays the tapped row; negative positions are ignored. The analytics name and title are
     * computed and the play event is logged with fixed arguments.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio104193");
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row, so long-pressing row 5 with notifications allowed adds an item with group 2
     * and id 5. Track info needs a readable item, the ringtone entry also needs telephony, and an
     * invalid row gets no header or entries.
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
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio104193_activity_title);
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
        return parentNavigator.canReach(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a sound is still pending, the
     * flow resumes at the storage check; if not, the pending sound is dropped. The superclass sees
     * every result afterwards.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play hands this playlist to the service and starts its
     * cursor row. Pause and stop only send the action. Prev and next drive the service when it
     * plays this playlist; otherwise they only move this playlist's cursor and redraw the list,
     * and without a playlist they toast. Shuffle toggles from the stored mode.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The index extra uses this playlist's cursor, so a cursor moved with prev or next
                // while another playlist was playing starts there; with no playlist it is row 0.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio104193");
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
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    /**
     * Acts on a long-press choice: the group id names the action and the item id is the row. A -1
     * item id carries no row and goes to the superclass. Cases that return true finish in place;
     * those that break (11 once a download is started, 14 and 15) fall through to the play
     * analytics event at the end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the lookup for that item.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // The sound entries check WRITE_SETTINGS first and reach the storage check in
            // setRingtoneWithPermission only when it is allowed. Otherwise the user is sent to the
            // settings screen with the same type and row pending.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            // Share sends plain text naming the track, built by formatNowPlaying, to whichever app
            // handles a text SEND.
            case 4: {
                if (!this.shareAllowed) {
                    return true;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        final String formatNowPlaying = this.formatNowPlaying(item);
                        String name;
                        if (formatNowPlaying.length() == 0) {
                            name = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                        }
                        else {
                            name = formatNowPlaying;
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", name);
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
                return true;
            }
            // Download then play. A play intent for this row and playlist, holding a pending
            // intent that reloads the playlist file, is wrapped in a pending intent and handed to
            // the cache as its autoplay intent. Streams and non-cacheable items are skipped, and
            // without a bound cache service the download is requested by a DOWNLOAD intent
            // instead.
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                    return true;
                }
                // Each pending intent gets a fresh IdGenerator request code, so it isn't matched
                // to an earlier pending intent for the same service and replaced by it.
                final int next = IdGenerator.next();
                final Playlist playlist = this.playlist;
                final String title = item.title;
                final Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_MANAGER_PREFIX", Audio104193_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TITLE", title);
                }
                final Intent loadIntent = Audio104193_PlaylistManager.createLoadIntent(this, "Audio104193_playlist.json");
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent playPendingIntent = PendingIntent.getService(this, next, playIntent, 0);
                if (playPendingIntent != null) {
                    if (this.cacheService != null) {
                        this.cacheService.startDownload(item.uri, false, true, playPendingIntent);
                        break;
                    }
                    final Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT", playPendingIntent);
                    this.startService(downloadIntent);
                    break;
                }
                // Only a null play pending intent reaches this toast.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Download only: the same filters as above, with AUTOPLAY false when the request goes
            // by intent.
            case 12: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(item.uri);
                    return true;
                }
                final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", item.uri);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Cancelling a download needs the bound cache service; without it the choice does
            // nothing.
            case 13: {
                if (this.playlist == null || this.cacheService == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.cacheService.cancelDownload(item.uri);
                }
                return true;
            }
            // Both play the row through playTrack and then log the play event.
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            // Pause applies only to the row the service is currently playing from this playlist;
            // any other row is ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Stop follows the same rule as pause: only the current row of the shared playlist is
            // stopped.
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Restart: the current row of the shared playlist is sought to 0 and its cached
            // progress reset; any other row only has its cached progress reset, which needs the
            // cache service. The list is redrawn only when something changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean changed;
                if (sameAs && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                }
                else {
                    changed = false;
                    if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the cached file, directly through the bound cache service or by a DELETE
            // intent otherwise.
            case 19: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(item.uri);
                    return true;
                }
                final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", item.uri);
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio104193");
        return true;
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        // The local broadcast manager must exist before onStart registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio104193_activity_title);
        // The control bar lives in a ViewStub inflated here; if inflation yields no view the stub
        // is hidden, and the button lookups below find nothing.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons exist only after the stub is inflated; each routes to onClick, and a missing
        // button is skipped.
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
        boolean lookupRestored = false;
        // Restores the track info state, the last failed uri, the title text and the refresh flags
        // written by onSaveInstanceState. A restored trackInfoItem means a lookup was still
        // pending when the state was saved.
        if (state != null) {
            this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.lastBadUri = state.getString("LastBad7Html");
            this.trackInfoItem = state.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                lookupRestored = true;
            }
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            // A saved title is shown straight away, before any service is bound.
            if ((this.statusText = state.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = state.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean autoPlay = false;
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a first launch; a restore from saved state or a launch from a
        // notification leaves playback alone.
        if (state == null && !fromNotification) {
            autoPlay = true;
        }
        this.shouldAutoPlay = autoPlay;
        // With the manager idle, an expandable playlist is loaded through it, with maximum age 0
        // while track info is showing or being fetched and 86400000 ms, that is 24 hours,
        // otherwise. A non-expandable playlist is built straight from the resource arrays and
        // shown at once.
        if (!Audio104193_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio104193_track_types, R.array.Audio104193_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || lookupRestored) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio104193/playlist_449172_57219_104193";
                final Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio104193_track_files, R.array.Audio104193_track_titles, R.array.Audio104193_track_descriptions, R.array.Audio104193_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // With the manager busy, its broadcasts deliver the playlist later. After a restore
            // the flags come from the saved state rather than being recomputed, and an expansion
            // in progress restarts the refresh animation.
            if (state == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio104193_track_types, R.array.Audio104193_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio104193_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in lastRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated when the dialog is created and kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; OK and cancel both mark it
     * closed. Dialog 3 is the indeterminate progress shown during a lookup; cancelling it stops
     * the task and removes the dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio104193.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio104193.this.showingTrackInfo = false;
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
                        if (Audio104193.this.trackInfoTask != null) {
                            Audio104193.this.trackInfoTask.cancel(true);
                            Audio104193.this.trackInfoTask = null;
                            Audio104193.this.trackInfoItem = null;
                            Audio104193.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * When enabled, share always shows in the bar. The refresh item
     * exists only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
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
            // A refresh requested before the menu existed starts now that the item is known.
            if (this.progressPending) {
                this.startRefreshAnimation();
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
     * Cancels any running lookup and drops the item and the service reference; the service itself
     * was unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. goto_current_track only toasts no_current_track. Refresh saves the
     * scroll row and player state, then re-expands. The repeat choices act only with a playlist
     * and otherwise go to the superclass. The shuffle choices apply the mode and are also passed
     * to the superclass. Anything else unhandled goes to the superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio104193");
                handled = true;
                break;
            }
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
            case R.id.share: {
                String name = "";
                // Uses the service's title plus the uri when it is shareable; otherwise
                // the local current item; finally the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        name = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    name = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (name.length() == 0) {
                    name = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", name);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll row and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo strings or, for dialog 3, starts the lookup that later
     * shows dialog 2. showDialog calls this on every show, so each time dialog 3 appears a new
     * lookup begins.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown together when its text is non-empty
        // and hidden together otherwise; a missing title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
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
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out, so the scroll view has the height to reach it.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio104193.this.trackInfoScrollY);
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
            }
        }
        else if (id == 3) {
            // Starts the lookup behind progress dialog 3. Streams use AudioTools unless this
            // uri failed last time. Asset tracks read through openFd, and all other tracks use
            // CacheMetadataTask by uri. With no item, or with an asset item while the playlist is
            // still loading, the progress dialog is removed with a toast.
            final AudioItem trackInfoItem = this.trackInfoItem;
            // The playlist is needed only for asset items, whose path uses its folder.
            if (trackInfoItem != null && (this.playlist != null || !trackInfoItem.isAsset())) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isNewUri(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final AudioTools streamTask = new AudioTools(new AudioTools.ResultCallback() {
                            @Override
                            public final void onResult(final StreamMetadata streamMetadata) {
                                Audio104193.this.showTrackInfo(trackInfoItem, streamMetadata);
                            }

                            @Override
                            public final void onError(final String url, final int code) {
                                // Remember the failing stream so the next request skips the lookup
                                if (code == -1 || code == -3) {
                                    Audio104193.this.lastBadUri = url;
                                }
                            }
                        });
                        // The task is kept so cancelling dialog 3 or destroying the activity can
                        // stop it; a result goes to showTrackInfo, and an error only records the
                        // failing uri.
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { trackInfoItem.uri });
                        return;
                    }
                    // A stream that failed before shows its title with empty metadata, without a
                    // network request.
                    this.showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                final DialogCallback listener = new DialogCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo ti) {
                        // The tag tasks call back on the main thread. A null result still shows the
                        // dialog, with only the item's title and description.
                        Audio104193.this.removeDialog(3);
                        Audio104193.this.trackInfoTask = null;
                        Audio104193.this.trackInfoTitle = trackInfoItem.title;
                        Audio104193.this.trackInfoArtist = ti != null ? ti.artist : "";
                        Audio104193.this.trackInfoAlbum = ti != null ? ti.album : "";
                        Audio104193.this.trackInfoYear = ti != null ? ti.year : "";
                        Audio104193.this.trackInfoShoutcast = "";
                        Audio104193.this.trackInfoDescription = trackInfoItem.description;
                        Audio104193.this.trackInfoScrollY = 0;
                        Audio104193.this.showingTrackInfo = true;
                        Audio104193.this.trackInfoItem = null;
                        Audio104193.this.showDialog(2);
                    }
                };
                // The asset path is "folder/uri" when the playlist has a folder, otherwise the uri
                // alone. this.playlist is non-null here, as checked above. openFd throws for
                // compressed assets, which ends in the catch below and shows the plain info.
                if (trackInfoItem.isAsset()) {
                    final AssetInfoTask trackInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = trackInfoTask;
                    try {
                        final String uri = trackInfoItem.uri;
                        final String folder = this.playlist.folder;
                        String s;
                        if (folder != null && !"".equals(folder)) {
                            s = folder + "/" + uri;
                        }
                        else {
                            s = uri;
                        }
                        trackInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio104193.this.showTrackInfo(trackInfoItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by uri through CacheMetadataTask, with the same callback
                // as the asset path.
                final CacheMetadataTask trackInfoTask2 = new CacheMetadataTask(listener);
                this.trackInfoTask = trackInfoTask2;
                trackInfoTask2.execute(new String[] { trackInfoItem.uri });
                return;
            }
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio104193.this.removeDialog(3);
                        Toast.makeText(Audio104193.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; a repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                switch (this.getRepeatMode()) {
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem repeatChoice = subMenu.findItem(id);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from setRingtoneWithPermission and map to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. An empty results array, as from an interrupted
     * request, counts as denied. The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed by the manager's
     * status: EXPANDED expands again, SAVED reloads the file with the 24-hour limit, and any other
     * status does nothing. The ad manager is resumed only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio104193_PlaylistManager.getStatus(this);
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
     * Marks that the activity is being kept for a configuration change; onPause sets the mark back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. trackInfoItem is saved only while a lookup is pending,
     * so a restore knows a fetch was under way. The scroll offset is read from the live dialog
     * view only while the dialog is showing; otherwise the key is left out and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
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
     * Binds to AudioService with a START action and registers the three local receivers, each only
     * when its field is null, which onStop ensures by clearing them. The controls are redrawn
     * last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from PodcastPreferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all three receivers and drops the cached title view and
     * seek bar so they are looked up again. The blink and refresh animation stop, while the
     * service reference itself is kept.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio104193_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.stopRefreshAnimation();
    }

    /**
     * -1 as toolbar color leaves the control bar background alone; a -1 text color makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the playlist and the playback state on a background thread,
     * then redraws the list when a record changed. host must be set before execute, since every
     * step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio104193 host;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (this.host.playlist != null && this.host.cacheService != null) {
                final boolean wifiAvailable = NetworkState.isWifiAvailable();
                final boolean connected = NetworkState.isConnected();
                // With the service available, each row's playing state is mirrored too: the item
                // the service plays from this playlist is marked PLAYING, STREAMING or PAUSED, and
                // a PLAYING or STREAMING record on any other row becomes STOPPED.
                if (this.host.audioService != null) {
                    final boolean sameAs = this.host.playlist.isSameAs(this.host.audioService.getPlaylist());
                    final AudioItem currentItem = sameAs ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem playlistItem = this.host.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            final boolean isCurrent = playlistItem.isSameAs(currentItem);
                            if (this.host.cacheService.containsKey(uri)) {
                                final CacheItem cacheItem = this.host.cacheService.getItem(uri);
                                // A keep-cached flag survives only while Wi-Fi is available and
                                // while its file still exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(wifiAvailable && this.host.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.host.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.host.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while connected and only for cacheable,
                                // non-stream items.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        this.host.cacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the uri had a cache record.
                            if (sameAs && isCurrent) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the keep-cached flags are reconciled; queued
                    // downloads and playing states are left as they are.
                    final int size = this.host.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem playlistItem = this.host.playlist.getItem(j);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            if (this.host.cacheService.containsKey(uri)) {
                                final CacheItem cacheItem = this.host.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (wifiAvailable && this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.host.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.host.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any record changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.host.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls and the list. Every broadcast is dropped
     * unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio104193.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or isn't a PlayerState name, so
                // the service has to send one with every state change.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped resets the bar and time, shows play and stops the blink; a real
                    // title is blanked, but the no_track placeholder stays.
                    case Stopped: {
                        if (Audio104193.this.seekBar == null) {
                            Audio104193.this.seekBar = Audio104193.this.findViewById(R.id.seekbar);
                        }
                        if (Audio104193.this.seekBar != null) {
                            Audio104193.this.seekBar.setProgress(0);
                        }
                        Audio104193.this.setCurrentTimeText("0:00");
                        Audio104193.this.updatePlayPauseButtons(false);
                        Audio104193.this.stopBlinking();
                        if (Audio104193.this.statusText != null && !Audio104193.this.statusText.equals(Audio104193.this.getString(R.string.no_track))) {
                            Audio104193.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the time label.
                    case Paused: {
                        Audio104193.this.updatePlayPauseButtons(false);
                        Audio104193.this.startBlinking();
                        break;
                    }
                    // Preparing shows the new title and the pause button at once, with the bar and
                    // time back at zero.
                    case Preparing: {
                        if (Audio104193.this.audioService != null) {
                            Audio104193.this.setTrackTitle(Audio104193.this.audioService.getNowPlayingText());
                        }
                        Audio104193.this.updatePlayPauseButtons(true);
                        Audio104193.this.stopBlinking();
                        if (Audio104193.this.seekBar != null) {
                            Audio104193.this.seekBar.setProgress(0);
                        }
                        Audio104193.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing redraws everything through refreshPlaybackUi, which also restarts
                    // the once-a-second poller.
                    case Playing: {
                        Audio104193.this.refreshPlaybackUi();
                        Audio104193.this.updatePlayPauseButtons(true);
                        Audio104193.this.stopBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so its rows can reflect the new
                // state.
                final RecyclerView.Adapter adapter = Audio104193.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update moves the bar and the time label only once the seek bar is
                // known.
                if (Audio104193.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.extra.SEEK_POSITION", 0);
                    Audio104193.this.seekBar.setProgress(position);
                    Audio104193.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the service is stopped and a real
                // title is showing, the new text is replaced by an empty one, matching the Stopped
                // case.
                String s = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (Audio104193.this.audioService != null && Audio104193.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio104193.this.statusText != null && !Audio104193.this.statusText.equals(Audio104193.this.getString(R.string.no_track))) {
                        s = "";
                    }
                }
                else {
                    s = Audio104193.this.getString(R.string.no_track);
                }
                Audio104193.this.setTrackTitle(s);
            }
            else if (!"com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED".equals(action) && "com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio104193.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers about loading, expanding and saving this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist
                // afterwards only if it has none or is playing the old one.
                boolean giveToService = true;
                if (Audio104193.this.audioService == null || (Audio104193.this.audioService.getPlaylist() != null && !Audio104193.this.audioService.getPlaylist().isSameAs(Audio104193.this.playlist))) {
                    giveToService = false;
                }
                // The stored modes override whatever the loaded playlist held, so the user's last
                // choice wins.
                final Playlist.RepeatMode repeatMode = Audio104193.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio104193.this.getShuffleMode();
                final Playlist currentPlaylist = Audio104193_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio104193.this.playlist = currentPlaylist;
                    Audio104193.this.playlist.repeatMode = repeatMode;
                    Audio104193.this.playlist.shuffleMode = shuffleMode;
                    Audio104193.this.syncServicePlaylist(Audio104193.this.playlist);
                    Audio104193.this.refreshPlaylistView();
                    Audio104193.this.updateModeIndicators();
                    // The loaded playlist, now carrying the stored modes, is written back to the
                    // file at once.
                    Audio104193.this.savePlaylist();
                    if (giveToService) {
                        Audio104193.this.audioService.setPlaylist(Audio104193.this.playlist);
                        Audio104193.this.audioService.startIndex = 0;
                    }
                    Audio104193.this.refreshPlaybackUi();
                    // A service already paused on this playlist resumes the blinking time label.
                    if (Audio104193.this.audioService != null && Audio104193.this.isPlayingThisPlaylist() && Audio104193.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio104193.this.startBlinking();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the resources, which answers with
                // PLAYLIST_EXPANDED.
                Audio104193.this.expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without writing the file, since expandPlaylist already
                // asked the manager to save after expanding; the refresh animation stops even when
                // no playlist came back.
                boolean giveToService = true;
                if (Audio104193.this.audioService == null || (Audio104193.this.audioService.getPlaylist() != null && !Audio104193.this.audioService.getPlaylist().isSameAs(Audio104193.this.playlist))) {
                    giveToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio104193.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio104193.this.getShuffleMode();
                final Playlist currentPlaylist = Audio104193_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio104193.this.playlist = currentPlaylist;
                    Audio104193.this.playlist.repeatMode = repeatMode;
                    Audio104193.this.playlist.shuffleMode = shuffleMode;
                    Audio104193.this.syncServicePlaylist(Audio104193.this.playlist);
                    Audio104193.this.refreshPlaylistView();
                    Audio104193.this.updateModeIndicators();
                    if (giveToService) {
                        Audio104193.this.audioService.setPlaylist(Audio104193.this.playlist);
                        Audio104193.this.audioService.startIndex = 0;
                    }
                }
                Audio104193.this.stopRefreshAnimation();
            }
            else if (!"com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.E.L.I.lab.dev3939.andapps023.Audio104193.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        Audio104193.this.stopRefreshAnimation();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }
}
