/*
 * Runs the shared checks on Audio505228 with blinksWhilePaused set, and adds an auto-play test.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;

/** The nine screens' jobs (ScreenJobsTest) on Audio505228, whose elapsed time blinks while paused. */
public class Audio505228Test extends ScreenJobsTest {
	public Audio505228Test() {
		super(Audio505228.class);
		blinksWhilePaused = true;
	}

	@Test
	public void autoPlayTrackOfTheIntentPlaysOnceTheListIsThereWhileTheServiceIsStopped() throws Exception {
		// AutoPlayTrack is a zero-based index, so 1 picks the second item, "Track 2", which must
		// be current and playing.
		open(new Intent(driver.app, Audio505228.class).putExtra("AutoPlayTrack", 1));
		assertEquals("Track 2", driver.audio.getCurrentItem().title);
		assertTrue(driver.audio.isPlaying());
	}
}
