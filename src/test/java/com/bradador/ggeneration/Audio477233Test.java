/*
 * Runs the shared ScreenJobsTest checks on Audio477233, changing no flags.
 */
package com.bradador.ggeneration;

/** The nine screens' jobs (ScreenJobsTest) on Audio477233. */
public class Audio477233Test extends ScreenJobsTest {
	public Audio477233Test() {
		super(Audio477233.class);
	}
}
