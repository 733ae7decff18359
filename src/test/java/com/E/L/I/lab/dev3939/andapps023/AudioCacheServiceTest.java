/*
 * Runs AudioCacheService against a local HTTP server that serves 20,000 zero bytes, sometimes held
 * back in stages. It observes the service's DOWNLOADED, DELETED, LOADED and SAVED local
 * broadcasts, its item states and its files. The tests build cache services directly, taking start
 * ids from one counter. Services that the cache starts are taken from the recorded started-service
 * queue and driven by await, which also idles the main looper until a condition holds or 10
 * seconds pass.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.E.L.I.lab.dev3939.andapps023.";
	/**
	 * Every response body is these bytes, so a download can be compared byte for byte.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
		}
	};
	/**
	 * Every cache service the tests build, so that tearDown can destroy each one.
	 */
	private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
	/**
	 * Services started by the code under test, one controller per class, created and reused by
	 * await.
	 */
	private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
	/** The slow download sends 100 bytes, 100 more on release, and the rest at the test's end. */
	private final CountDownLatch release = new CountDownLatch(1), end = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Port 0 binds a free local port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths ending in .html answer as text/html and all others as audio/mpeg, with the
			// same bytes and a length of 20,000.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Paths starting with /slow stop after 100 and after 200 bytes until the matching
				// latch opens, which holds a download in DOWNLOADING.
				boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
				out.write(AUDIO, 0, 100);
				out.flush();
				if (slow)
					release.await();
				out.write(AUDIO, 100, 100);
				out.flush();
				if (slow)
					end.await();
				out.write(AUDIO, 200, AUDIO.length - 200);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		// A broadcast with a category that the filter does not list fails to match, so DEFAULT is
		// listed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"DOWNLOADED", "DELETED", "LOADED", "SAVED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** The broadcast manager and the cache registry outlive a test, so no service may stay behind. */
	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> cache : caches)
			cache.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Opening both latches lets any server handler still waiting finish before the server
		// stops.
		release.countDown();
		end.countDown();
		server.stop(0);
	}

	private AudioCacheService startCacheService(Intent intent) {
		// Takes the next id from the counter that await and the tests share, so start ids only
		// grow.
		caches.add(Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId));
		return caches.get(caches.size() - 1).get();
	}

	private static Intent command(String action, String extra, String value) {
		// The action is P + "AudioCache.action." + action, with one string extra named P +
		// "extra." + extra.
		return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
	}

	/** Plays the host: starts what was started, one instance per service, until the condition holds. */
	private void await(BooleanSupplier condition) throws Exception {
		// Each round checks the 10 s deadline, starts any pending service intents, idles the main
		// looper, then sleeps 10 ms before checking the condition again.
		for (long timeout = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < timeout);
			Intent next;
			// Drains every startService recorded since the last round, reusing a running class's
			// controller and handing it the new intent before onStartCommand.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<?> controller = running.get(cls);
				if (controller == null)
					running.put(cls, controller = Robolectric.buildService(cls, next).create());
				controller.withIntent(next).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadStoresTheFileAutoplaysAndDeleteRemovesIt() throws Exception {
		String url = base + "a.mp3";
		// An immutable broadcast PendingIntent; the assertions below look for its action among the
		// broadcasts sent.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService cache = startCacheService(command("DOWNLOAD", "FROM_URI", url)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		await(() -> broadcasts.contains("DOWNLOADED"));
		File file = new File(cache.getPath(url));
		// The cached file holds exactly the served bytes.
		assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

		// A file already there is not fetched again, and the service leaves the foreground.
		cache.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, ++startId);
		// Read right after onStartCommand with no await, so the service leaves the foreground
		// within that call.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The service may end while the delete still runs.
		AudioCacheMap map = cache.cache;
		cache.onStartCommand(command("DELETE", "FROM_URI", url), 0, ++startId);
		// remove(0) takes the controller out of caches, so tearDown does not destroy it a second
		// time.
		caches.remove(0).destroy();
		await(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(map.isCached(url));
	}

	@Test
	public void anHtmlAnswerEndsInErrorAndACancelledDownloadInCancelled() throws Exception {
		AudioCacheService cache = startCacheService(command("DOWNLOAD", "FROM_URI", base + "page.html"));
		// An HTML answer sets the item to ERROR and leaves no file at its cache path.
		await(() -> cache.getItem(base + "page.html").state == CacheItem.CacheState.ERROR);
		assertFalse(new File(cache.getPath(base + "page.html")).exists());

		String url = base + "slow.mp3";
		cache.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, ++startId);
		// The slow server has sent 100 bytes and waits, so the item is still DOWNLOADING when it
		// is cancelled.
		await(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(url);
		// Runs every service the cache has started before the server is allowed to send more.
		await(() -> shadowOf(app).peekNextStartedService() == null);
		release.countDown();
		// Once released, the download ends in CANCELLED, with nothing cached and no file left.
		await(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getPath(url)).exists());
	}

	@Test
	public void aSavedCacheLoadsIntoANewServiceAndAnotherFileMergesIn() throws Exception {
		// The flag and DOWNLOADED status set for a.mp3 are what SAVE_CACHE then writes to
		// audio_cache.dat.
		AudioCacheService first = startCacheService(command("START", "FILENAME", ""));
		first.setItemFlag("http://x/a.mp3", true);
		first.setItemStatus("http://x/a.mp3", CacheItem.CacheState.DOWNLOADED);
		first.onStartCommand(command("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, ++startId);
		await(() -> broadcasts.contains("SAVED"));
		caches.remove(0).destroy();
		AudioCacheService.registerCache("audio_cache.dat", null); // as in a new process

		// A new instance's current file is "", so its LOAD_CACHE only registers the map that
		// setCurrentFile (the screens' call) then makes current.

		AudioCacheService second = startCacheService(command("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
		// LOAD_CACHE registers the loaded map under its file name, which is where findCache looks.
		await(() -> AudioCacheService.findCache("audio_cache.dat") != null);
		second.setCurrentFile("audio_cache.dat");
		assertTrue(second.isCached("http://x/a.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem("http://x/a.mp3").state);

		// A second map with b.mp3 QUEUED, written to another file for loadAndMerge.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setItemStatus("http://x/b.mp3", CacheItem.CacheState.QUEUED);
		AudioCacheSaver.write(app, "Audio104193_cache.dat", other);
		second.loadAndMerge("Audio104193_cache.dat");
		// The merge sends LOADED and deletes the merged file; a.mp3 stays, and b.mp3 arrives with
		// its QUEUED state.
		await(() -> broadcasts.contains("LOADED") && !app.getFileStreamPath("Audio104193_cache.dat").exists());
		assertTrue(second.isCached("http://x/a.mp3"));
		assertEquals(CacheItem.CacheState.QUEUED, second.getItem("http://x/b.mp3").state);
		second.loadAndMerge("Audio104193_cache.dat");
		// With the file gone, a second loadAndMerge starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
