/*
 * Runs the shared checks on Audio477263. Two ScreenJobsTest flags are set in the constructor,
 * before any test method runs.
 */
package com.bradador.ggeneration;

/**
 * The nine screens' jobs (ScreenJobsTest) on Audio477263, whose elapsed time blinks while paused and
 * whose track info shows the title when the server does not answer.
 */
public class Audio477263Test extends ScreenJobsTest {
	public Audio477263Test() {
		super(Audio477263.class);
		blinksWhilePaused = true;
		showsTrackInfoWithoutAnswer = true;
	}
}
