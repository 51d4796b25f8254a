/*
 * Reads the tags of a bundled asset in doInBackground through TrackInfoTask's readTrackInfo, then
 * passes the result, or null on failure, to the listener in onPostExecute.
 */
package com.bradador.ggeneration;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the descriptor getAssets().openFd() returned; the
 * descriptor is closed afterwards.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final MetadataListener listener;

	AssetMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length pick out the asset's bytes, because an
			// AssetFileDescriptor can point into a larger file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTrackInfo(retriever);
		} catch (RuntimeException e) {
			// Any RuntimeException from the retriever becomes a null result, which the listener
			// receives as no tags.
			return null;
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
