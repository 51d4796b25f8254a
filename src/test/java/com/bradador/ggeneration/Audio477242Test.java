package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** The screen's jobs as a user meets them, with Host's server and media and ScreenDriver's services. */
@RunWith(RobolectricTestRunner.class)
public class Audio477242Test {
	private static final String M = "com.bradador.ggeneration.Audio477242.PlaylistManager.action.";
	private static final String REMOTE = "http://localhost:8080/audio/remote.wav";
	private ScreenDriver driver;
	private ActivityController<Audio477242> shown;

	@Before
	public void setUp() throws Exception {
		Host.start();
		driver = new ScreenDriver();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/** Opens the screen, after leaving the one shown before. */
	private Audio477242 open(Intent intent) throws Exception {
		if (shown != null) {
			shown.pause().stop().destroy();
		}
		shown = Robolectric.buildActivity(Audio477242.class, intent).setup();
		driver.run();
		return shown.get();
	}

	private Audio477242 open() throws Exception {
		return open(null);
	}

	private void leaveAndComeBack() throws Exception {
		shown.pause().stop();
		driver.run();
		shown.restart().resume();
		driver.run();
	}

	private static View row(Audio477242 screen, int index) {
		return ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	/** Chooses the row's context menu item of that group, as a long press shows it. */
	private static void choose(Audio477242 screen, int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no group " + group);
	}

	/** The download groups have no menu strings; their handler gets the item directly. */
	private void handle(Audio477242 screen, int index, int group) throws Exception {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		driver.run();
	}

	/** The action bar's options menu, once the screen has made and prepared it. */
	private static Menu menu(Audio477242 screen) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((Toolbar)screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private void click(Audio477242 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		driver.run();
	}

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void j1FromTheLauncherListsItsFourTracksExpandedThenLoaded() throws Exception {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView screens = (ListView)launcher.findViewById(android.R.id.list);
		for (int i = 0; i < screens.getCount(); i++) {
			if (launcher.getString(R.string.Audio477242_activity_title).equals(screens.getItemAtPosition(i))) {
				shadowOf(screens).performItemClick(i);
			}
		}
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio477242.class.getName(), intent.getComponent().getClassName());
		Audio477242 screen = open(intent);
		assertEquals(4, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live stream", text(row(screen, 3), R.id.title));
		assertEquals(Arrays.asList("LOAD", "EXPAND"), driver.handed(M));

		Audio477242 again = open();
		assertEquals("Live stream", text(row(again, 3), R.id.title));
		assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), driver.handed(M));
	}

	@Test
	public void j2TapPlaysAndTheControlsActOnTheService() throws Exception {
		// the service is on another screen's playlist: next and previous move this list only
		driver.audio.setPlaylist(new Playlist("other", "other",
				Arrays.asList(new AudioItem("audio/track1.wav", "Other", "", AudioItem.TrackType.ASSET))));
		Audio477242 screen = open();
		Playlist playlist = Audio477242_PlaylistManager.getCurrentPlaylist();
		click(screen, R.id.next);
		click(screen, R.id.next);
		click(screen, R.id.prev);
		assertEquals(0, playlist.getCurrentIndex());
		assertNull(driver.audio.getCurrentItem());

		row(screen, 1).performClick();
		driver.run();
		View window = screen.getWindow().getDecorView();
		assertSame(playlist.getItem(1), driver.audio.getCurrentItem());
		assertTrue(driver.audio.isPlaying());
		assertEquals("Track 2", text(window, R.id.track_title));
		assertEquals(TimeFormatter.format(Host.DURATION_MS), text(window, R.id.time_total));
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
		assertEquals("0:02", text(window, R.id.time_current));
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
	public void j3ShuffleAndRepeatCycleShowAndPersist() throws Exception {
		Audio477242 screen = open();
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio477242_PlaylistManager.getCurrentPlaylist().shuffleMode);
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView)screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, driver.audio.getRepeatMode());
		menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());

		// a new screen starts with both modes and shows them in its menu
		Audio477242 again = open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio477242_PlaylistManager.getCurrentPlaylist().shuffleMode);
		assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
	}

	/** Track info from the row's context menu: the waiting dialog is removed and the info dialog shows. */
	private View trackInfo(Audio477242 screen, int index) throws Exception {
		choose(screen, index, 6);
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		driver.run();
		// (Robolectric's removeDialog forgets the dialog without dismissing it)
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		return info.getWindow().getDecorView();
	}

	private void close(Audio477242 screen) throws Exception {
		((AlertDialog)shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.run();
		// Robolectric's showDialog prepares a dialog only when it makes it, unlike Android's
		screen.removeDialog(2);
	}

	@Test
	public void j4TrackInfoOnTheLiveStreamAnAssetAndAStreamWithoutStatusPage() throws Exception {
		Audio477242 screen = open();
		View info = trackInfo(screen, 3);
		assertEquals("Live stream\n\nSong title", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 1, 4)));
		close(screen);

		info = trackInfo(screen, 0);
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals(Host.TAG_ARTIST, text(info, R.id.artist_text));
		assertEquals(Host.TAG_YEAR, text(info, R.id.year_text));
		close(screen);

		Host.statusPage = false;
		info = trackInfo(screen, 3);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals("Live stream on the local server", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void j5RingtoneNotificationAndAlarmOnAnAssetRefusedOnTheLiveStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio477242 screen = open();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			choose(screen, 0, group);
			driver.run();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
		}

		choose(screen, 3, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j6ShareFromBothMenus() throws Exception {
		Audio477242 screen = open();
		choose(screen, 2, 4);
		driver.run();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

		row(screen, 1).performClick();
		driver.run();
		menu(screen).performIdentifierAction(R.id.share, 0);
		assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void j7RefreshExpandsTheListAgain() throws Exception {
		Audio477242 screen = open();
		driver.handed();
		Playlist before = Audio477242_PlaylistManager.getCurrentPlaylist();
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		driver.run();
		assertEquals(Arrays.asList("EXPAND"), driver.handed(M));
		assertNotSame(before, Audio477242_PlaylistManager.getCurrentPlaylist());
		assertEquals("Live stream", text(row(screen, 3), R.id.title));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void groups12And11DownloadThroughTheCacheServiceWhichTheScreenKeepsInStep() throws Exception {
		Audio477242 screen = open();
		handle(screen, 2, 12);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, driver.cache.getCacheItem(REMOTE).status);
		File file = new File(driver.cache.getCachePath(REMOTE));
		assertTrue(file.length() > 0);
		assertFalse(driver.audio.isPlaying());
		// back on the screen, its cache sync keeps the file while it is there, found by the track's uri
		leaveAndComeBack();
		assertTrue(driver.cache.getCacheItem(REMOTE).keep);
		assertTrue(file.delete());
		leaveAndComeBack();
		assertFalse(driver.cache.getCacheItem(REMOTE).keep);

		handle(screen, 2, 11);
		assertTrue(file.length() > 0);
		assertTrue(driver.audio.isPlaying());
		assertEquals(REMOTE, driver.audio.getCurrentItem().uri);
	}
}
