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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The screen's jobs as a user meets them, with Host's server and media and ScreenDriver's services. */
@RunWith(RobolectricTestRunner.class)
public class Audio505228Test {
	private static final String M = "com.bradador.ggeneration.Audio505228.PlaylistManager.action.";
	private static final String REMOTE = "http://localhost:8080/audio/remote.wav";
	/** The screen's context menu groups (it names them by number). */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12;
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

	private Audio505228 open() throws Exception {
		Audio505228 screen = Robolectric.buildActivity(Audio505228.class).setup().get();
		driver.run();
		return screen;
	}

	private static View row(Audio505228 screen, int index) {
		return ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	/** The row's context menu item of that group, as a long press shows it. */
	private static MenuItem contextItem(Audio505228 screen, int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no group " + group);
	}

	private void click(Audio505228 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		driver.run();
	}

	/** The action bar's options menu, once the screen has made and prepared it. */
	private static Menu menu(Audio505228 screen) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((Toolbar)screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void j1ListsItsFourTracksExpandedAndSavedThenLoaded() throws Exception {
		Audio505228 screen = open();
		assertEquals(4, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live stream", text(row(screen, 3), R.id.title));
		assertEquals(Arrays.asList("LOAD", "EXPAND"), driver.handed(M));
		assertEquals(PlaylistStatus.SAVED, Audio505228_PlaylistManager.readStatus(screen));

		Audio505228 again = open();
		assertEquals("Live stream", text(row(again, 3), R.id.title));
		// loaded, not expanded again; both open screens save what was loaded
		assertEquals(Arrays.asList("LOAD", "SAVE", "SAVE"), driver.handed(M));
	}

	/** The time text's visibilities over the next second and a half. */
	private static Set<Integer> timeVisibility(Audio505228 screen) {
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	@Test
	public void j2TapPlaysAndTheControlsActOnTheService() throws Exception {
		// the service is on another screen's playlist: next and previous move this list only
		driver.audio.setPlaylist(new Playlist("other", "other", new ArrayList<AudioItem>()));
		Audio505228 screen = open();
		Playlist playlist = Audio505228_PlaylistManager.getCurrentPlaylist();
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
		// the time blinks while paused, and shows steadily again on play
		assertEquals(2, timeVisibility(screen).size());
		click(screen, R.id.play);
		assertTrue(driver.audio.isPlaying());
		assertEquals(Collections.singleton(View.VISIBLE), timeVisibility(screen));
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
	public void autoPlayTrackOfTheIntentPlaysOnceTheListIsThereWhileTheServiceIsStopped() throws Exception {
		Intent intent = new Intent(driver.app, Audio505228.class).putExtra("AutoPlayTrack", 1);
		Robolectric.buildActivity(Audio505228.class, intent).setup();
		driver.run();
		assertEquals("Track 2", driver.audio.getCurrentItem().title);
		assertTrue(driver.audio.isPlaying());
	}

	@Test
	public void j3ShuffleAndRepeatCycleShowTheModeAndKeepIt() throws Exception {
		Audio505228 screen = open();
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
	private View trackInfo(Audio505228 screen, int index) throws Exception {
		screen.onContextItemSelected(contextItem(screen, index, INFO));
		assertNotNull(shadowOf(screen).getDialogById(3));
		driver.run();
		// Robolectric's removeDialog only forgets the dialog, it does not dismiss it
		assertNull(shadowOf(screen).getDialogById(3));
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void j4TrackInfoShowsTheStatusPageTheTagsOrTitleAndDescription() throws Exception {
		Audio505228 screen = open();
		View info = trackInfo(screen, 3);
		assertTrue(text(info, R.id.title_text).endsWith("Song title"));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, 100)));

		// Robolectric prepares a dialog only when it makes it, so each lookup gets a new screen
		info = trackInfo(open(), 0);
		assertEquals(Host.TAG_ARTIST, text(info, R.id.artist_text));
		assertEquals(Host.TAG_YEAR, text(info, R.id.year_text));

		Host.statusPage = false;
		info = trackInfo(open(), 3);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals("Live stream on the local server", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void j5SetsAnAssetAsRingtoneNotificationAndAlarmButNotTheLiveStream() throws Exception {
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio505228 screen = open();
		int[] groups = {RINGTONE, NOTIFICATION, ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			screen.onContextItemSelected(contextItem(screen, 0, groups[i]));
			driver.run();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
		}
		screen.onContextItemSelected(contextItem(screen, 3, ALARM));
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j6SharesTheListeningToTextFromBothMenus() throws Exception {
		Audio505228 screen = open();
		screen.onContextItemSelected(contextItem(screen, 2, SHARE));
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
		Audio505228 screen = open();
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
		ActivityController<Audio505228> controller = Robolectric.buildActivity(Audio505228.class).setup();
		driver.run();
		Audio505228 screen = controller.get();
		screen.onContextItemSelected(new RoboMenu().add(DOWNLOAD, 2, 0, ""));
		driver.run();
		assertTrue(new File(driver.cache.getCachePath(REMOTE)).exists());
		assertNull(driver.audio.getCurrentItem());
		assertTrue(driver.cache.getCacheItem(REMOTE).keep);
		// back on the screen, its cache sync finds the file by the track's uri and keeps it
		controller.pause().stop().restart().start().resume();
		driver.run();
		assertTrue(driver.cache.getCacheItem(REMOTE).keep);

		driver.cache.deleteCached(REMOTE);
		driver.run();
		screen.onContextItemSelected(new RoboMenu().add(DOWNLOAD_AND_PLAY, 2, 0, ""));
		driver.run();
		assertTrue(new File(driver.cache.getCachePath(REMOTE)).exists());
		assertEquals(REMOTE, driver.audio.getCurrentItem().uri);
		assertTrue(driver.audio.isPlaying());
	}
}
