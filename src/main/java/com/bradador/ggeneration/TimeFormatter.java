/*
 * Turns a millisecond count into a clock label, truncating to whole seconds and adding an hour
 * field only from 3600 s on.
 */
package com.bradador.ggeneration;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public class TimeFormatter {
	/**
	 * @param ms a time in milliseconds
	 * @return m:ss, or h:mm:ss from an hour on ("0:00" for 0)
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		if (seconds >= 3600) {
			// 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, so the label is
			// "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
