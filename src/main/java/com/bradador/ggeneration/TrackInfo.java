/*
 * A plain holder for the four tag strings that TrackInfoTask.readTrackInfo fills.
 */
package com.bradador.ggeneration;

/**
 * The tags a metadata lookup read from a track; a tag the track does not carry is null.
 */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
}
