/*
 * Runs the shared checks on Audio505229. Two ScreenJobsTest flags are set in the constructor,
 * before any test method runs.
 */
package com.bradador.ggeneration;

/**
 * The nine screens' jobs (ScreenJobsTest) on Audio505229, whose elapsed time blinks while paused and
 * whose track info shows the title when the server does not answer.
 */
public class Audio505229Test extends ScreenJobsTest {
	public Audio505229Test() {
		super(Audio505229.class);
		blinksWhilePaused = true;
		showsTrackInfoWithoutAnswer = true;
	}
}
