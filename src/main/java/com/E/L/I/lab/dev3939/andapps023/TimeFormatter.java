/*
 * Turns milliseconds into a clock-style string, dropping any part of a second.
 */
package com.E.L.I.lab.dev3939.andapps023;

import java.util.Locale;

/** Formats a track position or duration given in milliseconds. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** m:ss below an hour, h:mm:ss from an hour on. */
	public static String format(int time) {
		int seconds = time / 1000;
		int hours = seconds / 3600;
		// Minutes wrap at 60 so the hours carry the rest; e.g. 3,725,000 ms is 3725 s and gives
		// 1:02:05, while 125,000 ms gives 2:05.
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
