/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, handling one queued Intent at a time on its worker thread. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll progress through the static readStatus helpers. A successful LOAD or EXPAND
 * stores its result in the static loadedPlaylist, which EXPAND and SAVE then read. Results go out
 * as local broadcasts carrying filename, playlist id or status extras. CANCEL is caught in
 * onStartCommand on the main thread so it can flag the running loader or expander without waiting
 * in the queue.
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

// Loads, expands and saves playlists on a worker thread and reports the results
// through local broadcasts.
public class Audio476714_PlaylistManager extends IntentService {

	//----------
	// Used to send the result broadcasts of this Service.
	private LocalBroadcastManager broadcastManager;
	// The last playlist that was loaded or expanded.
	private static Playlist loadedPlaylist;

	//----------
	// The loader used for the current LOAD or SAVE Intent.
	private volatile Playlist.PlaylistLoader loader;

	//----------
	// The expander used for the current EXPAND Intent.
	private volatile Playlist.PlaylistExpander expander;

	//----------
	// The current status; it is also written to the shared preferences so that it can be read with `readStatus()`.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//----------
	// Set after a `CANCEL` Intent was received.
	private volatile boolean cancelled;

	//----------
	static Intent createLoadIntent(Context context, String filename) {
		// The action string must match the literal compared in onHandleIntent, so both have to
		// change together.
		Intent intent = new Intent("com.bradador.ggeneration.Audio476714.PlaylistManager.action.LOAD", null, context, Audio476714_PlaylistManager.class);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
		// 0 means the playlist is used regardless of its age
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	//----------
	public Audio476714_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio476714_PlaylistManager");
	}

	//----------
	// Loads the playlist file; returns null if it is stale, missing, failed or cancelled
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Only a fresh, successful load replaces this null, so a null result covers stale,
		// missing, failed and cancelled files alike.
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread while
		// load() blocks here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the blocking load, so the time spent loading does not count toward
				// the playlist's age.
				long loadTimeMillisecs = System.currentTimeMillis();
				// This is a blocking call.
				loader.load(this, filename);
				// A failure is ERROR_LOADING; for a cancel the caller sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {  
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// For example, with the one-day default of 86,400,000 ms and a timestamp two hours
				// old, the age is 7,200,000 and the playlist is FRESH; a timestamp in the future
				// gives a negative age and is STALE unless maxAgeMillisecs is 0 or less.
				long ageMillisecs = loadTimeMillisecs - loader.timestamp;
				if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs) ) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return playlist;
	}

	//----------
	// Reads the status last saved by `setStatus()`
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been saved yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = context.getSharedPreferences("com.bradador.ggeneration.Audio476714.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPreferences != null && statusPreferences.contains("STATUS")) {
			String savedStatus = statusPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf needs the exact constant name that setStatus writes, so renaming a constant
			// makes earlier saved values unreadable.
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	//----------
	public static String getActionPrefix() {
		// Shared by the action and broadcast strings; the extras use the shorter
		// "com.bradador.ggeneration.PlaylistManager." prefix.
		return "com.bradador.ggeneration.Audio476714.PlaylistManager.";
	}

	//----------
	static Playlist getLoadedPlaylist() {
		// Static, so the playlist outlives each service instance and is shared with any caller in
		// the same process.
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio476714_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	//----------
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename is reported as an ERROR broadcast with no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// While status is SAVING, onDestroy leaves this loader running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// PLAYLIST_SAVED carries only the filename.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.bradador.ggeneration.Audio476714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	//----------
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so by the time any broadcast goes out, readStatus
		// elsewhere sees the same status.
		status = newStatus;
		SharedPreferences statusPreferences = getSharedPreferences("com.bradador.ggeneration.Audio476714.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			SharedPreferences.Editor editor = statusPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	//----------
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bradador.ggeneration.Audio476714.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it before calling this method, as every
		// call site does.
		broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	//----------------------------------------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the saved preference rather than the field, so they work without a
		// service instance.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	//----------
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	//----------
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//----------
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path depends on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//----------
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				// The loader is cancelled through its cancelMode field, as in onStartCommand,
				// while the expander has a cancel() method.
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		// Called last, after pending work has been flagged.
		super.onDestroy();
	}

	//----------
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null Intent is ignored and leaves the status unchanged.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bradador.ggeneration.Audio476714.PlaylistManager.action.LOAD".equals(action)) {
				// Set before validation so isLoadingOrExpanding reports true while the load
				// blocks.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
				// Without this extra a playlist older than one day
				// counts as stale; 0 or a negative value accepts any age, as createLoadIntent()
				// requests.
				long maxAgeMillisecs = intent.getLongExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Report a cancellation instead of a result if a `CANCEL` Intent was received
					// or the loader or expander was cancelled.
					if (cancelled || (loader != null && (loader.isCancelled())) || (expander != null && expander.isCancelled())) {
						// This check follows loadPlaylist, so it replaces whatever status that
						// set, FRESH included.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent  broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bradador.ggeneration.Audio476714.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed load keeps the previous
							// playlist for EXPAND and SAVE.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent  broadcastIntent = new Intent();
						broadcastIntent.setAction("com.bradador.ggeneration.Audio476714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.bradador.ggeneration.Audio476714.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so every later step of this expansion works on the same playlist
				// even if the static field changes.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0;
				
				// Captured before expanding so cancel and error broadcasts name the source
				// playlist.
				String playlistId = currentPlaylist.id;
				
				final Resources resources = getResources();
				// A missing extra yields 0.
				filesId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename passes this test, but
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					if (resources != null) {
						// Stored in the field so a CANCEL arriving during expand() can reach it.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {	// always true
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);

							// Copied so the expanded playlist keeps the source's origin, shuffle,
							// repeat and folder settings.
							expander.origin = currentPlaylist.origin;
							expander.shuffleMode = currentPlaylist.shuffleMode;
							expander.repeatMode = currentPlaylist.repeatMode;
							expander.folder = currentPlaylist.folder;
							// This is a blocking call.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expansion is reported
				// as cancelled even if it returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent  broadcastIntent = new Intent();
						broadcastIntent.setAction("com.bradador.ggeneration.Audio476714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A later SAVE Intent writes this expanded playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// Runs after the PLAYLIST_EXPANDED broadcast, so receivers get that first
						// and then PLAYLIST_SAVED or ERROR.
						savePlaylist(playlist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.bradador.ggeneration.Audio476714.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again; when no playlist is loaded it reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME"));
			} else if ("com.bradador.ggeneration.Audio476714.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	//----------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the Intent is queued, so it reaches a load or
			// expansion that is blocking the worker thread.
			if ("com.bradador.ggeneration.Audio476714.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel right away instead of waiting for the queued Intents.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}

				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which runs onDestroy and cancels any loader or expander still
				// running.
				stopSelf();
			}
		}
		// Every Intent, CANCEL included, is still queued by the superclass; onHandleIntent ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
