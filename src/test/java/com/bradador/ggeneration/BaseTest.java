/*
 * Each test builds its own fixture: plain calls for TimeFormatter, a bare Activity hosting a
 * RecyclerView for PlaylistAdapter, and a full Audio477233 run through ScreenDriver for the action
 * bar.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the screens rest on: time labels, the list's rows, up navigation. */
@RunWith(RobolectricTestRunner.class)
public class BaseTest {

	@Test
	public void timesAreMinutesAndPaddedSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms truncates to 65 s, not 66, which gives "1:05".
		assertEquals("1:05", TimeFormatter.format(65999));
		// 3725 s passes the hour, so an hour field appears and the minutes are zero-padded to
		// "02".
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}

	@Test
	public void rowsShowTitlesMarkTheCurrentTrackAndAnswerTapAndLongPress() {
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
				new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"", ""},
				new String[] {"asset", "asset"}).build();
		// With index 1 current, only the second row is expected in bold.
		playlist.setCurrentIndex(1);
		final List<String> calls = new ArrayList<>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new PlaylistAdapter(activity,
				position -> calls.add("click " + position),
				(menu, position) -> calls.add("menu " + position),
				playlist, R.layout.audio_list_row_audio477233));
		activity.setContentView(recycler);
		// Idling lets the RecyclerView lay out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		// The rows are cast straight to TextView, so the row layout's root must be a TextView.
		TextView first = (TextView)recycler.getChildAt(0), second = (TextView)recycler.getChildAt(1);
		assertEquals("A", first.getText().toString());
		// A null typeface counts as NORMAL, because the first row may have none set.
		assertNotEquals(Typeface.BOLD, first.getTypeface() == null ? Typeface.NORMAL : first.getTypeface().getStyle());
		assertEquals(Typeface.BOLD, second.getTypeface().getStyle());
		second.performClick();
		second.performLongClick();
		// Tap and long press each reach their own listener, with row position 1 in both.
		assertEquals("[click 1, menu 1]", calls.toString());
	}

	@Test
	public void upGoesToTheLauncher() throws Exception {
		ScreenDriver driver = new ScreenDriver();
		Audio477233 screen = Robolectric.buildActivity(Audio477233.class).setup().get();
		driver.run();
		// The home-as-up flag must be set in the bar's display options.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
		// Up both starts the launcher and finishes this screen.
		assertTrue(screen.isFinishing());
	}
}
