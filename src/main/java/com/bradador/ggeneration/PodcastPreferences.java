/*
 * Always reports STREAM as the player type, whatever the context.
 */
package com.bradador.ggeneration;

import android.content.Context;

/**
 * The player preferences: the app has only the stream player.
 */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
