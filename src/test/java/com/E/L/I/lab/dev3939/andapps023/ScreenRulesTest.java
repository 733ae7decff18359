/*
 * Drives one screen through launch, tap, relaunch, an optional podcast restart and two recreations
 * in one sequence, so each step starts from the state the step before left in the shared
 * AudioService.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The rules the screens' jobs rest on, where the job tests would miss a fault. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRulesTest extends ScreenTest {

	/**
	 * A first launch plays the first track, and only for a stopped service, whether the playlist is
	 * there when the service connects or arrives later: a second launch leaves the track playing; a
	 * recreated screen plays nothing.
	 * A restarted screen reads its saved playlist again. A recreated screen takes the service's
	 * playlist of the same id, another instance, for its own: pause shows while it plays.
	 */
	@Test
	public void autoPlayOnlyOnAFirstLaunchAndOnlyFromAStoppedServiceAndARestartReloads() throws Exception {
		start();
		assertTrue(service().isPlaying());
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		tap(1);
		// Finishing the screen leaves the service running, so the relaunch must keep the tapped
		// track at index 1 rather than autoplay index 0.
		finish();
		start();
		assertTrue(service().isPlaying());
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		if (has("podcast")) {
			AudioItem before = item(0);
			controller.stop();
			idle();
			// With the station down, the rows after the restart cannot come from a new request to
			// it.
			StationServer.stop();
			controller.restart().start().resume();
			idle();
			assertNotSame(before, item(0));
			assertEquals(expectedRows(), rows());
		}
		controller.recreate();
		idle();
		// recreate() builds a new activity; the helpers read the activity field, so it is
		// refreshed here.
		activity = controller.get();
		assertTrue(shown(R.id.pause));
		menu(R.id.stop);
		controller.recreate();
		idle();
		activity = controller.get();
		assertTrue(service().isStopped());
	}
}
