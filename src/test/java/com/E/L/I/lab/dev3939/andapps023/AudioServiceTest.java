/*
 * Drives AudioService under Robolectric with a fake media player and records every local broadcast
 * it sends, then checks that sequence alongside the service's getters. setUp makes every track
 * prepare in 100 ms and last 1000 ms. It registers a receiver that turns each broadcast into a
 * short "NAME extra" string in received, and creates the service. Tests start the service through
 * send and move the main looper's fake clock with idleFor. Because that clock only moves when
 * idled, a test can check the state right after a command (Preparing) and again after the
 * preparation delay (Playing).
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix for every action, extra and broadcast name the service uses; the receiver strips P
	 * plus "broadcast." so received holds short names.
	 */
	private static final String P = "com.E.L.I.lab.dev3939.andapps023.";
	/**
	 * Id and folder of every playlist built here; the third test's play intent asks for this id,
	 * so a loaded playlist with it is adopted and one with another id is not.
	 */
	private static final String ID = "Audio456947/playlist_449172_57219_456947";

	private final Application context = RuntimeEnvironment.getApplication();
	// Each broadcast as "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Rain", ...
	private final List<String> received = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every track takes 100 ms to prepare and lasts one second.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 100));
		IntentFilter filter = new IntentFilter();
		// Only these five broadcasts are recorded; listening for another would insert entries and
		// shift the fixed indexes that received is read at.
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		// An intent matches only if each of its categories is in the filter, so broadcasts
		// carrying CATEGORY_DEFAULT need it listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String extra = null;
				// When several of these extras are present, the last one found in this order wins;
				// String.valueOf turns a state or an int into text, e.g. "POSITION_CHANGED 500",
				// and TRACK_CHANGED, which has none, stays bare.
				for (String key : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
					if (intent.hasExtra(P + "extra." + key)) {
						extra = String.valueOf(intent.getExtras().get(P + "extra." + key));
					}
				}
				received.add(intent.getAction().substring((P + "broadcast.").length()) + (extra != null ? " " + extra : ""));
			}
		}, filter);
		// Created but not started; each test starts it through onStartCommand.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * Remote files: closing an asset's file descriptor needs --add-opens java.base/java.io under
	 * Robolectric on Java 17.
	 */
	private Playlist playlist() {
		// A fresh list of three http FILE items on every call, so the service reports streaming
		// and assertSame can tell one loaded instance from another.
		List<AudioItem> items = new ArrayList<>();
		for (String title : new String[] {"Rain", "Waves", "Wind"}) {
			items.add(new AudioItem("http://localhost/" + title + ".mp3", title, null, AudioItem.TrackType.FILE));
		}
		return new Playlist(ID, ID, items);
	}

	/** Starts the service with the action and delivers its broadcasts, leaving the clock where it is. */
	private void send(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		// idle runs only what is due now, so the 100 ms preparation is still pending when send
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPauseStopAndMoveWithinThePlaylist() {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		// Index 1 is Waves; the title and track broadcasts come before the Preparing state.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Waves", "TRACK_CHANGED", "STATE_CHANGED Preparing"), received);
		assertEquals("Waves", service.getNowPlayingText());
		// Preparation completes at 100 ms, adding Playing as the fourth broadcast.
		idleFor(100);
		assertEquals("STATE_CHANGED Playing", received.get(3));
		assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
		assertEquals(1000, service.getDuration());
		service.seekTo(500);
		// Zero-length idle delivers the seek's position broadcast without moving the track on.
		idleFor(0);
		assertEquals("POSITION_CHANGED 500", received.get(4));

		send(service.getPauseAction(), 0);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		// Play after pause resumes at the seek position 500 instead of restarting the track.
		send(service.getPlayAction(), 1);
		assertEquals(500, service.getCurrentPosition());
		assertEquals("STATE_CHANGED Playing", received.get(received.size() - 1));

		// Next moves Waves (1) to Wind (2); the two previous steps go 2 to 1 to 0, and Rain plays
		// once its 100 ms preparation is idled.
		send(service.getNextAction(), 0);
		assertEquals("Wind", service.getCurrentItem().title);
		send(service.getPreviousAction(), 0);
		send(service.getPreviousAction(), 0);
		idleFor(100);
		assertEquals(Arrays.asList(0, "Rain", true), Arrays.asList(playlist.getCurrentIndex(), service.getNowPlayingText(), service.isPlaying()));

		send(service.getStopAction(), 0);
		// Stop releases the prepared player as well as changing state.
		assertTrue(service.isStopped() && !service.isPrepared());
		assertEquals("STATE_CHANGED Stopped", received.get(received.size() - 1));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK, Wind (index 2) ends after 1000 ms of play and restarts, so 1500 ms later
		// it is still index 2 and playing.
		send(service.getPlayAction(), 2);
		idleFor(1500);
		assertEquals(Arrays.asList(2, true), Arrays.asList(playlist.getCurrentIndex(), service.isPlaying()));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Under ALL_TRACKS the next end of the last track wraps the index to 0 and keeps playing.
		idleFor(1000);
		assertEquals(Arrays.asList(0, true), Arrays.asList(playlist.getCurrentIndex(), service.isPlaying()));

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, the end of the last track stops playback and leaves the index at 2.
		send(service.getPlayAction(), 2);
		idleFor(1500);
		assertEquals(Arrays.asList(2, true), Arrays.asList(playlist.getCurrentIndex(), service.isStopped()));
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItAndPlaysItOnceLoaded() {
		Intent load = Audio456947_PlaylistManager.createLoadIntent(context, "Audio456947_playlist.json");
		// The play intent names a playlist the service lacks, plus the manager's prefix and a
		// PendingIntent that starts the load.
		Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", ID).putExtra(P + "extra.TITLE", "Wind")
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio456947_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// The service fires the load intent, shows Preparing and the TITLE extra while it waits.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
		assertEquals(Arrays.asList(AudioService.PlayerState.Preparing, "Wind"), Arrays.asList(service.getState(), service.getNowPlayingText()));

		Playlist other = new Playlist("Audio104193/playlist_449172_57219_104193", null, new ArrayList<>());
		// A loaded playlist with a different id is ignored, so the service keeps no playlist.
		AudioService.onPlaylistLoaded(other);
		idleFor(0);
		assertEquals(null, service.getPlaylist());
		Playlist loaded = playlist();
		// The matching playlist is adopted as the same instance and starts at the requested index
		// 2 after preparation.
		AudioService.onPlaylistLoaded(loaded);
		idleFor(100);
		assertSame(loaded, service.getPlaylist());
		assertEquals(Arrays.asList(2, true), Arrays.asList(loaded.getCurrentIndex(), service.isPlaying()));

		// The manager cannot load the playlist: the service gives up.
		service.onStartCommand(play.putExtra(P + "extra.PLAYLIST_ID", "Audio456947/other"), 0, 2);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Audio456947_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idleFor(0);
		assertEquals(Arrays.asList("ERROR No playlist", "STATE_CHANGED Stopped"), received.subList(received.size() - 2, received.size()));
	}
}
