/*
 * Runs a MediaMetadataRetriever on a background thread for one path or URL and passes the
 * resulting TrackInfo, or null on failure, to the listener on the main thread.
 */
package com.bradador.ggeneration;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file path or an http(s) URL, given as the one execute argument.
 */
class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
	private final MetadataListener listener;

	FileMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String uri = uris[0];
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// the path form opens local files only
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released on every path, success or failure.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
