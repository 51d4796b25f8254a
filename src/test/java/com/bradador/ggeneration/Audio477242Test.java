/*
 * Runs the shared checks on Audio477242, but its first intent comes from tapping the launcher row
 * whose text is the screen's title string.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;

/** The nine screens' jobs (ScreenJobsTest) on Audio477242, first opened from the launcher. */
public class Audio477242Test extends ScreenJobsTest {
	public Audio477242Test() {
		super(Audio477242.class);
	}

	/** The launcher lists the screen by its title and opens it. */
	@Override
	Intent firstIntent() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView screens = launcher.findViewById(android.R.id.list);
		for (int i = 0; i < screens.getCount(); i++) {
			// Every row that matches is tapped. If none matches, nothing starts,
			// getNextStartedActivity returns null, and the component lookup below fails.
			if (launcher.getString(R.string.Audio477242_activity_title).equals(screens.getItemAtPosition(i))) {
				shadowOf(screens).performItemClick(i);
			}
		}
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// Confirms that the tap launched this screen and not some other row's screen.
		assertEquals(Audio477242.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
