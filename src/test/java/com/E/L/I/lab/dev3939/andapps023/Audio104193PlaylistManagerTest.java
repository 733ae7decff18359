/*
 * Drives the playlist manager's LOAD, EXPAND, SAVE and CANCEL commands by calling onHandleIntent
 * directly and then idling the main looper. Each outcome is checked twice: against the broadcasts
 * a local receiver records (action name plus any STATUS extra) and against the status the manager
 * keeps in preferences. Fixtures write playlist files with Playlist.PlaylistLoader and set the
 * manager's static current playlist, so state carries from one call to the next within a test.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio104193PlaylistManagerTest {

	/**
	 * The manager's extra keys; the EXPAND intent's resource ids and filename, and the STATUS
	 * extra of broadcasts, all use this prefix.
	 */
	static final String EXTRA = "com.E.L.I.lab.dev3939.andapps023.PlaylistManager.extra.";
	private static final String PREFIX = Audio104193_PlaylistManager.getActionPrefix();
	/**
	 * Every fixture here uses this one value as both playlist id and folder, and the assertions
	 * check both.
	 */
	private static final String ID = "Audio104193/playlist_449172_57219_104193";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private Audio104193_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// Actions are PREFIX + "broadcast." + name; the receiver records the name plus any STATUS
		// extra, e.g. "PLAYLIST_NOT_LOADED STALE".
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		// Created but never started: the tests call onHandleIntent on the test thread, so each
		// command finishes before its assertions.
		manager = Robolectric.buildService(Audio104193_PlaylistManager.class).create().get();
	}

	private void handle(Intent intent) {
		manager.onHandleIntent(intent);
		// Idling delivers the local broadcasts sent during the handling, so received is up to date
		// when the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An explicit EXPAND intent that names four string-array resources (files, titles,
	 * descriptions, track types) and the file to save to.
	 */
	static Intent expandIntent(Context context, String prefix, Class<?> manager, String filename) {
		Intent intent = new Intent(prefix + "action.EXPAND", null, context, manager);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio456947_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio456947_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio456947_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio456947_track_types);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/** An AudioService whose PLAY of track 1 waits for the playlist with that id. */
	static AudioService serviceWaitingFor(String id) {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		String p = "com.E.L.I.lab.dev3939.andapps023.extra.";
		// TRACK_INDEX 1 asks for the second track; nothing is idled here, so the service is left
		// waiting for the playlist.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(p + "PLAYLIST_ID", id).putExtra(p + "TRACK_INDEX", 1), 0, 1);
		return service;
	}

	@Test
	public void loadReportsFreshStaleOrMissingFilesAndTheStatusIsKeptInPreferences() throws Exception {
		// A missing file reports and stores NOT_FOUND; getStatus reads it back from preferences
		// through a fresh ContextWrapper.
		handle(Audio104193_PlaylistManager.createLoadIntent(context, "none.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio104193_PlaylistManager.getStatus(new ContextWrapper(context)));

		Playlist saved = new Playlist(ID, ID, new ArrayList<>(Arrays.asList(new AudioItem("chime.wav", "Chime", null, AudioItem.TrackType.ASSET))));
		new Playlist.PlaylistLoader(saved).save(context, "p.json");
		// The sleep makes the file older than the 1 ms MAX_AGE given next, so that load is STALE;
		// the following load has no max age and succeeds.
		Thread.sleep(5);
		Intent stale = Audio104193_PlaylistManager.createLoadIntent(context, "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		handle(stale);
		handle(Audio104193_PlaylistManager.createLoadIntent(context, "p.json"));

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), received);
		assertEquals(PlaylistStatus.FRESH, Audio104193_PlaylistManager.getStatus(new ContextWrapper(context)));
		Playlist loaded = Audio104193_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist keeps the saved id and folder and the title of its one item.
		assertEquals(Arrays.asList(ID, ID, "Chime"), Arrays.asList(loaded.id, loaded.folder, loaded.getItem(0).title));
	}

	@Test
	public void expandThenSaveWritesTheExpandedList() throws Exception {
		// A skeletal playlist with only its path and an author set; the expand should add the
		// three tracks from the resource arrays and keep the id, folder and author.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		template.path = ID;
		Playlist skeletal = template.build();
		skeletal.author = "Author";
		Audio104193_PlaylistManager.setCurrentPlaylist(skeletal);
		AudioService service = serviceWaitingFor(ID);

		handle(expandIntent(context, PREFIX, Audio104193_PlaylistManager.class, "e.json"));
		Playlist expanded = Audio104193_PlaylistManager.getCurrentPlaylist();
		// The expand replaces the manager's current playlist and hands that same object to the
		// waiting service.
		assertSame(expanded, service.getPlaylist());
		assertEquals(Arrays.asList(3, ID, ID, "Author"), Arrays.asList(expanded.size(), expanded.id, expanded.folder, expanded.author));
		assertEquals(PlaylistStatus.EXPANDED, Audio104193_PlaylistManager.getStatus(new ContextWrapper(context)));

		// SAVE names no component and saves the current playlist; a separate loader then rereads
		// the file.
		handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "e.json"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
		assertEquals(PlaylistStatus.SAVED, Audio104193_PlaylistManager.getStatus(new ContextWrapper(context)));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "e.json");
		Playlist reread = loader.readPlaylist(context);
		// Item 1 comes from the second entry of the track arrays.
		assertEquals(Arrays.asList(ID, ID, "Waves"), Arrays.asList(reread.id, reread.folder, reread.getItem(1).title));

		// Without a current playlist there is nothing to expand.
		Audio104193_PlaylistManager.setCurrentPlaylist(null);
		handle(expandIntent(context, PREFIX, Audio104193_PlaylistManager.class, "e.json"));
		// The third broadcast, after PLAYLIST_EXPANDED and PLAYLIST_SAVED; the current playlist
		// stays null.
		assertEquals("ERROR ERROR_EXPANDING", received.get(2));
		assertNull(Audio104193_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void aCancelMakesALaterLoadAndExpandReportCancelledOnce() throws Exception {
		new Playlist.PlaylistLoader(new Playlist(ID, ID, new ArrayList<>())).save(context, "c.json");
		// CANCEL goes through onStartCommand, not onHandleIntent, so it applies before the next
		// command; the load after it reports CANCELLED_LOADING instead of reading c.json.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		handle(Audio104193_PlaylistManager.createLoadIntent(context, "c.json"));
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), received);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio104193_PlaylistManager.getStatus(new ContextWrapper(context)));

		Audio104193_PlaylistManager.setCurrentPlaylist(new Playlist(ID, ID, new ArrayList<>()));
		// The same cancel also stops this later expand; each command sends exactly one broadcast
		// and stores its own cancelled status.
		handle(expandIntent(context, PREFIX, Audio104193_PlaylistManager.class, "c.json"));
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), received);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio104193_PlaylistManager.getStatus(new ContextWrapper(context)));
	}
}
