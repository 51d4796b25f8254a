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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio505228_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, so getActionPrefix() can match all of them. Extras
     * use EXTRA_PREFIX, a different string, so always use the full constants.
     */
    final public static String ACTION_PREFIX = "com.bradador.ggeneration.Audio505228.PlaylistManager.";
    /** Name of the preference file holding the last status. */
    final private static String PREFERENCES_NAME = "com.bradador.ggeneration.Audio505228.PlaylistManager";
    /** Prefix shared by all intent extras. */
    final private static String EXTRA_PREFIX = "com.bradador.ggeneration.PlaylistManager.";
    /** Intent action for loading a new {@link Playlist}. */
    final public static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** Intent action for expanding the current {@link Playlist}. */
    final public static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** Intent action for saving the current {@link Playlist}. */
    final public static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** Intent action for cancel loading or expanding a {@link Playlist}. */
    final public static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** Intent broadcast when a playlist has been successfully loaded. */
    final public static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Intent broadcast when a playlist has been successfully expanded. */
    final public static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Intent broadcast when a playlist cannot be loaded. */
    final public static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Intent broadcast when a playlist has been successfully saved. */
    final public static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Intent broadcast when a playlist error occurs. */
    final public static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /** Extra for specifying the filename of a file containing a playlist.
     *  Returned when a playlist has been loaded or saved. */
    final public static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /** Extra for specifying how many milliseconds after which the {@link Playlist}
     *  loaded on a previous use is considered too old and is considered as not present. */
    final public static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /** Extra for specifying the string array resource id holding the files of the expanding {@link Playlist}. */
    final public static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** Extra for specifying the string array resource id holding the titles of the expanding {@link Playlist}. */
    final public static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** Extra for specifying the string array resource id holding the descriptions of the expanding {@link Playlist}. */
    final public static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Extra for specifying the string array resource id holding the types of the expanding {@link Playlist}. */
    final public static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /** Extra for specifying whether the expanding {@link Playlist} will be saved to disk after being expanded. */
    final public static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /** Extra providing the playlist id. */
    final public static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /** Extra providing the {@link PlaylistStatus} name. */
    final public static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Keys for the preference file. STATUS holds a PlaylistStatus name that setStatus writes and
     * readStatus parses.
     */
    private class PreferenceKeys {
        final private static String STATUS = "STATUS";
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Cancellation must be visible across both threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate. Every broadcast goes through it and stays inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    //Keep a reference on the last playlist loaded or expanded.
    private static Playlist currentPlaylist;

    //A "factory-like" method used by clients invoking an intent service
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
        // accepted. Without this extra, onHandleIntent would default to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio505228_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Returns the current playlist. */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives each service instance. It is null until a load or expand succeeds
        // or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Stores the loader in the field so onStartCommand and onDestroy can cancel it. Returns null
     * when the load is cancelled, fails, is stale or throws.
     */
    private Playlist loadPlaylist(final String filename, long maxPlaylistAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is taken before loading, so time spent reading the file doesn't count
            // toward the age.
            final long nowTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed load is ERROR_LOADING. The caller then reports CANCELLED_LOADING or
            // NOT_LOADED.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // With a max age of 86400000, a file stamped 90000000 ms before now gives an age of
            // 90000000, which is stale. A negative age, meaning a timestamp in the future, is
            // stale too.
            final long ageMillis = nowTime - loader.timestamp;

            //Is playlist too old ?
            if (maxPlaylistAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxPlaylistAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The playlist is built only after the age check, so a stale file never reaches
            // AudioService or currentPlaylist.
            final Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch(FileNotFoundException fnfe) {
            // This catch must stay before the IOException catch, so a missing file reports
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    // Read status, even if service is not currently running.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the persisted value, so it works while the service is not running. Stored names
        // must match PlaylistStatus constants, because valueOf throws on an unknown name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PreferenceKeys.STATUS)) {
            final String statusName = preferences.getString(PreferenceKeys.STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds the saving loader. Because the status is already SAVING,
            // onDestroy won't cancel it mid-write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                //Broadcast to client: playlist has been saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Skips the error status and error broadcast below.
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in other components sees the new value as soon
     * as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        //Save status into preference file.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PreferenceKeys.STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks reflect the last persisted status, not whether the service is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status name so receivers can tell which failure happened. The filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public Audio505228_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio505228_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // This must run before any intent is handled, since every path ends in a broadcast.
        super.onCreate();
        //Get the local broadcast manager used to send broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so the file is written completely. The expander
        // is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so isLoadingOrExpanding reports true while the request is
                // checked.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                //Defaults to one day.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // Any cancel flag overrides a successful load, and currentPlaylist stays
                // unchanged. cancelled stays true for the rest of this service instance.
                if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            //Broadcast to client: new playlist has been loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before broadcasting, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {  // Failed to load playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Captured once, so a later setCurrentPlaylist doesn't change the playlist being
                // expanded.
                final Playlist expandingPlaylist = currentPlaylist;

                if (expandingPlaylist != null) {
                    final String playlistId = expandingPlaylist.id;
                    Playlist playlist = null;
                    final Resources resources;
                    // The ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must pass all four.
                    final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saving;
                    // A null filename passes this check. If saving is requested, savePlaylist then
                    // ends in ERROR_SAVING.
                    if (!"".equals(playlistFilename))
                        saving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    else
                        saving = false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else if (expandingPlaylist != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(playlistFilesResId);
                            final String[] titles = resources.getStringArray(playlistTitlesResId);
                            final String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.origin = expandingPlaylist.origin;
                            expander.shuffleMode = expandingPlaylist.shuffleMode;
                            expander.repeatMode = expandingPlaylist.repeatMode;
                            expander.folder = expandingPlaylist.folder;
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // Catches a cancel that arrived while expand() was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        //Broadcast to client: playlist has been expanded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded result replaces the current playlist before the
                            // broadcast, so a following save writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, and the status then moves to
                        // SAVED or ERROR_SAVING.
                        if (saving)
                            savePlaylist(playlist, playlistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //use recently loaded or expanded playlist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so the cancel reaches a job that is already running. The CANCEL
        // intent is still queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if (expander != null)
                expander.cancel();
            // Requests shutdown. onDestroy then cancels any loader or expander that is still
            // active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
