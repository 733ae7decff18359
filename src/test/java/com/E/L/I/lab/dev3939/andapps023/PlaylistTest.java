/*
 * Checks how the Playlist cursor moves under each repeat mode and under shuffle, how playlists and
 * items compare, and that an AudioItem survives a Parcel. The playlist helper builds through
 * PlaylistExpander with only "file" types, so no entry needs the network. PlaylistLoaderTest
 * supplies the fully populated item for the parcel check.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.E.L.I.lab.dev3939.andapps023.Playlist.AdvanceReason;
import com.E.L.I.lab.dev3939.andapps023.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps023.Playlist.RepeatMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/** A playlist of FILE tracks whose uri, title and description are the given names. */
	static Playlist playlist(String id, String... uris) {
		// Every track gets the type name "file"; uri, title and description are all the given
		// name.
		String[] types = new String[uris.length];
		Arrays.fill(types, "file");
		return new PlaylistExpander(id, "folder").expand(uris, uris, uris, types).build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist playlist = playlist("p", "a", "b", "c");
		// From index -1 a manual advance reaches 0; with repeat off, previous at 0 and a completed
		// advance at the last index both return false and leave the cursor where it is.
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: completion at 2 goes to 0, and previous at 0 goes to 2.
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.advance(AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK holds the cursor only on COMPLETED; a MANUAL advance still moves 1 to 2.
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		playlist.advance(AdvanceReason.COMPLETED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.advance(AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void underShuffleTheCursorFollowsTheShuffledOrderFromTheCurrentTrack() {
		// With twenty tracks, a shuffle that happens to keep the sequential order is too unlikely
		// to flake the assertNotEquals.
		String[] uris = new String[20];
		List<Integer> sequential = new ArrayList<>();
		for (int i = 0; i < uris.length; i++) {
			uris[i] = "t" + i;
			sequential.add(i);
		}
		Playlist playlist = playlist("p", uris);
		playlist.setCurrentIndex(7);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling after choosing index 7 keeps 7 as the first track of the shuffled order.
		playlist.shuffle();
		List<Integer> played = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
		// Advancing until false visits the whole order; the sorted copy equal to 0..19 proves each
		// track appears exactly once.
		while (playlist.advance(AdvanceReason.MANUAL)) {
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(7, (int) played.get(0));
		assertNotEquals(sequential, played);
		List<Integer> sorted = new ArrayList<>(played);
		sorted.sort(null);
		assertEquals(sequential, sorted);
		// previous from the last of the 20 played tracks steps back to the 19th in shuffled order,
		// not in index order.
		playlist.previous();
		assertEquals(played.get(18), (Integer) playlist.getCurrentIndex());
	}

	@Test
	public void comparesByInstanceByIdAndByPlayOrder() {
		// a and b share id and uris but are different instances; other has another id and the
		// reverse order.
		Playlist a = playlist("p", "x", "y"), b = playlist("p", "x", "y"), other = playlist("q", "y", "x");
		Playlist.trace();
		// matches holds only for the same instance, isSameAs compares ids, and hasSameOrder
		// compares the item order.
		assertTrue(a.matches(a));
		assertFalse(a.matches(b));
		assertTrue(a.isSameAs(b));
		assertFalse(a.isSameAs(other) || a.isSameAs(null));
		assertTrue(a.hasSameOrder(b));
		assertFalse(a.hasSameOrder(other));

		// Items built from the same name compare as same across playlists; null on either side
		// gives false.
		assertTrue(AudioItem.areSame(a.getItem(1), other.getItem(0)));
		assertFalse(AudioItem.areSame(a.getItem(0), null) || AudioItem.areSame(null, a.getItem(0)));
		// An empty item is never the same as anything, not even another empty item.
		assertFalse(a.getItem(0).isSameAs(AudioItem.empty()) || AudioItem.empty().isSameAs(AudioItem.empty()));
		assertEquals(1, a.indexOf(other.getItem(0)));
		assertEquals(1, a.indexOfUri("y"));
		assertEquals(-1, a.indexOfUri("z"));
		// An index past the end returns null instead of throwing.
		assertNull(a.getItem(2));
	}

	@Test
	public void anAudioItemSurvivesAParcel() {
		AudioItem item = PlaylistLoaderTest.fullItem();
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts at the written fields.
		parcel.setDataPosition(0);
		PlaylistLoaderTest.assertSameFields(item, AudioItem.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}
}
