/*
 * Reads single attributes from a context's theme and mixes colours for the screens' controls.
 */
package com.bradador.ggeneration;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute look-ups for the screens' control colours.
 */
public class ThemeUtils {
	/** The resource id a theme attribute points at (such as a style), 0 when the theme has none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int resourceId = values.getResourceId(0, 0);
		// Recycled right after the read, because TypedArray objects are pooled and have to be
		// returned before reuse.
		values.recycle();
		return resourceId;
	}

	/** The context seen through the given theme (such as the toolbar theme). */
	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The colour a theme attribute gives, 0 when the theme has none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The theme's primary text colour. */
	public static int getPrimaryTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour at the alpha of the theme's secondary text colour. */
	public static int getSecondaryTextColor(Context context, int activeColor) {
		// Keeps the RGB of the active colour and takes the alpha byte of the secondary text
		// colour: 0xFF2196F3 with 0x8A000000 gives 0x8A2196F3. When the theme has no secondary
		// colour, the alpha is 0 and the result is fully transparent.
		return (activeColor & 0x00FFFFFF) | (resolveColor(context, android.R.attr.textColorSecondary) & 0xFF000000);
	}
}
