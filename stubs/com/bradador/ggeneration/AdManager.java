package com.bradador.ggeneration;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no ad and leaves the screens'
 * ad layout empty.
 */
public class AdManager {
	public static void attach(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
