/*
 * Runs an Android screen that lists the tracks of one playlist and drives their playback through a
 * bound AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio616169_PlaylistManager, which receives the list through its
 * static current-playlist slot and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, onStop undoes
 * both and saves the list, and onServiceConnected reconciles this screen's playlist with the one
 * the service already holds. The row context menu uses its group id to pick an action, such as the
 * track info dialog, sharing, setting a ringtone through SetRingtoneService after permission
 * checks, or cache actions on AudioCacheService. Shuffle and repeat modes and the list's scroll
 * position are kept in shared preferences.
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

public class Audio616169 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the string "material"
     * and returns its answer.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the parked action in
     * permissionRequestCode. setSoundWithPermission and onRequestPermissionsResult map them to
     * ringtone types 1, 2 and 4, so SET_ALARM_REQUEST (3) becomes type 4.
     */
    private static final int SET_RINGTONE_REQUEST   = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST      = 3;

    /**
     * Background given to the music controls layout by onToolbarSwatchReady; a swatch call with -1
     * as background leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and shown again in onCreate, and several methods compare it with the no_track
     * string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference while unbound; each use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, and unregistered and nulled in onStop, so none is registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Set from cacheConnection. When it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with a command intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so its loop stops at the next isCancelled check and
     * onPostExecute is skipped.
     */
    private Audio616169.PlaylistSyncTask syncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState records it only while
     * the dialog is showing, onPrepareDialog scrolls back to it after layout, and showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * Fields of the track info dialog, filled by showTrackInfo and carried across recreation
     * through the instance state bundle. onPrepareDialog hides the heading, divider and text of
     * any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; non-null means a fetch is underway or about to
     * start. It is saved as GettingTrackInfo so onCreate can tell, and onPrepareDialog for dialog
     * 3 reads it to choose a loader.
     */
    AudioItem pendingTrack;
    /**
     * Background task fetching track info. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo when a result is shown.
     */
    TrackInfoTask trackLoader;
    /**
     * A live-stream URL equal to this value skips the metadata fetch and shows the item with empty
     * metadata. volatile, so a write made on another thread is seen on the main thread; it is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadUri;

    /**
     * True when the track arrays must be expanded by Audio616169_PlaylistManager rather than read
     * directly. Then onStop saves the list, onRestart reloads or re-expands it, and the refresh
     * action is offered in the options menu.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate sets it
     * only for a fresh launch that is not from a notification, and whichever of onServiceConnected
     * or refreshList first acts on it clears it.
     */
    private boolean startPlaybackOnLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the current options menu, or null when the menu has not been built or the
     * item was removed. refreshSpinning remembers a spinner request made while it is null, and
     * onCreateOptionsMenu replays that request.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * from NeedRefreshAction after recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up; its OK button and cancel both set it false. It gates
     * the dialog content in onPrepareDialog, scroll saving in onSaveInstanceState, and the maximum
     * age used by the first load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected swaps in the service's instance when isSameAs
     * holds, and the playlist manager broadcasts replace it with the loaded or expanded list.
     */
    private Playlist playlist;
    private AdHandle pendingMetadata;
    private SeekBar seekBar;
    private TextView blinkView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks "not yet computed". onCreate fills it once from AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Parked sound request: permissionRequestCode holds 1, 2 or 3 and pendingTrackIndex the row,
     * with -1 meaning none. They are set together before a permission prompt and cleared together
     * when the prompt ends, whatever the answer.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already shown
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls; applyThemeColor replaces both in onCreate and when the toolbar
     * swatch arrives. The shuffle and repeat icons use the active color for on and the inactive
     * one for off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set just before bindService and cleared in onStop, serviceBound is set by
     * onServiceConnected; together they keep onStart from binding again while a bind is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the ringtone, notification, alarm and share rows of the context menu, and for
     * the share action in the options menu; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Next visibility the blink tick applies to the current time label; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler binds to the thread that builds the activity, the main thread, so
     * runnables posted to it from task callbacks run where views may be touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate, left at -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, -1 when absent. It takes precedence over
     * startPlaybackOnLoad and is cleared after the first attempt to use it, whether or not
     * playback started.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow that
            // reference to yield null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Seek bar, times, title and buttons are refreshed as soon as the service is
            // reachable.
            updateSeekUi();
            // When the service is already paused on this very list, the time label starts blinking
            // at once.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is non-empty and isSameAs this one is adopted, so both sides
                // share one instance with its current index. A non-empty list that differs is left
                // alone, and an empty or missing one is replaced by this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // The adapter, if already set, is rebound to the service's instance so row
                        // state follows it.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the "AutoPlayTrack" extra takes precedence over the plain
                // start-on-load request. As in refreshList, playback starts only if the service is
                // stopped, or paused on a different list. Both flags are cleared here even when
                // playback was not started, so the request is made once per launch, and refreshList
                // will not make it again.
                boolean musicServicePlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean startPlaying = audioService.isStopped() || audioService.isPaused() && !musicServicePlaylistIsCurrent;
                if (autoPlayTrack >= 0) {
                    if (startPlaying) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                }
                else if (startPlaybackOnLoad) {
                    if (startPlaying) {
                        playTrack(0);
                    }
                    startPlaybackOnLoad = false;
                }
            }
            // Icons are redrawn from getShuffleMode and getRepeatMode, which read preferences
            // before any other source.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // cacheBound is set before these calls, which use audioCacheService without a null
            // check: the shared file name is set first, then this screen's own cache file is
            // loaded and merged.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio616169_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingMetadata is dropped together with the connection.
            pendingMetadata = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime or stopBlinking has found the label. Each tick
            // applies blinkVisible and then flips it, so successive ticks alternate visible and
            // invisible.
            if (blinkView != null) {
                if (blinkVisible)
                    blinkView.setVisibility(View.VISIBLE);
                else
                    blinkView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time from the service, then reposts itself after 1000
     * ms while the service is playing. The chain ends once playback stops, audioService is null,
     * or onStop has nulled seekBar.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // The service returns -1 when it has no position; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekRunnable, 1000L);
            }
        }
    };

    /**
     * Concatenates the lowercased word with the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    public             boolean onCreateOptionsMenu(Menu menu) {
        // The full menu is inflated, then items this screen does not offer are removed: share
        // unless shareMenuEnabled, refresh unless needRefresh.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        {
            MenuItem shareItem;
            if (shareMenuEnabled) {
                shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
            else {
                menu.removeItem(R.id.share);
            }
        }
        // refreshMenuItem is captured for the spinner; a spinner requested before the menu existed
        // (refreshSpinning) is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                updateRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public             void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // After the base class's delayed ad load, the content ad is loaded into contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected          Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog whose fields onPrepareDialog fills, 3 is the
        // progress dialog shown while info is fetched, whose onPrepareDialog starts the fetch.
        // Other ids go to the base class.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog and its scroll offset is no longer saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a loader exists: cancelling stops it, drops the pending
                        // item, and removeDialog discards this dialog instance so the next
                        // showDialog(3) builds it afresh.
                        if (trackLoader != null) {
                            trackLoader.cancel(true);
                            trackLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public             void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public             void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616169_activity_title);

        {
            // The music controls are inflated into the stub. With setInflatedId(NO_ID) the
            // inflated layout keeps the id from its own layout file, and a null inflate result
            // hides the stub.
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                View inflatedView = stub.inflate();
                if (inflatedView == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            // Play and pause are cached in fields because updatePlayPauseButtons toggles their
            // visibility; the other buttons only need this activity as click listener, and any
            // that the layout lacks are skipped.
            if (playButton == null)
                playButton = findViewById(R.id.play);
            if (playButton != null)
                playButton.setOnClickListener(this);

            if (pauseButton == null)
                pauseButton = findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setOnClickListener(this);

            {
                ImageButton v = findViewById(R.id.prev);
                if (v != null)
                    v.setOnClickListener(this);
            }

            {
                ImageButton v = findViewById(R.id.next);
                if (v != null)
                    v.setOnClickListener(this);
            }

            {
                ImageButton v = findViewById(R.id.indicator_shuffle);
                if (v != null)
                    v.setOnClickListener(this);
            }

            {
                ImageButton v = findViewById(R.id.indicator_repeat);
                if (v != null)
                    v.setOnClickListener(this);
            }
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full layout pass.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource is looked up only once and reused by both share paths.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean autoPlay;

        {
            boolean gettingMetadata;
            // After recreation, dialog, track info, title and refresh state come back from the
            // bundle written by onSaveInstanceState, under the same keys.
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadUri = savedInstanceState.getString("LastBad7Html");
                pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
                // A pending item means a fetch was running when the state was saved; together with
                // showingTrackInfo it makes the playlist load below use a maximum age of 0.
                gettingMetadata = pendingTrack != null;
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

                refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            else {
                gettingMetadata = false;
            }

            {
                // Launch extras: AutoPlayTrack names a row to start, and fromNotification
                // suppresses the start-on-load request.
                Intent intent = getIntent();
                if (intent != null) {
                    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                    autoPlay = intent.getBooleanExtra("fromNotification", false);
                }
                else {
                    autoPlay = false;
                }
            }

            // Example: a fresh launch from the launcher gives true; a rotation (saved state
            // present) or a launch with fromNotification set gives false.
            startPlaybackOnLoad = savedInstanceState == null && !autoPlay;

            // While the playlist manager is neither loading nor expanding, the list is set up
            // here; otherwise the running job's broadcast will deliver it to
            // PlaylistManagerReceiver.
            if (!Audio616169_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio616169_track_types,
                        R.array.Audio616169_track_files
                );
                if (playlistExpandable) {
                    needRefresh = true;
                    // The loaded list arrives by a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                    // broadcast. The maximum age passed is 86400000 normally and 0 while track
                    // info is shown or being fetched.
                    loadPlaylist(!showingTrackInfo && !gettingMetadata ? 86400000L : 0L);
                }
                else {
                    // A non-expandable list is built at once from the four resource arrays, with
                    // the saved shuffle and repeat modes and this class as owner, and shown
                    // immediately.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.path = "Audio616169/playlist_449172_57219_616169";
                    Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                            this,
                            R.array.Audio616169_track_files,
                            R.array.Audio616169_track_titles,
                            R.array.Audio616169_track_descriptions,
                            R.array.Audio616169_track_types
                    );
                    resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    resourceExpander.shuffleMode = getShuffleMode();
                    resourceExpander.repeatMode = getRepeatMode();
                    resourceExpander.ownerClassName = getClass().getName();
                    playlist = resourceExpander.build();
                    refreshList();
                }
            }
            else {
                // On a fresh start only, playlistExpandable and needRefresh are computed here;
                // after recreation both came from the bundle. A running expansion starts the
                // refresh spinner.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(
                            this,
                            R.array.Audio616169_track_types,
                            R.array.Audio616169_track_files
                    );
                    needRefresh = playlistExpandable;
                }
                if (Audio616169_PlaylistManager.isExpanding(this)) {
                    updateRefreshAction();
                }
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
                displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the control colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected          void onDestroy() {
        // cancel(true) also interrupts the loader's worker thread if it is running. The service
        // reference is dropped here, not in onStop.
        if (trackLoader != null) {
            trackLoader.cancel(true);
            trackLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Preferences win: a stored REPEAT_MODE name, or OFF when none is stored. The playlist,
     * service and OFF fallbacks apply only when preferences are unavailable. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        {
            SharedPreferences sharedPreferences = getAppPreferences();
            if (sharedPreferences != null) {
                String modeName = sharedPreferences.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()
                );

                repeatMode = Playlist.RepeatMode.valueOf(modeName);
            }
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to this list, redraws the icon and stores the name under
     * REPEAT_MODE; commit writes synchronously. A null or empty toastStr shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastStr) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        {
            SharedPreferences sharedPreferences = getAppPreferences();
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putString(
                            "REPEAT_MODE", repeatMode.name()
                    );
                    sharedPreferencesEditor.commit();
                }
            }
        }
        if (toastStr != null && toastStr.length() > 0) {
            showToast(toastStr);
        }
    }

    @Override
    public             boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Share text comes from the service when it is prepared, else from the list's current
            // item. Example: now playing text Song A with a shareable item gives listening_to(Song
            // A), a space and the item URI. A now-playing text equal to no_track contributes
            // nothing, leaving only the URI.
            case R.id.share: {
                String messageText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            messageText = getString(R.string.listening_to, title);
                        }
                        else {
                            messageText = "";
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (messageText.length() > 0)
                            messageText += " ";
                        messageText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = describeTrack(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app name.
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                // The stop command is sent as a start command carrying the service's own stop
                // action.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the list is replaced by a fresh expansion.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio616169");

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so after the mode is set the item is
            // also passed to the base class.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Repeat items act only when a playlist exists; otherwise handled stays false and the
            // base class gets them.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist, which is set
     * before the SAVE command starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.action.SAVE",
                null,
                this,
                Audio616169_PlaylistManager.class
        );
        playlistManagerIntent.putExtra(
                "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME",
                "Audio616169_playlist.json"
        );
        Audio616169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle (PLAYLIST_MODE) and repeat (REPEAT_MODE) live in this named file; the scroll
        // position uses getPreferences, a separate file private to this activity.
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected          void onPause() {
        super.onPause();
        // Scroll position, player state and current track are saved on each pause.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected          void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected          void onResume() {
        super.onResume();
    }

    @Override
    public             Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public             void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending item is stored, so a restore that finds null treats no fetch as running.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected          void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before onServiceConnected
        // does not bind again. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts arrive through LocalBroadcastManager, which delivers only broadcasts
        // sent within this app's process.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the bind completes, using whatever audioService still holds from an earlier
        // bind; onServiceConnected runs it again.
        updateSeekUi();
    }

    @Override
    protected          void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding; expandPlaylist
        // itself asks for a save after expanding.
        if (playlistExpandable && !Audio616169_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still waiting for onServiceConnected is undone too. Unbinding also clears
        // serviceBinding so the next onStart binds again. audioService keeps its last reference
        // until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar ends the seekRunnable chain, and the title view is looked up again next
        // time. stopBlinking leaves the time label visible.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        stopBlinking();
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS needs a user grant from API 23 (M) on; on earlier releases true is
        // returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void updatePlayPauseButtons(boolean show) {
        // Pause is shown only when show is true and the service holds this list; otherwise play is
        // shown, so exactly one of the two is visible afterwards. Example: show true while the
        // service plays another list shows play.
        boolean playing = show && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service's list isSameAs this one, whatever the player state; paused or
        // stopped on this list still counts.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String path) {
        // Null or empty names give false without touching the disk; otherwise the service maps the
        // name to a path that is checked with File.exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    private void setCurrentTime(String time) {
        // The label is looked up lazily and cached in blinkView, which the blink timer and
        // stopBlinking also use.
        if (blinkView == null)
            blinkView = findViewById(R.id.time_current);
        if (blinkView != null) {
            blinkView.setText(time);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    // Builds the share text: "title (artist, album, year)" plus the URL for shareable items.
    private String describeTrack(AudioItem item) {
        // Example: title Song, artist Band, no album, year 1999 gives Song (Band, 1999); album LP
        // alone gives Song (LP); year alone gives Song (1999); no details leaves Song unchanged.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A shareable item adds a space and its URI. With no title the URI alone is used,
                // shareable or not; with neither, the empty string is returned.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; callers treat an empty return as a
        // cue to fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void requestWriteSettings(final int requestCode, int trackIndex) {
        // The request is parked in fields before the dialog, so onActivityResult can resume it
        // when the system settings screen returns with request code 50.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system WRITE_SETTINGS screen for this package; the negative
                        // button, any other button or cancel clears the parked request.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps023"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected          void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked with canWriteSettings, not resultCode. If granted and a request is
        // parked, it resumes at the storage permission step; if refused, the parked request is
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void stopRefreshSpinner() {
        // Collapsing the action view stops the spinner; refreshSpinning is cleared so
        // onCreateOptionsMenu does not restart it.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    @Override
    protected          void onUserLeaveHint() {
    }

    @Override
    protected          void setContentView() {
        // Called by the base class to install the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * seekBar is found again on each call because onStop nulls it. The bar's max is the track
     * duration, in the same units as getCurrentPosition and TimeFormatter.format. When the service plays
     * another list or none, every control is reset to "0:00" and the no_track text.
     */
    private void updateSeekUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The adapter is told its data changed so every row is rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced by the service's text only when the title view is not yet
                // found, no title was set, or it reads no_track, so another title set by a
                // broadcast stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeText;

                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTime(timeText);

                // pos is reused for the duration; -1 from the service shows 0:00.
                pos = audioService.getDuration();
                if (pos != -1) {
                    timeText = TimeFormatter.format(pos);
                }
                else {
                    timeText = "0:00";
                }

                setTotalTime(timeText);

                // Starts the one-second refresh loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each call. A user drag seeks only when
            // the service holds this list, but the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Passing isPlaying means a paused or preparing service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updateRefreshAction() {
        // With the menu item present the spinner starts and the flag is cleared; without it, the
        // request is kept in refreshSpinning for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is stored even when the view is absent, so the text can be saved and restored
        // later.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load Audio616169_playlist.json with the given maximum age;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers, the
        // latter by expanding.
        Intent playlistManagerIntent = new Intent(
                "com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.action.LOAD",
                null,
                this,
                Audio616169_PlaylistManager.class
        );
        playlistManagerIntent.putExtra(
                "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME",
                "Audio616169_playlist.json"
        );
        playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    private void refreshList() {
        if (recyclerView == null)
            return;
        // The adapter is created once, with this activity passed three times, as it implements
        // both adapter listener interfaces; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio616169
            ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        {
            // Restores the scroll row saved under listIndex by savePlaybackPosition, or row 0 when
            // none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a list and a bound service; while audioService is null, the flags
        // stay set for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean musicServicePlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts if the service is stopped, or if
                // it is paused on a different list. A service that is playing, or paused on this
                // list, is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !musicServicePlaylistIsCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPlaybackOnLoad) {
                boolean musicServicePlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !musicServicePlaylistIsCurrent) {
                    playTrack(0);
                }
            }
            else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }
            startPlaybackOnLoad = false;
        }
    }

    private void expandPlaylist() {
        // Starts an EXPAND job: a list built from an expander holding only the path, modes and
        // owner class goes into the manager's static slot, the intent names the four resource
        // arrays and the file, and SAVE_AFTER_EXPANDING asks for a save when done.
        Intent playlistManagerIntent = new Intent(
                "com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio616169_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio616169/playlist_449172_57219_616169";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio616169_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra(
                "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio616169_track_files
        );
        playlistManagerIntent.putExtra(
                "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio616169_track_titles
        );
        playlistManagerIntent.putExtra(
                "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio616169_track_descriptions
        );
        playlistManagerIntent.putExtra(
                "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio616169_track_types
        );
        playlistManagerIntent.putExtra(
                "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME",
                "Audio616169_playlist.json"
        );
        playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        updateRefreshAction();
    }

    /**
     * Same lookup order as getRepeatMode: PLAYLIST_MODE in preferences, SEQUENTIAL when unset, and
     * the playlist, service and SEQUENTIAL fallbacks only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        {
            SharedPreferences sharedPreferences = getAppPreferences();
            if (sharedPreferences != null) {
                String modeName = sharedPreferences.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()
                );

                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void playTrack(int index) {
        // The index is set on this list first, then the item is read through the adapter at that
        // index; nothing is sent when that item is null or audioService is null.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The play command carries the row index, after this list has been handed to the
            // service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // If not bound yet, binding with the same intent sets serviceBinding and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekUi();
            }
        }
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // First fully visible row, with -1 (no row fully visible) stored as 0. With a
            // playlist, its player state name and current index are stored beside it, and commit
            // writes synchronously.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            {
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    if (prefsEditor != null) {
                        prefsEditor.putInt("listIndex", firstVisible);
                        if (playlist != null) {
                            prefsEditor.putString(
                                    "playerState",
                                    playlist.playerState.name()
                            );
                            prefsEditor.putInt(
                                    "currentTrack",
                                    playlist.getCurrentIndex()
                            );
                        }
                        prefsEditor.commit();
                    }
                }
            }
        }
    }

    private void setSoundWithPermission(final int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog may
        // come first, and the answer arrives in onRequestPermissionsResult under the same request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, which still holds the request code unless it was
                                // cleared in the meantime.
                                ActivityCompat.requestPermissions(
                                        Audio616169.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else {
            // Already granted: the request code maps to a ringtone type, 1 to 1, 2 to 2 and 3 to
            // 4, and the parked request is cleared at once.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    startSetRingtone(trackIndex, 1);
                    break;

                case SET_NOTIFICATION_REQUEST:
                    startSetRingtone(trackIndex, 2);
                    break;

                case SET_ALARM_REQUEST:
                    startSetRingtone(trackIndex, 4);
                    break;

            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order, and each failure shows a toast and returns: external storage
        // mounted, playlist present, valid index, item not a live stream, and for type 1 a device
        // with telephony.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the type; the receiver
        // registered in onStart listens for its RINGTONE_SET and ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none,
        // which hides the ringtone row and blocks type 1.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException, so
        // callers pass one of these.
        int id;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one drawable tinted active, ALL_TRACKS the plain repeat
        // drawable tinted active, and OFF or any other value the plain drawable tinted inactive.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private boolean differsFromLastBadUri(String url) {
        // A null URL gives false, so a live item without a URL is shown with empty metadata
        // instead of being fetched.
        return url != null && !url.equals(lastBadUri);
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // The loader and pending item are cleared at once; the dialog work is posted to
        // mainHandler, so callers on any thread can use this method.
        trackLoader = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String metadataStr;
                    // Null or empty metadata leaves just the item title and clears the stream
                    // section. Otherwise, with song title Hit, the title becomes the item title,
                    // two line separators, then Hit; an empty song title keeps the item title
                    // alone.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (metadata.getSongTitle().length() > 0) {
                            metadataStr = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            metadataStr = audioItem.title;
                        }
                        trackInfoTitle = metadataStr;

                        metadataStr = "";

                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, each line ending with the platform
                        // line separator except the last.
                        metadataStr += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        metadataStr += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        metadataStr += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        metadataStr += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        metadataStr += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = metadataStr;
                    }
                    // Artist, album and year are cleared here, so those rows stay hidden; the
                    // description comes from the item and scrolling restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);
                }
            });
        }
    }

    @Override
    protected          void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Content is filled only while showingTrackInfo holds and the view exists. Each
                // field's heading, divider and text share one show flag, true only for a non-empty
                // value.
                if (showingTrackInfo && trackInfoView != null) {
                    boolean show;
                    View v;
                    TextView tv;
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        tv = trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                    }
                    show = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.artist_line);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (tv != null) {
                        if (show) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                        else {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    show = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    v = trackInfoView.findViewById(R.id.album_heading);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.album_line);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (tv != null) {
                        if (show) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                        else {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    show = trackInfoYear != null && trackInfoYear.length() > 0;
                    v = trackInfoView.findViewById(R.id.year_heading);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.year_line);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (tv != null) {
                        if (show) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                        else {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    show = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (tv != null) {
                        if (show) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                        else {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    show = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    v = trackInfoView.findViewById(R.id.description_heading);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.description_line);
                    if (v != null) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (tv != null && show) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Posting the scroll defers it until after the description has been laid
                        // out, so the stored offset can be reached.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                return;
            }
            // Chooses the loader by source. A live item is fetched with AudioTools, unless its URL
            // equals lastBadUri, in which case it is shown at once with empty metadata. An asset
            // is read from the APK. Anything else goes to CacheMetadataTask with its URL.
            case 3: {
                final AudioItem audioItem = pendingTrack;
                // An asset needs the playlist for its folder, so an asset item with no playlist is
                // not loaded and the toast path below runs instead.
                if (audioItem != null && (playlist != null || !audioItem.isAsset())) {
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastBadUri(audioItem.uri)) {
                            pendingTrack = audioItem;
                            AudioTools.ResultCallback callback = new Audio616169TrackInfoListener(this, audioItem);
                            AudioTools audioTask = new AudioTools(callback);
                            trackLoader = audioTask;
                            // The task is kept in trackLoader so the progress dialog's cancel and
                            // onDestroy can stop it.
                            audioTask.execute(new String[] { audioItem.uri });
                        }
                        else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrack = audioItem;
                        DialogCallback callback = new Audio616169TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackLoader = assetInfoTask;
                            try {
                                String fullPath = audioItem.uri;
                                // Example: folder music and uri a.mp3 open music/a.mp3; a null or
                                // empty folder opens a.mp3 as is.
                                String parentPath = playlist.folder;
                                if (parentPath != null && !"".equals(parentPath)) {
                                    fullPath = parentPath + "/" + fullPath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                                return;
                            } catch (IOException ie) {
                                // When the asset cannot be opened, the loader and item are cleared
                                // and a runnable for this item is posted instead of running a
                                // task.
                                ie.printStackTrace();
                                trackLoader = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio616169TrackInfoRunnable(this, audioItem));
                                }
                            }
                            return;
                        }
                        else {
                            CacheMetadataTask cacheMetadataTask = new CacheMetadataTask(callback);
                            trackLoader = cacheMetadataTask;
                            cacheMetadataTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else if (mainHandler != null) {
                    // With no pending item, or an asset with no playlist yet, the progress dialog is
                    // removed at once and a toast says that no track info could be got.
                    mainHandler.post(new Audio616169ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public             boolean onPrepareOptionsMenu(Menu menu) {
        {
            // Each time the menu is shown, the entry matching the saved mode is checked:
            // SEQUENTIAL checks shuffle off, anything else shuffle on; repeat maps ONE_TRACK,
            // ALL_TRACKS and OFF to their items, others to off.
            MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenuItem != null) {
                SubMenu submenu = shuffleMenuItem.getSubMenu();
                if (submenu != null) {
                    MenuItem item = submenu.findItem(
                            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                    ? R.id.shuffle_mode_off
                                    : R.id.shuffle_mode_on
                    );
                    if (item != null)
                        item.setChecked(true);
                }
            }
            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu submenu = repeatMenuItem.getSubMenu();
                if (submenu != null) {
                    int id;
                    switch (getRepeatMode()) {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                        case OFF:
                            id = R.id.repeat_mode_off;
                            break;
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    MenuItem item = submenu.findItem(id);
                    if (item != null)
                        item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected          void onRestart() {
        super.onRestart();
        // Only expandable lists are handled: status EXPANDED starts a new expansion, SAVED reloads
        // with maximum age 86400000, and other statuses do nothing. AdManager.resume runs in this
        // branch only.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio616169_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For the three sound codes, a grant in grantResults[0] starts the parked row through
        // startSetRingtone with the same 1, 2, 4 mapping; an empty result array or a denial does
        // nothing. The parked request is cleared afterwards in every branch.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
            case SET_NOTIFICATION_REQUEST:
            case SET_ALARM_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case SET_RINGTONE_REQUEST:
                            startSetRingtone(pendingTrackIndex, 1);
                            break;

                        case SET_NOTIFICATION_REQUEST:
                            startSetRingtone(pendingTrackIndex, 2);
                            break;

                        case SET_ALARM_REQUEST:
                            startSetRingtone(pendingTrackIndex, 4);
                            break;

                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        // -1 means "no background color", so only the swatch color is applied. As elsewhere, this
        // sentinel equals opaque white.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(swatchColor);
    }

    /**
     * With -1, activeColor comes from the toolbar theme's text color and stays as it was if no
     * toolbar theme resolves. inactiveColor starts as activeColor and is then derived from it
     * through the theme. Transport buttons and labels get the active color; shuffle and repeat
     * indicators start inactive until their update methods run.
     */
    private void applyThemeColor(int themeColor) {

        if (themeColor == -1) {
            int currentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (currentThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, currentThemeId));
                activeColor = themeColor;
            }
        }
        else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int currentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, currentThemeId), activeColor);
        }

        ImageView playbuttonView = findViewById(R.id.play);
        if (playbuttonView != null)
            playbuttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pausebuttonView = findViewById(R.id.pause);
        if (pausebuttonView != null)
            pausebuttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    // The same listener handles both buttons and switches on the button id.
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastStr) {
        // Switching to SHUFFLE reorders the local list. The service's list takes the mode too, but
        // is reshuffled only when there is no local list or its order differs from the local one.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist musicServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (musicServicePlaylist != null) {
            musicServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !musicServicePlaylist.hasSameOrder(playlist))) {
                musicServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        {
            SharedPreferences sharedPreferences = getAppPreferences();
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putString(
                            "PLAYLIST_MODE", shuffleMode.name()
                    );
                    sharedPreferencesEditor.commit();
                }
            }
        }
        if (toastStr != null && toastStr.length() > 0) {
            showToast(toastStr);
        }
    }

    private void expandAndSetPlaylist(Playlist expandedList) {
        // Hands a loaded or expanded list to the service. If the service's list does not match
        // this screen's list, the hand-over goes ahead only when it isSameAs the new one, and the
        // new list's current index is lined up with what the service plays.
        if (audioService != null && expandedList != null) {
            Playlist musicServicePlaylist = audioService.getPlaylist();
            if (musicServicePlaylist != null) {
                Playlist.trace();
                if (!musicServicePlaylist.matches(playlist)) {
                    if (!musicServicePlaylist.isSameAs(expandedList))
                        return;

                    int currentIndex = musicServicePlaylist.getCurrentIndex();

                    // The service's stored index is reused only while the new list's item at that
                    // index matches what the service is playing. Otherwise the index is searched
                    // for again.
                    if (currentIndex == -1 || !AudioItem.areSame(expandedList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            // Example: stored index 3 but the new list holds the playing item at
                            // 5; areSame fails at 3, indexOf gives 5, and indexOfUri is tried when
                            // no equal item is found.
                            currentIndex = expandedList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = expandedList.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the new list's index as it was.
                    if (expandedList.isValidIndex(currentIndex))
                        expandedList.setCurrentIndex(currentIndex);
                }
                // The service's player state is copied onto the new list whenever the service
                // already has a list; with no service list, the new list is handed over directly.
                expandedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(expandedList);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE only retints and keeps the current drawable; SEQUENTIAL and other values
            // reset the shuffle drawable and tint it inactive.
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stops only once the label has been found, and leaves it visible so blinking never ends
        // with the time hidden.
        if (blinkTimer != null) {
            if (blinkView != null) {
                blinkTimer.stop();
                blinkView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio616169");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each added row uses the track index as item id and an action group as group id, which
        // onContextItemSelected decodes. Track info is offered only when the row has an item, and
        // the ringtone row also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu groups: 1-3 set sounds, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 names no row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item becomes pendingTrack and showDialog(3) shows the progress dialog,
        // whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Sound groups 1 to 3 need WRITE_SETTINGS first; without it the request is
                    // parked and the system settings screen is offered. The group number doubles
                    // as the permission request code.
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // A share intent is built only when the row resolves to an item; a missing
                    // playlist or item shows a toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String messageText = describeTrack(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Cache-then-play: a PendingIntent for the play command is handed to the
                        // download, and a separate one for reloading this playlist rides inside
                        // it. Distinct request codes from IdGenerator keep these PendingIntents
                        // apart, since intents that differ only in extras would otherwise match an
                        // existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio616169_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio616169_PlaylistManager.createLoadIntent(this, "Audio616169_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // With a bound cache service the download starts directly; otherwise a
                        // DOWNLOAD command carries the URI, autoplay flag and play intent to
                        // AudioCacheService. A null PendingIntent shows an error toast.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio616169");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download only, without autoplay, for cacheable items that are not live
                        // streams.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; otherwise the group falls through.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio616169");
                return true;
            case 16:
                // Pause and stop act only on the row the service is currently on, and only within
                // this list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Restart from zero: for the current row the player seeks to 0 and the cached
                // progress is reset; for another row only the cached progress is reset, which
                // needs the cache service. Rows are redrawn when something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached copy directly, or through a DELETE command when the
                        // cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out after failing a check still report the item as handled.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Play hands this list to the service with its current index, or 0 when there is no
            // list, and player type 0.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio616169");
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.prev: {
                // When the service holds this list, previous and next go to the service; otherwise
                // only the local index moves and rows are redrawn, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    break;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    break;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // Toggle: SEQUENTIAL turns shuffle on, any other mode turns it off, each with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, toasting each new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
            default:
                return;
        }
    }

    @Override
    protected          boolean isParentReachable() {
        return activityHelper.canReach(this, "material");
    }

    @Override
    protected          boolean isDetailActivity() {
        return false;
    }

    @Override
    protected          String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected          String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616169_activity_title);
    }

    @Override
    protected          boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected          boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistIsCurrent is computed before the list is replaced: true when the service
                // holds no list or one isSameAs the old list. The manager's list is then adopted
                // with the saved modes applied over its own, reconciled with the service, shown,
                // saved, and handed to the service when it was current.
                boolean playlistIsCurrent;
                playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio616169_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandAndSetPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // With the new list in place, the seek UI and blinking are brought up to date.
                    updateSeekUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the tracks are expanded from resources.
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, since expandPlaylist already
                // asked for a save after expansion; the spinner stops even when no list came back.
                boolean playlistIsCurrent;
                playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio616169_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandAndSetPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.Audio616169.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name maps to PlaylistStatus through valueOf; only ERROR_EXPANDING
                // acts, by stopping the spinner.
                String statusStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list, so playback of
            // another list leaves this screen as it is.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.STATE");
                // Preparing shows pause and zeroes the time; Stopped zeroes the bar, shows play
                // and clears the title unless it reads no_track; Playing refreshes everything;
                // Paused shows play and starts blinking. Rows are redrawn after each state change.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // seekBar may have been nulled by onStop, so it is looked up again.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(Audio616169.this.getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        updateSeekUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are ignored until updateSeekUi has found the bar again.
                if (seekBar == null)
                    return;
                int pos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.extra.SEEK_POSITION", 0);
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title does not read no_track, matching what the Stopped case
                // leaves.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(Audio616169.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class PlaylistSyncTask extends AsyncTask<Object, Object, Object> {
        Audio616169 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Runs off the main thread. A cached file counts as usable only when
            // NetworkState.isWifiAvailable() is true and the file exists. With a service,
            // isCurrent says whether it holds this list; when false, each row skips the live
            // status updates and any PLAYING or STREAMING row becomes STOPPED.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheContentAllowed = NetworkState.isWifiAvailable();
                boolean networkAllowed = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemKey = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);

                        // For a key the cache knows: a flagged item whose file is not usable loses
                        // the flag, and an unflagged DOWNLOADED item gains it when usable or drops
                        // back to NONE.
                        if (this.activity.audioCacheService.containsKey(itemKey)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(itemKey);
                            if (cacheItem.cached) {
                                if (!(cacheContentAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemFlag(itemKey, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheContentAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(itemKey, true);
                                }
                                else {
                                    this.activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheItemStatus = cacheItem.state;
                            // A QUEUED item starts downloading once connected, if cacheable and
                            // not live. PLAYING or STREAMING on any row other than the service's
                            // current one becomes STOPPED.
                            if (networkAllowed && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING) && (!isCurrent || !itemIsCurrent)) {
                                this.activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the row the service is on, within this list, gets live status:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (!isCurrent || !itemIsCurrent) {
                            continue;
                        }

                        if (this.activity.audioService.isPlaying()) {
                            this.activity.audioCacheService.setItemStatus(itemKey, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                            continue;
                        }
                        if (this.activity.audioService.isPaused()) {
                            this.activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the cache flags are reconciled; rows unknown to the
                    // cache are skipped.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemKey = item.uri;
                        if (!this.activity.audioCacheService.containsKey(itemKey)) {
                            continue;
                        }

                        CacheItem cacheItem = this.activity.audioCacheService.getItem(itemKey);
                        if (cacheItem.cached) {
                            if (cacheContentAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                continue;
                            }
                            this.activity.audioCacheService.setItemFlag(itemKey, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheContentAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                this.activity.audioCacheService.setItemFlag(itemKey, true);
                            }
                            else {
                                this.activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }

            // changed tells onPostExecute whether rows need redrawing.
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when the task was not cancelled and
            // something changed.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
