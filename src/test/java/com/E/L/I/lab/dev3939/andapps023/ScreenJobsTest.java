/*
 * Runs six jobs a to f on each screen, with parameters and helpers from ScreenTest, through the
 * activity as it is launched. Each test starts the screen, then drives it by taps, clicks, menus
 * and context menus. It checks the views, toasts and the AudioService behind them, moving the fake
 * clock with idleFor. has() and row() gate the checks on the track types a screen's playlist
 * holds, so screens without streams, assets or podcasts skip those parts.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The screens' jobs a-f, one test each, through the screen as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenTest {

	@Test
	public void a_opensWithTitleControlsAndPlaylistAndKeepsAnExpandedPlaylistForADay() throws Exception {
		start();
		assertEquals(app.getString(id("string", "_activity_title")), ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
		// Every player control must be present in the layout.
		for (int control : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
				R.id.seekbar, R.id.track_title, R.id.time_current, R.id.time_total}) {
			assertNotNull(activity.findViewById(control));
		}
		assertEquals(expectedRows(), rows());
		// Only podcast screens: with the server stopped, a restarted screen must still show the
		// same rows, so they come from the kept expanded playlist rather than a fresh fetch.
		if (has("podcast")) {
			finish();
			StationServer.stop();
			start();
			assertEquals(expectedRows(), rows());
		}
	}

	@Test
	public void b_tappingARowPlaysItWithTitleTimesAndSeekBar() throws Exception {
		start();
		// The last row, so playing does not depend on the first track.
		int row = rows().size() - 1;
		tap(row);
		assertEquals(item(row).uri, service().getCurrentItem().uri);
		assertEquals(rows().get(row), text(R.id.track_title));
		// The playing row is marked with "▶ " before its title.
		assertEquals("▶ " + rows().get(row), ((TextView) list().getChildAt(row)).getText().toString());
		// Tracks here last 60,000 ms, so the seek bar's max is 60000 and the total reads "1:00";
		// after 2000 ms the progress is 2 s and the time "0:02".
		assertEquals(60_000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:00", text(R.id.time_total));
		idleFor(2000);
		assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void c_playPauseNextPreviousStopAndSeek() throws Exception {
		start();
		List<String> rows = rows();
		tap(0);
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertFalse(shown(R.id.pause));
		// A paused row is marked with "❚❚ " instead.
		assertEquals("❚❚ " + rows.get(0), ((TextView) list().getChildAt(0)).getText().toString());
		View time = activity.findViewById(R.id.time_current);
		// While paused the current time blinks, so its visibility differs 500 ms apart; after play
		// it must be visible again.
		idleFor(500);
		int blink = time.getVisibility();
		idleFor(500);
		assertNotEquals(blink, time.getVisibility());
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals(rows.get(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(rows.get(0), text(R.id.track_title));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a user drag to 30,000 ms, giving a
		// position of 30 s and "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
		idle();
		assertEquals(30, service().getCurrentPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));
		menu(R.id.stop);
		assertTrue(service().isStopped());
		// Stop resets the current time to "0:00" and shows play again.
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));

		// A screen that stops while paused stops blinking.
		tap(0);
		click(R.id.pause);
		finish();
		controller = null;
		// After finish the visibility stays fixed for 500 ms, so the blink timer was stopped with
		// the screen.
		blink = time.getVisibility();
		idleFor(500);
		assertEquals(blink, time.getVisibility());
	}

	@Test
	public void d_shuffleAndRepeatFromButtonsAndMenusKeptAcrossARestart() throws Exception {
		start();
		// Shuffle goes on from the button, off from the menu, and on again from the button. Repeat
		// goes to the current song from the button, to all from the menu, off from the button,
		// then back to all from the menu, leaving shuffle on and repeat all.
		click(R.id.indicator_shuffle);
		assertToast(R.string.audio_shuffle_is_on);
		menu(R.id.shuffle_mode_off);
		click(R.id.indicator_shuffle);
		assertToast(R.string.audio_shuffle_is_on);
		click(R.id.indicator_repeat);
		assertToast(R.string.repeating_current_song);
		menu(R.id.repeat_mode_all);
		click(R.id.indicator_repeat);
		assertToast(R.string.repeat_is_off);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		finish();
		start();
		// After the restart the buttons toggle from the kept modes: shuffle on becomes off, and
		// repeat all becomes off.
		click(R.id.indicator_shuffle);
		assertToast(R.string.audio_shuffle_is_off);
		click(R.id.indicator_repeat);
		assertToast(R.string.repeat_is_off);
	}

	@Test
	public void e_trackInfoOfAFileAStreamAnAssetThatCannotBeOpenedAndNoItem() throws Exception {
		start();
		// A FILE row is preferred; a screen without one uses an ASSET row.
		int row = row(AudioItem.TrackType.FILE) >= 0 ? row(AudioItem.TrackType.FILE) : row(AudioItem.TrackType.ASSET);
		AudioItem item = item(row);
		// Asset file descriptors are keyed as "asset@" plus the asset's start offset, so the
		// metadata below can be registered under the same source the retriever sees.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String source = item.isAsset() ? "asset@" + app.getAssets().openFd(screen + "/playlist_449172_57219_"
				+ screen.substring(5) + "/" + item.uri).getStartOffset() : item.uri;
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		View info = trackInfo(row).getWindow().getDecorView();
		assertEquals(item.title, text(info, R.id.title_text));
		assertEquals("Tag Artist", text(info, R.id.artist_text));
		// No album tag is registered, so the album text is null.
		assertNull(text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals(item.description, text(info, R.id.description_text));

		row = row(AudioItem.TrackType.STREAM);
		if (row >= 0) {
			info = trackInfo(row).getWindow().getDecorView();
			String separator = System.getProperty("line.separator");
			// A stream's title is its item title, a blank line, then the song title from
			// StationServer; the shoutcast text carries the bitrate.
			assertEquals(item(row).title + separator + separator + StationServer.SONG_TITLE, text(info, R.id.title_text));
			assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, StationServer.BITRATE)));
		}
		row = row(AudioItem.TrackType.ASSET);
		if (row >= 0) {
			String uri = item(row).uri;
			// The uri points at a missing asset until restored below; the info then falls back to
			// title and description with no tags.
			item(row).uri = "not-in-the-apk.wav";
			info = trackInfo(row).getWindow().getDecorView();
			assertEquals(item(row).title, text(info, R.id.title_text));
			assertNull(text(info, R.id.artist_text));
			assertEquals(item(row).description, text(info, R.id.description_text));
			item(row).uri = uri;
			if (has("podcast")) {
				// Recreated while the asset's info is read: its dialog 3 comes back before the feed.
				activity.onContextItemSelected(contextMenuItem(row, 6));
				Bundle saved = new Bundle();
				// The saved state is passed to a new controller so the activity is recreated with
				// dialog 3 pending.
				controller.saveInstanceState(saved);
				finish();
				controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).create(saved).start();
				activity = controller.get();
			}
		}
		// Showing dialog 3 directly must end in the unable_to_get_track_info toast in every branch
		// above.
		activity.showDialog(3);
		idle();
		assertToast(R.string.unable_to_get_track_info);
	}

	@Test
	public void f_shareRefreshAndGoToCurrentTrack() throws Exception {
		start();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// Only screens with a share menu item share; the shared text names the first row.
		if (menu.findItem(R.id.share) != null) {
			menu(R.id.share);
			assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(rows().get(0)));
		}
		// contextMenu reports whether row 1 has entry 4; if so, the shared text names row 1.
		if (contextMenu(1, 4)) {
			assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(rows().get(1)));
		}
		menu(R.id.goto_current_track);
		// Nothing has played yet, so going to the current track gives a toast.
		assertToast(R.string.no_current_track);
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Refresh is in the menu exactly on podcast screens.
		assertEquals(has("podcast"), refresh != null);
		if (refresh != null) {
			// The feed now lists the playing second episode first: the refreshed list marks it there.
			tap(1);
			AudioItem before = item(0);
			// Swapping the first two feed entries reorders the feed; finally restores them for the
			// tests that follow.
			String[] second = StationServer.FILES[1];
			StationServer.FILES[1] = StationServer.FILES[0];
			StationServer.FILES[0] = second;
			try {
				shadowOf(activity).clickMenuItem(R.id.refresh);
				// The refresh item's action view stays expanded while the refresh runs and
				// collapses once it finishes.
				assertTrue(refresh.isActionViewExpanded());
				idle();
				assertFalse(refresh.isActionViewExpanded());
				assertNotSame(before, item(0));
				assertEquals(expectedRows(), rows());
			} finally {
				StationServer.FILES[0] = StationServer.FILES[1];
				StationServer.FILES[1] = second;
			}
			// The playing second episode is now first, so row 0 carries the "▶ " marker.
			assertEquals("▶ " + second[1], ((TextView) list().getChildAt(0)).getText().toString());
		}
	}
}
