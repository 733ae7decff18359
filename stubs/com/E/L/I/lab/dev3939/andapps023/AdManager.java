package com.E.L.I.lab.dev3939.andapps023;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app. It loads no ads: the screens' ad
 * container stays empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would load a content ad into the container (which may be null). */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would resume the ad network's work after the screen comes back. */
	public static void resume() {
	}
}
