/*
 * Checks PlaylistExpander, which builds a Playlist from four parallel arrays of files, titles,
 * descriptions and types. The first test reads those arrays from resources and checks each
 * TrackType's flags. The second gives the arrays directly, with a "podcast" entry whose URL points
 * at a local HttpServer serving an RSS feed. The expander replaces that entry with the feed's
 * items, and the server counts requests so the test can tell whether a cancelled expander fetched
 * anything.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.E.L.I.lab.dev3939.andapps023.AudioItem.TrackType;
import com.E.L.I.lab.dev3939.andapps023.Playlist.PlaylistExpander;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

	@Test
	public void buildsFromTheResourceArraysInOrderWithTheirTypes() {
		Context context = RuntimeEnvironment.getApplication();
		// The two screens' arrays give opposite answers, so both outcomes of isExpandable are
		// covered.
		assertTrue(Playlist.isExpandable(context, R.array.Audio104193_track_types, R.array.Audio104193_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio217857_track_types, R.array.Audio217857_track_files));

		PlaylistExpander expander = new PlaylistExpander(context);
		// path is set before fromResources and becomes both the id and the folder of the built
		// playlist.
		expander.path = "Audio217857/playlist_449172_57219_217857";
		Playlist playlist = expander.fromResources(context, R.array.Audio217857_track_files, R.array.Audio217857_track_titles,
				R.array.Audio217857_track_descriptions, R.array.Audio217857_track_types).build();
		assertEquals(expander.path, playlist.id);
		assertEquals(expander.path, playlist.folder);
		// A newly built playlist has no current track, shown as index -1.
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals(3, playlist.size());
		AudioItem stream = playlist.getItem(0), asset = playlist.getItem(1), file = playlist.getItem(2);
		assertEquals(Arrays.asList("Station Live", "Station Ident", "Interview"), Arrays.asList(stream.title, asset.title, file.title));
		assertEquals("station_id.wav", asset.uri);
		assertEquals(Arrays.asList(TrackType.STREAM, TrackType.ASSET, TrackType.FILE), Arrays.asList(stream.type, asset.type, file.type));
		// STREAM is live, shareable and not cacheable; ASSET is neither shareable nor cacheable;
		// FILE is both.
		assertTrue(stream.type.isLiveStream() && stream.isShareable() && !stream.isCacheable() && !stream.isAsset());
		assertTrue(asset.isAsset() && !asset.isShareable() && !asset.isCacheable());
		assertTrue(file.isCacheable() && file.isShareable() && !file.type.isLiveStream());
	}

	@Test
	public void aPodcastEntryExpandsIntoItsFeedsItemsAndACancelledExpanderStops() throws Exception {
		String feed = "<rss version=\"2.0\"><channel><title>Show</title>"
				+ "<item><title>One</title><description>First</description><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Two</title><description>Second</description><enclosure url=\"http://h/2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>";
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			requests.incrementAndGet();
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
			// texts serves as both titles and descriptions; the asset entry stays as it is and the
			// podcast entry expands.
			String[] files = {"intro.wav", url}, texts = {"Intro", "Show"}, types = {"asset", "podcast"};
			PlaylistExpander expander = new PlaylistExpander("Audio104193/playlist", "Audio104193/playlist");
			// Pending before expand and neither pending nor running after it, so expand finishes
			// before it returns.
			assertTrue(expander.isPending());
			Playlist playlist = expander.expand(files, texts, texts, types).build();
			assertFalse(expander.isPending() || expander.isRunning());
			assertEquals("Audio104193/playlist", playlist.folder);
			// One asset plus the feed's two items makes 3; each item takes its enclosure url as
			// uri, its title and description, and type FILE.
			assertEquals(3, playlist.size());
			assertEquals("intro.wav", playlist.getUri(0));
			AudioItem second = playlist.getItem(2);
			assertEquals(Arrays.asList("http://h/1.mp3", "http://h/2.mp3"), Arrays.asList(playlist.getUri(1), second.uri));
			assertEquals(Arrays.asList("Two", "Second", TrackType.FILE), Arrays.asList(second.title, second.description, second.type));

			PlaylistExpander cancelled = new PlaylistExpander("id", "folder");
			cancelled.cancel();
			// A cancelled expander builds null without fetching, so the request count stays at the
			// first expansion's 1.
			assertNull(cancelled.expand(files, texts, texts, types).build());
			assertEquals(1, requests.get());

			// No context serves this path, so the server answers 404 and expansion yields null.
			files[1] = url.replace("feed.xml", "missing.xml");
			assertNull(new PlaylistExpander("id", "folder").expand(files, texts, texts, types).build());
		} finally {
			// Stopped in finally so the server goes away even when an assertion fails.
			server.stop(0);
		}
	}
}
