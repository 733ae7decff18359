/*
 * getAppNameResId takes the label id from the application info and getAppName turns it into text;
 * labelRes is 0 when the manifest label is a literal string.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.content.Context;

/** The app's name for the share text. */
public final class AppInfo {

	/** The string resource id of the app's label, the key getAppName reads. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's display name from the label id getAppNameResId gave. */
	public static String getAppName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
