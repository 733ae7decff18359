/*
 * Runs one audio playlist screen: it lists tracks in a RecyclerView, sends play, pause, stop, skip
 * and seek requests to AudioService as start intents, and also binds to that service to read its
 * state. onCreate builds the playlist straight from resource arrays or asks
 * Audio59318_PlaylistManager to load or expand it. onStart binds the service and registers local
 * receivers that feed playback state, now-playing text and finished playlists back into the views,
 * and onStop undoes this. Screen and service share a Playlist, matched with isSameAs, while
 * shuffle and repeat modes persist in shared preferences. Context menu groups lead to track info,
 * sharing, cache actions and ringtone setting with its permission steps.
 */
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
 * The adapter reports row taps through onItemClick and row context menus through
 * onCreateItemContextMenu. onCreate registers this activity as the click listener of every
 * playback control it finds in the layout, so onClick handles all of those buttons.
 */
public class Audio59318 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
   /**
    * A value of -1 means not resolved yet. onCreate resolves it through AppInfo, and the share
    * actions use it to name the app when no track text is available.
    */
   int appNameResId = -1;
   private static boolean enabled = true;
   /**
    * Static, so all instances share one checker; isParentReachable asks it about the "material"
    * parent.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * When the cache service connects, the reference is stored and cacheBound is set. Then
    * "audio_cache.dat" is made the current file before "Audio59318_cache.dat" is merged in, so the
    * current file is already chosen when the merge runs.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder must be a ServiceBinder whose serviceReference holds an AudioCacheService;
         // any other binder makes this cast throw ClassCastException.
         Audio59318.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         Audio59318.this.cacheBound = true;
         Audio59318.this.audioCacheService.setCurrentFile("audio_cache.dat");
         Audio59318.this.audioCacheService.loadAndMerge("Audio59318_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio59318.this.cacheBound = false;
         Audio59318.this.cacheObserver = null;
      }
   };
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Background pass that reconciles cache records with files on disk and with playback; onStop
    * cancels it and drops the reference.
    */
   private Audio59318.CacheSyncTask cacheTask;
   private View trackInfoView;
   /**
    * Scroll offset of the track-info dialog's description. onSaveInstanceState reads it from the
    * view, onCreate restores it with a default of 0, onPrepareDialog scrolls back to it, and
    * showTrackInfo resets it to 0 for newly fetched info.
    */
   int trackInfoScrollY;
   /**
    * These six strings are what dialog 2 shows. onPrepareDialog hides the heading, divider and
    * text of any field that is null or empty; the title falls back to the track_has_no_title
    * string instead.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info dialog 3 is fetching. It is non-null from the menu choice until the
    * result is shown or the fetch is cancelled, and it is saved as a Parcelable so a recreated
    * activity knows a fetch was in progress.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * isNewUri treats this URI as already known, so a live stream with this URI shows empty
    * metadata at once instead of starting a fetch. It survives recreation through the bundle.
    */
   volatile String lastBadUri;
   /**
    * True when the resource arrays need expansion by the playlist manager. The playlist then
    * arrives asynchronously through PlaylistManagerReceiver, and onRestart and onStop load or save
    * it through the manager.
    */
   private boolean playlistExpandable;
   /**
    * Set on a fresh launch that did not come from the notification; the first of
    * onServiceConnected and refreshList to find both a playlist and a service consumes it.
    */
   private boolean autoPlayPending;
   /**
    * Set true while a non-configuration instance is being retained and reset to false in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh menu item, or null before the menu is created and when the menu drops it.
    */
   private MenuItem refreshItem;
   /**
    * Records a request to expand the refresh item that arrived before the menu existed;
    * onCreateOptionsMenu applies it. Saved under "StartProgressWhenActionReady".
    */
   private boolean refreshVisible;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is set whenever the
    * playlist is expandable.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is meant to be visible. Both dismiss paths clear it, and onCreate
    * restores it so a recreated activity knows the dialog was open.
    */
   boolean showingTrackInfo;
   private Playlist playlist; // Could be undefined. Always check before use
   /**
    * Dropped when the cache service disconnects.
    */
   private AdHandle cacheObserver;
   /**
    * These two carry one ringtone request across the permission dialogs, the system permission
    * prompt and the write-settings screen. The code is context group 1, 2 or 3 and the index is
    * the track; -1 in either means nothing is pending. Each outcome resets both.
    */
   private int permissionRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * One Toast is created lazily and reused; showToast only swaps its text and shows it again.
    */
   private Toast toast = null;
   /**
    * Start values that stay in use until applyThemeColor recomputes both from the toolbar theme or
    * the swatch's title color.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * audioServiceBinding is set when bindService is called and audioServiceBound once the
    * connection arrives. onStop unbinds when either is set, so a bind that has not connected yet
    * is released too, and onStart binds only when both are clear.
    */
   private boolean audioServiceBound = false;
   private boolean audioServiceBinding = false;
   /**
    * These flags decide which entries onCreateItemContextMenu adds and whether
    * onContextItemSelected acts on the matching group; the ringtone entry also needs a cellular
    * radio.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareVisible = true;
   /**
    * Flipped on every blink tick, and decides whether the next tick shows or hides the current
    * time.
    */
   private boolean blinkState = false;
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate; stays -1 when no display is returned.
    */
   private int rotation = -1;
   /**
    * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It takes priority
    * over autoPlayPending and is consumed in onServiceConnected or refreshList.
    */
   private int autoPlayTrack = -1;
   /**
    * Runs on every (re)bind: it records the service, refreshes the controls, restarts blinking if
    * paused, reconciles the screen's playlist with the service's, and runs any pending auto-play
    * once.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // Same rule as for the cache service: the binder must be a ServiceBinder holding an
         // AudioService, or this cast throws.
         Audio59318.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         Audio59318.this.audioServiceBound = true;
         // Called before the playlist reconciliation below, so the seek bar, times and title
         // reflect the service's state as soon as it is bound.
         Audio59318.this.updateControls();
         // Rebinding while this playlist is paused restarts the blinking time display that
         // onStop stopped.
         if(Audio59318.this.audioService != null && Audio59318.this.isCurrentPlaylistPlaying() && Audio59318.this.audioService.getState() == AudioService.PlayerState.Paused) {
            if(Audio59318.this.progressBlinker != null) {
               Audio59318.this.progressBlinker.start();
            }
         }

         // Reconciliation needs both objects. With no playlist yet, refreshList and the manager
         // receiver hand it to the service later.
         if(Audio59318.this.playlist != null && Audio59318.this.audioService != null) {
            Playlist servicePlaylist = Audio59318.this.audioService.getPlaylist();
            // A non-empty service playlist that is the same as ours is adopted, so screen and
            // service work on one object with the service's current index and state, and the
            // adapter switches to it. A null or empty service playlist gets ours. A non-empty but
            // different one is left alone, so playback of another playlist is not disturbed.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio59318.this.playlist.isSameAs(servicePlaylist)) {
                  Audio59318.this.playlist = servicePlaylist;
                  // Every hand-over in this class sets startIndex to 0 and turns auto-resume off
                  // in the same way, here and in playTrack, onClick and the context actions.
                  Audio59318.this.audioService.startIndex = 0;
                  Audio59318.this.audioService.setAutoResume(false);
                  // The adapter is always a PlaylistAdapter because refreshList installs it; it is
                  // null only before the first refreshList.
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio59318.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio59318.this.audioService.setPlaylist(Audio59318.this.playlist);
               Audio59318.this.audioService.startIndex = 0;
               Audio59318.this.audioService.setAutoResume(false);
            }

            // Pending auto-play is tried once, here or in refreshList, whichever finds both a
            // playlist and a service first. As in refreshList, it plays only when the service is
            // stopped, or paused on a different playlist, so a relaunch leaves the service's
            // playback alone. An explicit track from the launch intent takes priority over
            // starting at track 0. Both flags are cleared even when nothing plays, so a later
            // reconnect does not restart playback.
            boolean startPlaying = Audio59318.this.audioService.isStopped() || Audio59318.this.audioService.isPaused() && !Audio59318.this.playlist.isSameAs(Audio59318.this.audioService.getPlaylist());
            if(Audio59318.this.autoPlayTrack >= 0) {
               if(startPlaying) {
                  Audio59318.this.playTrack(Audio59318.this.autoPlayTrack);
               }

               Audio59318.this.autoPlayTrack = -1;
               Audio59318.this.autoPlayPending = false;
            } else if(Audio59318.this.autoPlayPending) {
               if(startPlaying) {
                  Audio59318.this.playTrack(0);
               }

               Audio59318.this.autoPlayPending = false;
            }
         }

         // Refreshes the shuffle and repeat icons now that the service can answer for them.
         Audio59318.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared; audioService keeps its reference until onDestroy clears
         // it.
         Audio59318.this.audioServiceBound = false;
      }
   };
   // Blinks the current time while playback is paused
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Audio59318.this.currentTimeView != null) {
            if(Audio59318.this.blinkState) {
               Audio59318.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio59318.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio59318.this.blinkState = !Audio59318.this.blinkState;
         }
      }
   });
   /**
    * Refreshes the seek bar and current time from the service once a second. It reposts itself
    * only while the service is playing, so after a pause or stop the chain ends and updateControls
    * starts a new one when playback resumes.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio59318.this.audioService != null) {
            if(Audio59318.this.seekBar != null) {
               // The service reports -1 when it has no position; the time then reads "0:00".
               int position = Audio59318.this.audioService.getCurrentPosition();
               if(position != -1) {
                  Audio59318.this.seekBar.setProgress(position);
                  Audio59318.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio59318.this.seekBar.setProgress(position);
                  Audio59318.this.setCurrentTime("0:00");
               }

               // Reposted on the seek bar itself. onStop nulls seekBar, so the next tick after
               // onStop finds it null and the chain ends without reposting.
               if(Audio59318.this.audioService.isPlaying()) {
                  Audio59318.this.seekBar.postDelayed(Audio59318.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Order matters: the control layout is inflated and wired, the list is set up, saved state is
    * restored, the launch intent is read, and only then is the playlist built or requested,
    * because that step reads the restored flags and the auto-play fields.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio59318_activity_title);
      // The stub exists only until it is inflated. NO_ID leaves the inflated root with the id from
      // its layout file, which onToolbarSwatchReady relies on when it looks up music_controls.
      ViewStub musicControlsView = this.findViewById(R.id.music_controls);
      if(musicControlsView != null) {
         musicControlsView.setLayoutResource(R.layout.music_controls);
         musicControlsView.setInflatedId(View.NO_ID);
         View inflatedView = musicControlsView.inflate();
         if (inflatedView == null) {
            musicControlsView.setVisibility(View.GONE);
         }
      }

      // Each control is optional in the layout and is wired only when present; play and pause are
      // kept in fields for updatePlayPauseButtons.
      if ((this.playButton = this.findViewById(R.id.play)) != null) {
         this.playButton.setOnClickListener(this);
      }

      if ((this.pauseButton = this.findViewById(R.id.pause)) != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton backwardButton;
      if ((backwardButton = this.findViewById(R.id.prev)) != null) {
         backwardButton.setOnClickListener(this);
      }

      ImageButton forwardButton;
      if ((forwardButton = this.findViewById(R.id.next)) != null) {
         forwardButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicatorButton;
      if ((shuffleIndicatorButton = this.findViewById(R.id.indicator_shuffle)) != null) {
         shuffleIndicatorButton.setOnClickListener(this);
      }

      ImageButton repeatIndicatorButton;
      if ((repeatIndicatorButton = this.findViewById(R.id.indicator_repeat)) != null) {
         repeatIndicatorButton.setOnClickListener(this);
      }

      // The recycler is not null-checked: the layout must contain it, and later code calls
      // recyclerView.getAdapter() directly.
      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Resolved once per instance; a value set before onCreate is kept.
      if (this.appNameResId == -1) {
         this.appNameResId = AppInfo.getAppNameResId(this);
      }

      boolean gettingTrackInfo = false;
      // Every key read here must match what onSaveInstanceState writes; a missing key yields
      // false, null or the given default.
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Read under the same key onSaveInstanceState writes it.
         this.lastBadUri = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // True when a track-info fetch was in progress at save time; it makes the playlist load
         // below use a max age of 0.
         gettingTrackInfo = this.pendingTrackInfoItem != null;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // Puts the restored title back on screen before the service reconnects.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // A refresh-item request that was pending at save time, applied again once the menu
         // exists.
         this.refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean fromNotification;
      Intent intent = this.getIntent();
      if (intent != null) {
         // -1 when the extra is absent, which means no explicit track.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      } else {
         fromNotification = false;
      }

      // Example: a launch from the app list gives true; a launch from the notification gives
      // false; recreation after rotation gives false because a saved bundle exists.
      this.autoPlayPending = savedInstanceState == null && !fromNotification;
      // When the manager is idle the playlist is requested or built here; when it is already busy,
      // its pending broadcast will deliver the playlist instead.
      boolean loadingOrExpanding = Audio59318_PlaylistManager.isLoadingOrExpanding(this);
      if (!loadingOrExpanding) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio59318_track_types, R.array.Audio59318_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // The max age is 86400000 ms, one day, when neither the info dialog nor a fetch is in
            // progress, and 0 otherwise.
            this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo?86400000L:0L);
         } else {
            // A non-expandable playlist is built synchronously from the four resource arrays, with
            // the stored shuffle and repeat modes, and refreshList attaches it to the list and
            // runs any pending auto-play.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio59318/playlist_449172_57219_59318";
            Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio59318_track_files, R.array.Audio59318_track_titles, R.array.Audio59318_track_descriptions, R.array.Audio59318_track_types);
            trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackExpander.shuffleMode = this.getShuffleMode();
            trackExpander.repeatMode = this.getRepeatMode();
            trackExpander.ownerClassName = this.getClass().getName();
            this.playlist = trackExpander.build();
            this.refreshList();
         }
      } else {
         // While the manager is loading or expanding, these flags are recomputed only on a fresh
         // start. After recreation they come from the bundle restored above.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio59318_track_types, R.array.Audio59318_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // An expand still running in the manager asks for the refresh item. The request is
         // kept until the menu exists; see showRefreshItem.
         if (Audio59318_PlaylistManager.isExpanding(this)) {
            this.showRefreshItem();
         }
      }

      // Makes the hardware volume keys act on the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // getSystemService may be cast straight to WindowManager here because WINDOW_SERVICE returns
      // one; a null display leaves rotation at -1.
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.rotation = display.getRotation();
      }

      // -1 asks applyThemeColor to derive the colors from the toolbar theme; onToolbarSwatchReady
      // calls it again later with a real title color.
      this.applyThemeColor(-1);
   }

   /**
    * Saves the flags, track-info text and title that onCreate reads back. The scroll offset is
    * stored only while the dialog is showing with its view inflated; otherwise onCreate falls back
    * to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Written only when a fetch is pending, so a missing key reads back as null and onCreate
      // sees no fetch in progress.
      if (this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadUri);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshVisible);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   /**
    * With the menu present the item is expanded now and no request stays pending. Without it,
    * refreshVisible becomes true and onCreateOptionsMenu expands the item later.
    */
   private void showRefreshItem() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      }

      this.refreshVisible = this.refreshItem == null;
   }

   /**
    * Collapses the item when it exists and always drops a pending request, so a later
    * onCreateOptionsMenu does not expand it again.
    */
   private void hideRefreshItem() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshVisible = false;
   }

   /**
    * The playlist travels through the manager's static setLoadedPlaylist slot, not through the
    * intent, so it must be set before the service is started; the intent carries only the action
    * and the file name.
    */
   private void savePlaylist() {
      Intent playlistManagerIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.action.SAVE", null, this, Audio59318_PlaylistManager.class);
      playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio59318_playlist.json");
      Audio59318_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(playlistManagerIntent);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Runs only for expandable playlists. The manager's stored status decides the step: EXPANDED
    * starts another expansion, SAVED reloads the saved file with a one-day max age, and any other
    * status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus playlistStatus = Audio59318_PlaylistManager.readStatus(this);
         if(playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   /**
    * Binds the audio service unless a bind is done or in progress, registers the three local
    * receivers, and refreshes the controls. Each receiver is created only while its field is null,
    * so a repeated onStart never registers twice; onStop clears the fields again.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.audioServiceBound && !this.audioServiceBinding) {
         this.audioServiceBinding = true;
         Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
         this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         // Playback broadcasts from the service go through LocalBroadcastManager, so only senders
         // in this process reach the receiver.
         IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // If the service is not bound yet this shows the stopped state, and onServiceConnected calls
      // it again once the service is there.
      this.updateControls();
   }

   /**
    * Writes the list scroll position and the playlist's state and current index to this activity's
    * preferences before the screen may be stopped.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   /**
    * Unless the manager is saving or expanding, the playlist is written out first. The running
    * cache task is cancelled, the service is unbound and the receivers are released. Both binding
    * flags are reset so the next onStart binds again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // The playlist is written only while the manager is neither saving nor expanding.
      if(this.playlistExpandable && !Audio59318_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if(this.audioServiceBound || this.audioServiceBinding) {
         this.unbindService(this.audioServiceConnection);
         this.audioServiceBound = false;
         this.audioServiceBinding = false;
      }

      // Stops the paused-time blinking while hidden; onServiceConnected restarts it if the service
      // is still paused on this playlist.
      this.hideStatusText();
      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Nulling the cached views forces a fresh lookup later. A null trackTitleView also makes
      // updateControls take the now-playing text again, and a null seekBar ends the
      // progressUpdater chain.
      this.trackTitleView = null;
      this.seekBar = null;
      // Also drops any pending refresh request, so the spinner does not come back on its own after
      // a restart.
      this.hideRefreshItem();
   }

   /**
    * Cancels a running info fetch and drops the pending item and the service reference before the
    * superclass tears the activity down.
    */
   @Override
   protected void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio59318_activity_title);
   }

   /**
    * Asks the shared checker whether the "material" parent can be reached from this screen.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.canReach(this, "material");
   }

   /**
    * The share item is either shown as an always-visible action with the share icon or removed
    * when shareVisible is false. The refresh item is kept only when needRefreshAction is set, and
    * a request recorded earlier by showRefreshItem is applied now. The superclass overload with
    * the inflater finishes the menu.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareItem;
      if(this.shareVisible) {
         if((shareItem = menu.findItem(R.id.share)) != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }

         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.refreshVisible) {
            this.showRefreshItem();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Items marked handled return true. Any other item is passed to the superclass, whose answer
    * becomes the result.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      boolean handled = false;
      switch(item.getItemId()) {
         // Only shows a toast saying there is no current track.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // The scroll position is saved first so refreshList scrolls back to it when the
            // expanded playlist arrives.
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio59318");
            handled = true;
            break;
         case R.id.share:
            // The share text is built in three tiers. With a prepared service, its now-playing
            // text, unless empty or equal to no_track, is wrapped in listening_to, and a shareable
            // current item's URI is appended after a space. Without one, the playlist's current
            // item goes through getListeningText. If both give nothing, the app name is wrapped in
            // listening_to.
            String text = "";
            if(this.audioService != null && this.audioService.isPrepared()) {
               String message;
               if((message = this.audioService.getNowPlayingText()) != null && message.length() > 0 && !message.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, message);
               }

               AudioItem currentItem;
               if((currentItem = this.audioService.getCurrentItem()) != null && currentItem.isShareable()) {
                  if(text.length() > 0) {
                     text = text + " ";
                  }

                  text = text + currentItem.uri;
               }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.getListeningText(this.playlist.getCurrentItem());
            }

            if(text.length() == 0) {
               text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(shareIntent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.applyShuffleMode(shuffleMode, null);
            break;
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.applyShuffleMode(shuffleMode, null);
            break;
         case R.id.repeat_mode_off:
            if(this.playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               this.applyRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if(this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               this.applyRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if(this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               this.applyRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         // Stop is sent as a start intent with the service's own stop action; without a bound
         // service the item is still marked handled.
         case R.id.stop:
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }

            handled = true;
      }

      return !handled && super.onOptionsItemSelected(item)?true:handled;
   }

   /**
    * Dispatches the playback controls wired in onCreate; clicks on other views do nothing, and a
    * null view is ignored.
    */
   @Override
   public void onClick(View v) {
      if(v != null) {
         Intent serviceIntent;
         Playlist.RepeatMode repeatMode;
         String message;
         switch(v.getId()) {
            case R.id.play:
               // Play hands the screen's playlist to the service and starts at its current index,
               // or 0 when there is no playlist. Without a bound service the click does nothing.
               if(this.audioService != null) {
                  this.audioService.setPlaylist(this.playlist);
                  this.audioService.startIndex = 0;
                  serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                  serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                  serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
                  this.startService(serviceIntent);
                  getEventName();
                  this.getActivityTitleForAnalytics();
                  Analytics.logEvent("Audio", "Play", "Audio59318");
               }
               break;
            case R.id.pause:
               if(this.audioService != null) {
                  serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
               break;
            case R.id.stop:
               if(this.audioService != null) {
                  serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
               break;
            case R.id.prev:
               // While the service plays this playlist, skipping is left to the service. Otherwise
               // only the local current index moves and the list is redrawn, so the next play
               // click starts at the new track.
               if(this.isCurrentPlaylistPlaying()) {
                  serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               } else if(this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.next:
               if(this.isCurrentPlaylistPlaying()) {
                  serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               } else if(this.playlist != null) {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            // Shuffle has two states; the toast names the new one.
            case R.id.indicator_shuffle:
               Playlist.ShuffleMode shuffleMode;
               if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               } else {
                  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               }

               String indicator = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?this.getString(R.string.audio_shuffle_is_off):this.getString(R.string.audio_shuffle_is_on);
               this.applyShuffleMode(shuffleMode, indicator);
               break;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            case R.id.indicator_repeat:
               repeatMode = this.getRepeatMode();
               switch(repeatMode) {
                  case OFF:
                     repeatMode = Playlist.RepeatMode.ONE_TRACK;
                     message = this.getString(R.string.repeating_current_song);
                     this.applyRepeatMode(repeatMode, message);
                     break;
                  case ONE_TRACK:
                     repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                     message = this.getString(R.string.repeating_all_songs);
                     this.applyRepeatMode(repeatMode, message);
                     break;
                  case ALL_TRACKS:
                     repeatMode = Playlist.RepeatMode.OFF;
                     message = this.getString(R.string.repeat_is_off);
                     this.applyRepeatMode(repeatMode, message);
                     break;
                  default:
                     break;
               }
         }
      }

   }

   /**
    * True whenever the service's playlist is the same as this screen's, whether it is playing,
    * paused or stopped; false when either side is missing.
    */
   private boolean isCurrentPlaylistPlaying() {
      return this.audioService != null && this.playlist != null?this.playlist.isSameAs(this.audioService.getPlaylist()):false;
   }

   /**
    * Pause is shown and play hidden only while playing on this screen's playlist; every other case
    * shows play. Both views are looked up lazily because they may be absent.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean visible = playing && this.isCurrentPlaylistPlaying();
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(visible) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(visible) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * The view is looked up on first use and kept; a layout without it makes this a no-op.
    */
   private void setCurrentTime(String time) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   private void setTotalTime(String time) {
      if(this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   /**
    * The text is stored in statusText first, even when the view is missing, because
    * onSaveInstanceState saves it and updateControls and the receiver compare against it.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * The group id carries the action and the item id carries the track index, which
    * onContextItemSelected reads back. Here groups 6, 1, 2, 3 and 4 are added, each only when its
    * flag allows; the ringtone entry also needs a cellular radio. An invalid index gives an empty
    * menu.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.isCellularAvailable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * An item id of -1 goes to the superclass. Most groups return true even when their conditions
    * fail, because a break falls through to the final return true; only the listed and unknown
    * groups reach the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index;
      if((index = item.getItemId()) != -1) {
         boolean handled = false;
         Intent contextMenuIntent = null;
         switch(item.getGroupId()) {
            // Groups 1, 2 and 3 share a flow: without system write-settings access the user is
            // first sent to that screen, otherwise the storage permission step starts right away.
            // The group number is kept as the request code.
            case 1:
               if(this.ringtoneEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(1, index);
                  } else {
                     this.requestWriteSettingsPermission(1, index);
                  }

                  return true;
               }
               break;
            case 2:
               if(this.notificationEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(2, index);
                  } else {
                     this.requestWriteSettingsPermission(2, index);
                  }

                  return true;
               }
               break;
            case 3:
               if(this.alarmEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestRingtonePermission(3, index);
                  } else {
                     this.requestWriteSettingsPermission(3, index);
                  }

                  return true;
               }
               break;
            case 4:
               if(this.shareEnabled) {
                  AudioItem selectedItem = null;
                  String message;
                  if(this.playlist != null) {
                     if((selectedItem = this.playlist.getItem(index)) != null) {
                        message = this.getListeningText(selectedItem);
                        if(message.length() == 0) {
                           message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                        }

                        contextMenuIntent = new Intent("android.intent.action.SEND");
                        contextMenuIntent.setType("text/plain");
                        contextMenuIntent.putExtra("android.intent.extra.TEXT", message);
                     } else {
                        message = this.getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     message = this.getString(R.string.error_no_playlist);
                     Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  }

                  if(contextMenuIntent != null) {
                     this.startActivity(contextMenuIntent);
                     return true;
                  }
               }
               break;
            // These groups, like any unknown one, are left to the superclass.
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 20:
            case 21:
            case 22:
            default:
               return super.onContextItemSelected(item);
            // The item is stored and the progress dialog shown; onPrepareDialog for dialog 3
            // starts the actual fetch.
            case 6:
               if(this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(index);
                  if(selectedItem != null) {
                     this.pendingTrackInfoItem = selectedItem;
                     this.showDialog(3);
                  }
               }

               return true;
            // Both groups play the chosen track, like a row tap.
            case 14:
            case 15:
               this.playTrack(index);
               getEventName();
               this.getActivityTitleForAnalytics();
               Analytics.logEvent("Audio", "Play", "Audio59318");
               return true;
            // Pause applies only when the index is the current track of the playlist the service
            // is playing.
            case 16:
               if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoResume(false);
                  contextMenuIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(contextMenuIntent);
                  return true;
               }
               break;
            case 17:
               if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoResume(false);
                  contextMenuIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(contextMenuIntent);
                  return true;
               }
               break;
            // Resetting progress on the current track also seeks the service to 0; for any other
            // track only the cache record's progress is zeroed, which needs the bound cache
            // service. The list is redrawn when something changed.
            case 18:
               if(this.audioService != null && this.playlist != null) {
                  if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoResume(false);
                     this.audioService.seekTo(0);
                     if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                     }

                     handled = true;
                  } else if(this.audioCacheService != null) {
                     this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                     handled = true;
                  }

                  if(handled) {
                     RecyclerView.Adapter contextItemAdapter = this.recyclerView.getAdapter();
                     if(contextItemAdapter != null) {
                        contextItemAdapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            // Deletion goes through the bound cache service when available; otherwise a DELETE
            // intent starts the cache service with the URI.
            case 19:
               if(this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(index);
                  if(selectedItem != null) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.deleteCachedFile(selectedItem.uri);
                        return true;
                     }

                     contextMenuIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     contextMenuIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", selectedItem.uri);
                     this.startService(contextMenuIntent);
                     return true;
                  }
               }
               break;
            // Download-then-play for a cacheable, non-live item. The play request is wrapped in a
            // PendingIntent carrying the track index, playlist id, manager prefix and title, plus
            // a nested PendingIntent that reloads this screen's saved playlist file, and the cache
            // service is given it to fire when the download ends.
            case 11:
               if(this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(index);
                  if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                     // Fresh request codes stop PendingIntent.getService with flag 0 from
                     // returning an earlier PendingIntent whose Intent compares equal, which would
                     // keep that earlier one's extras.
                     int pendingIntentId = IdGenerator.next();
                     Playlist currentPlaylist = this.playlist;
                     String title = selectedItem.title;
                     Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", index);
                     playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYER_TYPE", 0);
                     if(currentPlaylist != null) {
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_MANAGER_PREFIX", Audio59318_PlaylistManager.getActionPrefix());
                     if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TITLE", title);
                     }

                     Intent loadIntent = Audio59318_PlaylistManager.createLoadIntent(this, "Audio59318_playlist.json");
                     PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                     playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                     PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                     // A null PendingIntent ends the action with an error toast instead of a
                     // download.
                     if(pendingPlayIntent != null) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", selectedItem.uri);
                           downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                           this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio59318");
                        return true;
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
               }
               break;
            // Same eligibility as the download-and-play group, but the download starts without
            // auto-play.
            case 12:
               if(this.playlist != null) {
                  AudioItem selectedItem = this.playlist.getItem(index);
                  if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.downloadFile(selectedItem.uri);
                     } else {
                        contextMenuIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        contextMenuIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.FROM_URI", selectedItem.uri);
                        contextMenuIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.AUTOPLAY", false);
                        this.startService(contextMenuIntent);
                     }

                     return true;
                  }
               }
               break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
               if(this.playlist != null && this.audioCacheService != null) {
                  AudioItem selectedItem = this.playlist.getItem(index);
                  if(selectedItem != null) {
                     this.audioCacheService.cancelDownload(selectedItem.uri);
                     return true;
                  }
               }
         }

         // Reached when a known group's conditions fail; the menu choice is still reported as
         // handled.
         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * A negative position, such as -1, is ignored.
    */
   @Override
   public void onItemClick(int position) {
      if(position >= 0) {
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Audio", "Play", "Audio59318");
      }
   }

   /**
    * Dialog 2 is the track-info alert built around an inflated view and dialog 3 an indeterminate
    * progress dialog. With managed dialogs each is created once per id until removed, and
    * onPrepareDialog fills or starts it on every show.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
         case 2:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  Audio59318.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  Audio59318.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
            // info request creates it fresh. With no task running, the cancel only dismisses.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if(Audio59318.this.trackInfoTask != null) {
                     Audio59318.this.trackInfoTask.cancel(true);
                     Audio59318.this.trackInfoTask = null;
                     Audio59318.this.pendingTrackInfoItem = null;
                     Audio59318.this.removeDialog(3);
                  }

               }
            });
            dialog = progressDialog;
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Dialog 2 is refilled from the trackInfo fields on each show. Each field toggles its heading,
    * divider and text together: non-empty text shows all three, null or empty hides all three.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistView != null) {
                  artistView.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistView != null) {
                  artistView.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumView != null) {
                  albumView.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumView != null) {
                  albumView.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearView != null) {
                  yearView.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearView != null) {
                  yearView.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastView != null) {
                  shoutcastView.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastView != null) {
                  shoutcastView.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionView = this.trackInfoView.findViewById(R.id.description_line);
            // The restore is posted so it runs after the new description has been set and laid
            // out; the saved offset is read when the runnable runs.
            final ScrollView descriptionScroll = this.trackInfoView.findViewById(R.id.scrollview);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionView != null) {
                  descriptionView.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  if(descriptionScroll != null) {
                     descriptionScroll.post(new Runnable() {
                        @Override
                        public void run() {
                           descriptionScroll.scrollTo(0, Audio59318.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionView != null) {
                  descriptionView.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingTrackInfoItem;
         // An asset needs the playlist's folder, so while the playlist is still loading it goes
         // the same way as no item.
         if(item != null && (this.playlist != null || !item.isAsset())) {
            if(item.type.isLiveStream()) {
               if(!this.isNewUri(item.uri)) {
                  this.showTrackInfo(item, StreamMetadata.empty());
               } else {
                  this.pendingTrackInfoItem = item;
                  AudioTools.ResultCallback metadataListener = new Audio59318TrackInfoListener(this, item);
                  AudioTools metadataTask = new AudioTools(metadataListener);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{item.uri});
               }
            } else {
               this.pendingTrackInfoItem = item;
               DialogCallback infoListener = new Audio59318TrackInfoCallback(this, item);
               if(item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                  this.trackInfoTask = assetTask;

                  // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                  // folder leaves the URI as it is.
                  String assetPath = item.uri;
                  String folder = this.playlist.folder;
                  if(folder != null && !"".equals(folder)) {
                     assetPath = folder + "/" + assetPath;
                  }

                  AssetFileDescriptor afd = null;

                  // If the asset cannot be opened, the pending state is cleared and the item's
                  // info is shown through a posted runnable instead of the fetch result.
                  try {
                     afd = this.getAssets().openFd(assetPath);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Audio59318ShowInfoRunnable(this, item));
                     }
                  }
               } else {
                  CacheMetadataTask metadataTask = new CacheMetadataTask(infoListener);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[] {item.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Audio59318InfoErrorRunnable(this));
         }
      }
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
    * other than ONE_TRACK or ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem;
      if((menuItem = menu.findItem(R.id.shuffle_mode)) != null) {
         SubMenu subMenu;
         if ((subMenu = menuItem.getSubMenu()) != null) {
            menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      if((menuItem = menu.findItem(R.id.repeat_mode)) != null) {
         SubMenu subMenu;
         if ((subMenu = menuItem.getSubMenu()) != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int resId = R.id.repeat_mode_off;
            switch(repeatMode) {
               case ONE_TRACK:
                  resId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  resId = R.id.repeat_mode_all;
            }

            menuItem = subMenu.findItem(resId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * A swatch color of -1 means none was found, so the music controls keep their background; the
    * title color is applied either way.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout musicControls = this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColor(titleColor);
   }

   /**
    * Left empty, so the superclass behavior does not run when the user leaves the screen.
    */
   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Loads the content ad again once the superclass has handled the delayed load.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * The adapter is created once and later only given the new playlist. The scroll position saved
    * by savePlaybackState is restored, and then any pending auto-play runs by the same rule as in
    * onServiceConnected. Without a bound service the flags stay set for onServiceConnected to
    * consume.
    */
   private void refreshList() {
      if (this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio59318));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      int listIndex;
      SharedPreferences preferences;
      if((preferences = this.getPreferences(Context.MODE_PRIVATE)) != null) {
         listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Plays only when the service is stopped, or paused on a different playlist, so
            // reopening the screen never interrupts the service.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else if(this.autoPlayPending) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         } else {
            return;
         }

         this.autoPlayPending = false;
      }

   }

   /**
    * The local current index always moves. Playback starts only when the adapter has an item at
    * that index and the service is bound; the playlist is then handed to the service and a play
    * intent sent with the index.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      // recyclerView is set in onCreate; the adapter is null until refreshList has run, in which
      // case nothing plays.
      RecyclerView.Adapter trackAdapter = this.recyclerView.getAdapter();
      AudioItem playItem;
      if(trackAdapter != null) {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackAdapter;
         playItem = playlistAdapter.getItem(trackIndex);
      } else {
         playItem = null;
      }

      if(playItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoResume(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.extra.TRACK_INDEX", trackIndex);
         this.startService(playIntent);
         // Nulling the cached title view makes the next updateControls take the service's
         // now-playing text for the new track.
         this.trackTitleView = null;
         // If the service is not bound, the same play intent is used to bind, and
         // onServiceConnected refreshes the controls once it connects.
         if(!this.audioServiceBound) {
            this.audioServiceBinding = true;
            this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateControls();
         }
      }

   }

   /**
    * Shuffle and repeat modes live in this named preferences file, while the list position uses
    * getPreferences, which is private to this activity class.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps023.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The stored name defaults to SEQUENTIAL; a name that is not a ShuffleMode constant makes
    * valueOf throw IllegalArgumentException. The playlist, service and SEQUENTIAL fallbacks apply
    * only when no preferences object is returned.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences sharedPreferences = this.getPrefs();
      Playlist.ShuffleMode shuffleMode;
      if (sharedPreferences != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         shuffleMode = null;
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL and any other
    * mode reset the drawable and use the inactive color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleIndicatorButton;
      if((shuffleIndicatorButton = this.findViewById(R.id.indicator_shuffle)) != null) {
         switch(shuffleMode) {
            case SEQUENTIAL:
               shuffleIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            case SHUFFLE:
               shuffleIndicatorButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               return;
            default:
               shuffleIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Same rules as getShuffleMode, with OFF as the stored default.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences sharedPreferences = this.getPrefs();
      Playlist.RepeatMode repeatMode;
      if (sharedPreferences != null) {
         repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         repeatMode = null;
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon in the
    * active and inactive colors. setColorFilter replaces any earlier filter, so the last call
    * decides the tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicatorButton;
      if((repeatIndicatorButton = this.findViewById(R.id.indicator_repeat)) != null) {
         switch(repeatMode) {
            case ONE_TRACK:
               repeatIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicatorButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               return;
            case ALL_TRACKS:
               repeatIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIndicatorButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               return;
            case OFF:
               repeatIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            default:
               repeatIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Both icons are derived from the stored modes, so they match what the menus check.
    */
   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
    * player state and current index. commit writes synchronously, so the values are on disk before
    * onPause returns.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences preferences;
         if((preferences = this.getPreferences(Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;
            if((editor = preferences.edit()) != null) {
               editor.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Needs a bound cache service and a non-empty file name; the check is whether that file exists
    * at the path the service maps the name to.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
   }

   /**
    * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
    * and for type 1 a cellular radio. Each failure shows a toast. On success SetRingtoneService
    * gets the item, the playlist folder and the type; its outcome returns as a local broadcast.
    */
   private void setRingtone(int trackIndex, int type) {
      String externalStorageState = Environment.getExternalStorageState();
      if("mounted".equals(externalStorageState)) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               String message;
               if(item.type.isLiveStream()) {
                  // The type must be 1, 2 or 4 here, or getRingtoneTypeName throws while building
                  // the message.
                  message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.isCellularAvailable() && type == 1) {
                  message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
               ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_ITEM", item);
               ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_TYPE", type);
               this.startService(ringtoneIntent);
            } else {
               String message = this.getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
         } else {
            String message = this.getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         }
      } else {
         String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * One listener serves both buttons and tells them apart by the which argument; the cancel
    * listener covers back presses and outside touches.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The request is stored first so later callbacks can finish it. With storage permission
    * granted, the group maps to a ringtone type at once: 1 to 1, 2 to 2, 3 to 4, and the request
    * is cleared. Otherwise a rationale dialog or the system prompt follows, using the group number
    * as the permission request code.
    */
   private void requestRingtonePermission(int requestCode, int trackIndex) {
      this.permissionRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(R.string.file_save_permission_request);
            this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     // Only the positive answer goes on to request the permission. The negative
                     // one, any other answer and a cancel all drop the pending request.
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio59318.this.permissionRequestCode = -1;
                        Audio59318.this.pendingTrackIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // The stored code equals the group number passed in, so
                        // onRequestPermissionsResult can map it to a type.
                        ActivityCompat.requestPermissions(Audio59318.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio59318.this.permissionRequestCode);
                        break;
                     default:
                        Audio59318.this.permissionRequestCode = -1;
                        Audio59318.this.pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  Audio59318.this.permissionRequestCode = -1;
                  Audio59318.this.pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         int ringtoneType;
         switch(requestCode) {
            case 1:
               ringtoneType = 1;
               this.setRingtone(trackIndex, ringtoneType);
               break;
            case 2:
               ringtoneType = 2;
               this.setRingtone(trackIndex, ringtoneType);
               break;
            case 3:
               ringtoneType = 4;
               this.setRingtone(trackIndex, ringtoneType);
         }

         this.permissionRequestCode = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Code 50 is the write-settings screen started by requestWriteSettingsPermission. Access is
    * checked again instead of trusting the result code; if granted with a request pending, the
    * flow continues to the storage permission step, otherwise the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.requestRingtonePermission(this.permissionRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Codes 1, 2 and 3 come from requestRingtonePermission and map to types 1, 2 and 4. An empty
    * grantResults counts as not granted. Other codes go to the superclass, and the pending request
    * is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      int ringtoneType;
      int index;
      switch(requestCode) {
         case 1:
            index = this.pendingTrackIndex;
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               ringtoneType = 1;
               this.setRingtone(index, ringtoneType);
            }
            break;
         case 2:
            index = this.pendingTrackIndex;
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               ringtoneType = 2;
               this.setRingtone(index, ringtoneType);
            }
            break;
         case 3:
            index = this.pendingTrackIndex;
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               ringtoneType = 4;
               this.setRingtone(index, ringtoneType);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * A template playlist with path, modes and owner is put in the manager's static slot, then
    * EXPAND is started with the four resource array ids, the file name and save-after-expanding
    * set. The refresh item shows while the work runs; PLAYLIST_EXPANDED or an ERROR_EXPANDING
    * status hides it.
    */
   private void expandPlaylist() {
      Intent playlistManagerIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio59318_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.path = "Audio59318/playlist_449172_57219_59318";
      playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistExpander.shuffleMode = this.getShuffleMode();
      playlistExpander.repeatMode = this.getRepeatMode();
      playlistExpander.ownerClassName = this.getClass().getName();
      Audio59318_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
      playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59318_track_files);
      playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59318_track_titles);
      playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59318_track_descriptions);
      playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59318_track_types);
      playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio59318_playlist.json");
      playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(playlistManagerIntent);
      this.showRefreshItem();
   }

   /**
    * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
    * expand the playlist from resources instead.
    */
   private void loadPlaylist(long expirationMillis) {
      Intent playlistManagerIntent = new Intent("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.action.LOAD", null, this, Audio59318_PlaylistManager.class);
      playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.FILENAME", "Audio59318_playlist.json");
      playlistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
      this.startService(playlistManagerIntent);
   }

   /**
    * Below API 23 apps were not asked for this access at runtime, so it counts as granted; from
    * API 23 Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
   }

   /**
    * Only a reported phone type of PHONE_TYPE_NONE counts as no cellular. A missing TelephonyManager counts as
    * available.
    */
   private boolean isCellularAvailable() {
      TelephonyManager telephonyManager;
      if((telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)) != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * For example, title "Song", artist "Band", no album and year "1999" give "Song (Band,
    * 1999)". A remote item then gets " " and its URI appended. Without a title only the URI is
    * used, and a null item gives an empty message. The result is always wrapped in listening_to.
    */
   private String getListeningText(AudioItem item) {
      String message;
      if(item != null) {
         if((message = item.title) != null && message.length() > 0) {
            String itemText = item.artist;
            String albumText = item.album;
            String artistText = item.year;
            boolean hasItemText;
            boolean hasAlbumText;
            boolean hasArtistText;
            if(itemText != null && itemText.length() > 0) {
               hasItemText = true;
            } else {
               hasItemText = false;
            }

            if(albumText != null && albumText.length() > 0) {
               hasAlbumText = true;
            } else {
               hasAlbumText = false;
            }

            if(artistText != null && artistText.length() > 0) {
               hasArtistText = true;
            } else {
               hasArtistText = false;
            }

            if(hasItemText || hasAlbumText || hasArtistText) {
               message = message + " (";
               if(hasItemText) {
                  message = message + itemText;
                  if(hasAlbumText) {
                     message = message + ", " + albumText;
                  }

                  if(hasArtistText) {
                     message = message + ", " + artistText;
                  }
               } else if(hasAlbumText) {
                  message = message + albumText;
                  if(hasArtistText) {
                     message = message + ", " + artistText;
                  }
               } else if(hasArtistText) {
                  message = message + artistText;
               }

               message = message + ")";
            }

            if(item.isShareable()) {
               if(message.length() > 0) {
                  message = message + " ";
               }

               message = message + item.uri;
            }
         } else if((message = item.uri) != null && message.length() > 0) {
            message = item.uri;
         } else {
            message = "";
         }
      } else {
         message = "";
      }

      return this.getString(R.string.listening_to, message);
   }

   /**
    * Gives "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Only types 1, 2 and 4 have names; 3 and any other value throw IllegalArgumentException, which
    * is why group 3 is mapped to type 4 before reaching here.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int stringId;
      String typeString;
      switch(ringtoneType) {
         case 1:
            stringId = R.string.ringtone;
            typeString = this.getString(stringId);
            break;
         case 2:
            stringId = R.string.notification_sound;
            typeString = this.getString(stringId);
            break;
         case 3:
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         case 4:
            stringId = R.string.alarm_sound;
            typeString = this.getString(stringId);
      }

      return typeString;
   }

   /**
    * False for a null URI or for the one stored in lastBadUri.
    */
   private boolean isNewUri(String uri) {
      return uri != null && !uri.equals(this.lastBadUri);
   }

   /**
    * Can be called from any thread: the task fields are cleared at once, and the dialog switch is
    * posted to the handler, which was created with the activity and so runs on its thread. The
    * posted step removes the progress dialog, fills the fields, resets the scroll and shows dialog
    * 2.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public void run() {
               Audio59318.this.removeDialog(3);
               Audio59318.this.fillTrackInfo(item, metadata);
               Audio59318.this.trackInfoScrollY = 0;
               Audio59318.this.showingTrackInfo = true;
               Audio59318.this.showDialog(2);
               Audio59318.this.isNewUri(item.uri);
            }
         });
      }
   }

   /**
    * Metadata counts only when it is not the object StreamMetadata.empty() returns. Example: title
    * "Radio" and song "Tune" give "Radio", two line separators and "Tune". The stream block has
    * five lines: online or offline status, current and unique listeners, peak, max and bitrate.
    * Artist, album and year are always cleared, so dialog 2 hides those rows.
    */
   private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
      String shoutcastInfo;
      if(metadata != null && metadata != StreamMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
         // A status other than 0 reads as online and 0 as offline.
         shoutcastInfo = new StringBuilder()
               .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastInfo = "";
      }

      this.trackInfoShoutcast = shoutcastInfo;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Sets the mode on the local playlist and shuffles it for SHUFFLE. The service's playlist gets
    * the same mode and is shuffled only when its order differs from the local one or there is no
    * local playlist. The mode is then shown, persisted under PLAYLIST_MODE and announced when an
    * indicator text is given.
    */
   private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String indicator) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist serviceList;
      if(this.audioService != null) {
         serviceList = this.audioService.getPlaylist();
      } else {
         serviceList = null;
      }

      if(serviceList != null) {
         serviceList.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!serviceList.hasSameOrder(this.playlist):true)) {
            serviceList.shuffle();
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(indicator != null && indicator.length() > 0) {
         this.showToast(indicator);
      }

   }

   /**
    * The service, the local playlist, the icon and the REPEAT_MODE preference all get the new
    * mode; a toast follows only when indicator text is given.
    */
   private void applyRepeatMode(Playlist.RepeatMode repeatMode, String indicator) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(indicator != null && indicator.length() > 0) {
         this.showToast(indicator);
      }

   }

   /**
    * Stores the request, then asks whether to open the system write-settings screen for this
    * package. Starting it with request code 50 brings the answer back to onActivityResult; any
    * other answer or a cancel drops the request.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      this.permissionRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      String message = this.getString(R.string.write_settings_permission_request);
      this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio59318.this.permissionRequestCode = -1;
                  Audio59318.this.pendingTrackIndex = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps023"));
                  Audio59318.this.startActivityForResult(intent, 50);
                  break;
               default:
                  Audio59318.this.permissionRequestCode = -1;
                  Audio59318.this.pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            Audio59318.this.permissionRequestCode = -1;
            Audio59318.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Plain pass-through to the superclass.
    */
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Callers assign playlist = newList first, so the identity check compares the service's list
    * with the new one. If it is another object but still the same playlist, the new list's
    * current index is moved to whatever the service is playing. A different playlist in the
    * service is left untouched through the early return.
    */
   private void handlePlaylistChange(Playlist newList) {
      if(this.audioService != null && newList != null) {
         Playlist oldList = this.audioService.getPlaylist();
         if(oldList != null) {
            Playlist.trace();
            // Callers have already assigned playlist = newList, so this compares the service's
            // list with the new one.
            if(!oldList.matches(this.playlist)) {
               if(!oldList.isSameAs(newList)) {
                  return;
               }

               int playingIndex = oldList.getCurrentIndex();
               // The service's index is trusted only while it points, in the new list, at the item
               // the service is playing. Otherwise the playing item is looked up in the new list,
               // first as an item and then by URI, and -1 means not found.
               if(playingIndex == -1 || !AudioItem.areSame(newList.getItem(playingIndex), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     playingIndex = newList.indexOf(currentItem);
                     if(playingIndex == -1) {
                        playingIndex = newList.indexOfUri(currentItem.uri);
                     }
                  } else {
                     playingIndex = -1;
                  }
               }

               if(newList.isValidIndex(playingIndex)) {
                  newList.setCurrentIndex(playingIndex);
               }
            }

            // Whichever branch ran, the new list takes over the service's current player state
            // before the service receives it.
            newList.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newList);
         this.audioService.startIndex = 0;
         return;
      }
   }

   /**
    * Empty or null messages are skipped; otherwise the shared toast shows the new text.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }

      }
   }

   /**
    * With -1, the active color comes from the toolbar theme's text color when that attribute
    * resolves; otherwise it keeps its current value. The inactive color is derived from the active
    * one through the same theme, or equals it when there is no theme. The shuffle and repeat
    * buttons get the inactive color here; updateModeIndicators later recolors an active mode.
    */
   private void applyThemeColor(int titleColor) {
      if(titleColor == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            titleColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            this.activeColor = titleColor;
         }
      } else {
         this.activeColor = titleColor;
      }

      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
      }

      ImageView view;
      if((view = this.findViewById(R.id.play)) != null) {
         view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      if((view = this.findViewById(R.id.pause)) != null) {
         view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView;
      if((textView = this.findViewById(R.id.track_title)) != null) {
         textView.setTextColor(this.activeColor);
      }

      if((textView = this.findViewById(R.id.time_current)) != null) {
         textView.setTextColor(this.activeColor);
      }

      if((view = this.findViewById(R.id.prev)) != null) {
         view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      if((view = this.findViewById(R.id.next)) != null) {
         view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      if((view = this.findViewById(R.id.indicator_shuffle)) != null) {
         view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      if((view = this.findViewById(R.id.indicator_repeat)) != null) {
         view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      if((textView = this.findViewById(R.id.time_total)) != null) {
         textView.setTextColor(this.activeColor);
      }

   }

   /**
    * The seek bar is looked up again on every call, which restores it after onStop nulled it;
    * without one nothing is updated. When the service plays this playlist, the maximum, title,
    * times and play/pause buttons come from the service; otherwise all controls go back to the
    * stopped state and the list is redrawn.
    */
   private void updateControls() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is taken from the service when the view is not cached, no text is
               // stored, or the stored text is the no_track placeholder; any other stored text,
               // such as an error message, is kept.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  String title = this.audioService.getNowPlayingText();
                  this.setTrackTitle(title);
               }

               int currentTime = this.audioService.getCurrentPosition();
               String timeString;
               if(currentTime != -1) {
                  this.seekBar.setProgress(currentTime);
                  timeString = TimeFormatter.format(currentTime);
               } else {
                  this.seekBar.setProgress(0);
                  timeString = "0:00";
               }

               this.setCurrentTime(timeString);
               int totalTime = this.audioService.getDuration();
               // A duration of -1 shows "0:00".
               timeString = totalTime != -1?TimeFormatter.format(totalTime):"0:00";
               this.setTotalTime(timeString);
               // Starts a progress chain only while playing; the chain stops itself once playback
               // stops.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener is installed on every call and replaces the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek; the setProgress calls from progressUpdater and the
                  // receiver report fromUser false, so they never send a seek back to the service.
                  if(fromUser && audioService != null) {
                     if(isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTime(TimeFormatter.format(progress));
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
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.hideStatusText();
            RecyclerView.Adapter adapter;
            if((adapter = this.recyclerView.getAdapter()) != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * Runs only when both the timer and the time view exist; it stops the blinking and forces the
    * time visible, so a stop in mid-blink never leaves it hidden.
    */
   private void hideStatusText() {
      if(this.progressBlinker != null && this.currentTimeView != null) {
         this.progressBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Registered nowhere in this class; its onReceive does nothing.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Every broadcast is ignored unless the service plays this screen's playlist. The STATE extra
    * must name an AudioService.PlayerState constant; a missing or unknown state throws.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action;
         if((action = intent.getAction()) != null) {

            if(!isCurrentPlaylistPlaying()) {
               return;
            }

            if("com.E.L.I.lab.dev3939.andapps023.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.STATE");
               // Preparing shows the new title and the pause button and resets progress. Stopped
               // resets progress and times, and clears a real title. Playing refreshes everything
               // through updateControls, which also restarts the progress chain. Paused shows play
               // and starts blinking the time.
               switch(AudioService.PlayerState.valueOf(state)) {
                  case Preparing:
                     if(audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                     }

                     updatePlayPauseButtons(true);
                     hideStatusText();
                     if(seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");
                     break;
                  case Stopped:
                     if(seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                     }

                     if(seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);
                     hideStatusText();
                     if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  case Playing:
                     updateControls();
                     updatePlayPauseButtons(true);
                     hideStatusText();
                     break;
                  case Paused:
                     updatePlayPauseButtons(false);
                     if(progressBlinker != null) {
                        progressBlinker.start();
                     }
                     break;
               }

               // Every state change redraws the list, so row state follows playback.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.E.L.I.lab.dev3939.andapps023.broadcast.POSITION_CHANGED".equals(action)) {
               if(seekBar != null) {
                  // A missing SEEK_POSITION extra counts as position 0.
                  int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps023.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  String formattedTime = TimeFormatter.format(position);
                  setCurrentTime(formattedTime);
               }
            } else if("com.E.L.I.lab.dev3939.andapps023.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no_track placeholder. When the service is stopped and a
               // real title is still shown, the new text is replaced by "", so the title clears
               // instead of showing new text for a stopped track.
               if(nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.no_track);
               } else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }

               setTrackTitle(nowPlayingText);
            } else if("com.E.L.I.lab.dev3939.andapps023.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.E.L.I.lab.dev3939.andapps023.broadcast.ERROR".equals(action)) {
               // Error text replaces the title and is kept by updateControls until the placeholder
               // returns.
               String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }

      }
   }

   /**
    * Handles the manager's replies. A loaded or expanded playlist replaces the screen's and is
    * reconciled with the service; a load failure triggers an expansion; expansion ends or errors
    * hide the refresh item.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action;
         if((action = intent.getAction()) != null) {
            String statusName;
            boolean shouldReload;
            Playlist newList;
            if("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
               // Computed before the playlist is replaced: true when the service has no playlist
               // or holds the same playlist as the old local one, and false when no service is
               // bound.
               shouldReload = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
               Playlist.RepeatMode repeatMode = Audio59318.this.getRepeatMode();
               Playlist.ShuffleMode shuffleMode = Audio59318.this.getShuffleMode();
               if((newList = Audio59318_PlaylistManager.getLoadedPlaylist()) != null) {
                  // handlePlaylistChange requires the field to be assigned before it runs.
                  playlist = newList;
                  newList.repeatMode = repeatMode;
                  newList.shuffleMode = shuffleMode;
                  handlePlaylistChange(playlist);
                  refreshList();
                  updateModeIndicators();
                  // Only a loaded playlist is saved from here; an expansion was already requested
                  // with SAVE_AFTER_EXPANDING.
                  savePlaylist();
                  // Example: the service already plays this playlist, so it switches to the new
                  // object; a service on another playlist is left alone.
                  if(shouldReload) {
                     audioService.setPlaylist(playlist);
                     audioService.startIndex = 0;
                  }

                  updateControls();
                  if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused && progressBlinker != null) {
                     progressBlinker.start();
                  }
               }
            } else if("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               // When the saved playlist cannot be loaded, it is rebuilt from the resource arrays
               // instead.
               expandPlaylist();
            } else if("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
               shouldReload = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
               Playlist.RepeatMode repeatMode = Audio59318.this.getRepeatMode();
               Playlist.ShuffleMode shuffleMode = Audio59318.this.getShuffleMode();
               if((newList = Audio59318_PlaylistManager.getLoadedPlaylist()) != null) {
                  playlist = newList;
                  newList.repeatMode = repeatMode;
                  newList.shuffleMode = shuffleMode;
                  handlePlaylistChange(playlist);
                  refreshList();
                  updateModeIndicators();
                  if(shouldReload) {
                     audioService.setPlaylist(playlist);
                     audioService.startIndex = 0;
                  }
               }

               // Runs even when the manager returned no playlist, so the refresh item never stays
               // expanded after an expansion ends.
               hideRefreshItem();
            } else if("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
               ;
            } else if("com.E.L.I.lab.dev3939.andapps023.Audio59318.PlaylistManager.broadcast.ERROR".equals(action) && (statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.STATUS")) != null) {
               // The status must name a PlaylistStatus constant or valueOf throws; only an
               // expansion error changes the screen.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshItem();
                     break;
               }
            }
         }

      }
   }

   /**
    * Both ringtone results are received and end without any UI change.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action;
         if((action = intent.getAction()) != null) {
            if("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.RINGTONE_SET".equals(action)) {
               return;
            }

            if("com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.ERROR".equals(action)) {
               return;
            }
         }

      }
   }

   /**
    * Reconciles cache records with files on disk and with the service's playback, off the main
    * thread, reading the activity's fields directly. The activity field must be set before
    * execute. The result says whether any record changed, and onPostExecute redraws the list only
    * then.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Audio59318 activity;

      @Override
      protected final Boolean doInBackground(Void... params) {
         boolean wasUpdated = false;
         // Without a playlist or a bound cache service nothing is checked and the result is false.
         if(this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean wifiAvailable = NetworkState.isWifiAvailable();
            boolean cellularAvailable = NetworkState.isConnected();
            if(this.activity.audioService != null) {
               // For a different playlist the playing item is AudioItem.empty(), so no row counts
               // as now playing.
               boolean isCurrentList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               AudioItem playingItem = isCurrentList?this.activity.audioService.getCurrentItem():AudioItem.empty();
               int count = this.activity.playlist.size();

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uriString = item.uri;
                     boolean nowPlaying = item.isSameAs(playingItem);
                     CacheItem cacheItem;
                     CacheItem.CacheState cacheState;
                     if(this.activity.audioCacheService.containsKey(uriString)) {
                        cacheItem = this.activity.audioCacheService.getItem(uriString);
                        // A cached flag is kept only while Wi-Fi is available and the file exists.
                        // A DOWNLOADED record without the flag gets it under the same condition
                        // and is reset to NONE otherwise. Example: a cached record whose file was
                        // deleted loses its flag.
                        if(cacheItem.cached) {
                           if(!(wifiAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                              this.activity.audioCacheService.setItemFlag(uriString, false);
                              wasUpdated = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(wifiAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(uriString, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                           }

                           wasUpdated = true;
                        }

                        // A QUEUED record starts downloading once connected, if the item is
                        // cacheable and not live. A PLAYING or STREAMING record for a track that
                        // is not playing now is set to STOPPED.
                        cacheState = cacheItem.state;
                        if(cellularAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                           if(item.isCacheable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.downloadFile(item.uri);
                           }
                        } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentList || !nowPlaying)) {
                           this.activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                           wasUpdated = true;
                        }
                     }

                     // The playing track's status follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. This applies whether or not the track had a
                     // record.
                     if(isCurrentList && nowPlaying) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                           }

                           wasUpdated = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                           wasUpdated = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound audio service only the file-based checks run; no playback status
               // is touched.
               int count = this.activity.playlist.size();

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uriString = item.uri;
                     if(this.activity.audioCacheService.containsKey(uriString)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uriString);
                        if(cacheItem.cached) {
                           if(!(wifiAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                              this.activity.audioCacheService.setItemFlag(uriString, false);
                              wasUpdated = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(wifiAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(uriString, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                           }

                           wasUpdated = true;
                        }
                     }
                  }
               }
            }
         }

         return wasUpdated;
      }

      /**
       * A cancelled task or an unchanged cache leaves the list as it is.
       */
      @Override
      protected final void onPostExecute(Boolean wasUpdated) {
         if(!this.isCancelled() && wasUpdated.booleanValue()) {
            if(this.activity.recyclerView != null) {
               RecyclerView.Adapter adapter;
               if(this.activity.recyclerView != null && (adapter = this.activity.recyclerView.getAdapter()) != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }

      }

      /**
       * Left empty; cancellation needs no cleanup here.
       */
      @Override
      protected final void onCancelled() {
      }
   }
}
