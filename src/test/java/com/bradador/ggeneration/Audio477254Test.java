/*
 * Runs the shared ScreenJobsTest checks on Audio477254, leaving every flag at its default.
 */
package com.bradador.ggeneration;

/** The nine screens' jobs (ScreenJobsTest) on Audio477254; Audio477257Test covers its track info fallback. */
public class Audio477254Test extends ScreenJobsTest {
	public Audio477254Test() {
		super(Audio477254.class);
	}
}
