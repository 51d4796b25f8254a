/*
 * Holds the tests every screen shares, written once against the activity class a concrete subclass
 * passes in. setUp starts Host and makes a fresh ScreenDriver, and open() builds the screen and
 * lets the driver run everything it set off. The assertions then read the screen's views, its
 * playlist manager's statics, the driver's AudioService and AudioCacheService, and the actions the
 * manager was handed. Menu items are reached through a real context menu built from a row or, for
 * the download groups, through a hand-made item. Two flags let a subclass switch on checks that
 * only some screens pass.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The jobs every screen does, as a user meets them, with Host's server and media and ScreenDriver's
 * services. Each AudioNNNNNNTest names its screen and adds what only that screen needs. All nine number
 * their context menu groups 1, 2, 3 ringtone, notification sound, alarm; 4 share; 6 track info;
 * 11 download and play; 12 download; and their dialogs 2 track info, 3 waiting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest {
	/**
	 * The remote track on LocalServer, expected at row 2 of every screen.
	 */
	static final String REMOTE = "http://localhost:8080/audio/remote.wav";
	/**
	 * Group ids and dialog ids are separate spaces: NOTIFICATION and TRACK_INFO are both 2, one a
	 * menu group and the other a dialog id.
	 */
	static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6, DOWNLOAD_AND_PLAY = 11,
			DOWNLOAD = 12, TRACK_INFO = 2, GETTING_TRACK_INFO = 3;

	private final Class<? extends Activity> screenClass;
	/** The screen's playlist manager, AudioNNNNNN_PlaylistManager, and the prefix of its actions. */
	private final Class<?> manager;
	private final String actions;
	/** The elapsed time blinks while paused and shows steadily while playing. */
	boolean blinksWhilePaused;
	/** Track info on the live stream with the server gone still shows the title. */
	boolean showsTrackInfoWithoutAnswer;
	ScreenDriver driver;
	/** The screen open() opened last. */
	ActivityController<? extends Activity> controller;

	ScreenJobsTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
		try {
			// A screen without a manager class fails at construction with AssertionError.
			manager = Class.forName(screenClass.getName() + "_PlaylistManager");
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// For a screen class named C this is C + ".PlaylistManager.action.", which handed() strips
		// to leave LOAD, EXPAND or SAVE.
		actions = screenClass.getName() + ".PlaylistManager.action.";
	}

	@Before
	public void setUp() throws Exception {
		Host.start();
		driver = new ScreenDriver();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/** The intent listsItsFourTracksExpandedAndSavedThenLoaded first opens the screen with. */
	Intent firstIntent() throws Exception {
		// With null, Robolectric builds the screen's starting intent itself.
		return null;
	}

	Activity open(Intent intent) throws Exception {
		// setup() takes the screen through to resumed and visible. driver.run() then finishes the
		// LOAD and EXPAND it started, so the rows exist by the time open returns.
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		driver.run();
		return controller.get();
	}

	Activity open() throws Exception {
		return open(null);
	}

	/** Leaves the screen open() opened last and comes back to it. */
	private void leaveAndComeBack() throws Exception {
		// driver.run() after each half lets the work started on stop and on return finish before
		// the next step reads anything.
		controller.pause().stop();
		driver.run();
		controller.restart().resume();
		driver.run();
	}

	/** The manager's static method of one of these names (the screens name them differently). */
	private Object call(String names, Object... args) throws Exception {
		return ScreenDriver.callStatic(manager, names, args);
	}

	Playlist playlist() throws Exception {
		return (Playlist)call("getCurrentPlaylist getLoadedPlaylist getPlaylist");
	}

	static View row(Activity screen, int index) {
		// Works only for a row the RecyclerView has laid out; otherwise
		// findViewHolderForAdapterPosition gives null and this throws NullPointerException.
		return ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	/** Chooses the row's context menu item of that group, as a long press shows it. */
	static void choose(Activity screen, int index, int group) {
		// Built from the row the way a long press would build it, so only groups the screen really
		// adds can be chosen. The first item of the group is taken.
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
	private void handle(Activity screen, int index, int group) throws Exception {
		// No menu info is set, so the handler gets only the id, here the row index, and the group.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		driver.run();
	}

	/** The action bar's options menu, once the screen has made and prepared it. */
	static Menu menu(Activity screen) {
		// Advancing the main looper's clock lets the toolbar's posted menu creation and
		// preparation run before the menu is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((Toolbar)screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		driver.run();
	}

	static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void listsItsFourTracksExpandedAndSavedThenLoaded() throws Exception {
		Activity screen = open(firstIntent());
		assertEquals(4, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live stream", text(row(screen, 3), R.id.title));
		assertEquals(Arrays.asList("LOAD", "EXPAND"), driver.handed(actions));
		assertEquals(PlaylistStatus.SAVED, call("readStatus getStatus", screen));
		// no track is current yet: play starts the first
		click(screen, R.id.play);
		assertSame(playlist().getItem(0), driver.audio.getCurrentItem());
		controller.pause().stop();
		driver.run();
		assertEquals(Arrays.asList("SAVE"), driver.handed(actions));

		Activity again = open();
		assertEquals("Live stream", text(row(again, 3), R.id.title));
		assertEquals(Arrays.asList("LOAD", "SAVE"), driver.handed(actions));
	}

	/** The time text's visibilities now and over the next second and a half. */
	private static Set<Integer> timeVisibility(Activity screen) {
		Set<Integer> seen = new HashSet<>();
		// Four samples 500 ms apart. A steady display yields one value; a blink yields VISIBLE and
		// INVISIBLE, a set of two.
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			}
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	@Test
	public void tapPlaysAndTheControlsActOnTheService() throws Exception {
		// the service is on another screen's playlist: next and previous move this list only
		driver.audio.setPlaylist(new Playlist("other", "other",
				Arrays.asList(new AudioItem("audio/track1.wav", "Other", "", AudioItem.TrackType.ASSET))));
		Activity screen = open();
		Playlist playlist = playlist();
		click(screen, R.id.next);
		click(screen, R.id.next);
		click(screen, R.id.prev);
		assertEquals(0, playlist.getCurrentIndex());
		assertNull(driver.audio.getCurrentItem());

		row(screen, 1).performClick();
		driver.run();
		assertSame(playlist.getItem(1), driver.audio.getCurrentItem());
		assertTrue(driver.audio.isPlaying());
		View window = screen.getWindow().getDecorView();
		assertEquals("Track 2", text(window, R.id.track_title));
		// The total shows the duration Host gives every MediaPlayer source, formatted by
		// TimeFormatter.
		assertEquals(TimeFormatter.format(Host.DURATION_MS), text(window, R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(screen, R.id.pause);
		assertTrue(driver.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		if (blinksWhilePaused) {
			assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
			assertEquals(2, timeVisibility(screen).size());
		}
		click(screen, R.id.play);
		assertTrue(driver.audio.isPlaying());
		if (blinksWhilePaused) {
			assertEquals(Collections.singleton(View.VISIBLE), timeVisibility(screen));
		}
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// With fromUser true the listener acts as if the user dragged to 2000 ms. The service
		// seeks there and the current time reads 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		driver.run();
		assertEquals(2000, driver.audio.getCurrentPosition());
		assertEquals("0:02", text(window, R.id.time_current));
		click(screen, R.id.next);
		assertSame(playlist.getItem(2), driver.audio.getCurrentItem());
		click(screen, R.id.prev);
		assertSame(playlist.getItem(1), driver.audio.getCurrentItem());
		// paused, left and come back to, the list reloaded: play goes on where it was
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		click(screen, R.id.pause);
		leaveAndComeBack();
		click(screen, R.id.play);
		assertTrue(driver.audio.isPlaying());
		assertTrue(driver.audio.getCurrentPosition() >= 2000);
		menu(screen).performIdentifierAction(R.id.stop, 0);
		driver.run();
		assertTrue(driver.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatCycleShowTheModeAndKeepIt() throws Exception {
		Activity screen = open();
		// Each tap moves the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step
		// shown by a toast and the icon.
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView)screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, driver.audio.getRepeatMode());
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		// The options menu sets a repeat mode directly, without cycling through the others.
		menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());

		// a new screen starts with both modes and shows them in its menu
		Activity again = open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
		menu(again).performIdentifierAction(R.id.shuffle_mode_off, 0);
		// A third screen shows the OFF chosen in the second screen's menu, so a mode set from the
		// menu persists too.
		assertTrue(menu(open()).findItem(R.id.shuffle_mode_off).isChecked());
	}

	/** Track info from the row's context menu: the waiting dialog is removed and the info dialog shows. */
	View trackInfo(Activity screen, int index) throws Exception {
		choose(screen, index, INFO);
		// The waiting dialog must already exist before the driver runs the lookup.
		assertTrue(shadowOf(screen).getDialogById(GETTING_TRACK_INFO) instanceof ProgressDialog);
		driver.run();
		// (Robolectric's removeDialog forgets the dialog without dismissing it)
		assertNull(shadowOf(screen).getDialogById(GETTING_TRACK_INFO));
		Dialog info = shadowOf(screen).getDialogById(TRACK_INFO);
		assertTrue(info.isShowing());
		return info.getWindow().getDecorView();
	}

	/** Closes the info dialog with its button, as the user does. */
	private void close(Activity screen) throws Exception {
		((AlertDialog)shadowOf(screen).getDialogById(TRACK_INFO)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.run();
		// Robolectric's showDialog prepares a dialog only when it makes it, unlike Android's
		screen.removeDialog(TRACK_INFO);
	}

	@Test
	public void trackInfoShowsTheStatusPageTheTagsOrTitleAndDescription() throws Exception {
		Activity screen = open();
		View info = trackInfo(screen, 3);
		// The title is followed by the song title from LocalServer's status page, and the two
		// listener lines use the numbers that page reports.
		assertEquals("Live stream\n\nSong title", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, 100)));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 1, 4)));
		close(screen);

		info = trackInfo(screen, 0);
		assertEquals("Track 1", text(info, R.id.title_text));
		// An asset shows Host's artist and year tags, but its title stays the playlist's "Track
		// 1", not TAG_TITLE.
		assertEquals(Host.TAG_ARTIST, text(info, R.id.artist_text));
		assertEquals(Host.TAG_YEAR, text(info, R.id.year_text));
		close(screen);

		// Without the status page, the dialog falls back to the playlist's title and description
		// and hides the status text.
		LocalServer.statusPage = false;
		info = trackInfo(screen, 3);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals("Live stream on the local server", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		close(screen);

		if (showsTrackInfoWithoutAnswer) {
			// no answer at all: the title alone, and the waiting dialog still goes
			Host.stop();
			info = trackInfo(screen, 3);
			assertEquals("Live stream", text(info, R.id.title_text));
			close(screen);
			Host.start();
		}

		// recreated while an asset's lookup runs: the waiting dialog comes back before the playlist
		choose(screen, 0, INFO);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// saved as Android's Activity saves its managed dialogs (Robolectric keeps them aside)
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] {GETTING_TRACK_INFO});
		dialogs.putBundle("android:dialog_" + GETTING_TRACK_INFO,
				shadowOf(screen).getDialogById(GETTING_TRACK_INFO).onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		// The new controller has no intent and gets the same bundle at create, restore and
		// postCreate, so the saved waiting dialog is rebuilt before the lookup runs again.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screenClass).create(state).start().restoreInstanceState(state)
				.postCreate(state).resume().visible();
		driver.run();
		// Once the restored screen's lookup has run, its info dialog shows the asset's title.
		info = shadowOf(controller.get()).getDialogById(TRACK_INFO).getWindow().getDecorView();
		assertEquals("Track 1", text(info, R.id.title_text));
	}

	@Test
	public void setsAnAssetAsRingtoneNotificationAndAlarmButNotTheLiveStream() throws Exception {
		// Granted before open(), so the screen has them from its start.
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity screen = open();
		int[] groups = {RINGTONE, NOTIFICATION, ALARM};
		// groups[i] and types[i] go together: group 1 sets TYPE_RINGTONE, 2 TYPE_NOTIFICATION and
		// 3 TYPE_ALARM.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			choose(screen, 0, groups[i]);
			driver.run();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
		}
		// The live stream at row 3 is refused with a toast naming the kind of sound, checked
		// without running the driver.
		choose(screen, 3, ALARM);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheListeningToTextFromBothMenus() throws Exception {
		Activity screen = open();
		choose(screen, 2, SHARE);
		driver.run();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// From the context menu the remote row's title and URI go inside the formatted text,
		// whereas from the options menu the URI is appended after it.
		assertEquals(screen.getString(R.string.listening_to, "Remote track " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));

		row(screen, 1).performClick();
		driver.run();
		menu(screen).performIdentifierAction(R.id.share, 0);
		share = shadowOf(screen).getNextStartedActivity();
		// The options menu shares whatever the service is playing; for an asset that is its title
		// alone.
		assertEquals(screen.getString(R.string.listening_to, "Track 2"), share.getStringExtra(Intent.EXTRA_TEXT));
		row(screen, 2).performClick();
		driver.run();
		menu(screen).performIdentifierAction(R.id.share, 0);
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, "Remote track") + " " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshReExpandsThroughTheManagerWhileTheSpinnerTurns() throws Exception {
		Activity screen = open();
		// Throws away the actions from opening, so only the refresh's EXPAND is compared.
		driver.handed();
		Playlist before = playlist();
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		// The spinner is the refresh item's expanded action view. It stays open while EXPAND waits
		// and collapses once the driver has run it.
		assertTrue(refresh.isActionViewExpanded());
		driver.run();
		assertEquals(Arrays.asList("EXPAND"), driver.handed(actions));
		assertFalse(refresh.isActionViewExpanded());
		// The manager's slot holds a new playlist object after the refresh.
		assertNotSame(before, playlist());
		assertEquals("Live stream", text(row(screen, 3), R.id.title));
	}

	@Test
	public void groups12And11DownloadThroughTheCacheServiceWhichTheScreenKeepsInStep() throws Exception {
		Activity screen = open();
		// Row 2 is the remote track. DOWNLOAD caches it and marks it kept, but plays nothing.
		handle(screen, 2, DOWNLOAD);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, driver.cache.getCacheItem(REMOTE).status);
		File file = new File(driver.cache.getCachePath(REMOTE));
		assertTrue(file.length() > 0);
		assertTrue(driver.cache.getCacheItem(REMOTE).keep);
		assertNull(driver.audio.getCurrentItem());
		// back on the screen, its cache sync keeps the file while it is there, found by the track's uri
		leaveAndComeBack();
		assertTrue(driver.cache.getCacheItem(REMOTE).keep);
		assertTrue(file.delete());
		leaveAndComeBack();
		assertFalse(driver.cache.getCacheItem(REMOTE).keep);

		handle(screen, 2, DOWNLOAD_AND_PLAY);
		assertTrue(file.length() > 0);
		assertTrue(driver.audio.isPlaying());
		assertEquals(REMOTE, driver.audio.getCurrentItem().uri);
		// asked again with the file in the cache, it plays at once
		menu(screen).performIdentifierAction(R.id.stop, 0);
		driver.run();
		handle(screen, 2, DOWNLOAD_AND_PLAY);
		assertTrue(driver.audio.isPlaying());
	}
}
