package com.bradador.ggeneration;

/**
 * Answer of a metadata lookup, on the main thread.
 */
interface MetadataListener {
	/** @param trackInfo the tags read, or null when nothing could be read */
	void onTrackInfo(TrackInfo trackInfo);
}
