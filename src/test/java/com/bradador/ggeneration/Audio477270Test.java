package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The screen's jobs as a user meets them, with Host's server and media and ScreenDriver's services. */
@RunWith(RobolectricTestRunner.class)
public class Audio477270Test {
	private static final String M = "com.bradador.ggeneration.Audio477270.PlaylistManager.action.";
	private static final String REMOTE = "http://localhost:8080/audio/remote.wav";
	private ScreenDriver driver;

	@Before
	public void setUp() throws Exception {
		Host.start();
		driver = new ScreenDriver();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private Audio477270 open() throws Exception {
		Audio477270 screen = Robolectric.buildActivity(Audio477270.class).setup().get();
		driver.run();
		return screen;
	}

	private static View row(Audio477270 screen, int index) {
		return ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	/** The row's context menu item of that group, as a long press shows it. */
	private static MenuItem contextItem(Audio477270 screen, int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no group " + group);
	}

	private void click(Audio477270 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		driver.run();
	}

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void j1ListsItsFourTracksExpandedAndSavedThenLoaded() throws Exception {
		Audio477270 screen = open();
		assertEquals(4, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live stream", text(row(screen, 3), R.id.title));
		assertEquals(Arrays.asList("LOAD", "EXPAND"), driver.handed(M));
		assertEquals(PlaylistStatus.SAVED, Audio477270_PlaylistManager.getStatus(screen));

		Audio477270 again = open();
		assertEquals("Live stream", text(row(again, 3), R.id.title));
		assertEquals(Arrays.asList("LOAD", "SAVE"), driver.handed(M));
	}

	@Test
	public void j2TapPlaysAndTheControlsActOnTheService() throws Exception {
		// the service is on another screen's playlist: next and previous move this list only
		driver.audio.setPlaylist(new Playlist("other", "other", new ArrayList<AudioItem>()));
		Audio477270 screen = open();
		Playlist playlist = Audio477270_PlaylistManager.getLoadedPlaylist();
		click(screen, R.id.next);
		click(screen, R.id.next);
		click(screen, R.id.prev);
		assertEquals(0, playlist.getCurrentIndex());
		assertNull(driver.audio.getCurrentItem());

		row(screen, 1).performClick();
		driver.run();
		assertSame(playlist.getItem(1), driver.audio.getCurrentItem());
		assertTrue(driver.audio.isPlaying());
		assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(TimeFormatter.format(Host.DURATION_MS), text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(screen, R.id.pause);
		assertTrue(driver.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertTrue(driver.audio.isPlaying());
		shadowOf((android.widget.SeekBar)screen.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
				.onProgressChanged((android.widget.SeekBar)screen.findViewById(R.id.seekbar), 2000, true);
		assertEquals(2000, driver.audio.getCurrentPosition());
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
		click(screen, R.id.next);
		assertSame(playlist.getItem(2), driver.audio.getCurrentItem());
		click(screen, R.id.prev);
		assertSame(playlist.getItem(1), driver.audio.getCurrentItem());
		shadowOf(screen).clickMenuItem(R.id.stop);
		driver.run();
		assertTrue(driver.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}
}
