/*
 * Prepares what the app's tests play against. start() launches LocalServer, gives every
 * MediaPlayer source a fixed duration, and registers one set of tags under the single key that all
 * file-descriptor sources map to. stop() only stops the server.
 */
package com.bradador.ggeneration;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * What the app finds on the machine it runs on, for runs and screen tests: the LocalServer stand-in
 * at http://localhost:8080, and Robolectric's MediaPlayer and MediaMetadataRetriever answers for the
 * app's tracks.
 * Call start() before each test (Robolectric resets the media shadows between tests), stop() after.
 */
public class Host {
	/** The duration every track reports to MediaPlayer. */
	public static final int DURATION_MS = 5000;
	/** The tags every bundled asset reports. */
	public static final String TAG_TITLE = "Tagged title", TAG_ARTIST = "Tagged artist",
			TAG_ALBUM = "Tagged album", TAG_YEAR = "2020";

	public static void start() throws IOException {
		// The server starts first, so if it throws IOException no media answers are set.
		LocalServer.start();
		// Every data source plays: asset descriptors, remote URLs and cache files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		// Assets are read through file descriptors, which get one key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The key has to match the one the descriptor transform above returns. A source given by
		// path or URL gets none of these four tags.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, TAG_TITLE);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, TAG_ARTIST);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, TAG_ALBUM);
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, TAG_YEAR);
	}

	public static void stop() {
		LocalServer.stop();
	}
}
