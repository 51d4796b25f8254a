package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The screen's jobs as a user meets them, with Host's server and media and ScreenDriver's services. */
@RunWith(RobolectricTestRunner.class)
public class Audio477233Test {
	private static final String M = "com.bradador.ggeneration.Audio477233.PlaylistManager.action.";
	private static final String REMOTE = "http://localhost:8080/audio/remote.wav";
	private ScreenDriver driver;
	/** The screen open() opened last. */
	private ActivityController<Audio477233> controller;

	@Before
	public void setUp() throws Exception {
		Host.start();
		driver = new ScreenDriver();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private Audio477233 open() throws Exception {
		controller = Robolectric.buildActivity(Audio477233.class).setup();
		driver.run();
		return controller.get();
	}

	private static View row(Audio477233 screen, int index) {
		return ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	/** The row's context menu item of that group, as a long press shows it. */
	private static MenuItem contextItem(Audio477233 screen, int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no group " + group);
	}

	private void click(Audio477233 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		driver.run();
	}

	/** The action bar's options menu, once the screen has made and prepared it. */
	private static Menu menu(Audio477233 screen) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((Toolbar)screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void j1ListsItsFourTracksExpandedAndSavedThenLoaded() throws Exception {
		Audio477233 screen = open();
		assertEquals(4, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live stream", text(row(screen, 3), R.id.title));
		assertEquals(Arrays.asList("LOAD", "EXPAND"), driver.handed(M));
		assertEquals(PlaylistStatus.SAVED, Audio477233_PlaylistManager.readStatus(screen));
		controller.pause().stop();
		driver.run();
		driver.handed(M);

		Audio477233 again = open();
		assertEquals("Live stream", text(row(again, 3), R.id.title));
		assertEquals(Arrays.asList("LOAD", "SAVE"), driver.handed(M));
	}

	@Test
	public void j2TapPlaysAndTheControlsActOnTheService() throws Exception {
		// the service is on another screen's playlist: next and previous move this list only
		driver.audio.setPlaylist(new Playlist("other", "other", new ArrayList<AudioItem>()));
		Audio477233 screen = open();
		Playlist playlist = Audio477233_PlaylistManager.getCurrentPlaylist();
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
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		driver.run();
		assertEquals(2000, driver.audio.getCurrentPosition());
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
		click(screen, R.id.next);
		assertSame(playlist.getItem(2), driver.audio.getCurrentItem());
		click(screen, R.id.prev);
		assertSame(playlist.getItem(1), driver.audio.getCurrentItem());
		menu(screen).performIdentifierAction(R.id.stop, 0);
		driver.run();
		assertTrue(driver.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void j3ShuffleAndRepeatCycleShowTheModeAndKeepIt() throws Exception {
		Audio477233 screen = open();
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
				((ImageView)screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
		menu(screen).performIdentifierAction(R.id.shuffle_mode_off, 0);

		Menu menu = menu(open());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	/** Asks for the row's track info; the waiting dialog 3 goes once the answer is there. */
	private View trackInfo(Audio477233 screen, int index) throws Exception {
		// Robolectric prepares a managed dialog only when it makes it: a new dialog 2 each time
		screen.removeDialog(Audio477233.DLG_TRACK_INFO);
		screen.onContextItemSelected(contextItem(screen, index, Audio477233.MENU_GROUP_INFO));
		assertNotNull(shadowOf(screen).getDialogById(Audio477233.DLG_GETTING_TRACK_INFO));
		driver.run();
		// Robolectric's removeDialog only forgets the dialog, it does not dismiss it
		assertNull(shadowOf(screen).getDialogById(Audio477233.DLG_GETTING_TRACK_INFO));
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void j4TrackInfoShowsTheStatusPageTheTagsOrTitleAndDescription() throws Exception {
		Audio477233 screen = open();
		View info = trackInfo(screen, 3);
		assertTrue(text(info, R.id.title_text).endsWith("Song title"));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, 100)));

		info = trackInfo(screen, 0);
		assertEquals(Host.TAG_ARTIST, text(info, R.id.artist_text));
		assertEquals(Host.TAG_YEAR, text(info, R.id.year_text));

		Host.statusPage = false;
		info = trackInfo(screen, 3);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals("Live stream on the local server", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void j5SetsAnAssetAsRingtoneNotificationAndAlarmButNotTheLiveStream() throws Exception {
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio477233 screen = open();
		int[] groups = {Audio477233.MENU_GROUP_RINGTONE, Audio477233.MENU_GROUP_NOTIFICATION_SOUND, Audio477233.MENU_GROUP_ALARM_SOUND};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			screen.onContextItemSelected(contextItem(screen, 0, groups[i]));
			driver.run();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
		}
		screen.onContextItemSelected(contextItem(screen, 3, Audio477233.MENU_GROUP_ALARM_SOUND));
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j6SharesTheListeningToTextFromBothMenus() throws Exception {
		Audio477233 screen = open();
		screen.onContextItemSelected(contextItem(screen, 2, Audio477233.MENU_GROUP_SHARE));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Remote track " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));

		row(screen, 2).performClick();
		driver.run();
		menu(screen).performIdentifierAction(R.id.share, 0);
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, "Remote track") + " " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void j7RefreshReExpandsThroughTheManagerWhileTheSpinnerTurns() throws Exception {
		Audio477233 screen = open();
		driver.handed(M);
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		driver.run();
		assertEquals(Arrays.asList("EXPAND"), driver.handed(M));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void groups11And12DownloadTheRemoteTrackThroughTheCacheService() throws Exception {
		Audio477233 screen = open();
		screen.onContextItemSelected(new RoboMenu().add(Audio477233.MENU_GROUP_DOWNLOAD, 2, 0, ""));
		driver.run();
		assertTrue(new File(driver.cache.getCachePath(REMOTE)).exists());
		assertNull(driver.audio.getCurrentItem());

		driver.cache.deleteCached(REMOTE);
		driver.run();
		screen.onContextItemSelected(new RoboMenu().add(Audio477233.MENU_GROUP_DOWNLOAD_AND_PLAY, 2, 0, ""));
		driver.run();
		assertTrue(new File(driver.cache.getCachePath(REMOTE)).exists());
		assertEquals(REMOTE, driver.audio.getCurrentItem().uri);
		assertTrue(driver.audio.isPlaying());
	}

	@Test
	public void cacheSyncOnConnectKeepsADownloadedTrackOnlyWhileItsFileIsThere() throws Exception {
		Audio477233 screen = open();
		screen.onContextItemSelected(new RoboMenu().add(Audio477233.MENU_GROUP_DOWNLOAD, 2, 0, ""));
		driver.run();
		// back on the screen, it binds the cache again and its sync task runs
		controller.pause().stop().restart().resume();
		driver.run();
		assertTrue(driver.cache.getCacheItem(REMOTE).keep);

		assertTrue(new File(driver.cache.getCachePath(REMOTE)).delete());
		controller.pause().stop().restart().resume();
		driver.run();
		assertFalse(driver.cache.getCacheItem(REMOTE).keep);
	}
}
