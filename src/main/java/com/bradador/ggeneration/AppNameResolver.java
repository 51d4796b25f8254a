/*
 * Reads the app's label resource id from its ApplicationInfo and turns that id into text; callers
 * resolve the id once and reuse it.
 */
package com.bradador.ggeneration;

import android.content.Context;

/**
 * The app's name, for the "listening to" share text.
 */
public class AppNameResolver {
	/** The string resource id of the app's label. */
	public static int resolveId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from the id resolveId gave. */
	public static String getAppName(Context context, int id) {
		return context.getString(id);
	}
}
