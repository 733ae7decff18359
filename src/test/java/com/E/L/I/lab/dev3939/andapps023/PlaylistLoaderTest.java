/*
 * Checks PlaylistLoader against files in the app's private storage. save writes a playlist and its
 * timestamp. open reads a file, throwing on a missing or malformed one, and must come before
 * readPlaylist, which builds the Playlist. Setting cancelMode to CANCEL makes open record the
 * failure instead of throwing.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.E.L.I.lab.dev3939.andapps023.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sets every public field, so it also serves the parcel test in PlaylistTest.
	 */
	static AudioItem fullItem() {
		AudioItem item = new AudioItem("http://h/1.mp3", "One", "First", AudioItem.TrackType.FILE);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "2001";
		return item;
	}

	/**
	 * One list comparison per item shows all seven fields at once when any differ.
	 */
	static void assertSameFields(AudioItem expected, AudioItem actual) {
		assertEquals(Arrays.asList(expected.uri, expected.title, expected.description, expected.type, expected.artist, expected.album, expected.year),
				Arrays.asList(actual.uri, actual.title, actual.description, actual.type, actual.artist, actual.album, actual.year));
	}

	@Test
	public void aSavedPlaylistReadsBackWithIdFolderMetadataAndEveryItemField() throws IOException {
		// The asset's null description checks that a missing field reads back as null.
		AudioItem asset = new AudioItem("chime.wav", "Chime", null, AudioItem.TrackType.ASSET), item = fullItem();
		Playlist saved = new Playlist("Audio104193/playlist", "Audio104193/folder", Arrays.asList(asset, item));
		saved.description = "Description";
		saved.genre = "Genre";
		saved.author = "Author";
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Captured before save, so a timestamp between it and now must be the save time.
		long before = System.currentTimeMillis();
		new PlaylistLoader(saved).save(context, "Audio104193_playlist.json");

		PlaylistLoader loader = new PlaylistLoader();
		loader.open(context, "Audio104193_playlist.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.readPlaylist(context);
		// The loaded playlist is a new instance, so isSameAs compares it by id.
		assertTrue(loaded.isSameAs(saved));
		// artwork is never set, so it must read back as null.
		assertEquals(Arrays.asList("Audio104193/folder", "Description", "Genre", "Author", null, Playlist.RepeatMode.ALL_TRACKS),
				Arrays.asList(loaded.folder, loaded.description, loaded.genre, loaded.author, loaded.artwork, loaded.repeatMode));
		assertEquals(2, loaded.size());
		assertSameFields(asset, loaded.getItem(0));
		assertSameFields(item, loaded.getItem(1));
	}

	@Test
	public void aMissingOrMalformedFileThrowsAndACancelledOpenFails() throws IOException {
		assertThrows(FileNotFoundException.class, () -> new PlaylistLoader().open(context, "missing.json"));
		try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			// Truncated JSON whose tracks array never closes, so parsing fails rather than
			// opening.
			out.write("{\"timestamp\": 1, \"tracks\": [".getBytes("UTF-8"));
		}
		IOException bad = assertThrows(IOException.class, () -> new PlaylistLoader().open(context, "bad.json"));
		// A parse failure is a plain IOException, distinct from the missing-file case.
		assertFalse(bad instanceof FileNotFoundException);

		PlaylistLoader cancelled = new PlaylistLoader();
		// In CANCEL mode the bad file makes open mark the loader cancelled and failed instead of
		// throwing, and readPlaylist then returns null.
		cancelled.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
		cancelled.open(context, "bad.json");
		assertTrue(cancelled.isCancelled() && cancelled.isFailed());
		assertNull(cancelled.readPlaylist(context));
	}
}
