/*
 * Loads, expands and saves playlists on an IntentService worker thread. It reports progress both
 * as a status persisted in private SharedPreferences and as local broadcasts. onHandleIntent
 * dispatches on the action: LOAD reads a file through PlaylistLoader and may set the static
 * currentPlaylist; EXPAND builds a new playlist from the current one plus four string-array
 * resources and can then save it; SAVE writes currentPlaylist to a file. CANCEL is acted on in
 * onStartCommand, on the main thread, where it sets a flag and cancels the live loader or
 * expander. Static helpers read the persisted status so other components can query progress
 * without binding.
 */
package com.bradador.ggeneration;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio477263_PlaylistManager extends IntentService {

	/**
	 * Mirrors the value last written by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while onHandleIntent is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	public Audio477263_PlaylistManager() {
		super("Audio477263_PlaylistManager");
	}

	/**
	 * Max age 0 disables the staleness check in loadPlaylist, whereas an intent without this extra
	 * gets one day as the default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.bradador.ggeneration.Audio477263.PlaylistManager.action.LOAD", null,
				context, Audio477263_PlaylistManager.class);
		intent.putExtra(
				"com.bradador.ggeneration.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. The status it
	 * sets tells these cases apart, except for cancelled, which leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// The new loader goes into the shared field before loading starts, so a CANCEL or
		// onDestroy arriving mid-load reaches this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		try {
			if (playlistLoader != null) {
				// The time is taken before loading. For example, a file stamped two hours earlier
				// under a one-day limit has an age of 7,200,000 ms and counts as fresh.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long ageMilliSecs = now - playlistLoader.timestamp;
				// Zero or a negative limit accepts any age. Otherwise a negative age, meaning a
				// timestamp later than now, counts as stale.
				if (maxAgeMillis <= 0 || (ageMilliSecs >= 0
						&& ageMilliSecs <= maxAgeMillis)) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// The catch for FileNotFoundException comes first because it is a subclass of
			// IOException; in the other order a missing file would be reported as ERROR_LOADING
			// instead of NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file that setStatus writes, and returns UNKNOWN when no status
	 * has been stored yet. A stored string that matches no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pr = c.getSharedPreferences(
				"com.bradador.ggeneration.Audio477263.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pr != null && pr.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pr.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every action string and broadcast action in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.bradador.ggeneration.Audio477263.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
	 * without touching the loader field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader here, with status already SAVING, is what lets onDestroy tell a
		// save apart from a load and leave the save uncancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(
					"com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"com.bradador.ggeneration.PlaylistManager.extra.FILENAME",
					filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * The field is updated before the preferences. commit writes synchronously, so a readStatus
	 * call that follows returns the new value; this blocks the calling worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences p = getSharedPreferences(
				"com.bradador.ggeneration.Audio477263.PlaylistManager",
				Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so every caller sets the failure status
	 * first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.bradador.ggeneration.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.bradador.ggeneration.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers see only the persisted value, so a status left behind by an earlier run is
	 * read back as is.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader in SAVING status is left alone so the save can finish. Any other running or
		// pending loader is switched to cancel mode.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if (playlistExpander != null && (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService calls this on one worker thread, one intent at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.bradador.ggeneration.Audio477263.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// turns true as soon as work starts.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"com.bradador.ggeneration.PlaylistManager.extra.FILENAME");

				final long maxAgeMillis = intent.getLongExtra(
						"com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is judged after the load by the flag or by a cancelled loader or
				// expander. The expander field can still hold one from an earlier EXPAND on this
				// instance.
				if (!cancelRequested && (playlistLoader == null
						|| !playlistLoader.isCancelled())
						&& (playlistExpander == null
						|| !playlistExpander.isCancelled())) {

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load,
							// and before the broadcast is sent.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.bradador.ggeneration.PlaylistManager.extra.FILENAME",
									filename);
							broadcastIntent.putExtra(
									"com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
						// is passed on so receivers can tell the reasons apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.bradador.ggeneration.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.bradador.ggeneration.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.bradador.ggeneration.Audio477263.PlaylistManager.action.EXPAND"
					.equals(action)) {

				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// the source halfway through an expansion.
				final Playlist current = currentPlaylist;

				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = current.id;

				// The four resource ids default to 0 and are passed straight to getStringArray, so
				// the sender must supply all of them.
				final int resFilesId = intent.getIntExtra(
						"com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int resTitlesId = intent.getIntExtra(
						"com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int resDescriptionsId = intent.getIntExtra(
						"com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int resTrackTypesId = intent.getIntExtra(
						"com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String saveFilename = intent.getStringExtra(
						"com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
				// Only an empty string is rejected here; a null filename still allows a save
				// attempt, which savePlaylist then reports as ERROR_SAVING.
				final boolean doSave = !"".equals(saveFilename)
						&& intent.getBooleanExtra(
						"com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					Resources resources = getResources();

					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								current.id,
								current.name);

						if (playlistExpander != null) {
							final String[] filenames = resources.getStringArray(
									resFilesId);
							final String[] titles = resources.getStringArray(
									resTitlesId);
							final String[] descriptions = resources.getStringArray(
									resDescriptionsId);
							final String[] trackTypes = resources.getStringArray(
									resTrackTypesId);
							// The expander takes its id and name from its constructor; origin,
							// shuffle, repeat and folder are copied from the current playlist
							// before expand is called.
							Playlist.PlaylistExpander pe = playlistExpander;
							pe.origin = current.origin;
							pe.shuffleMode = current.shuffleMode;
							pe.repeatMode = current.repeatMode;
							pe.folder = current.folder;
							playlist = playlistExpander.expand(filenames, titles,
									descriptions,
									trackTypes).build();
						}
					}
				}

				// Checked after expand returns; the error uses the id captured from the source
				// playlist, since no expanded playlist is published.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Order on success: persist EXPANDED, notify AudioService, replace currentPlaylist
				// and broadcast, then optionally save, which moves the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.bradador.ggeneration.Audio477263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (doSave) {
						savePlaylist(playlist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.bradador.ggeneration.Audio477263.PlaylistManager.action.SAVE".equals(action)) {

				// A null currentPlaylist or filename makes savePlaylist end in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(
						"com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			} else if ("com.bradador.ggeneration.Audio477263.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread, so it can act while onHandleIntent is busy. The intent is
		// still passed to super, which queues it; onHandleIntent then does nothing with it.
		if (intent != null && "com.bradador.ggeneration.Audio477263.PlaylistManager.action.CANCEL".equals(
				intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels again any loader or expander still
			// running or pending.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
