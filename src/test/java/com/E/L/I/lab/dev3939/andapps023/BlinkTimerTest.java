/*
 * Checks that BlinkTimer calls its callback on the main looper: four ticks in two simulated
 * seconds, no extra ticks from a second start, and none after stop.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

	@Test
	public void ticksOnTheMainLooperUntilStoppedAndASecondStartAddsNoTicks() {
		AtomicInteger ticks = new AtomicInteger();
		BlinkTimer timer = new BlinkTimer(() -> {
			// Failing inside the callback fails the test if a tick runs off the main looper.
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			ticks.incrementAndGet();
		});
		timer.start();
		// A second chain of ticks from this call would double the count to eight.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(4, ticks.get());

		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(4, ticks.get());
	}
}
