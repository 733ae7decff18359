/*
 * Runs one load, expand and save round trip against each of seven managers, one run per class from
 * the parameter list. The screen name taken from the class name gives the intent prefix and the
 * playlist id. A receiver collects the manager's broadcasts under that prefix. The managers' work
 * finishes asynchronously, so awaitBroadcasts polls the main looper until the expected count
 * arrives.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The seven other managers load, expand and save through the same intents as Audio104193's. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * "{0}" names each run after its manager class.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {{Audio217857_PlaylistManager.class}, {Audio456947_PlaylistManager.class},
				{Audio58570_PlaylistManager.class}, {Audio59237_PlaylistManager.class}, {Audio59318_PlaylistManager.class},
				{Audio616127_PlaylistManager.class}, {Audio616169_PlaylistManager.class}});
	}

	private final Class<? extends Service> managerClass;
	private final List<String> received = new ArrayList<>();

	public PlaylistManagersTest(Class<? extends Service> managerClass) {
		this.managerClass = managerClass;
	}

	@Test
	public void loadExpandAndSaveRoundTrip() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// For example Audio217857_PlaylistManager gives screen Audio217857, prefix
		// "com.E.L.I.lab.dev3939.andapps023.Audio217857.PlaylistManager." and id
		// "Audio217857/playlist".
		String screen = managerClass.getSimpleName().replace("_PlaylistManager", "");
		String prefix = "com.E.L.I.lab.dev3939.andapps023." + screen + ".PlaylistManager.";
		String id = screen + "/playlist";
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// With the prefix stripped, entries read "broadcast.PLAYLIST_LOADED" and so on.
				received.add(intent.getAction().substring(prefix.length()));
			}
		}, filter);
		// An empty playlist with the screen's id is saved first; expanding it yields three tracks.
		new Playlist.PlaylistLoader(new Playlist(id, id, new ArrayList<>())).save(context, "m.json");

		Intent load = new Intent(prefix + "action.LOAD").putExtra(Audio104193PlaylistManagerTest.EXTRA + "FILENAME", "m.json");
		Intent expand = Audio104193PlaylistManagerTest.expandIntent(context, prefix, managerClass, "m.json")
				.putExtra(Audio104193PlaylistManagerTest.EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Obtained before the manager runs; the expanded playlist's size is later read from it.
		AudioService service = Audio104193PlaylistManagerTest.serviceWaitingFor(id);
		Service manager = Robolectric.buildService(managerClass).create().get();
		// Load then expand, with start ids 1 and 2; the three broadcasts must arrive in that
		// order.
		manager.onStartCommand(load, 0, 1);
		manager.onStartCommand(expand, 0, 2);
		awaitBroadcasts(3);
		assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), received);
		assertEquals(3, service.getPlaylist().size());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "m.json");
		Playlist saved = loader.readPlaylist(context);
		// The save after expanding rewrote m.json with three tracks and kept id and folder.
		assertEquals(Arrays.asList(id, id, 3), Arrays.asList(saved.id, saved.folder, saved.size()));

		// A cancel stays in force for the manager: the next expand is reported cancelled, once.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 3);
		// The same expand intent after a cancel must produce exactly one ERROR.
		manager.onStartCommand(expand, 0, 4);
		awaitBroadcasts(4);
		// The extra wait lets any second broadcast arrive, so the exact list proves ERROR came
		// only once.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED", "broadcast.ERROR"), received);
	}

	private void awaitBroadcasts(int count) throws InterruptedException {
		// Polls every 10 ms for up to 10 s, idling the main looper so posted broadcasts are
		// delivered; on timeout it returns quietly and the caller's assertion reports the
		// shortfall.
		for (long end = System.currentTimeMillis() + 10000; received.size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
