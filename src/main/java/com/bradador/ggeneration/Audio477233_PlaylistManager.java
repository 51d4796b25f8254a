/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeps the
 * latest playlist in a static field, and reports outcomes as local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through readStatus and the is* helpers without binding to the service. LOAD reads a file and
 * may reject it as too old; EXPAND builds a new playlist from the current one plus four
 * string-array resources and can save it afterwards; SAVE writes the current playlist. A CANCEL
 * intent is handled in onStartCommand before it is queued, so it can flag the work already
 * running.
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

public class Audio477233_PlaylistManager extends IntentService {
    /**
     * Prefix for the action names, the broadcast actions and the preferences file that holds
     * STATUS; the extra keys use a different prefix.
     */
    private static final String BASE_NAME = "com.bradador.ggeneration.Audio477233.PlaylistManager";

    /**
     * Shared by every instance and by callers through the static accessors; LOAD and EXPAND
     * replace it only on success, and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent on the main thread and never cleared, so any later LOAD or
     * EXPAND this instance handles ends as cancelled; volatile so the worker thread sees the
     * write.
     */
    private volatile boolean cancelled;
    /**
     * Read on the main thread by onDestroy to avoid cancelling a save, and sent by name in every
     * error broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader of the last load or save, so onStartCommand and onDestroy can reach the one
     * in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Lets callers build the action strings this service matches, e.g. getPrefix() + "action.LOAD"
     * equals the LOAD action.
     */
    public static String getPrefix() {
        return BASE_NAME + ".";
    }

    public Audio477233_PlaylistManager() {
        // The name is given to the IntentService worker thread; UNKNOWN stays in memory only until
        // the first setStatus writes to preferences.
        super("Audio477233_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the preference change together here; commit() writes to disk before
        // returning, on the calling thread.
        SharedPreferences sp = this.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Static so any context can query it without a service instance; UNKNOWN when no status has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true and only isExpanding tells it apart.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Callers set the status first because the intent carries status.name(); filename and
     * playlistId are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BASE_NAME + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old;
     * a LOAD intent without this extra gets one day instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(BASE_NAME + ".action.LOAD", null, context, Audio477233_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel no
     * status is set here; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load() so a CANCEL arriving meanwhile can set its cancel
        // mode.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the time spent opening does not add to the age.
                long ts = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = ts - loader.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a loader timestamp 90,000,000 ms
                    // before ts gives age 90,000,000, so STALE and null; a negative age, a
                    // timestamp after ts, is stale too.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and before currentPlaylist is updated.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader that did not fail sets nothing here, leaving LOADING
                    // until onHandleIntent sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers of PLAYLIST_NOT_LOADED can tell
                // it from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist reaches here from SAVE when nothing has been loaded or expanded yet.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader is created so onDestroy, which skips the loader
            // while SAVING, leaves this write running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BASE_NAME + ".broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent; its broadcasts stay
        // inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel running work unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        // The expander is cancelled even while a save is running, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if ((BASE_NAME + ".action.LOAD").equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading reports true from
            // this point.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
            // defaults to one day
            final long maxAge = intent.getLongExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Any of these cancel signals overrides the status loadPlaylist set, even FRESH; a
                // playlist loaded meanwhile is not kept in currentPlaylist, though AudioService
                // was already notified.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist == null) {
                        Intent targetIntent = new Intent();
                        targetIntent.setAction(BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                        targetIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        targetIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
                        targetIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(targetIntent);
                    } else {
                        if (playlist != null) {
                            Intent targetIntent = new Intent();
                            targetIntent.setAction(BASE_NAME + ".broadcast.PLAYLIST_LOADED");
                            targetIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver calling getCurrentPlaylist
                            // for this broadcast gets the new playlist.
                            currentPlaylist = playlist;
                            targetIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", filename);
                            targetIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(targetIntent);
                        }
                    }
                }
            }
        } else if ((BASE_NAME + ".action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Local copy so a setCurrentPlaylist call during the expand cannot change the source.
            final Playlist src = currentPlaylist;
            if (src == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String playlistId = src.id;
                // All four ids must be supplied; 0, the default when an extra is missing, is not a
                // valid resource id.
                final int filesResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
                // Example: a null filename with SAVE_AFTER_EXPANDING true still gives save = true,
                // and savePlaylist then reports ERROR_SAVING; an empty filename gives save =
                // false.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // A CANCEL that arrived before this point can only be seen through this flag,
                // because this intent's expander does not exist yet.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                    return;
                } else if (src != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it mid-run.
                        expander = new Playlist.PlaylistExpander(src.id, src.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander receives the source's id, name, origin, shuffle mode,
                            // repeat mode and folder; the track data comes from the four arrays.
                            expander.origin = src.origin;
                            expander.shuffleMode = src.shuffleMode;
                            expander.repeatMode = src.repeatMode;
                            expander.folder = src.folder;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that arrived during expand or build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // AudioService is notified before currentPlaylist is replaced below.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                    }
                    if (playlist != null) {
                        Intent targetIntent = new Intent();
                        targetIntent.setAction(BASE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                        targetIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        targetIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(targetIntent);
                    }
                    // The save moves the status on from EXPANDED to SAVING, then SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    if (save && playlist != null) {
                        savePlaylist(playlist, filename);
                    }
                }
            }
        } else if ((BASE_NAME + ".action.SAVE").equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // no filename.
            setStatus(PlaylistStatus.SAVING);

            final Playlist source = currentPlaylist;
            final String filename = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
            savePlaylist(source, filename);
        } else if ((BASE_NAME + ".action.CANCEL").equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before IntentService queues the intent, so a
            // CANCEL takes effect while earlier work is still running instead of waiting its turn.
            if ((BASE_NAME + ".action.CANCEL").equals(action)) {
                // Cancel running work.
                cancelled = true;

                // Unlike onDestroy, this flags the loader even when it is saving.
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop this service.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on to IntentService for queuing; a queued
        // CANCEL does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
