package com.bradador.ggeneration;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.bradador.ggeneration.Playlist.PlaylistExpander;
import com.bradador.ggeneration.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio477242_PlaylistManager extends IntentService
{
	/**
	 * An {@link PlaylistLoader} instance that is used to load a
	 * {@link Playlist} from file.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * An {@link PlaylistExpander} instance that is used to expand a
	 * {@link Playlist}.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * The {@link LocalBroadcastManager} instance used to broadcast messages between the
	 * {@link Audio477242_PlaylistManager} and other components in the same application.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * The {@link PlaylistStatus} of the {@link Audio477242_PlaylistManager}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A boolean tracking the cancellation status of the {@link Audio477242_PlaylistManager}.
	 */
	private volatile boolean cancelled;

	/**
	 * The {@link Playlist} that has currently been loaded. Other classes
	 * in the same package access it through {@link #getCurrentPlaylist()}
	 * and {@link #setCurrentPlaylist(Playlist)}.
	 */
	private static Playlist currentPlaylist;

	/**
	 * <p>Constructs an {@link Audio477242_PlaylistManager} instance.</p>
	 * <p><b>Preconditions:</b> None.</p>
	 * <p><b>Postconditions:</b> Construction of the
	 * {@link Audio477242_PlaylistManager} instance is complete.
	 */
	public Audio477242_PlaylistManager()
	{
		// The name is given to the worker thread that IntentService starts to run onHandleIntent.
		super("Audio477242_PlaylistManager");
	}

	/**
	 * <p>Creates and returns an {@link Intent} that can be sent
	 * to start the loading of a {@link Playlist}. The returned
	 * {@link Intent} sets no maximum age.</p>
	 * <p><b>Preconditions:</b> The parameter <i>c</i> is not
	 * <code><b>null</b></code>.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param c The {@link Context} in which the returned
	 * {@link Intent} will be used.
	 * @param filename The filename, including path, from which the
	 * {@link Playlist} is to be loaded.
	 * @return An {@link Intent} that can be sent to start the
	 * loading of a {@link Playlist}.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		// The action string must match the LOAD check in onHandleIntent exactly, or the request is
		// silently ignored.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, c, Audio477242_PlaylistManager.class);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
		// 0 means no maximum age; without this extra, onHandleIntent falls back to a one-day
		// limit.
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * <p>Loads a {@link Playlist} from file.</p>
	 * <p><b>Preconditions:</b> The parameter <i>filename</i>
	 * is not <code><b>null</b></code>.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param filename The filename, including path, from which the
	 * {@link Playlist} is to be loaded.
	 * @param maxAgeMillis The maximum age in milliseconds of a
	 * {@link Playlist} file for it to be considered "fresh" and
	 * able to be loaded. If the value is 0 or less, there is no maximum age.
	 * @return The {@link Playlist} that as been loaded from file, or
	 * <code><b>null</b></code> if loading failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// The loader is kept in a field so that onStartCommand and onDestroy can cancel it while
		// it is loading.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that failed without an exception gives ERROR_LOADING; a cancelled one
				// sets no status here. Both return null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Age is measured from when loading started. With a one-day limit of
					// 86,400,000 ms, a file stamped two hours earlier has an age of 7,200,000 and
					// is fresh. A timestamp later than the start gives a negative age, which is
					// stale whenever a limit is set.
					long age = start - loader.timestamp;
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The status is set to FRESH and AudioService is told before the playlist
						// is returned, so both happen even if the caller later reports
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * <p>Returns the {@link PlaylistStatus} of the
	 * {@link Audio477242_PlaylistManager} associated with the
	 * {@link ContextWrapper} context <i>c</i>.</p>
	 * <p><b>Preconditions:</b> The parameter <i>c</i> is not
	 * <code><b>null</b></code>.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param c The {@link ContextWrapper} context from which the
	 * {@link PlaylistStatus} of the {@link Audio477242_PlaylistManager}
	 * associated with the {@link ContextWrapper} context <i>c</i>
	 * is to be returned.
	 * @return The {@link PlaylistStatus} of the
	 * {@link Audio477242_PlaylistManager} which is associated with the
	 * {@link ContextWrapper} context <i>c</i>. If the status cannot be
	 * determined it may return a {@link PlaylistStatus} with the value
	 * {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match setStatus, because this is how
		// other components read the worker's status.
		SharedPreferences sharedPreferences = c.getSharedPreferences("com.bradador.ggeneration.Audio477242.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
		{
			// valueOf throws if the stored string is not a constant name, so renaming a
			// PlaylistStatus constant makes older stored values unreadable.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * <p>Returns the action prefix to be used by the
	 * {@link Audio477242_PlaylistManager} when sending
	 * {@link Intent Intents}.</p>
	 * <p><b>Preconditions:</b> None.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @return The action prefix to be used by the
	 * {@link Audio477242_PlaylistManager} when sending {@link Intent Intents}.
	 */
	public static String getActionPrefix()
	{
		// Both incoming actions and outgoing broadcasts use this prefix, but the extra keys use a
		// different one. Receivers must use the exact strings.
		return "com.bradador.ggeneration.Audio477242.PlaylistManager.";
	}

	/**
	 * <p>Sets the {@link Playlist} that has currently been loaded.</p>
	 * <p><b>Preconditions:</b> None.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param playlist A {@link Playlist} instance.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// The field is static, so the playlist outlives the service instance, which is destroyed
		// once its intent queue is empty.
		currentPlaylist = playlist;
	}

	/**
	 * <p>Saves a {@link Playlist} to file. If <i>playlist</i> is
	 * <code><b>null</b></code> or <i>filename</i> is
	 * <code><b>null</b></code> or empty, an error is broadcast.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param playlist The {@link Playlist} to be saved to file.
	 * @param filename The filename, including path, to which the
	 * {@link Playlist} is to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename still reaches broadcastError, which then leaves the FILENAME
		// extra out when it is null.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while the status is SAVING means onDestroy will not cancel this
			// save.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that call getStatus see
					// the finished state.
					setStatus(PlaylistStatus.SAVED);
					Intent saveIntent = new Intent();
					saveIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(saveIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * <p>Sets the {@link PlaylistStatus} of the
	 * {@link Audio477242_PlaylistManager} associated with the
	 * current {@link ContextWrapper} to <i>newStatus</i>.</p>
	 * <p><b>Preconditions:</b> The parameter <i>newStatus</i>
	 * is not <code><b>null</b></code>.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param newStatus The new {@link PlaylistStatus} to be set.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The in-memory field is what broadcastError sends, so callers must set the status before
		// broadcasting.
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.bradador.ggeneration.Audio477242.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes the value before it returns, so getStatus called from another
				// component right afterwards sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * <p>Broadcasts the {@link PlaylistStatus} of the
	 * {@link Audio477242_PlaylistManager} as an error.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param filename The filename of the {@link Playlist} that
	 * was being loaded or saved when the {@link Audio477242_PlaylistManager}
	 * encountered an error. This parameter may be
	 * <code><b>null</b></code>.
	 * @param playlistId The ID of the {@link Playlist} that was
	 * being expanded when the {@link Audio477242_PlaylistManager}
	 * encountered an error. This parameter may be
	 * <code><b>null</b></code>.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status last set by setStatus; every caller sets the error status first.
		errorIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			errorIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * <p>Returns the {@link Playlist} that has been loaded.</p>
	 * <p><b>Preconditions:</b> None.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @return The {@link Playlist} that has been loaded, or
	 * <code><b>null</b></code> if no {@link Playlist} has been
	 * loaded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * <p>Returns a boolean indicating whether or not a
	 * {@link Playlist} is currently being expanded.</p>
	 * <p><b>Preconditions:</b> None.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param c The {@link ContextWrapper} context for which the
	 * status of the {@link Audio477242_PlaylistManager} is to be determined.
	 * @return <code><b>true</b></code> if a {@link Playlist}
	 * is currently being expanded. <code><b>false</b></code>
	 * otherwise.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return PlaylistStatus.EXPANDING == getStatus(c);
	}

	/**
	 * <p>Returns a boolean indicating whether or not a
	 * {@link Playlist} is currently being loaded or expanded.</p>
	 * <p><b>Preconditions:</b> None.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param c The {@link ContextWrapper} context for which the
	 * status of the {@link Audio477242_PlaylistManager} is to be determined.
	 * @return <code><b>true</b></code> if a {@link Playlist}
	 * is currently being loaded or expanded. <code><b>false</b></code>
	 * otherwise.
	 */
	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as both loading and saving, because an expand can be followed by a
		// save.
		return (PlaylistStatus.LOADING == status) ||
			(PlaylistStatus.EXPANDING == status);
	}

	/**
	 * <p>Returns a boolean indicating whether or not a
	 * {@link Playlist} is currently being saved or expanded.</p>
	 * <p><b>Preconditions:</b> None.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param c The {@link ContextWrapper} context for which the
	 * status of the {@link Audio477242_PlaylistManager} is to be determined.
	 * @return <code><b>true</b></code> if a {@link Playlist}
	 * is currently being saved or expanded. <code><b>false</b></code>
	 * otherwise.
	 */
	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (PlaylistStatus.SAVING == status) ||
			(PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate()
	{
		// The broadcaster is created here, and every broadcast depends on it. onHandleIntent only
		// runs after onCreate.
		super.onCreate();
		// initialize the broadcaster via calling getInstance()
		// method of the LocalBroadcastManager class
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A save that is in progress is left to finish; only loads, and saves not flagged by the
	    // SAVING status, are cancelled.
	    if ((status != PlaylistStatus.SAVING) && (loader != null)) {
    	    if (loader.isRunning() || loader.isPending())
    	    {
                loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
    	    }
	    }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
	}

	/**
	 * <p>Expands <i>originalPlaylist</i> with the tracks from the given
	 * string array resources. If the service has been cancelled, a
	 * cancellation error is broadcast instead.</p>
	 * @param originalPlaylist The {@link Playlist} to be expanded.
	 * @param filesResId The resource ID of the track files.
	 * @param titlesResId The resource ID of the track titles.
	 * @param descriptionsResId The resource ID of the track descriptions.
	 * @param trackTypesResId The resource ID of the track types.
	 * @return The expanded {@link Playlist}, or <code><b>null</b></code>
	 * if it could not be expanded.
	 */
	private Playlist expandPlaylist(Playlist originalPlaylist, int filesResId, int titlesResId,
		int descriptionsResId, int trackTypesResId)
	{
		Playlist newPlaylist = null;
		// The cancel flag is checked before any work is done. The only caller passes a non-null
		// playlist, which this branch dereferences.
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, originalPlaylist.id);
		}
		else if (originalPlaylist != null)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				// The expander is kept in a field so that onStartCommand and onDestroy can cancel
				// it during expand.
				expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
				if (expander != null)
				{
					// The IDs default to 0 in onHandleIntent, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Using a local copy of the volatile field makes every setting and the expand
					// call use the same instance.
					PlaylistExpander currentExpander = expander;
					currentExpander.origin = originalPlaylist.origin;
					currentExpander.shuffleMode = originalPlaylist.shuffleMode;
					currentExpander.repeatMode = originalPlaylist.repeatMode;
					currentExpander.folder = originalPlaylist.folder;
					newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return newPlaylist;
	}

	/**
	 * <p>This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.</p>
	 * <p><b>Preconditions:</b> None.</p>
	 * <p><b>Postconditions:</b> No change.</p>
	 * @param workIntent The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		String action;
		action = workIntent == null ? null : workIntent.getAction();
		// A null intent carries no action, and nothing is done for it.
		if (workIntent != null)
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			// LOADING is stored before the filename is checked, so isLoading reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
			// createLoadIntent always sends 0, so this
			// default only applies to intents built elsewhere.
			long maxAgeMillis = workIntent.getLongExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading, because a CANCEL intent is handled on
				// another thread while the load runs.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
				{
					if (playlist == null)
					{
						// The STATUS extra tells receivers why no playlist was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent loadIntent = new Intent();
						loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
						loadIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(loadIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent loadIntent = new Intent();
							loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							loadIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
							loadIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loadIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist originalPlaylist;
			String playlistId;
			originalPlaylist = getCurrentPlaylist();
			// Expanding works on the playlist held in the static field, so a LOAD must have
			// succeeded first.
			if (originalPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				playlistId = null;
				broadcastError(null, playlistId);
			}
			else
			{
				playlistId = originalPlaylist.id;
				int filesResId = workIntent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = workIntent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = workIntent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = workIntent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = workIntent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty check. With the flag set, savePlaylist then
				// reports ERROR_SAVING.
				boolean savePlaylistAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist newPlaylist = expandPlaylist(originalPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				// A cancel that came before the expansion is reported by expandPlaylist.
				if (status == PlaylistStatus.CANCELLED_EXPANDING)
				{
					return;
				}
				// Cancellation is checked before the null result, so a cancelled expand is
				// reported as CANCELLED_EXPANDING rather than as an error.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{
						Intent expandIntent = new Intent();
						expandIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast and
						// before any save.
						currentPlaylist = newPlaylist;
						expandIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(expandIntent);
					}
					if (savePlaylistAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			// Setting SAVING before the call means onDestroy leaves the loader running even while
			// savePlaylist is still checking its arguments.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), workIntent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME"));
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL has to be handled here on the main thread, because onHandleIntent runs queued
			// intents one at a time and would reach it only after the running work.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Nothing in this class resets the flag, so it holds for the rest of this service
				// instance.
				cancelled = true;
				if (loader != null)
				{
					loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels whatever loader or
				// expander is still active.
				stopSelf();
			}
		}
		// The super call still queues the intent, including CANCEL, which reaches onHandleIntent
		// and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
