/*
 * Runs the shared checks on Audio477257. It adds one test that drives two screens, this one and
 * Audio477254, through the same missing-asset and no-item cases.
 */
package com.bradador.ggeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The nine screens' jobs (ScreenJobsTest) on Audio477257, and the track info fallback it shares. */
public class Audio477257Test extends ScreenJobsTest {
	public Audio477257Test() {
		super(Audio477257.class);
	}

	/**
	 * TrackInfoFallback and TrackInfoErrorToast serve this screen and Audio477254: an asset that
	 * cannot be opened shows its title and description alone; a waiting dialog with no item to look
	 * up goes with a toast.
	 */
	@Test
	public void theFallbackAndTheNoItemToastServeBothOwners() throws Exception {
		// open() builds this screen through the base class, and Audio477254 is built directly. A
		// single driver.run then settles both.
		Activity[] screens = {open(), Robolectric.buildActivity(Audio477254.class).setup().get()};
		driver.run();
		// Each playlist comes from its own screen's manager, so index i pairs a screen with its
		// playlist.
		Playlist[] playlists = {Audio477257_PlaylistManager.getCurrentPlaylist(), Audio477254_PlaylistManager.getCurrentPlaylist()};
		for (int i = 0; i < 2; i++) {
			// Pointing the first item at an asset path that cannot be opened makes the tag lookup
			// fail, which brings in the fallback.
			playlists[i].getItem(0).uri = "audio/missing.wav";
			View info = trackInfo(screens[i], 0);
			assertEquals("Track 1", text(info, R.id.title_text));
			assertEquals("First bundled track", text(info, R.id.description_text));
			assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

			screens[i].showDialog(GETTING_TRACK_INFO);
			driver.run();
			// A null dialog after driver.run means the screen took the waiting dialog down without
			// a lookup result.
			assertNull(shadowOf(screens[i]).getDialogById(GETTING_TRACK_INFO));
			assertEquals(screens[i].getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// Cleared so that the second screen's toast is the one read on the next pass.
			ShadowToast.reset();
		}
	}
}
