/*
 * Keeps one self-reposting Runnable on a main-looper Handler, so every tick runs on the main
 * thread and stop() ends the chain by removing the single pending post.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting after tick.run() times each tick from the end of the one before; the first
			// comes 500 ms after start().
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starting a running timer changes nothing, so there is never a second chain of ticks. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(repeater, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeater);
	}
}
