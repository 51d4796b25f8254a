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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The screen's jobs as a user meets them, with Host's server and media and ScreenDriver's services. */
@RunWith(RobolectricTestRunner.class)
public class Audio490852Test {
	private static final String M = "com.bradador.ggeneration.Audio490852.PlaylistManager.action.";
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

	private Audio490852 open() throws Exception {
		Audio490852 screen = Robolectric.buildActivity(Audio490852.class).setup().get();
		driver.run();
		return screen;
	}

	private static View row(Audio490852 screen, int index) {
		return ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	/** Chooses the row's context menu item of that group, as a long press shows it. */
	private void choose(Audio490852 screen, int index, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				driver.run();
				return;
			}
		}
		throw new AssertionError("no group " + group);
	}

	/** The download groups have no menu strings; their handler gets the item directly. */
	private void handle(Audio490852 screen, int index, int group) throws Exception {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		driver.run();
	}

	/** The options menu as the screen's action bar made it. */
	private static Menu optionsMenu(Audio490852 screen) {
		return ((Toolbar)screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private void click(Audio490852 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		driver.run();
	}

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void j1ListsItsFourTracksExpandedThenLoaded() throws Exception {
		Audio490852 screen = open();
		assertEquals(4, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live stream", text(row(screen, 3), R.id.title));
		assertEquals(Arrays.asList("LOAD", "EXPAND"), driver.handed(M));

		Audio490852 again = open();
		assertEquals("Live stream", text(row(again, 3), R.id.title));
		// loaded, not expanded again; both open screens save what was loaded
		assertEquals(Arrays.asList("LOAD", "SAVE", "SAVE"), driver.handed(M));
	}

	@Test
	public void j2TapPlaysAndTheControlsActOnTheService() throws Exception {
		// the service is on another screen's playlist: next and previous move this list only
		driver.audio.setPlaylist(new Playlist("other", "other", new ArrayList<AudioItem>()));
		Audio490852 screen = open();
		Playlist playlist = Audio490852_PlaylistManager.getPlaylist();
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
		assertEquals(2000, driver.audio.getCurrentPosition());
		assertEquals("0:02", text(window, R.id.time_current));
		click(screen, R.id.next);
		assertSame(playlist.getItem(2), driver.audio.getCurrentItem());
		click(screen, R.id.prev);
		assertSame(playlist.getItem(1), driver.audio.getCurrentItem());
		shadowOf(screen).clickMenuItem(R.id.stop);
		driver.run();
		assertTrue(driver.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void j3ShuffleAndRepeatCycleShowAndPersist() throws Exception {
		Audio490852 screen = open();
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio490852_PlaylistManager.getPlaylist().shuffleMode);
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView)screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, driver.audio.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());

		// a new screen starts with both modes and shows them in its menu
		Audio490852 again = open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio490852_PlaylistManager.getPlaylist().shuffleMode);
		Menu menu = optionsMenu(again);
		assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	/** Track info from the row's context menu: the waiting dialog is gone and the info dialog shows. */
	private Dialog trackInfo(Audio490852 screen, int index) throws Exception {
		choose(screen, index, 6);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	private void close(Dialog info) throws Exception {
		((AlertDialog)info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.run();
	}

	@Test
	public void j4TrackInfoOnTheLiveStreamAnAssetAndAStreamWithoutStatusPage() throws Exception {
		Audio490852 screen = open();
		Dialog info = trackInfo(screen, 3);
		assertEquals("Live stream\n\nSong title", text(info.getWindow().getDecorView(), R.id.title_text));
		assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains("Listeners: 1 (4 unique)"));
		close(info);

		info = trackInfo(screen, 0);
		assertEquals("Track 1", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals(Host.TAG_ARTIST, text(info.getWindow().getDecorView(), R.id.artist_text));
		assertEquals(Host.TAG_YEAR, text(info.getWindow().getDecorView(), R.id.year_text));
		close(info);

		Host.statusPage = false;
		info = trackInfo(screen, 3);
		assertEquals("Live stream", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void j5RingtoneNotificationAndAlarmOnAnAssetRefusedOnTheLiveStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio490852 screen = open();
		choose(screen, 0, 1);
		choose(screen, 0, 2);
		choose(screen, 0, 3);
		for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}

		choose(screen, 3, 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j6ShareFromBothMenus() throws Exception {
		Audio490852 screen = open();
		choose(screen, 2, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

		row(screen, 1).performClick();
		driver.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void j7RefreshExpandsTheListAgain() throws Exception {
		Audio490852 screen = open();
		driver.handed();
		Playlist before = Audio490852_PlaylistManager.getPlaylist();
		Menu menu = optionsMenu(screen);
		MenuItem refresh = menu.findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		driver.run();
		assertEquals(Arrays.asList("EXPAND"), driver.handed(M));
		assertNotSame(before, Audio490852_PlaylistManager.getPlaylist());
		assertEquals("Live stream", text(row(screen, 3), R.id.title));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void group12DownloadsThroughTheCacheServiceAndTheFileStaysKept() throws Exception {
		Audio490852 screen = open();
		handle(screen, 2, 12);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, driver.cache.getCacheItem(REMOTE).status);
		assertTrue(new File(driver.cache.getCachePath(REMOTE)).length() > 0);
		assertFalse(driver.audio.isPlaying());

		// the next screen's cache sync finds the file by its uri
		open();
		assertTrue(driver.cache.getCacheItem(REMOTE).keep);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, driver.cache.getCacheItem(REMOTE).status);
	}

	@Test
	public void group11DownloadsThenPlays() throws Exception {
		Audio490852 screen = open();
		handle(screen, 2, 11);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, driver.cache.getCacheItem(REMOTE).status);
		assertTrue(driver.audio.isPlaying());
		assertEquals(REMOTE, driver.audio.getCurrentItem().uri);
	}
}
