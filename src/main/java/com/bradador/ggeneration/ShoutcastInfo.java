/*
 * Holds the listener counts, stream status, bitrate and song title read from a Shoutcast status
 * page. Instances come from parse or from the shared empty instance.
 */
package com.bradador.ggeneration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The seven values of a Shoutcast server's status page (/7.html). The screens compare with
 * {@link #empty()} by identity to tell "no stream info" apart.
 */
final class ShoutcastInfo {
	/**
	 * All counts are 0 and the title is empty. Since the object is shared, changing its fields
	 * would change every empty() result.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	/**
	 * DOTALL lets the body span lines, and the reluctant group stops at the first closing body
	 * tag.
	 */
	private static final Pattern BODY =
			Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	int currentListeners;
	/** The stream status: nonzero while the source is on air. */
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The current song, never null. */
	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses a 7.html page: inside the body one line
	 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle},
	 * the song title last and free to hold commas.
	 * @return the values, or null when the page holds no such line
	 */
	static ShoutcastInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		// The limit of 7 keeps commas in the title: 12,1,40,100,9,128,Artist, Song gives the title
		// "Artist, Song". A line with fewer than seven fields returns null.
		String[] values = body.group(1).trim().split(",", 7);
		if (values.length != 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			// Each number is trimmed first; a non-number in any of the six fields rejects the
			// whole page.
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.online = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title is kept as read, without trimming.
		info.songTitle = values[6];
		return info;
	}
}
