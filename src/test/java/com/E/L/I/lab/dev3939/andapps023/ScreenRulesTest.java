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
	 * A first launch plays the first track; a playlist that arrives later does so only for a
	 * stopped service, so a second launch leaves the track playing; a recreated screen plays nothing.
	 * A restarted screen reads its saved playlist again.
	 */
	@Test
	public void autoPlayOnlyOnAFirstLaunchAndOnlyFromAStoppedServiceAndARestartReloads() throws Exception {
		start();
		assertTrue(service().isPlaying());
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		if (has("podcast")) {
			tap(1);
			finish();
			start();
			assertTrue(service().isPlaying());
			assertEquals(1, service().getPlaylist().getCurrentIndex());

			AudioItem before = item(0);
			controller.stop();
			idle();
			StationServer.stop();
			controller.restart().start().resume();
			idle();
			assertNotSame(before, item(0));
			assertEquals(expectedRows(), rows());
		}
		menu(R.id.stop);
		controller.recreate();
		idle();
		activity = controller.get();
		assertTrue(service().isStopped());
	}
}
