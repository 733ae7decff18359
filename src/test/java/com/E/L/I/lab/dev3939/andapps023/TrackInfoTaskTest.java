/*
 * Runs AudioTools against a local HttpServer and the two tag tasks against metadata registered
 * with ShadowMediaMetadataRetriever, recording every callback into calls in the order it arrives.
 * finish() alternates short sleeps with draining the main looper until the task reports FINISHED,
 * since results reach the callbacks there. Each test then compares calls with the expected
 * sequence of results and error strings.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Shared by every task in a test, so the index read after each tag task counts the earlier
	 * results: 0, 1, 2, 3.
	 */
	private final List<Object> calls = new ArrayList<>();
	/**
	 * One entry per close() of a descriptor from openFd().
	 */
	private final List<String> closed = new ArrayList<>();
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the page at the path (404 for a null page) and returns the server's base url. */
	private String serve(String path, String page) throws Exception {
		// Port 0 lets the system pick a free loopback port; any path outside the context gets
		// HttpServer's own 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body, which is how a null page becomes
			// an empty 404.
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private final AudioTools.ResultCallback recorder = new AudioTools.ResultCallback() {
		public void onResult(StreamMetadata metadata) {
			calls.add(metadata);
		}

		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}
	};

	/**
	 * Only /7.html is served, yet the tasks get other paths on that host, so the status is read
	 * from /7.html of the stream's host.
	 */
	private List<Object> stream(String uri) throws Exception {
		finish(new AudioTools(recorder).execute(uri));
		return calls;
	}

	private List<Object> tags(AsyncTask<?, ?, ?> executed) throws Exception {
		finish(executed);
		return calls;
	}

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// At most 1000 rounds of 10 ms, about 10 s; a task still running after that is left alone,
		// and the assertions see whatever calls holds.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void streamStatusPageGivesCountsStatusBitrateAndSongTitle() throws Exception {
		// The first six comma fields fill listeners, status, peak, max, unique and bitrate in that
		// order; everything after the sixth comma, commas included, is the song title.
		String base = serve("/7.html", "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>");
		List<Object> calls = stream(base + "/stream");
		assertEquals(1, calls.size());
		StreamMetadata m = (StreamMetadata) calls.get(0);
		assertEquals(12, m.currentListeners);
		assertEquals(1, m.status);
		assertEquals(30, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(9, m.uniqueListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Band - Song, live", m.getSongTitle());
	}

	@Test
	public void failuresGiveTheCodeForTheUriThenEmpty() throws Exception {
		// Binding to port 0 and then closing the socket leaves a port nothing listens on, so the
		// connection is refused.
		ServerSocket free = new ServerSocket(0);
		String closed = "http://127.0.0.1:" + free.getLocalPort() + "/stream";
		free.close();
		// Every failure reports the requested uri with its code, then still delivers
		// StreamMetadata.empty().
		assertEquals(List.of(closed + " -2", StreamMetadata.empty()), stream(closed));
		calls.clear();

		String base = serve("/7.html", "<html><body>no status here</body></html>");
		assertEquals(List.of(base + "/s -3", StreamMetadata.empty()), stream(base + "/s"));
		calls.clear();
		server.stop(0);

		base = serve("/7.html", null);
		assertEquals(List.of(base + "/s -1", StreamMetadata.empty()), stream(base + "/s"));
	}

	@Test
	public void cancelledTaskCallsNothing() throws Exception {
		String base = serve("/7.html", "1,1,1,1,1,64,x");
		AudioTools task = new AudioTools(recorder);
		task.execute(base + "/s");
		// Cancelled right after execute: neither onResult nor onError may follow.
		task.cancel(true);
		finish(task);
		assertEquals(List.of(), calls);
	}

	/** Records its close, which Robolectric cannot do for a real descriptor on Java 17 without --add-opens. */
	private AssetFileDescriptor openFd(File file) throws Exception {
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0) {
			@Override
			public void close() {
				closed.add("closed");
			}
		};
	}

	@Test
	public void tagTasksHandOverArtistAlbumAndYearOrNull() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("http://host/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata("http://host/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		TrackInfo info = (TrackInfo) tags(new CacheMetadataTask(calls::add).execute("http://host/a.mp3")).get(0);
		assertEquals("Ann", info.artist);
		assertNull(info.album);
		assertEquals("1999", info.year);
		assertNull(tags(new CacheMetadataTask(calls::add).execute("http://host/none.mp3")).get(1));

		File file = File.createTempFile("track", ".mp3");
		AssetFileDescriptor afd = openFd(file);
		// The key is the descriptor with offset 0 and length 0, as openFd() builds it; the second
		// openFd() gives another descriptor and so finds no tags.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 0),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
		info = (TrackInfo) tags(new AssetInfoTask(calls::add).execute(afd)).get(2);
		assertEquals("Blue", info.album);
		assertNull(tags(new AssetInfoTask(calls::add).execute(openFd(file))).get(3));
		// Both descriptors are closed, including the one that had no tags.
		assertEquals(List.of("closed", "closed"), closed);
	}
}
