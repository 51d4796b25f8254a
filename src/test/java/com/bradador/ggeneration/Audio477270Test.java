/*
 * Runs the shared checks on Audio477270 with only blinksWhilePaused switched on.
 */
package com.bradador.ggeneration;

/** The nine screens' jobs (ScreenJobsTest) on Audio477270, whose elapsed time blinks while paused. */
public class Audio477270Test extends ScreenJobsTest {
	public Audio477270Test() {
		super(Audio477270.class);
		blinksWhilePaused = true;
	}
}
