/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader and checks its age, an EXPAND intent builds a new playlist from
 * the current one plus four string-array resources, and a SAVE intent writes the current playlist
 * to a file. Results reach listeners as local broadcasts whose extras carry the filename, the
 * playlist id or the status name. The static currentPlaylist links the actions: a successful load
 * or expand stores it, and expand and save read it, so expand and save need an earlier load in the
 * same process. Each step also records a PlaylistStatus in shared preferences, which readStatus
 * and the is* helpers read back, and a CANCEL intent is acted on in onStartCommand before it
 * reaches the queue.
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

/**
 * Because this is an IntentService, onHandleIntent takes queued intents one at a time on a single
 * worker thread, while onStartCommand and onDestroy run on the main thread; the volatile fields
 * are the ones both threads touch.
 */
public class Audio505229_PlaylistManager extends IntentService {
	
	/**
	 * Only the action and broadcast names start with this prefix; the extra keys use the shorter
	 * "com.bradador.ggeneration.PlaylistManager." prefix.
	 */
	public static String getActionPrefix() {
		return "com.bradador.ggeneration.Audio505229.PlaylistManager.";
	}

    /**
     * The preferences file holds only the last status under STATUS_KEY, and readStatus must use
     * the same file name and key.
     */
    private static final String SHARED_PREFS_NAME = "com.bradador.ggeneration.Audio505229.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.bradador.ggeneration.Audio505229.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.bradador.ggeneration.Audio505229.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.bradador.ggeneration.Audio505229.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.bradador.ggeneration.Audio505229.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.bradador.ggeneration.Audio505229.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.bradador.ggeneration.Audio505229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.bradador.ggeneration.Audio505229.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.bradador.ggeneration.Audio505229.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.bradador.ggeneration.Audio505229.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys are shared by incoming intents and outgoing broadcasts; for example,
	 * EXTRA_FILENAME appears in the load intent and in the loaded, saved and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.bradador.ggeneration.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.bradador.ggeneration.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum playlist age (one day) when the intent gives none
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Holds the loader of the latest load or save, since savePlaylist replaces it, so a cancel or
	 * onDestroy acts on whichever of them ran last.
	 */
	private volatile Playlist.PlaylistLoader loader; 

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Broadcasts copy this field's name, so each path sets the status before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance and is shared by every instance in the process;
	 * it is null until a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;

	public Audio505229_PlaylistManager() {
		super("Audio505229_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result path sends through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {

        // While saving, loader holds the playlist being written, so it is left alone and the file
        // write can finish; an expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) { // Don't cancel a save operation
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) { // If running or not yet started...
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) { // If running or not yet started...
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		String playlistId = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (Audio505229_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audio505229_PlaylistManager.EXTRA_FILENAME);
				// An absent extra gives one day, but createLoadIntent always passes 0, which turns
				// the age check in loadPlaylist off.
				final long maxPlaylistAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// If the filename is invalid post an error
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Attempt to load the playlist from the filesystem
				final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
				// If the loading was cancelled post an error
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) { // If the playlist was loaded successfully...
					if (playlist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so a later EXPAND or SAVE
						// intent finds it.
						setCurrentPlaylist(playlist);
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					return; // Don't report error on successful load
				}
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
				final Intent localIntent = new Intent();
				localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses the playlist from the last load or expand as its template; with
				// none, ERROR_EXPANDING is broadcast with neither filename nor id.
				Playlist playlistTemplate = getCurrentPlaylist();
				if (playlistTemplate == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				playlistId = playlistTemplate.id;
				// Each resource id is 0 when its extra is missing.
				final int filesListResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesListResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsListResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesListResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this test, because "".equals(null) is false; if saving
				// was asked for, savePlaylist then rejects the null name and broadcasts
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				final Resources resources;
				// A cancel that came before the expansion is reported here; nothing is expanded.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistTemplate.id);
					return;
				} else if ((resources = getResources()) != null) {
					// The new expander goes into the field before expanding, so a CANCEL handled
					// in onStartCommand, or onDestroy, can reach it; it keeps the template's id
					// and name.
					expander =
							new Playlist.PlaylistExpander(
									playlistTemplate.id,
									playlistTemplate.name);
					if (expander != null) {
						// Populate the array of audio file names
						final String[] audioTrackNames =
								resources.getStringArray(filesListResourceId);
						// Populate the array of track titles
						final String[] audioTrackTitles =
								resources.getStringArray(titlesListResourceId);
						// Populate the array of audio track descriptions
						final String[] audioTrackDescriptions =
								resources.getStringArray(descriptionsListResourceId);
						// Populate the array of audio track types
						final String[] audioTrackTypes =
								resources.getStringArray(trackTypesListResourceId);
						// Copy properties of the old playlist object to the new playList object
						expander.origin = playlistTemplate.origin;
						expander.shuffleMode = playlistTemplate.shuffleMode;
						expander.repeatMode = playlistTemplate.repeatMode;
						expander.folder = playlistTemplate.folder;
						// The four arrays are passed in matching order, and build on the result of
						// expand yields the new playlist; it stays null if getResources returned
						// null.
						expandedPlaylist = expander
								.expand(
										audioTrackNames,
										audioTrackTitles,
										audioTrackDescriptions,
										audioTrackTypes)
								.build();
					}
				}
				// A cancel during expansion discards the built playlist: it is not stored,
				// announced or saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the media service that the playlist has been expanded
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					if (saveAfterExpanding) {
						// Saving replaces loader and moves the status through SAVING to SAVED or
						// ERROR_SAVING, after the EXPANDED broadcast has already gone out.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The current playlist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				final Playlist currentPlaylist = getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before the worker takes it, so a CANCEL
		// can stop work already running; the CANCEL intent is still queued through super, and
		// onHandleIntent then does nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio505229_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Create an intent for loading the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Populate the intent with the path to the file to load
		final Intent intent = new Intent(
				Audio505229_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio505229_PlaylistManager.class);
		intent.putExtra(Audio505229_PlaylistManager.EXTRA_FILENAME, filename);
		// A zero max age means the playlist is accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;
		// A fresh loader per load is kept in the field so that onStartCommand and onDestroy can
		// set its cancel mode.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// A failure is ERROR_LOADING; the caller decides between CANCELLED_LOADING and
				// the not-loaded broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long elapsedTimeMillisecs =
						loadTimeMillisecs - loader.timestamp;
				// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms before the
				// load started is STALE, and so is one stamped later than the load start, since
				// its elapsed time is negative; a limit of 0 or less skips this test.
				if ((maxPlaylistAgeMillisecs > 0) &&
						(elapsedTimeMillisecs < 0 || elapsedTimeMillisecs > maxPlaylistAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh playlist is built and passed to AudioService; a stale one
					// returns null, and the caller then broadcasts PLAYLIST_NOT_LOADED with STALE.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save each fall through
		// to ERROR_SAVING and an error broadcast carrying the filename.
		if (playlist != null && (filename != null) && !"".equals(filename)) {
			// The status is set again here because the EXPAND path reaches this method while the
			// status is EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist in order to write it, replacing any loader left from a
			// load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent successIntent = new Intent();
				successIntent.setAction(ACTION_PLAYLIST_SAVED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(successIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read at send time, so every caller sets the error status first.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id extras are added only when non-null, so receivers may find
		// either one absent.
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the status to persistent storage
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus in the same process sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio505229_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio505229_PlaylistManager.currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Gives UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read the status from persistent storage
		SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the persisted status rather than the instance field, so callers need
		// only a ContextWrapper, not the running service.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
