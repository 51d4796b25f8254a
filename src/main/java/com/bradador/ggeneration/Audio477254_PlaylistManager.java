/*
 * Loads, expands and saves one static current playlist on the IntentService worker thread,
 * reporting results by local broadcast and recording progress as a "STATUS" entry in private
 * SharedPreferences. onHandleIntent branches on the action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a new playlist from four string-array
 * resources, and SAVE writes the current playlist. CANCEL is handled in onStartCommand on the main
 * thread, which raises the cancelled flag and signals whichever loader or expander the fields
 * hold; the worker checks these after each step. Static helpers let other components read the
 * stored status and build a load intent.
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

public class Audio477254_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread; volatile
	 * so each thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader of the latest load or save, so that CANCEL and onDestroy can set its cancel
	 * mode while it runs.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// set up broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	public Audio477254_PlaylistManager()
	{
		super("Audio477254_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
    
		// check if this service has been asked to load playlist file
		if ("com.bradador.ggeneration.Audio477254.PlaylistManager.action.LOAD".equals(action))
		{
			// Stored first so that isLoadingOrExpanding reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
		    
			final String filename = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
			// The default is one day. createLoadIntent passes 0, which
			// turns the age check off.
			final long maxAgeMillis = intent.getLongExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			
			// load playlist from file
			Playlist playlist = null;
			// A null or empty filename skips loading and sends an error whose status is
			// ERROR_LOADING.
			if (filename != null && !"".equals(filename))
			{
				playlist = loadPlaylist(filename, maxAgeMillis);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// check for cancellation
			if (cancelled ||
				(playlistStore != null && playlistStore.isCancelled()) ||
				(expander != null && expander.isCancelled())
			) {
				// A cancel outranks the load result, so even a loaded playlist does not become
				// current.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				// loaded new playlist, so broadcast this fact
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bradador.ggeneration.Audio477254.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the current playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// did not load, so copy values that are present into the broadcast intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.bradador.ggeneration.Audio477254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// status holds the reason loadPlaylist left behind, for example STALE or
				// NOT_FOUND.
				broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			return;
		}
    
		// check if service has been asked to expand a playlist
		if ("com.bradador.ggeneration.Audio477254.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// get the current playlist
			final Playlist playlist = currentPlaylist;
			
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String idOfSourcePlaylist = playlist.id;
			
			// get resource IDs for expanded playlist lists
			int filesResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID",
				0);
			// Each of the four ids must name a string-array resource; the 0 default names none,
			// and getStringArray below then throws Resources.NotFoundException.
			int titlesResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID",
				0);
			int descriptionsResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				0);
			int trackTypesResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				0);
			
			// get filename, if provided, to save the expanded playlist to
			final String filename = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
			// A missing extra (null) also counts as provided here; savePlaylist then rejects it
			// with ERROR_SAVING.
			final boolean isFilenameProvided = !"".equals(filename);
			
			final boolean isSavingAfterExpanding =
				intent.getBooleanExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// expand playlist
			Playlist expanded = null;
			// A CANCEL seen before work begins stops the expansion before any resources are read.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// Kept in a field so that a CANCEL arriving mid-expansion can reach it through
					// expander.cancel().
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The source playlist's modes and folder are carried over to the expanded
						// playlist.
						expander.origin = playlist.origin;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expander.folder = playlist.folder;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// check for cancellation
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Errors report the source playlist id, because no expanded playlist exists.
				broadcastError(null, idOfSourcePlaylist);
				return;
			}
			
			if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				
				// broadcast the expanded playlist information
				if (expanded != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bradador.ggeneration.Audio477254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current, so a later SAVE writes it and not the
					// source.
					currentPlaylist = expanded;
					broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				// if asked to save the expanded playlist, save it now
				if (isFilenameProvided && isSavingAfterExpanding)
				{
					// savePlaylist sets SAVED or ERROR_SAVING over EXPANDED and sends its own
					// broadcast.
					savePlaylist(expanded, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, idOfSourcePlaylist);
			}
			return;
		}
		
		// check if this service has been asked to save the playlist to a file
		if ("com.bradador.ggeneration.Audio477254.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
			// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
			savePlaylist(playlist, filename);
			return;
		}
		
		// onStartCommand passes CANCEL on to super, which queues it, so it still arrives here
		// after the jobs ahead of it.
		if ("com.bradador.ggeneration.Audio477254.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancellation is handled in onStartCommand
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		
		// Handled here on the main thread rather than in the queue, so the cancel reaches a job
		// that is already running instead of waiting behind it.
		if ("com.bradador.ggeneration.Audio477254.PlaylistManager.action.CANCEL".equals(action))
		{
			// set cancel mode
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stop the service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// cancel anything if necessary
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (
				playlistStore.isRunning() || playlistStore.isPending()
			)) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (
			expander.isRunning() || expander.isPending()
		)) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// A fresh loader per load, published in the field before load() so that a cancel can reach
		// it.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null)
		{
			try
			{
				// try to load playlist
				long loadDate = System.currentTimeMillis();
				playlistStore.load(this,  filename);
				// A cancel without failure returns null and leaves status at LOADING; the caller's
				// cancellation check then reports CANCELLED_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist; // cancelled or errored out
				}
				
				// check if the playlist has expired
				long millisSinceLoaded = loadDate - playlistStore.timestamp;
				// With the default one day (86,400,000 ms), a file stamped 30 hours before
				// loadDate gives 108,000,000 ms, which is STALE; a negative age, from a timestamp
				// later than loadDate, is STALE too; maxAgeMillis 0 skips the check.
				if (maxAgeMillis > 0 && (
					millisSinceLoaded < 0 || millisSinceLoaded > maxAgeMillis
				)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// build a playlist object from the loader stored in playlistStore
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller sets currentPlaylist and broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass, giving
				// a separate NOT_FOUND status.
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
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty arguments are reported as ERROR_SAVING without touching playlistStore.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before the loader is created, so onDestroy leaves this save alone.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast success
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.bradador.ggeneration.Audio477254.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field feeds broadcastError, and the stored copy feeds the static getters, which
		// other components can call without a service instance.
		status = newStatus;

		// save status to application preferences
		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.bradador.ggeneration.Audio477254.PlaylistManager",
			MODE_PRIVATE
		);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus sees the new value once this returns.
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bradador.ggeneration.Audio477254.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so each caller sets the error status before calling
		// this.
		broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Action strings use this prefix. Extra keys use com.bradador.ggeneration.PlaylistManager.extra.
	 * instead.
	 */
	public static String getActionPrefix()
	{
		return "com.bradador.ggeneration.Audio477254.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		// Shares the same static field that the worker updates after a successful LOAD or EXPAND.
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, not the field, so it works from any ContextWrapper.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return 
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
			"com.bradador.ggeneration.Audio477254.PlaylistManager",
			MODE_PRIVATE
		);
		// A missing key yields UNKNOWN; only setStatus writes the key, always with an enum name,
		// so valueOf can parse it.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
				sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// create an intent for the PlaylistManager service
		Intent intent = new Intent(
			"com.bradador.ggeneration.Audio477254.PlaylistManager.action.LOAD",
			null,
			context,
			Audio477254_PlaylistManager.class
		);
		// An explicit component intent, so only this service receives the LOAD action.
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
