package com.bradador.ggeneration;

import static org.robolectric.Shadows.shadowOf;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class S477233DebugTest {
	@Test
	public void debug() throws Exception {
		Host.start();
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
		System.out.println("DS " + DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()) + " / " + DataSource.toDataSource("asset"));
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		r.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		System.out.println("ART " + r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		Host.stop();
	}
}
