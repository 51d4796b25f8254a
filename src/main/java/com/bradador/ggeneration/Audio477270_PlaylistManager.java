/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist file,
 * rebuilds the loaded playlist from string-array resources, and saves it. Each step records its
 * progress as a PlaylistStatus, both in a field and in private SharedPreferences, so the static
 * query methods can read it without a service instance. Results and failures go out as local
 * broadcasts. The current playlist lives in a static field that LOAD and EXPAND write and SAVE
 * reads. A CANCEL request is handled in onStartCommand on the main thread, so it can flag a job
 * that is still running on the worker thread.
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

public class Audio477270_PlaylistManager extends IntentService {

    public Audio477270_PlaylistManager() {
        super("Audio477270_PlaylistManager");
    }

    /**
     * Sets max age to 0 explicitly, which loadPlaylist treats as accepting a file of any age;
     * without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String loadFileName) {
        Intent intent = new Intent("com.bradador.ggeneration.Audio477270.PlaylistManager.action.LOAD", null, context,
                Audio477270_PlaylistManager.class);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", loadFileName);
        intent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the file loaded and is fresh enough; otherwise it
     * returns null. It sets NOT_FOUND, ERROR_LOADING or STALE on those paths, but leaves the
     * status untouched on cancel. The new loader is stored in the field first so onStartCommand or
     * onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(final String loadFileName, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) { try {
            // The time is taken before loading, so a slow load does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, loadFileName);
            // A failure is ERROR_LOADING; a cancel leaves the status to the caller.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // was cancelled or failed
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAge = DAY_IN_MILLIS (86,400,000) and a timestamp 90,000,000 ms
            // before now, age exceeds maxAge and the result is STALE; a timestamp later than now
            // gives a negative age, which is also STALE when maxAge > 0.
            long age = now - playlistLoader.timestamp;
            // a non-positive max age accepts a file of any age
            if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent checks for
                // cancellation, so it can receive a playlist that is later reported as
                // CANCELLED_LOADING.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        } }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored.
     * setStatus only writes enum names, so valueOf maps them back; any other stored string would
     * make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.bradador.ggeneration.Audio477270.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = Enum.valueOf(PlaylistStatus.class, statusStr);
        }
        return status;
    }

    /**
     * The action strings and broadcast actions all start with this prefix, followed by "action."
     * or "broadcast."; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.bradador.ggeneration.Audio477270.PlaylistManager.";
    }

    /**
     * Replaces the shared static playlist that a later SAVE or EXPAND will use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio477270_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING. Otherwise the
     * status is SAVING during the write, so onDestroy leaves this loader running, and it becomes
     * SAVED, followed by a PLAYLIST_SAVED broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {
        if ((playlist == null) || (saveFileName == null) || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, saveFileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent answerIntent = new Intent();
                answerIntent.setAction("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_SAVED");
                answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                answerIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", saveFileName);
                broadcastManager.sendBroadcast(answerIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFileName, null);
            }
        }
    }

    /**
     * The field is set first because broadcastError and the NOT_LOADED broadcast read it. commit()
     * writes synchronously, so getStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.bradador.ggeneration.Audio477270.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status so receivers can tell which step failed; the file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent answerIntent = new Intent();
        answerIntent.setAction("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.ERROR");
        answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        answerIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            answerIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            answerIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(answerIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading in isLoading and as saving in isSaving, because an expand may
     * end with a save.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in onHandleIntent depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled on destroy, but a save is not, so a partly
        // written file is less likely. A pending or running expansion is always cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bradador.ggeneration.Audio477270.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadFileName = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
                // When the extra is absent, files older than one day are reported as STALE.
                long maxAge = intent.getLongExtra("com.bradador.ggeneration.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if ((loadFileName == null) || "".equals(loadFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(loadFileName, maxAge);
                    // Cancellation is checked after loading, so even a successful load is reported
                    // as CANCELLED_LOADING if a cancel arrived meanwhile; this replaces the FRESH
                    // status set by loadPlaylist.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFileName, null);
                    } else if (playlist != null) {
                        // Send broadcast:
                        if (playlist != null) {
                            final Intent answerIntent = new Intent();
                            answerIntent.setAction("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;
                            answerIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", loadFileName);
                            answerIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(answerIntent);
                        }
                    } else {
                        // playlist == null
                        final Intent answerIntent = new Intent();
                        answerIntent.setAction("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        answerIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.STATUS", status.name());
                        answerIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME", loadFileName);
                        broadcastManager.sendBroadcast(answerIntent);
                    }
                }
            } else if ("com.bradador.ggeneration.Audio477270.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist already held in the static field, so a LOAD or
                // setLoadedPlaylist must come first; otherwise the result is ERROR_EXPANDING with
                // no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldPlaylistId = oldPlaylist.id;
                    // -----------------------------------------------------------------------------
                    int filesResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.bradador.ggeneration.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.bradador.ggeneration.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.bradador.ggeneration.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a non-empty name; a null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(saveFileName) &&
                            intent.getBooleanExtra("com.bradador.ggeneration.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // -----------------------------------------------------------------------------
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion starts ends the job here, and the
                    // loaded playlist stays unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the old id and name, and the following lines
                            // copy origin, shuffle, repeat and folder, so the rebuilt playlist
                            // keeps the old settings.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.origin = oldPlaylist.origin;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                playlistExpander.folder = oldPlaylist.folder;
                                newPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over any result, so newPlaylist is
                    // discarded and loadedPlaylist stays the old one.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before the static field is replaced
                        // and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Send broadcast:
                        if (newPlaylist != null) {
                            final Intent answerIntent = new Intent();
                            answerIntent.setAction("com.bradador.ggeneration.Audio477270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            answerIntent.putExtra("com.bradador.ggeneration.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(answerIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if ("com.bradador.ggeneration.Audio477270.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, unless the playlist or name is invalid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.bradador.ggeneration.PlaylistManager.extra.FILENAME"));
            } else if ("com.bradador.ggeneration.Audio477270.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can reach a job already in
        // progress on the worker thread.
        if ((intent != null) && "com.bradador.ggeneration.Audio477270.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stops the service; the onDestroy that follows also cancels any loader or expander
            // still running.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the main thread and read on the worker thread, hence volatile. It is only ever
     * set to true, so later jobs on this instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * A per-instance copy of the persisted status; getStatus reads SharedPreferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and can be shared with other classes
     * through the accessors.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced by every load and save, so a cancel always reaches the latest loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by EXPAND; onStartCommand and onDestroy cancel it if present.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
}
