/*
 * Exposes the player-type preference as a static lookup; the context is not read and the result is
 * fixed.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The stored player type; no other type is offered, so this is always STREAM. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
