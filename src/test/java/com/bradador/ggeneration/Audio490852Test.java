/*
 * Runs the shared ScreenJobsTest checks on Audio490852, changing no flags.
 */
package com.bradador.ggeneration;

/** The nine screens' jobs (ScreenJobsTest) on Audio490852. */
public class Audio490852Test extends ScreenJobsTest {
	public Audio490852Test() {
		super(Audio490852.class);
	}
}
