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

/**
 * PlaylistManager runs as a worker thread and handles:
 * <ul>
 * <li> loading playlists </li>
 * <li> expanding playlists </li>
 * <li> saving playlists </li>
 * </ul>
 */

public class Audio477257_PlaylistManager extends IntentService {
	/**
	 * The playlist currently loaded. Can be loaded or expanded. There can be
	 * only one at a time.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status set; broadcastError and onDestroy read it, while other
	 * components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; cancellation reaches running work through these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so after a CANCEL any later LOAD or EXPAND handled by this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the prefix shared by the actions and broadcasts of this service.
	 * 
	 * @return action prefix
	 */
	public static String getActionPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys use a different
		// prefix.
		return "com.bradador.ggeneration.Audio477257.PlaylistManager.";
	}

	/**
	 * Extras in intents passed to the PlaylistManager.
	 */
	public static final String EXTRA_FILENAME = "com.bradador.ggeneration.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ids of string arrays; an EXPAND intent must carry all four, as 0 is not a valid
	 * array id.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Milliseconds. 0 or less turns the age check off; if absent, LOAD uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extras in the broadcast sent by the PlaylistManager.
	 */
	public static final String EXTRA_STATUS = "com.bradador.ggeneration.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * PlayListManager actions.
	 */
	public static final String ACTION_LOAD = "com.bradador.ggeneration.Audio477257.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.bradador.ggeneration.Audio477257.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.bradador.ggeneration.Audio477257.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand, on the main thread, so it is not stuck behind the queued work it
	 * cancels.
	 */
	public static final String ACTION_CANCEL = "com.bradador.ggeneration.Audio477257.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts sent by the PlaylistManager.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries EXTRA_STATUS; filename and playlist id only when the caller had them.
	 */
	public static final String BROADCAST_ERROR = "com.bradador.ggeneration.Audio477257.PlaylistManager.broadcast.ERROR";

	/**
	 * Static convenience function for building a LOAD intent.
	 * 
	 * @param context
	 *            caller's context
	 * @param playlistFilename
	 *            Name of the playlist file.
	 * @return new LOAD Intent
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio477257_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 disables the age check on the loaded file.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public Audio477257_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio477257_PlaylistManager");
	}

	/**
	 * Loads an already-expanded playlist using the PlaylistLoader class. If
	 * there is no expanded playlist, or the expanded playlist is too old, null
	 * will be returned.
	 * 
	 * @param playlistFilename
	 *            playlist filename
	 * @param maxTimestampAgeMillis
	 *            the playlist will not be loaded if the timestamp is older than
	 *            the passed number of millis.
	 * 
	 * @return loaded Playlist, or null if there was an error
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxTimestampAgeMillis) {
		Playlist loadedPlaylist = null;
		// Stored in the field before load() so a cancel arriving mid-load can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long loadTimestamp = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				// A failure is ERROR_LOADING; a cancel leaves the status to the caller.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}

				// Example: a max age of 86400000 and a file stamped 90000000 ms before
				// loadTimestamp gives timeDiff 90000000, so STALE and null.
				long timeDiff = loadTimestamp - loader.timestamp;
				// timeDiff should be positive. If negative, the loaded
				// timestamp is later than loadTimestamp.
				// A maxTimestampAgeMillis of 0 or less skips the age check.
				if (0 < maxTimestampAgeMillis && (timeDiff < 0 || timeDiff > maxTimestampAgeMillis)) {
					// Loaded playlist file is too old, or a dodgy timestamp.
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Reached only for a fresh playlist; a stale one returns null without this
					// call.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException fnfe) {
				loadedPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				loadedPlaylist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the status persisted by the PlaylistManager.
	 * 
	 * @return current status of the PlaylistManager object, read from the app's
	 *         SharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		// UNKNOWN when no status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus writes.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.bradador.ggeneration.Audio477257.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after a rename.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio477257_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the specified playlist using the PlaylistLoader class. A null or
	 * empty filename is reported as a save error.
	 * 
	 * @param playlistToSave
	 *            playlist to save
	 * @param playlistFilename
	 *            file to use
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFilename) {

		// A null filename goes into the error broadcast as an absent EXTRA_FILENAME.
		if (null == playlistToSave || null == playlistFilename || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		// Set before the loader is replaced, so onDestroy sees SAVING and leaves this save
		// running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlistToSave);

		if (null == loader) {
			return;
		}
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast that this new playlist is available.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcaster.sendBroadcast(broadcastIntent);
			return;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Reached only after an IOException from save().
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Sets the status of the PlaylistManager, called from several places. Keeps
	 * the current status as a data attribute as well as storing it in the app's
	 * SharedPreferences.
	 * 
	 * @param newStatus
	 *            new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Both copies change together; broadcastError reads this field, so the status must be set
		// before broadcasting.
		status = newStatus;

		// Persist the status so that the static status queries can read it.
		SharedPreferences sharedPrefs = getSharedPreferences("com.bradador.ggeneration.Audio477257.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != sharedPrefs) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (null != sharedPrefsEditor) {
				sharedPrefsEditor.putString("STATUS", newStatus.name());
				// commit() writes synchronously on the worker thread, so a status query right
				// after this returns sees the new value.
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Convenience function - sends an error broadcast.
	 * 
	 * @param playlistFilename
	 *            filename of playlist - can be null
	 * @param playlistId
	 *            playlist GUID - can be null
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before the call; every caller sets it first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != playlistFilename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the PlaylistManager status is expanding, without loading
	 * currentPlaylist.
	 * 
	 * @return true if PlaylistManager status is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, which is the last one committed, even by an earlier service
		// instance.
		return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// True if the persisted status is LOADING or EXPANDING.
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// True if the persisted status is SAVING or EXPANDING.
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs a Context, so it cannot be set in the constructor; every broadcast path depends on
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless saving, stop a running loader.
		if (PlaylistStatus.SAVING != status && null != loader && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (null != intent) {
			final String action = intent.getAction();

			// Load the playlist from a file saved in the app's filesystem.
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename is checked, so a missing filename still moves
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxTimestampAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (null != playlistFilename && !"".equals(playlistFilename)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxTimestampAgeMillis);

					// We check for canceled on both the Service and the
					// loader/expander objects.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}

					if (null != loadedPlaylist) {
						if (null != loadedPlaylist) {
							// Broadcast that this new playlist is available.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only after a successful, uncancelled
							// load.
							Audio477257_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast that there is no playlist available.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STALE, NOT_FOUND or ERROR_LOADING here.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistId = null;
				// Local copy so the whole expansion works on one playlist even if the static field
				// changes.
				Playlist currentPlaylist = Audio477257_PlaylistManager.currentPlaylist;

				if (null != currentPlaylist) {
					playlistId = currentPlaylist.id;

					// Convert from resources to arrays and call PlaylistExpander.
					final int arrayIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int arrayIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int arrayIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int arrayIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean doSavePlaylist = !"".equals(playlistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If cancelled, report it; nothing is expanded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// Stored in the field before expand() so a cancel can reach it while
							// it runs.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (null != expander) {
								final String[] fileNamesArray = resources.getStringArray(arrayIdFiles);
								final String[] titlesArray = resources.getStringArray(arrayIdTitles);
								final String[] descriptionsArray = resources.getStringArray(arrayIdDescriptions);
								final String[] trackTypesArray = resources.getStringArray(arrayIdTrackTypes);

								// Pass the new playlist some data from the
								// loaded (unexpanded) playlist, so that it can
								// be saved.
								expander.origin = currentPlaylist.origin;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.folder = currentPlaylist.folder;
								expandedPlaylist = expander.expand(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// A cancelled expansion is reported instead of its result.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							// Broadcast that this new playlist is available.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio477257_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (doSavePlaylist) {
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
							// SAVED; the status ends as SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached only when no playlist has been loaded or set.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(Audio477257_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, which is what lets a cancel
		// interrupt work.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				// Have the PlaylistLoader stop what it's doing.
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent takes no action on it.
		return super.onStartCommand(intent, flags, startId);
	}
}
