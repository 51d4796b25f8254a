/*
 * Serves as the base for background track info lookups and gives them two shared helpers. One
 * copies four tags from a MediaMetadataRetriever into a TrackInfo. The other releases that
 * retriever.
 */
package com.bradador.ggeneration;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup (stream status page or tag metadata). The screens hold the running one so
 * they can cancel it; a cancelled lookup answers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set.
	 * @return the tags, or null when the source holds none of them
	 */
	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Returning null instead of an all-null TrackInfo lets a caller detect "no tags" with one
		// null check.
		if (info.title == null && info.artist == null && info.album == null && info.year == null) {
			return null;
		}
		return info;
	}

	/**
	 * Catches the IOException that release is declared to throw and prints its stack trace, so
	 * callers need no try block of their own.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
