/*
 * Resolves theme attributes into resource ids and colours. resolveResourceId gives a style id,
 * obtainTheme wraps a context in that style, and the colour getters read from the wrapped context.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the theme, chiefly the toolbar's (R.attr.toolbar_theme). */
public final class ThemeUtils {

	/** The resource id a theme attribute points to, 0 when it is unset. */
	public static int resolveResourceId(Context context, int attrResId) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references, so an attribute that points at another
		// attribute yields the final resource id.
		if (context.getTheme().resolveAttribute(attrResId, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** A context themed with that style. */
	public static Context obtainTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, in which the toolbar draws its title. */
	public static int getTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** activeColor dimmed to the alpha of the theme's secondary text colour. */
	public static int getInactiveColor(Context themed, int activeColor) {
		int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
		// Keeps the alpha byte of the secondary colour and the RGB of activeColor; e.g. secondary
		// 0x8A000000 and active 0xFFFFFFFF give 0x8AFFFFFF.
		return (secondary & 0xFF000000) | (activeColor & 0x00FFFFFF);
	}

	/** The colour a theme attribute resolves to (a colour state list gives its default colour). */
	public static int resolveColor(Context context, int attrResId) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attrResId });
		// A missing attribute gives 0 (fully transparent). recycle returns the array to the pool,
		// so it has to come after getColor.
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
}
